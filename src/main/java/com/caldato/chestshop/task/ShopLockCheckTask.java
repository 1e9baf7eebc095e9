/*
 * On a configured global timer, flushes the lock manager's pending writes, then refreshes the lock
 * state of one batch of shops. A shop's hologram is refreshed whenever refreshLockState returns
 * true. batchOffset walks a copy of the full shop list and wraps to zero after the last slice.
 * Each wrap counts as one full round, and cleanOrphans runs once every ORPHAN_CLEAN_ROUNDS rounds.
 */
package com.caldato.chestshop.task;

import com.caldato.chestshop.ChestShop;
import com.caldato.chestshop.config.DataManager;
import com.caldato.chestshop.manager.ShopLockManager;

import java.util.ArrayList;
import java.util.List;

import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;

/**
 * 店铺锁定状态检测定时任务
 * 每 ShopLock.CheckInterval tick 执行一次：
 * <ol>
 *   <li>先冲刷锁定管理器的待写数据</li>
 *   <li>分批刷新店铺锁定状态，状态变化时刷新悬浮全息；batchOffset 游标跨次推进，末尾归零</li>
 *   <li>每完成 {@link #ORPHAN_CLEAN_ROUNDS} 轮全量扫描，清理一次孤儿数据</li>
 * </ol>
 */
public class ShopLockCheckTask {

    private final ChestShop plugin;
    /** 每多少轮全量扫描跑一次孤儿清理 */
    private static final int ORPHAN_CLEAN_ROUNDS = 10;

    /** 本轮扫描游标（在店铺列表中的起始索引）跨次维护 */
    private int batchOffset = 0;
    /** 全量扫描轮次计数器，满 {@link #ORPHAN_CLEAN_ROUNDS} 时触发一次孤儿清理 */
    private int roundCount = 0;

    public ShopLockCheckTask(ChestShop plugin) {
        this.plugin = plugin;
    }

    public void start() {
        int interval = plugin.getConfigManager().getShopLockCheckInterval();
        IScheduler.runGlobalTimer(plugin, t -> run(), interval, interval);
    }

    public void run() {
        ShopLockManager lockManager = plugin.getShopLockManager();
        // Without a lock manager nothing runs, not even the flush.
        if (lockManager == null) return;
        // 先冲刷待写数据，再刷新状态
        lockManager.flushAsync();
        if (!plugin.getConfigManager().isShopLockEnabled()) {
            // 功能关闭时游标归零
            batchOffset = 0;
            return;
        }

        // Copying the list keeps the indices stable while this batch is processed.
        List<DataManager.ShopData> all = new ArrayList<>(plugin.getDataManager().getAllShops());
        if (all.isEmpty()) {
            batchOffset = 0;
            return;
        }

        int batchSize = plugin.getConfigManager().getShopLockBatchSize();
        int total = all.size();
        if (batchOffset >= total) batchOffset = 0;
        // With 30 shops and a batch size of 12, runs cover shops 0-11, 12-23 and 24-29, and the
        // last of these counts one round.
        int end = Math.min(batchOffset + batchSize, total);
        for (int i = batchOffset; i < end; i++) {
            DataManager.ShopData shop = all.get(i);
            if (lockManager.refreshLockState(shop)) {
                plugin.getShopManager().refreshHologram(shop.getShopId());
            }
        }

        if (end >= total) {
            batchOffset = 0;
            roundCount++;
            // With 10 rounds, orphan cleanup happens once every ten full passes; 30 shops with a
            // batch size of 12 take three runs per pass, so cleanup runs every 30 runs.
            if (roundCount >= ORPHAN_CLEAN_ROUNDS) {
                roundCount = 0;
                lockManager.cleanOrphans();
            }
        } else {
            batchOffset = end;
        }
    }
}
