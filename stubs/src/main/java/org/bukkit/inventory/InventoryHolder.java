// Stand-in for the Bukkit API (not the real library): only the members ChestShop calls.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
