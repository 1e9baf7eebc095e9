// Stand-in for the Bukkit API (not the real library): only the members ChestShop calls.
package org.bukkit.inventory;

import org.bukkit.block.DoubleChest;

public interface DoubleChestInventory extends Inventory {
    Inventory getLeftSide();
    Inventory getRightSide();
    @Override DoubleChest getHolder();
}
