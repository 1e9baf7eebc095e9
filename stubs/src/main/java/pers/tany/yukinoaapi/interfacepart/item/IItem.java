// Stand-in for YukinoaAPI (not the real library): only the members ChestShop calls.
package pers.tany.yukinoaapi.interfacepart.item;

import java.util.Locale;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class IItem {
    private IItem() {}
    /** True for null, AIR (any air) or an amount of 0 or less. */
    public static boolean isEmpty(ItemStack item) {
        return item == null || item.getType() == null || item.getType().isAir() || item.getAmount() <= 0;
    }
    /** The display name if the meta has one, else the material as words ("DIAMOND_SWORD" gives "Diamond Sword"). */
    public static String getName(ItemStack item) {
        if (item == null || item.getType() == null) return "";
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.hasDisplayName()) return meta.getDisplayName();
        }
        StringBuilder b = new StringBuilder();
        for (String w : item.getType().name().toLowerCase(Locale.ROOT).split("_")) {
            if (w.isEmpty()) continue;
            if (b.length() > 0) b.append(' ');
            b.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return b.toString();
    }
}
