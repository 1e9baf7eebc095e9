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
        assertTrue(top.contains("#1 Alex - 30"), top);
        assertTrue(run("as Sam cs top x").contains("[Sam]"));
    }
}
