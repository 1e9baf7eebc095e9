package com.caldato.chestshop;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class TradeTest extends ServerTestBase {

    @Test
    void customerBuysFromSellShop() {
        createShop("DIAMOND", 64, "10");
        run("click Sam left 0 64 0");
        assertTrue(run("chat Sam 2").contains("[Sam] Bought 2x Diamond for 20."));
        assertTrue(run("bal Sam", "bal Alex").contains("Sam: 980.00\n\nAlex: 1020.00"));
        assertTrue(run("inv Sam").contains("DIAMOND x2"));
        assertTrue(holo().contains("Stock: 62"), holo());
    }

    @Test
    void customerSellsToBuyShop() {
        run("as Alex cs default buy");
        createShop("DIAMOND", 10, "4");
        run("give Sam DIAMOND 5", "click Sam left 0 64 0");
        assertTrue(run("chat Sam 3").contains("[Sam] Sold 3x Diamond for 12."));
        assertTrue(run("bal Sam", "bal Alex").contains("Sam: 1012.00\n\nAlex: 988.00"));
        assertTrue(holo().contains("Stock: 13"), holo());
    }

    @Test
    void refusesBadAmountsMissingStockAndMoney() {
        createShop("DIAMOND", 5, "10");
        run("click Sam left 0 64 0");
        assertTrue(run("chat Sam xyz").contains("That is not a valid amount."));
        run("click Sam left 0 64 0");
        assertTrue(run("chat Sam 100").contains("Not enough stock, only 5 left."));
        run("eco Sam 5", "click Sam left 0 64 0");
        assertTrue(run("chat Sam 2").contains("You need 20, you have 5."));
        assertTrue(run("bal Alex", "chest 0 64 0").contains("Alex: 1000.00"));
        assertTrue(holo().contains("Stock: 5"), holo());
    }

    @Test
    void changedShopRefusesOldButtonAndCancelDropsPrompt() {
        createShop("DIAMOND", 64, "10");
        String out = run("click Sam left 0 64 0");
        String button = out.substring(out.indexOf("/qs _trade"), out.indexOf('>', out.indexOf("/qs _trade")));
        run("as Sam qs _cancel", "as Alex cs setprice 5");
        assertTrue(run("chat Sam 1").contains("<Sam> 1"));
        assertTrue(run("as Sam " + button.substring(1)).contains("The shop changed, click it again."));
    }

    @Test
    void offlineOwnerIsPaidOnNextJoin() {
        createShop("DIAMOND", 64, "10");
        run("quit Alex", "click Sam left 0 64 0", "chat Sam 3");
        assertTrue(run("bal Alex").contains("Alex: 1000.00"));
        String out = run("join Alex op", "tick 100");
        assertTrue(out.contains("[Alex]"), out);
        assertTrue(run("bal Alex").contains("Alex: 1030.00"));
    }

    @Test
    void dailyLimitStopsTheSecondTrade() {
        createShop("DIAMOND", 64, "10");
        assertTrue(run("as Alex cs setlimit 1").contains("Daily limit set to 1."));
        run("click Sam left 0 64 0", "chat Sam 1", "click Sam left 0 64 0");
        assertTrue(run("chat Sam 1").contains("Daily limit reached"));
    }
}
