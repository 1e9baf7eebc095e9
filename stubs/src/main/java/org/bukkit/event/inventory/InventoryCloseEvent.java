// Stand-in for the Bukkit API (not the real library): only the members ChestShop calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends InventoryEvent {
    public InventoryCloseEvent(InventoryView view) { super(view); }
    public HumanEntity getPlayer() { return view.getPlayer(); }
}
