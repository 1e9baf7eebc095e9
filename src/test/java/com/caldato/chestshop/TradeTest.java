/*
 * Covers trades between a customer and a shop, in both directions: money moves, and stock shows in
 * the hologram. It also covers the refusals, the daily trade and earn limits with their bonus and
 * bypass permissions, payment to an owner who is offline, unlimited stock, and removed stock that
 * goes into a pending storage where it can be claimed or expires.
 */
package com.caldato.chestshop;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class TradeTest extends ServerTestBase {

    @Test
    void customerBuysFromSellShop() {
        createShop("DIAMOND", 64, "10");
        run("click Sam left 0 64 0");
        assertTrue(run("chat Sam 2").contains("[Sam] Bought 2x Diamond for 20."));
        // Buying 2 at 10 moves 20 from the customer to the owner, 1000 - 20 = 980 and 1000 + 20 =
        // 1020, and the stock drops from 64 to 62.
        assertTrue(run("bal Sam", "bal Alex").contains("Sam: 980.00\n\nAlex: 1020.00"));
        assertTrue(run("inv Sam").contains("DIAMOND x2"));
        assertTrue(holo().contains("Stock: 62"), holo());
    }

    @Test
    void customerSellsToBuyShop() {
        run("as Alex cs default buy");
        // In buy mode at 4, the customer sells 3 for 3 × 4 = 12. The owner pays 12, and the stock
        // rises 10 + 3 = 13.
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
        // Stock 5 caps the amount. With 5 in the wallet, buying 2 at 10 needs 20. Neither refusal
        // moves money or stock.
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
        // Cuts the /qs _trade command out of the button, up to the next '>'. Once the prompt is
        // cancelled and the price has changed, chatting 1 is plain chat and the old command is
        // refused.
        String button = out.substring(out.indexOf("/qs _trade"), out.indexOf('>', out.indexOf("/qs _trade")));
        run("as Sam qs _cancel", "as Alex cs setprice 5");
        assertTrue(run("chat Sam 1").contains("<Sam> 1"));
        assertTrue(run("as Sam " + button.substring(1)).contains("The shop changed, click it again."));
    }

    @Test
    void offlineOwnerIsPaidOnNextJoin() {
        createShop("DIAMOND", 64, "10");
        // The sale of 3 at 10 happens while the owner is offline. The 30 is paid within 100 ticks
        // of rejoining, 1000 + 30 = 1030.
        run("quit Alex", "click Sam left 0 64 0", "chat Sam 3");
        assertTrue(run("bal Alex").contains("Alex: 1000.00"));
        String out = run("join Alex op", "tick 100");
        assertTrue(out.contains("[Alex]"), out);
        assertTrue(run("bal Alex").contains("Alex: 1030.00"));
    }

    @Test
    void dailyLimitStopsTheSecondTrade() {
        createShop("DIAMOND", 64, "10");
        // With a daily limit of 1, the first buy of 1 goes through and the second is refused.
        assertTrue(run("as Alex cs setlimit 1").contains("Daily limit set to 1."));
        run("click Sam left 0 64 0", "chat Sam 1", "click Sam left 0 64 0");
        assertTrue(run("chat Sam 1").contains("Daily limit reached"));
    }

    @Test
    void earnLimitCapsSalesUnlessBonusOrBypass() throws Exception {
        // With a daily earn cap of 25, an offer of 5 at 10 sells only 2 for 20, leaving 5, so even
        // 1 more (10) is refused. The earnbonus permission lets 3 more sell for 30, and the bypass
        // permission lets all 5 sell.
        restart("EarnLimit.DailyMax", 25.0, "EarnLimit.BonusPermission", "chestshop.earnbonus.");
        run("as Alex cs default buy");
        createShop("DIAMOND", 1, "10");
        run("give Sam DIAMOND 64", "click Sam left 0 64 0");
        assertTrue(run("chat Sam 5").contains("Only sold 2x Diamond for 20."));
        run("click Sam left 0 64 0");
        assertTrue(run("chat Sam 1").contains("Daily earn limit 25 reached, 5 left."));
        run("perm Sam chestshop.earnbonus.vip.100 true", "click Sam left 0 64 0");
        assertTrue(run("chat Sam 5").contains("Only sold 3x Diamond for 30."));
        run("perm Sam chestshop.earnlimit.bypass true", "click Sam left 0 64 0");
        assertTrue(run("chat Sam 5").contains("Sold 5x Diamond for 50."));
    }

    @Test
    void unlimitedShopNeverRunsOut() {
        createShop("DIAMOND", 1, "10");
        run("click Alex left 0 64 0", "as Alex cs unlimited", "click Sam left 0 64 0");
        assertTrue(run("chat Sam 10").contains("Bought 10x Diamond"));
        // An unlimited shop sells 10 from a stock of 1, and the owner gets 10 × 10 = 100, giving
        // 1100.
        assertTrue(run("bal Alex").contains("Alex: 1100.00"));
    }

    @Test
    void removedStockThatDoesNotFitGoesToStorageWhereItIsClaimedOrExpires() throws Exception {
        // Each round fills the chest with 27 stacks of stone before removal, and the removal
        // reports that the rest went to storage. The two rounds leave two diamond stacks pending,
        // which slot 49 claims.
        restart("Shop.DropThreshold", 0, "PendingStorage.ExpireCount", 1);
        for (int round = 0; round < 2; round++) {
            createShop("DIAMOND", 64, "10");
            for (int i = 0; i < 27; i++) run("put 0 64 0 STONE 64");
            run("sneak Alex on", "click Alex left 0 64 0");
            assertTrue(run("chat Alex confirm", "sneak Alex off").contains("the rest went to /cs storage"));
        }
        run("as Alex cs storage");
        assertTrue(run("inv Alex").contains("Pending items (1) | 0: DIAMOND x64, 1: DIAMOND x64"));
        assertTrue(run("slot Alex 49").contains("Claimed 2 items."));
        createShop("DIAMOND", 64, "10");
        run("sneak Alex on", "click Alex left 0 64 0", "chat Alex confirm");
        // The diamonds from the third removal are not claimed, and they expire by the time 72000
        // ticks have passed.
        assertTrue(run("tick 72000").contains("Your pending items have expired and were removed."));
        assertTrue(run("as Alex cs storage").contains("You have no pending items."));
    }
}
