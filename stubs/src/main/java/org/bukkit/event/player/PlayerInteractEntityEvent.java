// Stand-in for the Bukkit API (not the real library): only the members ChestShop calls.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class PlayerInteractEntityEvent extends PlayerEvent {
    private final Entity clicked;
    public PlayerInteractEntityEvent(Player who, Entity clicked) { super(who); this.clicked = clicked; }
    public Entity getRightClicked() { return clicked; }
}
