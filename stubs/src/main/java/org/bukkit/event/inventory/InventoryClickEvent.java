// Stand-in for the Bukkit API (not the real library): only the members ChestShop calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryEvent {
    private final int rawSlot;
    private final boolean right, shift;
    public InventoryClickEvent(InventoryView view, int rawSlot, boolean right, boolean shift) { super(view); this.rawSlot = rawSlot; this.right = right; this.shift = shift; }
    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public int getRawSlot() { return rawSlot; }
    public int getSlot() { return view.convertSlot(rawSlot); }
    public Inventory getClickedInventory() { return view.getInventory(rawSlot); }
    public ItemStack getCurrentItem() { return view.getItem(rawSlot); }
    public void setCurrentItem(ItemStack item) { view.setItem(rawSlot, item); }
    public ItemStack getCursor() { return getWhoClicked().getItemOnCursor(); }
    public boolean isShiftClick() { return shift; }
    public boolean isRightClick() { return right; }
    /**
     * Any click that is not a right click counts as a left click here, unlike Bukkit, which reads
     * the click type, so a middle click is neither.
     */
    public boolean isLeftClick() { return !right; }
}
