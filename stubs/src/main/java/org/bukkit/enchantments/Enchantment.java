// Stand-in for the Bukkit API (not the real library): only the members ChestShop calls.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;

public final class Enchantment {
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();
    public static final Enchantment PROTECTION = of("protection", "PROTECTION_ENVIRONMENTAL", 4);
    public static final Enchantment FIRE_PROTECTION = of("fire_protection", "PROTECTION_FIRE", 4);
    public static final Enchantment FEATHER_FALLING = of("feather_falling", "PROTECTION_FALL", 4);
    public static final Enchantment THORNS = of("thorns", "THORNS", 3);
    public static final Enchantment SHARPNESS = of("sharpness", "DAMAGE_ALL", 5);
    public static final Enchantment SMITE = of("smite", "DAMAGE_UNDEAD", 5);
    public static final Enchantment KNOCKBACK = of("knockback", "KNOCKBACK", 2);
    public static final Enchantment FIRE_ASPECT = of("fire_aspect", "FIRE_ASPECT", 2);
    public static final Enchantment LOOTING = of("looting", "LOOT_BONUS_MOBS", 3);
    public static final Enchantment EFFICIENCY = of("efficiency", "DIG_SPEED", 5);
    public static final Enchantment SILK_TOUCH = of("silk_touch", "SILK_TOUCH", 1);
    public static final Enchantment UNBREAKING = of("unbreaking", "DURABILITY", 3);
    public static final Enchantment FORTUNE = of("fortune", "LOOT_BONUS_BLOCKS", 3);
    public static final Enchantment POWER = of("power", "ARROW_DAMAGE", 5);
    public static final Enchantment INFINITY = of("infinity", "ARROW_INFINITE", 1);
    public static final Enchantment MENDING = of("mending", "MENDING", 1);
    private final NamespacedKey key;
    private final String name;
    private final int maxLevel;
    private Enchantment(NamespacedKey key, String name, int maxLevel) { this.key = key; this.name = name; this.maxLevel = maxLevel; }
    private static Enchantment of(String key, String name, int max) {
        Enchantment e = new Enchantment(NamespacedKey.minecraft(key), name, max);
        BY_KEY.put(e.key, e);
        return e;
    }
    public NamespacedKey getKey() { return key; }
    @Deprecated public String getName() { return name; }
    public int getMaxLevel() { return maxLevel; }
    /**
     * Only the sixteen constants above are registered, so any other vanilla key, such as
     * minecraft:respiration, gives null here, while Bukkit resolves it.
     */
    public static Enchantment getByKey(NamespacedKey key) { return BY_KEY.get(key); }
    public static Enchantment[] values() { return BY_KEY.values().toArray(new Enchantment[0]); }
    @Override public String toString() { return "Enchantment[" + key + ", " + name + "]"; }
}
