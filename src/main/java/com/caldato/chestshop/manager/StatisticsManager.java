/*
 * Keeps per-shop trade totals in a map filled from storage at initialize and updates them on every
 * recorded transaction, writing each updated record straight back. Log, ranking and player-summary
 * queries are passed through to DataManager without caching.
 */
package com.caldato.chestshop.manager;

import com.caldato.chestshop.ChestShop;
import com.caldato.chestshop.config.DataManager;
import com.caldato.chestshop.util.Sched;

import java.util.List;
import java.util.Map;

public class StatisticsManager {

    private final ChestShop plugin;
    private final Map<Integer, DataManager.ShopStatistics> shopStatsCache = Sched.map();

    public StatisticsManager(ChestShop plugin) {
        this.plugin = plugin;
    }

    public void initialize() {
        plugin.getDataManager().loadShopStatistics(shopStatsCache);
    }

    public DataManager.ShopStatistics getShopStats(int shopId) {
        // An unknown shop gets a fresh empty record that is not stored in the cache, so changes
        // made to it are lost.
        return shopStatsCache.getOrDefault(shopId, new DataManager.ShopStatistics(shopId));
    }

    public void recordTransaction(int shopId, String mode, double amount, int itemCount) {
        // computeIfAbsent stores the new record, so later transactions add to the same totals.
        DataManager.ShopStatistics stats = shopStatsCache.computeIfAbsent(shopId, DataManager.ShopStatistics::new);

        // Only the exact string "SELL" adds to totalEarned; any other mode, including null, adds
        // to totalSpent.
        if ("SELL".equals(mode)) {
            stats.totalEarned += amount;
        } else {
            stats.totalSpent += amount;
        }
        stats.totalTransactions++;

        // 同步持久化
        plugin.getDataManager().upsertShopStatistics(shopId, stats);
    }

    /** 移除缓存统计。 */
    public void removeShopStats(int shopId) {
        // This removes only the cached entry; the stored row is not touched.
        shopStatsCache.remove(shopId);
    }

    public List<DataManager.PlayerTradeInfo> getTopBuyersForShop(int shopId, int limit) {
        return plugin.getDataManager().queryTopBuyersForShop(shopId, limit);
    }

    public List<DataManager.ItemTradeInfo> getTopTradedItems(int limit) {
        return plugin.getDataManager().queryTopTradedItems(limit);
    }

    public List<DataManager.TransactionLogEntry> getShopLogs(int shopId, int page, int pageSize) {
        return plugin.getDataManager().queryTransactionLogs(shopId, page, pageSize);
    }

    public List<DataManager.TransactionLogEntry> getAllLogs(int page, int pageSize) {
        return plugin.getDataManager().queryAllTransactionLogs(page, pageSize);
    }

    public DataManager.PlayerTradeSummary getPlayerTradeSummary(String playerUuid) {
        return plugin.getDataManager().queryPlayerTradeSummary(playerUuid);
    }
}
