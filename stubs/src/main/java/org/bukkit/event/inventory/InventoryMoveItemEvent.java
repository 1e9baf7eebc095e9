// Stand-in for the Bukkit API (not the real library): only the members ChestShop calls.
package org.bukkit.event.inventory;

import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryMoveItemEvent extends CancellableEvent {
    private final Inventory source, destination, initiator;
    private ItemStack item;
    public InventoryMoveItemEvent(Inventory source, ItemStack item, Inventory destination, boolean didSourceInitiate) {
        this.source = source; this.item = item; this.destination = destination; initiator = didSourceInitiate ? source : destination;
    }
    public Inventory getSource() { return source; }
    public Inventory getDestination() { return destination; }
    public Inventory getInitiator() { return initiator; }
    public ItemStack getItem() { return item.clone(); }
    /**
     * A null item throws NullPointerException here, while Bukkit rejects it with
     * IllegalArgumentException.
     */
    public void setItem(ItemStack item) { this.item = item.clone(); }
}
