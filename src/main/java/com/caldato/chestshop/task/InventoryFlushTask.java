/*
 * Calls the data manager's asynchronous inventory flush on a global timer every 20 ticks, starting
 * 20 ticks after start.
 */
package com.caldato.chestshop.task;

import com.caldato.chestshop.ChestShop;
import com.caldato.chestshop.config.DataManager;

import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;

/**
 * 库存异步回写定时任务。
 *
 * <p>每 20 tick（≈1 秒）调用一次 {@link DataManager#flushInventoryAsync()}，把库存缓存异步落盘。
 */
public class InventoryFlushTask {

    /** 周期：20 tick = 1 秒。 */
    private static final long INTERVAL_TICKS = 20L;

    private final ChestShop plugin;

    public InventoryFlushTask(ChestShop plugin) {
        this.plugin = plugin;
    }

    public void start() {
        IScheduler.runGlobalTimer(plugin, t -> run(), INTERVAL_TICKS, INTERVAL_TICKS);
    }

    public void run() {
        DataManager dm = plugin.getDataManager();
        // A null data manager skips the run instead of failing.
        if (dm != null) {
            dm.flushInventoryAsync();
        }
    }
}
