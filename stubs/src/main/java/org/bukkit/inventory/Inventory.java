// Stand-in for the Bukkit API (not the real library): only the members ChestShop calls.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;

public interface Inventory extends Iterable<ItemStack> {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    HashMap<Integer, ItemStack> removeItem(ItemStack... items);
    ItemStack[] getContents();
    void setContents(ItemStack[] items);
    ItemStack[] getStorageContents();
    boolean contains(Material material);
    boolean containsAtLeast(ItemStack item, int amount);
    int first(ItemStack item);
    int firstEmpty();
    boolean isEmpty();
    void clear();
    void clear(int index);
    List<HumanEntity> getViewers();
    InventoryHolder getHolder();
    Location getLocation();
}
