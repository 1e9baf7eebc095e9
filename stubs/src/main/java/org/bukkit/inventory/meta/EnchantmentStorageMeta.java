// Stand-in for the Bukkit API (not the real library): only the members ChestShop calls.
package org.bukkit.inventory.meta;

import java.util.Map;
import org.bukkit.enchantments.Enchantment;

public interface EnchantmentStorageMeta extends ItemMeta {
    boolean hasStoredEnchants();
    Map<Enchantment, Integer> getStoredEnchants();
    int getStoredEnchantLevel(Enchantment ench);
    boolean addStoredEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction);
}
