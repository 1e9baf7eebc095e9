/*
 * Tracks how many items each player has traded per shop on the current trade date, and how much
 * each player has earned that day, in one in-memory map. Each change writes the new running total
 * through to the data manager. Every lookup builds its key from the current trade date, so entries
 * from earlier dates stop matching on their own until cleanOldCache drops them. initialize loads
 * the stored totals for the current trade date; without it, counts start at zero. Income shares
 * the map under shop id 0 and is stored as whole cents.
 */
package com.caldato.chestshop.manager;

import com.caldato.chestshop.ChestShop;
import com.caldato.chestshop.config.DataManager;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 每日限额管理器 – 记录玩家当日交易量，按限额拒绝超额交易
 * 使用 ConcurrentHashMap 缓存当日记录，避免重复数据库查询
 */
public class DailyLimitManager {
    private final ChestShop plugin;

    /**
     * Keys have the form shopId:uuid:tradeDate. Values are item counts for real shops and cents
     * for shop id 0; merge on this concurrent map updates a total atomically.
     */
    private final Map<String, Integer> cache = new ConcurrentHashMap<>();

    /**
     * The year-month-day form makes plain string comparison match date order, which cleanOldCache
     * relies on.
     */
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    public DailyLimitManager(ChestShop plugin) {
        this.plugin = plugin;
    }

    /* ========== 初始化 ========== */

    public void initialize() {
        plugin.getDataManager().loadDailyTradeRecords(getTradeDate(), cache);
    }

    /* ========== 交易日判定（早于重置时间算作前一天） ========== */

    public String getTradeDate() {
        LocalTime resetTime = plugin.getConfigManager().getDailyLimitResetTime();
        LocalDateTime now = LocalDateTime.now();
        LocalDate tradeDate = now.toLocalDate();
        // With a 04:00 reset, a trade at 02:30 counts toward the previous day. At exactly 04:00,
        // isBefore is false, so the new day has begun.
        if (now.toLocalTime().isBefore(resetTime)) {
            tradeDate = tradeDate.minusDays(1);
        }
        return tradeDate.format(DATE_FMT);
    }

    /* ========== 限额逻辑 ========== */

    public boolean canTrade(int shopId, String playerUuid, int amount, boolean bypassLimit) {
        if (bypassLimit) return true;
        DataManager.ShopData shop = plugin.getDataManager().getShop(shopId);
        // A missing shop or a limit of zero or less means no limit.
        if (shop == null || shop.getDailyLimit() <= 0) return true;

        String key = buildKey(shopId, playerUuid, getTradeDate());
        int traded = cache.getOrDefault(key, 0);
        // Widening to long keeps traded + amount from overflowing int. Example: limit 64, traded
        // 60, amount 5 gives 65 > 64, so the trade is refused.
        return (long) traded + amount <= shop.getDailyLimit();
    }

    public int getRemainingLimit(int shopId, String playerUuid) {
        DataManager.ShopData shop = plugin.getDataManager().getShop(shopId);
        if (shop == null || shop.getDailyLimit() <= 0) return Integer.MAX_VALUE;

        String key = buildKey(shopId, playerUuid, getTradeDate());
        int traded = cache.getOrDefault(key, 0);
        // Clamped at 0 when the traded total already exceeds the limit.
        return Math.max(0, shop.getDailyLimit() - traded);
    }

    public void recordTrade(int shopId, String playerUuid, int amount) {
        String date = getTradeDate();
        String key = buildKey(shopId, playerUuid, date);
        // merge returns the new total, and the absolute total is persisted rather than the delta.
        // No limit check is done here.
        int newAmount = cache.merge(key, amount, Integer::sum);
        plugin.getDataManager().upsertDailyTrade(shopId, playerUuid, date, newAmount);
    }

    /* ========== 缓存清理 ========== */

    public void cleanOldCache(String retainFromDate) {
        cache.entrySet().removeIf(entry -> {
            String[] parts = entry.getKey().split(":");
            // Only keys that split into exactly three parts are considered. Those whose date sorts
            // before retainFromDate are removed.
            return parts.length == 3 && parts[2].compareTo(retainFromDate) < 0;
        });
    }

    public void removeShopCache(int shopId) {
        String prefix = shopId + ":";
        // The trailing colon keeps shop 1 from matching keys of shop 12.
        cache.entrySet().removeIf(e -> e.getKey().startsWith(prefix));
    }

    /* ========== 每日收入记录 ========== */

    /** 今日已赚金额（元） */
    public double getEarned(String playerUuid) {
        String key = buildKey(EARN_RECORD_SHOP_ID, playerUuid, getTradeDate());
        // Stored cents are converted back, so 1234 becomes 12.34.
        return cache.getOrDefault(key, 0) / 100.0;
    }

    /** 累加今日已赚金额（内部以分为单位存为 int，封顶 Integer.MAX_VALUE） */
    public void recordEarned(String playerUuid, double income) {
        String date = getTradeDate();
        String key = buildKey(EARN_RECORD_SHOP_ID, playerUuid, date);
        // Rounds to the nearest cent, so 3.456 becomes 346. The new value and the long sum are
        // both capped at Integer.MAX_VALUE, so the int cannot wrap.
        long cents = Math.round(income * 100);
        int newAmount = cache.merge(key, (int) Math.min(Integer.MAX_VALUE, cents),
                (a, b) -> (int) Math.min(Integer.MAX_VALUE, (long) a + b));
        plugin.getDataManager().upsertDailyTrade(EARN_RECORD_SHOP_ID, playerUuid, date, newAmount);
    }

    /**
     * 纯函数：在剩余收入额度下最多能交易的件数，不超过 wanted。
     * remaining 加 0.005 的容差后按单价向下取整；不足 1 件时返回 0。
     */
    public static int affordableAmount(double unitIncome, double remaining, int wanted) {
        if (unitIncome <= 0) return wanted;   // 非正单价：额度不约束
        if (remaining <= 0) return 0;         // 已无剩余
        // The 0.005 tolerance absorbs floating error. Remaining 7.4999999 at 2.5 each gives
        // floor(3.0019) = 3, where floor(2.99999996) would give 2.
        long fit = (long) Math.floor((remaining + 0.005) / unitIncome);
        // Capped at wanted and floored at 0; the long min keeps the int cast in range.
        return (int) Math.max(0, Math.min(wanted, fit));
    }

    /**
     * Shop id 0 is reserved for income rows, which share the cache map and upsertDailyTrade with
     * trade counts.
     */
    private static final int EARN_RECORD_SHOP_ID = 0;

    /* ========== 内部 ========== */

    private String buildKey(int shopId, String playerUuid, String date) {
        return shopId + ":" + playerUuid + ":" + date;
    }
}
