/*
 * Runs every 72000 ticks while holding the data manager's pending-storage lock. For each player
 * that still has pending items, it increments an expiry counter. When the counter reaches the
 * configured hour limit, it clears that player's pending storage and messages the player if they
 * are online.
 */
package com.caldato.chestshop.task;

import com.caldato.chestshop.ChestShop;
import com.caldato.chestshop.config.DataManager;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;

/**
 * 待领取仓库过期定时任务
 * 每小时触发一次，为每个有待领取物品的玩家累加过期计数，
 * 达到 PendingStorage.ExpireCount 后删除待领取物品并提示。
 *
 * 扫描-判定-清空在数据锁内完成，防止并发竞态。
 */
public class PendingStorageExpireTask {

    private final ChestShop plugin;
    /** 1 小时（72000 tick） */
    private static final long INTERVAL_TICKS = 72000L;

    public PendingStorageExpireTask(ChestShop plugin) {
        this.plugin = plugin;
    }

    public void start() {
        IScheduler.runGlobalTimer(plugin, t -> run(), INTERVAL_TICKS, INTERVAL_TICKS);
    }

    public void run() {
        // synchronized(数据锁) 包裹扫描-判定-清空，防竞态
        synchronized (plugin.getDataManager().pendingStorageLock()) {
            int expireLimit = plugin.getConfigManager().getPendingStorageExpireHours();
            for (String uuid : plugin.getDataManager().getAllPendingStorageUuids()) {
                List<DataManager.PendingStorageItem> items =
                        plugin.getDataManager().getPendingStorageItems(uuid);
                // Players with no pending items are skipped, and their counter is not increased.
                if (items.isEmpty()) continue;
                // 每轮（1 小时）累加一次，达到配置阈值才算过期
                plugin.getDataManager().incrementPendingStorageExpire(uuid);
                int count = plugin.getDataManager().getPendingStorageExpireCount(uuid);
                // With a limit of 3, storage is cleared on the third run that still finds items; a
                // limit of zero or less clears it on the first such run.
                if (count >= expireLimit) {
                    plugin.getDataManager().clearPendingStorage(uuid);
                    // 通知在线玩家（离线玩家不发消息）
                    try {
                        // The stored key is parsed as a UUID; a malformed key only skips the
                        // message, because the storage has already been cleared.
                        UUID playerUuid = UUID.fromString(uuid);
                        Player p = Bukkit.getPlayer(playerUuid);
                        if (p != null && p.isOnline()) {
                            p.sendMessage(plugin.getLanguageManager().getMessage("pending-storage.expired"));
                        }
                    } catch (IllegalArgumentException ignored) {
                        // UUID 格式异常不影响其他玩家处理
                    }
                }
            }
        }
    }
}
