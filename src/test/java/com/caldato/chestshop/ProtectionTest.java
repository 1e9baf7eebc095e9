/*
 * Checks that a shop chest survives breaking, both kinds of explosion, hoppers and being joined
 * into a double chest. It also checks that an idle shop locks once its stored timestamps are
 * zeroed, and that a buyer's short wallet is topped up from a bank account or the trade is
 * refused.
 */
package com.caldato.chestshop;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProtectionTest extends ServerTestBase {

    @Test
    void shopChestWithstandsBreakExplosionsHopperAndJoining() {
        createShop("DIAMOND", 64, "10");
        // A plain chest at 5 64 0 holding the same stone is the control: hoppers may drain it, but
        // not the shop.
        run("put 0 64 0 STONE 3", "block 5 64 0 CHEST facing=north", "put 5 64 0 STONE 3");
        assertTrue(run("break Sam 0 64 0").contains("You cannot break this shop."));
        // Explodes twice next to the shop, the second time with the block flag. The shop chest
        // must keep its stone through both.
        run("explode 0 64 1 2", "explode 0 64 1 2 block");
        assertTrue(run("chest 0 64 0").contains("STONE"));
        run("hopper 0 64 0", "hopper 5 64 0");
        assertTrue(run("chest 0 64 0").contains("STONE x3"));
        assertFalse(run("chest 5 64 0").contains("STONE x3"));
        // The two halves form a double chest that becomes a coal shop. The hoppers under both
        // halves must then leave all five coal, so both halves are protected.
        run("block 0 64 8 CHEST facing=north,type=left", "block 1 64 8 CHEST facing=north,type=right",
                "give Alex COAL 5", "click Alex left 0 64 8", "chat Alex 2", "put 0 64 8 COAL 5");
        run("hopper 0 64 8", "hopper 1 64 8");
        assertTrue(run("chest 0 64 8").contains("COAL x5"));
        // A right-half chest placed beside the shop would join it into a double chest, so the
        // placement is cancelled. Breaking the plain chest is not cancelled.
        assertTrue(run("place Sam 1 64 0 CHEST facing=north,type=right").contains("cancelled"));
        assertFalse(run("break Sam 5 64 0").contains("cancelled"));
        // Stock stays 64 because the stone put into the chest does not count toward the diamond
        // stock.
        assertTrue(holo().contains("Stock: 64"), holo());
    }

    @Test
    void idleShopLocksAndOwnerUnlocksIt() throws Exception {
        createShop("DIAMOND", 64, "10");
        server.stop();
        try (var c = database()) {
            // Zeroing the creation and last-activity times while the server is stopped makes the
            // shop look idle for a very long time, so it starts out locked.
            c.createStatement().executeUpdate("UPDATE shops SET created_at=0");
            c.createStatement().executeUpdate("UPDATE shop_activity SET last_active_at=0");
        }
        start();
        assertTrue(run("click Sam left 0 64 0").contains("This shop is locked"));
        assertTrue(holo().contains("[Locked]"), holo());
        assertTrue(run("as Alex cs unlock all").contains("Unlocked 1 shops."));
        assertTrue(run("click Sam left 0 64 0").contains("Item: Diamond"));
    }

    @Test
    void walletShortfallIsDrawnFromBankOrRefused() throws Exception {
        createShop("DIAMOND", 64, "10");
        // The customer has 5 in the wallet and 300 in a bronze bank. Buying 20 at 10 costs 200, so
        // the shortfall is 200 - 5 = 195, which is taken from the bank as 205 with a fee of 10.
        run("eco Sam 5", "perm Sam gb.bronze true", "bank Sam bronze 300", "click Sam left 0 64 0");
        String out = run("chat Sam 20");
        assertTrue(out.contains("Paid 195 from bank Bronze Bank (withdrawn 205, fee 10).") && out.contains("Bought 20x Diamond"), out);
        File config = new File(dir, "plugins/GardenBank/config.yml");
        config.getParentFile().mkdirs();
        // Writing WithdrawalFeeFromBalance into the bank plug-in's config changes the result of
        // the same purchase to a withdrawal of 204 with a fee of 9.
        Files.writeString(config.toPath(), "WithdrawalFeeFromBalance: true\n");
        run("eco Sam 5", "bank Sam bronze 300", "click Sam left 0 64 0");
        assertTrue(run("chat Sam 20").contains("Paid 195 from bank Bronze Bank (withdrawn 204, fee 9)."));
        run("eco Sam 0", "bank Sam bronze 0", "click Sam left 0 64 0");
        // With both the wallet and the bank at 0, buying 2 is refused and the reply names the 20
        // it would cost.
        assertTrue(run("chat Sam 2").contains("You need 20"));
        // The owner is paid 200 for each of the two bank-funded sales, 1000 + 2 × 200 = 1400. The
        // refused sale adds nothing.
        assertTrue(run("bal Alex").contains("1400.00"));
    }
}
