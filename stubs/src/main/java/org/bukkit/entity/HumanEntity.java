// Stand-in for the Bukkit API (not the real library): only the members ChestShop calls.
package org.bukkit.entity;

import org.bukkit.inventory.*;

public interface HumanEntity extends LivingEntity, InventoryHolder {
    @Override PlayerInventory getInventory();
    InventoryView getOpenInventory();
    InventoryView openInventory(Inventory inventory);
    void closeInventory();
    ItemStack getItemOnCursor();
    void setItemOnCursor(ItemStack item);
    @Deprecated ItemStack getItemInHand();
    @Deprecated void setItemInHand(ItemStack item);
}
