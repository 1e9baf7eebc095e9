// Stand-in for YukinoaAPI (not the real library): only the members ChestShop calls.
package pers.tany.yukinoaapi.interfacepart.scheduler;

import java.util.function.Consumer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** No Folia here: region, entity and global tasks all go to the Bukkit scheduler's main thread. */
public final class IScheduler {
    private IScheduler() {}

    /** A scheduled task; cancel() also works before the Bukkit task is known (a timer's first run). */
    public static final class Task {
        private volatile BukkitTask task;
        private volatile boolean cancelled;
        private Task() {}
        private Task set(BukkitTask t) { task = t; if (cancelled) t.cancel(); return this; }
        public void cancel() { cancelled = true; BukkitTask t = task; if (t != null) t.cancel(); }
        public boolean isCancelled() { BukkitTask t = task; return cancelled || (t != null && t.isCancelled()); }
    }

    public static boolean isFolia() { return false; }
    public static boolean isOwnedByCurrentRegion(Location location) { return Bukkit.isPrimaryThread(); }
    public static boolean isOwnedByCurrentRegion(Entity entity) { return Bukkit.isPrimaryThread(); }

    public static Task runAsync(Plugin plugin, Runnable r) { return new Task().set(Bukkit.getScheduler().runTaskAsynchronously(plugin, r)); }
    public static Task runAsyncTimer(Plugin plugin, Consumer<Task> c, long delay, long period) {
        Task t = new Task();
        return t.set(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> c.accept(t), delay, period));
    }
    public static Task runGlobalLater(Plugin plugin, Runnable r, long delay) { return new Task().set(Bukkit.getScheduler().runTaskLater(plugin, r, delay)); }
    public static Task runGlobalTimer(Plugin plugin, Consumer<Task> c, long delay, long period) {
        Task t = new Task();
        return t.set(Bukkit.getScheduler().runTaskTimer(plugin, () -> c.accept(t), delay, period));
    }
    public static Task runAtEntity(Plugin plugin, Entity entity, Runnable r) { return new Task().set(Bukkit.getScheduler().runTask(plugin, r)); }
    public static Task runAtEntityLater(Plugin plugin, Entity entity, Runnable r, long delay) { return runGlobalLater(plugin, r, delay); }
    public static Task runAtLocation(Plugin plugin, Location location, Runnable r) { return new Task().set(Bukkit.getScheduler().runTask(plugin, r)); }
    public static Task runAtLocationLater(Plugin plugin, Location location, Runnable r, long delay) { return runGlobalLater(plugin, r, delay); }

    /** Teleports at once (no region hand-off without Folia); true when the entity moved. */
    public static boolean teleport(Entity entity, Location location) { return entity.teleport(location); }
}
