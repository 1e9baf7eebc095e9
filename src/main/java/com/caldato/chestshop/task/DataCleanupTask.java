/*
 * Runs an asynchronous timer that fires 6000 ticks after start and then every 1728000 ticks. Each
 * run deletes transaction logs and daily records older than the retention window, trims the
 * daily-limit cache with the same cutoff, and sends a message with both deletion counts.
 */
package com.caldato.chestshop.task;

import com.caldato.chestshop.ChestShop;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;

/**
 * 数据清理定时任务
 * 每天执行一次，清理 DataCleanup.RetentionDays 天之前的交易记录与每日限额缓存。
 * 截止日按 UTC 日界计算。异步执行，避免阻塞主线程。
 */
public class DataCleanupTask {

    private final ChestShop plugin;
    /** 1728000 tick = 24 小时（20 tick/秒）*/
    private static final long PERIOD_TICKS = 1728000L;
    /** 延迟 5 分钟（6000 tick）后首次执行 */
    private static final long INITIAL_DELAY = 6000L;
    private static final DateTimeFormatter DATE_FMT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd");

    public DataCleanupTask(ChestShop plugin) {
        this.plugin = plugin;
    }

    /**
     * 启动异步定时器（延迟 INITIAL_DELAY 后首次执行，之后每 PERIOD_TICKS 执行一次）
     */
    public void start() {
        IScheduler.runAsyncTimer(plugin, t -> run(), INITIAL_DELAY, PERIOD_TICKS);
    }

    /**
     * 执行数据清理：删除超过留存天数的交易记录和每日限额缓存
     */
    public void run() {
        int retentionDays = plugin.getConfigManager().getDataRetentionDays();
        // 截止时刻取截止日的 UTC 零点
        LocalDate cutoffDate = LocalDate.now().minusDays(retentionDays);
        long cutoffMs = cutoffDate.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        String cutoffDateStr = cutoffDate.format(DATE_FMT);

        int logsDeleted = plugin.getDataManager().cleanOldTransactionLogs(cutoffMs);
        int dailyDeleted = plugin.getDataManager().cleanOldDailyRecords(cutoffDateStr);
        // The cache is trimmed with the same cutoff string that is used for the stored daily
        // records.
        plugin.getDailyLimitManager().cleanOldCache(cutoffDateStr);

        plugin.sendMessage(plugin.getLanguageManager().getMessage("system.cleanup-done",
                "logs", String.valueOf(logsDeleted),
                "daily", String.valueOf(dailyDeleted)));
    }
}
