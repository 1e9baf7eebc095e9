// Stand-in for the Bukkit API (not the real library): only the members ChestShop calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class AsyncPlayerChatEvent extends PlayerEvent {
    private String message;
    public AsyncPlayerChatEvent(boolean async, Player who, String message) { super(who, async); this.message = message; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
}
