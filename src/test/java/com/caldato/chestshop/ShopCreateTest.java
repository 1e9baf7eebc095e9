/*
 * Covers creating a shop by clicking a chest and typing a price. It checks the hologram, the
 * display frame and the stocked items, and the refusals for bad or too high prices, a chest that
 * is already a shop, a missing creation fee, the shop limit and a missing permission. It also
 * covers taking a shop down with confirm, and restoring shops after a restart with exactly one
 * frame.
 */
package com.caldato.chestshop;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ShopCreateTest extends ServerTestBase {

    @Test
    void createsShopWithFrameHologramAndStock() {
        String out = createShop("DIAMOND", 64, "10");
        assertTrue(out.contains("[Alex] Shop created!"), out);
        // The hologram lists the item, the mode with its price, the stock and the owner. All 64
        // diamonds moved into the chest, so the owner's inventory is empty.
        assertTrue(holo().contains("[Diamond, [SELL] 10, Stock: 64, Owner: Alex"), holo());
        assertTrue(run("entities").contains("DIAMOND"), run("entities"));
        assertTrue(run("inv Alex").contains("inventory: (empty)"));
    }

    @Test
    void refusesBadPricesAndAnExistingShop() throws Exception {
        // With Price.Max at 100, 500 is refused, and abc and NaN are refused as invalid. The test
        // clicks again before each answer.
        restart("Price.Max", 100.0);
        run("give Alex DIAMOND 64", "click Alex left 0 64 0");
        assertTrue(run("chat Alex abc").contains("That is not a valid price."));
        run("click Alex left 0 64 0");
        assertTrue(run("chat Alex NaN").contains("That is not a valid price."));
        run("click Alex left 0 64 0");
        String out = run("chat Alex 500");
        assertFalse(out.contains("Shop created!"), out);
        assertTrue(out.contains("[Alex]"), out);
        createShop("DIAMOND", 1, "10");
        // A click on a chest that is already a shop brings no price prompt, only a prefixed reply.
        out = run("give Alex DIAMOND 1", "click Alex left 0 64 0");
        assertFalse(out.contains("Type the price"), out);
        assertTrue(out.contains("[Alex]"), out);
    }

    @Test
    void chargesCreateCostAndRefusesWhenShort() throws Exception {
        // With a cost of 50 and a balance of 10, the click is refused and the reply names both
        // sums. At 100, creating the shop leaves 100 - 50 = 50.
        restart("Shop.CreateCost", 50.0);
        run("eco Sam 10", "give Sam DIAMOND 1");
        assertTrue(run("click Sam left 0 64 0").contains("Creating a shop costs 50, you have 10."));
        run("eco Sam 100", "click Sam left 0 64 0");
        assertTrue(run("chat Sam 10").contains("Shop created!"));
        assertTrue(run("bal Sam").contains("50.00"));
    }

    @Test
    void capsShopsAtTheLimitAndChecksPermission() throws Exception {
        // Shop.Limit 1 stops the second shop until chestshop.limit.2 is granted. Then
        // chestshop.create false stops a third one without a price prompt.
        restart("Shop.Limit", 1);
        run("give Sam DIAMOND 1", "click Sam left 0 64 0", "chat Sam 10", "block 5 64 0 CHEST facing=north",
                "give Sam DIAMOND 1");
        assertTrue(run("click Sam left 5 64 0").contains("You have reached your shop limit (1)."));
        run("perm Sam chestshop.limit.2 true", "click Sam left 5 64 0");
        assertTrue(run("chat Sam 10").contains("Shop created!"));
        run("perm Sam chestshop.create false", "block 9 64 0 CHEST facing=north", "give Sam STONE 1");
        String out = run("click Sam left 9 64 0");
        assertFalse(out.contains("Type the price"), out);
        assertTrue(out.contains("[Sam]"), out);
    }

    @Test
    void takesDownAShopWithConfirm() {
        createShop("DIAMOND", 64, "10");
        // A sneaking left click by the owner asks for confirm. After confirm, the hologram and the
        // frame are gone and the 64 diamonds stay in the chest.
        String out = run("sneak Alex on", "click Alex left 0 64 0");
        assertTrue(out.contains("Type confirm in chat"), out);
        out = run("chat Alex confirm");
        assertTrue(out.contains("Shop removed."), out);
        assertTrue(holo().isBlank(), holo());
        assertFalse(run("entities").contains("frame"), run("entities"));
        assertTrue(run("chest 0 64 0").contains("DIAMOND x64"), run("chest 0 64 0"));
    }

    @Test
    void shopsComeBackAfterRestartWithOneFrame() throws Exception {
        createShop("DIAMOND", 64, "10");
        restart();
        assertTrue(holo().contains("Stock: 64"), holo());
        String entities = run("entities");
        // Equal first and last indexes mean DIAMOND appears once, so the restart did not add a
        // second display frame.
        assertTrue(entities.indexOf("DIAMOND") == entities.lastIndexOf("DIAMOND"), entities);
        run("click Sam left 0 64 0");
        assertTrue(run("chat Sam 1").contains("Bought 1x Diamond for 10."));
    }
}
