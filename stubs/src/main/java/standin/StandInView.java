// Stand-in for the server's inventory view (not the real thing): a top inventory over the player's 36 main slots.
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class StandInView implements InventoryView {
    private final Inventory top, bottom;
    private final HumanEntity player;
    private final String title;

    public StandInView(Inventory top, Inventory bottom, HumanEntity player, String title) {
        this.top = top; this.bottom = bottom; this.player = player; this.title = title;
    }

    @Override public Inventory getTopInventory() { return top; }
    @Override public Inventory getBottomInventory() { return bottom; }
    @Override public HumanEntity getPlayer() { return player; }
    @Override public String getTitle() { return title; }
    @Override public int countSlots() { return top.getSize() + 36; }
    @Override public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) return null;
        return rawSlot < top.getSize() ? top : bottom;
    }
    /** Raw slots past the top: the first 27 are player slots 9-35, the last 9 the hotbar 0-8. */
    @Override public int convertSlot(int rawSlot) {
        int top = this.top.getSize();
        if (rawSlot < top) return rawSlot;
        int s = rawSlot - top;
        return s < 27 ? s + 9 : s - 27;
    }
}
