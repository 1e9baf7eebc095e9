// Stand-in for YukinoaAPI (not the real library): only the members ChestShop calls.
package pers.tany.yukinoaapi.interfacepart.builder;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class IItemBuilder {
    private final ItemStack item;
    public IItemBuilder(Material type) { item = new ItemStack(type); }
    public IItemBuilder(ItemStack item) { this.item = item.clone(); }
    public IItemBuilder setDisplayName(String name) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null) { meta.setDisplayName(name); item.setItemMeta(meta); }
        return this;
    }
    /** A copy of the built stack, so changing it leaves the builder as it was. */
    public ItemStack getItemStack() { return item.clone(); }
}
