// Stand-in for the server's item meta (not the real thing): display name, lore, enchantments.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class StandInItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();

    /**
     * Only enchanted books get their own meta type, and every other material gets plain meta,
     * unlike the server, which has many kinds such as skull or banner meta.
     */
    public static ItemMeta forType(Material type) { return type == Material.ENCHANTED_BOOK ? new Book() : new StandInItemMeta(); }

    @Override public boolean hasDisplayName() { return displayName != null && !displayName.isEmpty(); }
    @Override public String getDisplayName() { return displayName == null ? "" : displayName; }
    @Override public void setDisplayName(String name) { displayName = name; }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> l) { lore = l == null ? null : new ArrayList<>(l); }
    @Override public boolean hasEnchants() { return !enchants.isEmpty(); }
    @Override public boolean hasEnchant(Enchantment e) { return enchants.containsKey(e); }
    @Override public int getEnchantLevel(Enchantment e) { return enchants.getOrDefault(e, 0); }
    @Override public Map<Enchantment, Integer> getEnchants() { return Map.copyOf(enchants); }
    /**
     * Without unsafe, only the maximum level is checked, so a level below the enchantment's start
     * level, such as 0, is accepted, where the server refuses it.
     */
    @Override public boolean addEnchant(Enchantment e, int level, boolean unsafe) {
        if (e == null || (!unsafe && level > e.getMaxLevel())) return false;
        return !Objects.equals(enchants.put(e, level), level);
    }
    @Override public boolean removeEnchant(Enchantment e) { return enchants.remove(e) != null; }
    @Override public StandInItemMeta clone() {
        try {
            StandInItemMeta m = (StandInItemMeta) super.clone();
            m.lore = lore == null ? null : new ArrayList<>(lore);
            m.enchants = new LinkedHashMap<>(enchants);
            return m;
        } catch (CloneNotSupportedException ex) { throw new AssertionError(ex); }
    }
    @Override public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && o instanceof StandInItemMeta m && getDisplayName().equals(m.getDisplayName())
            && Objects.equals(hasLore() ? lore : null, m.hasLore() ? m.lore : null) && enchants.equals(m.enchants);
    }
    @Override public int hashCode() { return Objects.hash(getDisplayName(), hasLore() ? lore : null, enchants); }
    @Override public String toString() { return "meta{name=" + displayName + ", lore=" + lore + ", enchants=" + enchants + "}"; }

    /** Meta of an enchanted book: its enchantments are stored, not applied. */
    public static final class Book extends StandInItemMeta implements EnchantmentStorageMeta {
        private Map<Enchantment, Integer> stored = new LinkedHashMap<>();
        @Override public boolean hasStoredEnchants() { return !stored.isEmpty(); }
        @Override public Map<Enchantment, Integer> getStoredEnchants() { return Map.copyOf(stored); }
        @Override public int getStoredEnchantLevel(Enchantment e) { return stored.getOrDefault(e, 0); }
        @Override public boolean addStoredEnchant(Enchantment e, int level, boolean unsafe) {
            if (e == null || (!unsafe && level > e.getMaxLevel())) return false;
            return !Objects.equals(stored.put(e, level), level);
        }
        @Override public Book clone() { Book b = (Book) super.clone(); b.stored = new LinkedHashMap<>(stored); return b; }
        @Override public boolean equals(Object o) { return super.equals(o) && ((Book) o).stored.equals(stored); }
        @Override public int hashCode() { return super.hashCode() * 31 + stored.hashCode(); }
        @Override public String toString() { return super.toString() + "{stored=" + stored + "}"; }
    }
}
