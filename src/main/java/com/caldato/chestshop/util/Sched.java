/*
 * Runs work on the thread that owns a shop block or an entity, using IScheduler to tell Folia from
 * other servers. On non-Folia servers every method runs at once on the calling thread. On Folia, a
 * task is handed to the owning region only when the current thread does not own the target.
 * shopLocation turns stored shop coordinates into the Location that atShop and ownsShop check.
 */
package com.caldato.chestshop.util;

import com.caldato.chestshop.config.DataManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;

/**
 * 调度工具——对 IScheduler 的轻封装。
 *
 * 非 Folia 下各方法直接在当前线程执行；Folia 下按商店坐标或实体所属 region 转发。
 */
public final class Sched {

    /** 是否运行在 Folia 上，静态缓存一次 */
    public static final boolean FOLIA = IScheduler.isFolia();

    private Sched() {}

    /**
     * map 工厂——Folia 下返回 ConcurrentHashMap，否则返回 HashMap。
     */
    public static <K, V> Map<K, V> map() {
        // Folia region threads can run at the same time, so maps shared between them need the
        // concurrent type; elsewhere a plain HashMap is enough.
        return FOLIA ? new ConcurrentHashMap<>() : new HashMap<>();
    }

    /** 解析商店绑定方块位置；世界未加载返回 null */
    public static Location shopLocation(DataManager.ShopData data) {
        World w = Bukkit.getWorld(data.getWorld());
        return (w == null) ? null : new Location(w, data.getX(), data.getY(), data.getZ());
    }

    /** 在商店绑定方块所属 region 执行——非 Folia 直接执行；Folia 下若当前线程不拥有该位置则按坐标转发，
     * 否则（含世界未加载）直接执行 */
    public static void atShop(Plugin plugin, DataManager.ShopData data, Runnable task) {
        if (!FOLIA) {
            task.run();
            return;
        }
        Location loc = shopLocation(data);
        // When the world is not loaded, loc is null and the task runs on this thread rather than
        // being dropped.
        if (loc != null && !IScheduler.isOwnedByCurrentRegion(loc)) {
            IScheduler.runAtLocation(plugin, loc, task);
        } else {
            task.run();
        }
    }

    /** 当前线程是否即该商店方块所属的调度线程。非 Folia 恒 true；世界未加载时也返回 true */
    public static boolean ownsShop(DataManager.ShopData data) {
        if (!FOLIA) return true;
        Location loc = shopLocation(data);
        return loc == null || IScheduler.isOwnedByCurrentRegion(loc);
    }

    /** 在实体所属 region 移除实体——非 Folia 直接 remove,Folia 按实体转发 */
    public static void removeEntity(Plugin plugin, Entity entity) {
        // When this thread already owns the entity, it is removed at once instead of being
        // scheduled.
        if (!FOLIA || IScheduler.isOwnedByCurrentRegion(entity)) {
            entity.remove();
            return;
        }
        IScheduler.runAtEntity(plugin, entity, entity::remove);
    }

    /** 实体传送——委托 IScheduler 统一入口 */
    public static void teleport(Entity entity, Location location) {
        IScheduler.teleport(entity, location);
    }
}
