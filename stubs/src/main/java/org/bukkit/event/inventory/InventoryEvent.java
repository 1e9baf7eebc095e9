// Stand-in for the Bukkit API (not the real library): only the members ChestShop calls.
package org.bukkit.event.inventory;

import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** An event on an open view; getInventory is its top inventory. */
public abstract class InventoryEvent extends CancellableEvent {
    protected final InventoryView view;
    protected InventoryEvent(InventoryView view) { this.view = view; }
    public Inventory getInventory() { return view.getTopInventory(); }
    public InventoryView getView() { return view; }
}
