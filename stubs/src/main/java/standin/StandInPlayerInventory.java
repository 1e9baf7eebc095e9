// Stand-in for the server's player inventory (not the real thing): 0-8 hotbar, 9-35 storage, 36-39 armour, 40 offhand.
package standin;

import java.util.Arrays;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    private final HumanEntity owner;
    private int held;

    public StandInPlayerInventory(HumanEntity owner) {
        super(owner, 41, "Crafting");
        this.owner = owner;
    }

    @Override protected int addableSlots() { return 36; }
    @Override public ItemStack[] getStorageContents() { return Arrays.copyOf(getContents(), 36); }
    @Override public HumanEntity getHolder() { return owner; }
    @Override public ItemStack getItemInMainHand() { ItemStack s = getItem(held); return s == null ? new ItemStack(Material.AIR) : s; }
    @Override public void setItemInMainHand(ItemStack item) { setItem(held, item); }
    @Override @Deprecated public ItemStack getItemInHand() { return getItemInMainHand(); }
    @Override @Deprecated public void setItemInHand(ItemStack item) { setItemInMainHand(item); }
    @Override public int getHeldItemSlot() { return held; }
    @Override public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        held = slot;
    }
}
