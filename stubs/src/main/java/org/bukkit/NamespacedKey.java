// Stand-in for the Bukkit API (not the real library): only the members ChestShop calls.
package org.bukkit;

import java.util.Locale;

public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";
    private final String namespace, key;
    /**
     * Lowercases both parts and never checks them, unlike Bukkit, whose constructor throws
     * IllegalArgumentException on characters it does not allow.
     */
    public NamespacedKey(String namespace, String key) { this.namespace = namespace.toLowerCase(Locale.ROOT); this.key = key.toLowerCase(Locale.ROOT); }
    public static NamespacedKey minecraft(String key) { return new NamespacedKey(MINECRAFT, key); }
    public static NamespacedKey fromString(String s) {
        if (s == null || s.isEmpty()) return null;
        int i = s.indexOf(':');
        return i < 0 ? minecraft(s) : new NamespacedKey(i == 0 ? MINECRAFT : s.substring(0, i), s.substring(i + 1));
    }
    public String getNamespace() { return namespace; }
    public String getKey() { return key; }
    @Override public boolean equals(Object o) { return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key); }
    @Override public int hashCode() { return namespace.hashCode() * 31 + key.hashCode(); }
    @Override public String toString() { return namespace + ":" + key; }
}
