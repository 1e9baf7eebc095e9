// Stand-in for YukinoaAPI (not the real library): only the members ChestShop calls.
package pers.tany.yukinoaapi.hologram;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Location;

/** Holds every hologram by id, in creation order; the server's "holo" command lists them. */
public final class HologramManager {
    private static final HologramManager INSTANCE = new HologramManager();
    private final Map<String, IHologram> holograms = new LinkedHashMap<>();
    private HologramManager() {}
    public static HologramManager getInstance() { return INSTANCE; }

    /** The hologram with this id, or null. */
    public synchronized IHologram getHologram(String id) { return holograms.get(id); }

    /** Creates a shown hologram with the given lines (null for none), replacing one with the same id. */
    public synchronized IHologram createHologram(String id, Location location, List<String> lines) {
        IHologram holo = new IHologram(id, location, lines);
        IHologram old = holograms.put(id, holo);
        if (old != null) old.delete();
        return holo;
    }

    /** Deletes the hologram with this id; false when there was none. */
    public synchronized boolean deleteHologram(String id) {
        IHologram old = holograms.remove(id);
        if (old != null) old.delete();
        return old != null;
    }

    /** A copy of all live holograms, in creation order. */
    public synchronized List<IHologram> getHolograms() { return new ArrayList<>(holograms.values()); }
}
