// Stand-in for the server's inventories (not the real thing): a fixed row of slots with Bukkit's add/remove rules.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Supplier;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandInInventory implements Inventory {
    /** Who is looking at this inventory; the server adds and removes viewers here. */
    public final List<HumanEntity> viewers = new ArrayList<>();
    protected final ItemStack[] stacks;
    private final Supplier<? extends InventoryHolder> holder;
    private final String title;

    public StandInInventory(InventoryHolder holder, int size, String title) { this(size, title, () -> holder); }
    /** For inventories whose holder is made on demand (a block's inventory gives a fresh state each time). */
    public StandInInventory(int size, String title, Supplier<? extends InventoryHolder> holder) {
        this.holder = holder; this.stacks = new ItemStack[size]; this.title = title;
    }

    public String getTitle() { return title; }
    @Override public int getSize() { return stacks.length; }
    @Override public ItemStack getItem(int index) { return stacks[index]; }
    /**
     * The caller's stack object itself is stored, so later changes to it show in the slot, unlike
     * the server, which stores a copy.
     */
    @Override public void setItem(int index, ItemStack item) { stacks[index] = empty(item) ? null : item; }
    protected static boolean empty(ItemStack s) { return s == null || s.getType().isAir() || s.getAmount() <= 0; }

    /** Slots addItem may fill, in order. */
    protected int addableSlots() { return getSize(); }

    @Override public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) throw new IllegalArgumentException("Item cannot be null");
            int rest = item.getAmount(), max = item.getMaxStackSize(), n = addableSlots();
            for (int s = 0; s < n && rest > 0; s++) {
                ItemStack in = getItem(s);
                if (in == null || in.getAmount() >= max || !in.isSimilar(item)) continue;
                int move = Math.min(rest, max - in.getAmount());
                in.setAmount(in.getAmount() + move); setItem(s, in); rest -= move;
            }
            for (int s = 0; s < n && rest > 0; s++) {
                if (getItem(s) != null) continue;
                ItemStack put = item.clone(); put.setAmount(Math.min(rest, max));
                setItem(s, put); rest -= put.getAmount();
            }
            if (rest > 0) { ItemStack l = item.clone(); l.setAmount(rest); left.put(i, l); }
        }
        return left;
    }

    @Override public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) throw new IllegalArgumentException("Item cannot be null");
            int rest = item.getAmount();
            for (int s = 0; s < getSize() && rest > 0; s++) {
                ItemStack in = getItem(s);
                if (in == null || !in.isSimilar(item)) continue;
                int take = Math.min(rest, in.getAmount());
                rest -= take;
                if (take == in.getAmount()) setItem(s, null); else { in.setAmount(in.getAmount() - take); setItem(s, in); }
            }
            if (rest > 0) { ItemStack l = item.clone(); l.setAmount(rest); left.put(i, l); }
        }
        return left;
    }

    @Override public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[getSize()];
        for (int i = 0; i < out.length; i++) out[i] = getItem(i);
        return out;
    }
    @Override public void setContents(ItemStack[] items) {
        if (items.length > getSize()) throw new IllegalArgumentException("Invalid inventory size; expected " + getSize() + " or less");
        for (int i = 0; i < getSize(); i++) setItem(i, i < items.length ? items[i] : null);
    }
    @Override public ItemStack[] getStorageContents() { return getContents(); }
    @Override public boolean contains(Material material) {
        for (ItemStack s : this) if (s != null && s.getType() == material) return true;
        return false;
    }
    @Override public boolean containsAtLeast(ItemStack item, int amount) {
        if (item == null) return false;
        if (amount <= 0) return true;
        int sum = 0;
        for (ItemStack s : this) if (s != null && s.isSimilar(item) && (sum += s.getAmount()) >= amount) return true;
        return false;
    }
    @Override public int first(ItemStack item) {
        for (int i = 0; i < getSize(); i++) if (item != null && item.equals(getItem(i))) return i;
        return -1;
    }
    @Override public int firstEmpty() {
        for (int i = 0; i < getSize(); i++) if (getItem(i) == null) return i;
        return -1;
    }
    @Override public boolean isEmpty() { return Arrays.stream(getContents()).allMatch(s -> s == null); }
    @Override public void clear() { for (int i = 0; i < getSize(); i++) setItem(i, null); }
    @Override public void clear(int index) { setItem(index, null); }
    @Override public List<HumanEntity> getViewers() { return viewers; }
    @Override public InventoryHolder getHolder() { return holder.get(); }
    @Override public Location getLocation() {
        InventoryHolder h = getHolder();
        return h instanceof BlockState b ? b.getLocation() : h instanceof DoubleChest d ? d.getLocation() : null;
    }
    @Override public Iterator<ItemStack> iterator() {
        return new Iterator<>() {
            int next;
            @Override public boolean hasNext() { return next < getSize(); }
            @Override public ItemStack next() { if (!hasNext()) throw new NoSuchElementException(); return getItem(next++); }
        };
    }
    @Override public String toString() { return getClass().getSimpleName() + "{" + title + ", " + Arrays.toString(getContents()) + "}"; }
}
