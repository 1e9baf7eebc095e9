// Stand-in for the Bukkit API (not the real library): only the members ChestShop calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section of a configuration tree over ordered maps; paths are dot-separated. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection parent;
    private final String path;
    protected MemorySection() { parent = null; path = ""; }
    protected MemorySection(MemorySection parent, String name) { this.parent = parent; path = parent.path.isEmpty() ? name : parent.path + "." + name; }

    /** The root's defaults (set by a file configuration). */
    protected ConfigurationSection rootDefaults() { return parent == null ? null : parent.rootDefaults(); }
    /** The section this one falls back to, in the root's defaults. */
    protected ConfigurationSection defaults() {
        ConfigurationSection d = rootDefaults();
        return d == null || parent == null ? d : d.getConfigurationSection(path);
    }
    @Override public String getCurrentPath() { return path; }
    @Override public String getName() { return path.substring(path.lastIndexOf('.') + 1); }

    @Override public Set<String> getKeys(boolean deep) { return getValues(deep).keySet(); }
    /**
     * Merges in the defaults' values on every call, while Bukkit merges them only when the root's
     * copyDefaults option is on.
     */
    @Override public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        ConfigurationSection d = defaults();
        if (d != null) out.putAll(d.getValues(deep));
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), e.getValue());
            if (deep && e.getValue() instanceof MemorySection s) s.getValues(true).forEach((k, v) -> out.put(e.getKey() + "." + k, v));
        }
        return out;
    }
    @Override public boolean contains(String path) { return get(path) != null; }
    @Override public boolean isSet(String path) { return getOwn(path) != null; }

    private Object getOwn(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return map.get(path);
        return map.get(path.substring(0, dot)) instanceof MemorySection s ? s.getOwn(path.substring(dot + 1)) : null;
    }
    @Override public Object get(String path) { return get(path, null); }
    /**
     * Looks in the root's defaults before using def, while Bukkit's get with an explicit fallback
     * skips the defaults and returns that fallback.
     */
    @Override public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        Object v = getOwn(path);
        if (v != null) return v;
        ConfigurationSection d = defaults();
        Object dv = d == null ? null : d.get(path);
        return dv != null ? dv : def;
    }
    @Override public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            MemorySection s = map.get(head) instanceof MemorySection m ? m : value == null ? null : (MemorySection) createSection(head);
            if (s != null) s.set(path.substring(dot + 1), value);
            return;
        }
        if (value == null) map.remove(path);
        else if (value instanceof Map<?, ?> m) { MemorySection s = new MemorySection(this, path); m.forEach((k, v) -> s.set(String.valueOf(k), v)); map.put(path, s); }
        else map.put(path, value);
    }
    @Override public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            MemorySection s = map.get(head) instanceof MemorySection m ? m : (MemorySection) createSection(head);
            return s.createSection(path.substring(dot + 1));
        }
        MemorySection s = new MemorySection(this, path);
        map.put(path, s);
        return s;
    }
    @Override public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof ConfigurationSection s ? s : null; }
    @Override public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }
    @Override public String getString(String path) { return getString(path, null); }
    /**
     * Gives def for a section, while Bukkit returns the section's toString.
     */
    @Override public String getString(String path, String def) { Object v = get(path); return v == null || v instanceof ConfigurationSection ? def : String.valueOf(v); }
    @Override public boolean isString(String path) { return get(path) instanceof String; }
    @Override public int getInt(String path) { return getInt(path, 0); }
    /**
     * Also parses a numeric string, so "12.9" gives 12, which Bukkit's getInt, getLong and
     * getDouble do not do: there a non-number gives the default.
     */
    @Override public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : parse(path) != null ? parse(path).intValue() : def; }
    @Override public boolean isInt(String path) { return get(path) instanceof Integer; }
    @Override public long getLong(String path) { return getLong(path, 0); }
    @Override public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : parse(path) != null ? parse(path).longValue() : def; }
    @Override public double getDouble(String path) { return getDouble(path, 0); }
    @Override public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : parse(path) != null ? parse(path) : def; }
    private Double parse(String path) {
        try { return get(path) instanceof String s ? Double.valueOf(s.trim()) : null; } catch (NumberFormatException e) { return null; }
    }
    @Override public boolean getBoolean(String path) { return getBoolean(path, false); }
    @Override public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
    @Override public boolean isBoolean(String path) { return get(path) instanceof Boolean; }
    @Override public List<?> getList(String path) { return get(path) instanceof List<?> l ? l : null; }
    @Override public boolean isList(String path) { return get(path) instanceof List; }
    @Override public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) for (Object o : l) if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(String.valueOf(o));
        return out;
    }
    /**
     * Always throws, while Bukkit forwards a sub-section's default to the root under its full
     * path.
     */
    @Override public void addDefault(String path, Object value) { throw new UnsupportedOperationException("only the root holds defaults"); }

    /** Plain nested maps of this section, for writing out. */
    public Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof MemorySection s ? s.toMap() : v));
        return out;
    }
}
