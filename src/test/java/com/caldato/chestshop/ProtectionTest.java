package com.caldato.chestshop;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProtectionTest extends ServerTestBase {

    @Test
    void shopChestWithstandsBreakExplosionsHopperAndJoining() {
        createShop("DIAMOND", 64, "10");
        run("put 0 64 0 STONE 3", "block 5 64 0 CHEST facing=north", "put 5 64 0 STONE 3");
        assertTrue(run("break Sam 0 64 0").contains("You cannot break this shop."));
        run("explode 0 64 1 2", "explode 0 64 1 2 block");
        assertTrue(run("chest 0 64 0").contains("STONE"));
        run("hopper 0 64 0", "hopper 5 64 0");
        assertTrue(run("chest 0 64 0").contains("STONE x3"));
        assertFalse(run("chest 5 64 0").contains("STONE x3"));
        assertTrue(run("place Sam 1 64 0 CHEST facing=north,type=right").contains("cancelled"));
        assertFalse(run("break Sam 5 64 0").contains("cancelled"));
        assertTrue(holo().contains("Stock: 64"), holo());
    }

    @Test
    void idleShopLocksAndOwnerUnlocksIt() throws Exception {
        createShop("DIAMOND", 64, "10");
        server.stop();
        try (var c = database()) {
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
    void walletShortfallIsDrawnFromBankOrRefused() {
        createShop("DIAMOND", 64, "10");
        run("eco Sam 5", "perm Sam gb.bronze true", "bank Sam bronze 100", "click Sam left 0 64 0");
        String out = run("chat Sam 2");
        assertTrue(out.contains("from bank") && out.contains("Bought 2x Diamond"), out);
        run("eco Sam 0", "bank Sam bronze 0", "click Sam left 0 64 0");
        assertTrue(run("chat Sam 2").contains("You need 20"));
        assertTrue(run("bal Alex").contains("1020.00"));
    }
}
