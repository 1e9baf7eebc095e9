// Stand-in for YukinoaAPI (not the real library): only the members ChestShop calls.
package pers.tany.yukinoaapi.interfacepart.serializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/** Items are stored as the JSON of ItemStack.serialize(). */
public final class ISerializer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Type MAP = new TypeToken<Map<String, Object>>() {}.getType();
    private ISerializer() {}

    public static String serializerItemStack(ItemStack item) { return item == null ? null : GSON.toJson(item.serialize()); }

    /** null for null or blank data; malformed JSON or an unknown material throws. */
    @SuppressWarnings("unchecked")
    public static ItemStack deserializeItemStack(String data) {
        if (data == null || data.isBlank()) return null;
        return ItemStack.deserialize((Map<String, Object>) ints(GSON.fromJson(data, MAP)));
    }

    /** True when the data holds an item whose material this server does not know (e.g. a removed mod's). */
    public static boolean isMissingItem(String data) {
        if (data == null || data.isBlank()) return false;
        Map<String, Object> map;
        try { map = GSON.fromJson(data, MAP); } catch (JsonParseException e) { return false; }
        return map != null && (map.get("type") == null || Material.getMaterial(String.valueOf(map.get("type"))) == null);
    }

    /** Logs that the item in data, found at where, was removed. */
    public static void logRemovedItem(Plugin plugin, String where, String data) {
        Logger log = plugin != null ? plugin.getLogger() : Bukkit.getLogger();
        log.warning("Removed " + where + ": its item no longer exists on this server: " + data);
    }

    /** Gson reads every number as a Double; whole numbers go back to Integer as serialize() wrote them. */
    private static Object ints(Object o) {
        if (o instanceof Double d && d == Math.rint(d) && Math.abs(d) <= Integer.MAX_VALUE) return d.intValue();
        if (o instanceof Map<?, ?> m) { Map<String, Object> r = new LinkedHashMap<>(); m.forEach((k, v) -> r.put(String.valueOf(k), ints(v))); return r; }
        if (o instanceof List<?> l) { List<Object> r = new ArrayList<>(); l.forEach(v -> r.add(ints(v))); return r; }
        return o;
    }
}
