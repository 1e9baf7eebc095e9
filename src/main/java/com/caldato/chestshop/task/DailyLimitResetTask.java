/*
 * Schedules a global repeating job that first fires at the next configured daily reset time and
 * then every 1728000 ticks. Each run clears daily-limit cache entries older than the current trade
 * date and sends a reset message.
 */
package com.caldato.chestshop.task;

import com.caldato.chestshop.ChestShop;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;

/**
 * 每日限额重置任务
 * 在每天 DailyLimit.ResetTime 触发，清理旧的每日限额缓存
 */
public class DailyLimitResetTask {

    private final ChestShop plugin;
    // 1728000 tick = 24 小时（20 tick/秒）
    private static final long PERIOD_TICKS = 1728000L;

    public DailyLimitResetTask(ChestShop plugin) {
        this.plugin = plugin;
    }

    /**
     * 启动定时任务：计算到下次重置时刻的延迟，然后按 24 小时周期执行
     */
    public void start() {
        LocalTime resetTime = plugin.getConfigManager().getDailyLimitResetTime();
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime nextReset = LocalDate.now().atTime(resetTime);
        // If today's reset time has already passed, or is exactly now, the first run moves to
        // tomorrow; a 04:00 reset checked at 10:00 gives 18 hours, which is 1296000 ticks.
        if (!nextReset.isAfter(now)) {
            nextReset = nextReset.plusDays(1);
        }
        // Seconds are truncated before being converted at 20 ticks per second.
        long delayTicks = Duration.between(now, nextReset).getSeconds() * 20;

        IScheduler.runGlobalTimer(plugin, t -> run(), delayTicks, PERIOD_TICKS);
    }

    /**
     * 执行每日重置逻辑
     */
    public void run() {
        String today = plugin.getDailyLimitManager().getTradeDate();

        // 清理今日之前的旧缓存
        plugin.getDailyLimitManager().cleanOldCache(today);

        // 通知管理员
        plugin.sendMessage(plugin.getLanguageManager().getMessage("system.daily-limit-reset"));
    }
}
