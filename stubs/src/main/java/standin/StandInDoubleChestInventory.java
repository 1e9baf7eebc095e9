// Stand-in for the server's double chest inventory (not the real thing): two chest halves seen as one.
package standin;

import org.bukkit.block.DoubleChest;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class StandInDoubleChestInventory extends StandInInventory implements DoubleChestInventory {
    private final Inventory left, right;

    /** Slots 0 to left.size-1 are the left half's, the rest the right half's; reads and writes go to the halves. */
    public StandInDoubleChestInventory(Inventory left, Inventory right) {
        super(0, "Large Chest", () -> null);
        this.left = left; this.right = right;
    }

    @Override public Inventory getLeftSide() { return left; }
    @Override public Inventory getRightSide() { return right; }
    @Override public DoubleChest getHolder() { return new DoubleChest(this); }
    @Override public int getSize() { return left.getSize() + right.getSize(); }
    @Override public ItemStack getItem(int i) { return i < left.getSize() ? left.getItem(i) : right.getItem(i - left.getSize()); }
    @Override public void setItem(int i, ItemStack item) { if (i < left.getSize()) left.setItem(i, item); else right.setItem(i - left.getSize(), item); }
}
