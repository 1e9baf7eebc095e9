// Stand-in for YukinoaAPI (not the real library): only the members ChestShop calls.
package pers.tany.yukinoaapi.hologram;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Location;

/** A hologram kept in memory: an id, a location and its text lines, shown or hidden. */
public class IHologram {
    private final String id;
    private final Location location;
    private final List<String> lines = new ArrayList<>();
    private volatile boolean shown = true, deleted;
    IHologram(String id, Location location, List<String> lines) {
        this.id = id;
        this.location = location.clone();
        if (lines != null) this.lines.addAll(lines);
    }
    public String getId() { return id; }
    public Location getLocation() { return location.clone(); }
    /** A copy of the lines, as they were given. */
    public synchronized List<String> getLines() { return new ArrayList<>(lines); }
    public synchronized void setLine(int index, String line) { lines.set(index, line); }
    public synchronized void removeLine(int index) { lines.remove(index); }
    public synchronized void appendLine(String line) { lines.add(line); }
    public boolean isShown() { return shown; }
    public void show() { shown = true; }
    public void hide() { shown = false; }
    public boolean isDeleted() { return deleted; }
    void delete() { deleted = true; shown = false; }
    @Override public String toString() { return "IHologram{" + id + " at " + location + (shown ? "" : ", hidden") + ", lines=" + getLines() + "}"; }
}
