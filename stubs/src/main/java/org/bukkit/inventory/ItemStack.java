// Stand-in for the Bukkit API (not the real library): only the members ChestShop calls.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import standin.StandInItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;
    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }
    public ItemStack(ItemStack stack) { type = stack.type; amount = stack.amount; meta = stack.meta == null ? null : stack.meta.clone(); }
    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public boolean hasItemMeta() { return meta != null && !meta.equals(StandInItemMeta.forType(type)); }
    /** The meta to compare by, not copied: an empty one when none is set. */
    private ItemMeta comparableMeta() { return meta != null ? meta : StandInItemMeta.forType(type); }
    public ItemMeta getItemMeta() { return meta != null ? meta.clone() : type.isAir() ? null : StandInItemMeta.forType(type); }
    /**
     * This always returns true and never checks that the meta suits the type, unlike Bukkit, which
     * returns false when the meta cannot be applied.
     */
    public boolean setItemMeta(ItemMeta m) { meta = m == null ? null : m.clone(); return true; }
    public Map<Enchantment, Integer> getEnchantments() { return meta == null ? Map.of() : meta.getEnchants(); }
    public int getEnchantmentLevel(Enchantment e) { return meta == null ? 0 : meta.getEnchantLevel(e); }
    public boolean containsEnchantment(Enchantment e) { return getEnchantmentLevel(e) > 0; }
    public void addUnsafeEnchantment(Enchantment e, int level) { ItemMeta m = getItemMeta(); m.addEnchant(e, level, true); meta = m; }
    public boolean isSimilar(ItemStack o) {
        if (o == null) return false;
        if (o == this) return true;
        return type == o.type && comparableMeta().equals(o.comparableMeta());
    }
    @Override public boolean equals(Object o) { return o instanceof ItemStack s && s.amount == amount && isSimilar(s); }
    @Override public int hashCode() { return Objects.hash(type, amount, comparableMeta()); }
    @Override public ItemStack clone() { return new ItemStack(this); }
    @Override public String toString() { return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}"; }

    /** Plain map of this stack: only Strings, Integers, Lists and Maps. */
    public Map<String, Object> serialize() {
        // The meta goes out here as a plain map of name, lore and enchantment keys, so any other
        // meta is dropped. Bukkit instead stores the ItemMeta object itself, along with a data
        // version.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        if (amount != 1) map.put("amount", amount);
        if (hasItemMeta()) {
            Map<String, Object> m = new LinkedHashMap<>();
            if (meta.hasDisplayName()) m.put("display-name", meta.getDisplayName());
            if (meta.hasLore()) m.put("lore", new ArrayList<>(meta.getLore()));
            if (meta.hasEnchants()) m.put("enchants", keys(meta.getEnchants()));
            if (meta instanceof EnchantmentStorageMeta s && s.hasStoredEnchants()) m.put("stored-enchants", keys(s.getStoredEnchants()));
            map.put("meta", m);
        }
        return map;
    }
    private static Map<String, Object> keys(Map<Enchantment, Integer> e) {
        Map<String, Object> r = new LinkedHashMap<>();
        e.forEach((k, v) -> r.put(k.getKey().toString(), v));
        return r;
    }
    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<String, Object> map) {
        Material type = Material.getMaterial(String.valueOf(map.get("type")));
        if (type == null) throw new IllegalArgumentException("Unknown material " + map.get("type"));
        ItemStack s = new ItemStack(type, map.get("amount") instanceof Number n ? n.intValue() : 1);
        if (map.get("meta") instanceof Map<?, ?> raw) {
            Map<String, Object> m = (Map<String, Object>) raw;
            ItemMeta meta = s.getItemMeta();
            if (m.get("display-name") != null) meta.setDisplayName(String.valueOf(m.get("display-name")));
            if (m.get("lore") instanceof List<?> l) { List<String> lore = new ArrayList<>(); l.forEach(x -> lore.add(String.valueOf(x))); meta.setLore(lore); }
            if (m.get("enchants") instanceof Map<?, ?> e) e.forEach((k, v) -> meta.addEnchant(Enchantment.getByKey(NamespacedKey.fromString(String.valueOf(k))), ((Number) v).intValue(), true));
            if (m.get("stored-enchants") instanceof Map<?, ?> e && meta instanceof EnchantmentStorageMeta b)
                e.forEach((k, v) -> b.addStoredEnchant(Enchantment.getByKey(NamespacedKey.fromString(String.valueOf(k))), ((Number) v).intValue(), true));
            s.setItemMeta(meta);
        }
        return s;
    }
}
