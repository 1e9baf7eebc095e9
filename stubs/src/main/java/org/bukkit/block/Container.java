// Stand-in for the Bukkit API (not the real library): only the members ChestShop calls.
package org.bukkit.block;

import org.bukkit.inventory.*;

public interface Container extends BlockState, InventoryHolder {
    Inventory getSnapshotInventory();
}
