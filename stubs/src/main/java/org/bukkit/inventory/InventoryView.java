// Stand-in for the Bukkit API (not the real library): only the members ChestShop calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
    String getTitle();
    int countSlots();
    default Inventory getInventory(int rawSlot) {
        if (rawSlot < 0) return null;
        return rawSlot < getTopInventory().getSize() ? getTopInventory() : getBottomInventory();
    }
    /**
     * Bottom slots only subtract the top size here, while Bukkit also renumbers the player hotbar
     * to 0-8.
     */
    default int convertSlot(int rawSlot) {
        int top = getTopInventory().getSize();
        return rawSlot < top ? rawSlot : rawSlot - top;
    }
    default ItemStack getItem(int rawSlot) { Inventory i = getInventory(rawSlot); return i == null ? null : i.getItem(convertSlot(rawSlot)); }
    default void setItem(int rawSlot, ItemStack item) { Inventory i = getInventory(rawSlot); if (i != null) i.setItem(convertSlot(rawSlot), item); }
    default void close() { getPlayer().closeInventory(); }
}
