// Stand-in for the Bukkit API (not the real library): only the members ChestShop calls.
package org.bukkit.event.player;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;

@Deprecated
public class PlayerPickupItemEvent extends PlayerEvent {
    private final Item item;
    public PlayerPickupItemEvent(Player who, Item item) { super(who); this.item = item; }
    public Item getItem() { return item; }
}
