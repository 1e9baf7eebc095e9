// Stand-in for the server's scheduler (not the real thing): sync tasks on the tick loop, async ones on a thread pool.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInScheduler implements BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "Async"); t.setDaemon(true); return t; });
    private final AtomicInteger ids = new AtomicInteger(), running = new AtomicInteger();
    private long tick;

    final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner; final Runnable run; final boolean sync; final long period;
        long due; volatile boolean cancelled;
        Task(Plugin owner, Runnable run, boolean sync, long delay, long period) { this.owner = owner; this.run = run; this.sync = sync; this.period = period; due = tick + Math.max(0, delay); }
        @Override public int getTaskId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        @Override public boolean isSync() { return sync; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }
    }
    /**
     * Tasks are accepted from disabled plugins too, where the server throws, and such a task is
     * dropped at the next tick.
     */
    private BukkitTask add(Plugin p, Runnable r, boolean sync, long delay, long period) {
        Task t = new Task(p, r, sync, delay, period);
        synchronized (tasks) { tasks.add(t); }
        return t;
    }
    /** Runs one tick: due sync tasks here, due async ones on the pool. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            tick++;
            tasks.removeIf(t -> t.cancelled || !t.owner.isEnabled());
            for (Task t : tasks) if (t.due <= tick) due.add(t);
        }
        for (Task t : due) {
            if (t.sync) run(t); else { running.incrementAndGet(); pool.execute(() -> { try { run(t); } finally { running.decrementAndGet(); } }); }
            synchronized (tasks) { if (t.period > 0) t.due = tick + t.period; else tasks.remove(t); }
        }
    }
    private static void run(Task t) {
        try { if (!t.cancelled) t.run.run(); }
        catch (Throwable e) { t.owner.getLogger().log(java.util.logging.Level.WARNING, "Task #" + t.id + " generated an exception", e); }
    }
    /** True while an async task runs or a one-shot task is due within the next 100 ticks. */
    boolean busy() {
        if (running.get() > 0) return true;
        synchronized (tasks) { for (Task t : tasks) if (t.period <= 0 && !t.cancelled && t.due <= tick + 100) return true; }
        return false;
    }
    void shutdown() { synchronized (tasks) { tasks.clear(); } pool.shutdown(); }

    @Override public BukkitTask runTask(Plugin p, Runnable r) { return add(p, r, true, 0, 0); }
    @Override public BukkitTask runTaskLater(Plugin p, Runnable r, long d) { return add(p, r, true, d, 0); }
    /**
     * A period of 0 or less becomes 1, so a negative period still repeats, while the server runs a
     * task with a period below 0 only once.
     */
    @Override public BukkitTask runTaskTimer(Plugin p, Runnable r, long d, long period) { return add(p, r, true, d, Math.max(1, period)); }
    @Override public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) { return add(p, r, false, 0, 0); }
    @Override public BukkitTask runTaskLaterAsynchronously(Plugin p, Runnable r, long d) { return add(p, r, false, d, 0); }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin p, Runnable r, long d, long period) { return add(p, r, false, d, Math.max(1, period)); }
    @Override public void cancelTask(int id) { synchronized (tasks) { tasks.forEach(t -> { if (t.id == id) t.cancel(); }); } }
    @Override public void cancelTasks(Plugin p) { synchronized (tasks) { tasks.forEach(t -> { if (t.owner == p) t.cancel(); }); } }
}
