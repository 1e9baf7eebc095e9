// Stand-in for the Bukkit API (not the real library): only the members ChestShop calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

/** Stand-in helper: an event about a player (cancellable where the subclass implements it). */
public abstract class PlayerEvent extends CancellableEvent {
    protected final Player player;
    protected PlayerEvent(Player who) { player = who; }
    protected PlayerEvent(Player who, boolean async) { super(async); player = who; }
    public final Player getPlayer() { return player; }
}
