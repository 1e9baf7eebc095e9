/*
 * Checks that a trade reaches the owner's log, the leaderboard and the per-shop statistics. It
 * also checks that the periodic cleanup removes log and daily rows older than retention.
 */
package com.caldato.chestshop;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class StatsTest extends ServerTestBase {

    @Test
    void tradesShowInStatsLogAndLeaderboard() {
        createShop("DIAMOND", 64, "10");
        run("click Sam left 0 64 0", "chat Sam 3");
        assertTrue(run("as Alex cs log").contains("Sam bought 3x DIAMOND for 30"), run("as Alex cs log"));
        String top = run("as Sam cs top");
        // Three diamonds at 10 earn the owner 30, which ranks first. An unknown argument such as x
        // still gets a prefixed reply.
        assertTrue(top.contains("#1 Alex - 30"), top);
        assertTrue(run("as Sam cs top x").contains("[Sam]"));
        run("click Alex left 0 64 0");
        String stats = run("as Alex cs stats shop") + run("as Alex cs query buyers");
        assertTrue(stats.contains("Earned: 30") && stats.contains("#1 Sam - 3 items, 30"), stats);
    }

    @Test
    void cleanupDeletesLogsAndDailyRecordsPastRetention() throws Exception {
        createShop("DIAMOND", 64, "10");
        run("click Sam left 0 64 0", "chat Sam 3", "click Sam left 0 64 0", "chat Sam 2");
        server.stop();
        try (var c = database()) {
            // Only the first of the two log rows is aged, and both trades share a single daily
            // row. So the cleanup reached after 6100 ticks removes one log row and one daily row.
            c.createStatement().executeUpdate("UPDATE transaction_logs SET log_timestamp=0 WHERE id=1");
            c.createStatement().executeUpdate("UPDATE daily_trade_records SET trade_date='2000-01-01'");
        }
        start();
        assertTrue(run("tick 6100").contains("Cleanup done: 1 log rows, 1 daily rows removed"));
    }
}
