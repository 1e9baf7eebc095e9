// Stand-in for the Bukkit API (not the real library): only the members ChestShop calls.
package org.bukkit.block;

import org.bukkit.*;
import org.bukkit.inventory.*;

public class DoubleChest implements InventoryHolder {
    private final DoubleChestInventory inventory;
    public DoubleChest(DoubleChestInventory chest) { inventory = chest; }
    @Override public Inventory getInventory() { return inventory; }
    public InventoryHolder getLeftSide() { return inventory.getLeftSide().getHolder(); }
    public InventoryHolder getRightSide() { return inventory.getRightSide().getHolder(); }
    public Location getLocation() {
        Location a = ((BlockState) getLeftSide()).getLocation(), b = ((BlockState) getRightSide()).getLocation();
        return new Location(a.getWorld(), (a.getX() + b.getX()) / 2, (a.getY() + b.getY()) / 2, (a.getZ() + b.getZ()) / 2);
    }
    public World getWorld() { return getLocation().getWorld(); }
}
