/*
 * Exercises the item rules an op adds by command or through a GUI. These are bans that outlast a
 * restart, a price range for an item type, a price range for an enchantment from a given level,
 * and bans added in a batch and removed from the rules list.
 */
package com.caldato.chestshop;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RuleTest extends ServerTestBase {

    @Test
    void bannedItemCannotBecomeAShopAfterRestart() throws Exception {
        run("give Alex STONE 1");
        assertTrue(run("as Alex cs ban").contains("Banned Stone (exact item), rule #1."));
        restart();
        String out = run("give Sam STONE 1", "click Sam left 0 64 0");
        // A banned item brings no price prompt. The prefixed line only shows that some reply still
        // reached the player.
        assertFalse(out.contains("Type the price"), out);
        assertTrue(out.contains("[Sam]"), out);
    }

    @Test
    void priceLimitBoundsCreationAndFreezesTrades() {
        run("give Alex STONE 1");
        assertTrue(run("as Alex cs plimittype 1 5").contains("1 ~ 5"));
        run("give Sam STONE 1", "click Sam left 0 64 0");
        assertFalse(run("chat Sam 10").contains("Shop created!"));
        // The stone shop is made at 10, outside 1 ~ 5, so the customer's buy is refused until the
        // owner sets the price to 4, inside the range.
        createShop("STONE", 10, "10");
        String out = run("click Sam left 0 64 0", "chat Sam 1");
        assertFalse(out.contains("Bought"), out);
        run("as Alex cs setprice 4", "click Sam left 0 64 0");
        assertTrue(run("chat Sam 1").contains("Bought 1x Stone for 4."));
    }

    @Test
    void enchantmentLimitAppliesFromItsLevel() {
        run("give Alex STONE 1");
        // The sharpness rule, given level 2 and range 1 ~ 5, refuses the level 3 sword at 10 but
        // lets the level 1 sword be sold at 10.
        run("as Alex cs plimitench sharpness 2 1 5");
        run("give Sam DIAMOND_SWORD 1 ench=sharpness:3", "click Sam left 0 64 0");
        assertFalse(run("chat Sam 10").contains("Shop created!"));
        // The first sword was never taken, so the level 1 sword lands in slot 1, and the player
        // switches to that slot before clicking.
        run("give Sam DIAMOND_SWORD 1 ench=sharpness:1", "hand Sam 1", "click Sam left 0 64 0");
        assertTrue(run("chat Sam 10").contains("Shop created!"));
    }

    @Test
    void batchGuiAddsRulesAndRulesGuiRemovesThem() {
        run("give Alex DIAMOND 5", "give Alex GOLD_INGOT 3", "as Alex cs rulebatch ban");
        // Each of the four slot clicks picks either the diamonds or the gold. Closing the GUI then
        // adds one ban for each item and leaves both stacks in the inventory.
        run("slot Alex 81", "slot Alex 0", "slot Alex 82", "slot Alex 1");
        assertTrue(run("close Alex").contains("Added 2 ban rules, 0 skipped."));
        assertTrue(run("inv Alex").contains("inventory: 0: DIAMOND x5, 1: GOLD_INGOT x3"));
        run("as Alex cs rules ban");
        // Shift-clicking the first entry of the ban list removes rule #1, the diamond ban. Gold is
        // still refused afterwards, while a diamond shop can be created.
        assertTrue(run("slot Alex 0 shift").contains("Removed ban rule #1 (DIAMOND)."));
        run("give Sam GOLD_INGOT 1", "give Sam DIAMOND 1");
        assertTrue(run("click Sam left 0 64 0").contains("This item cannot be sold in shops."));
        run("hand Sam 1", "click Sam left 0 64 0");
        assertTrue(run("chat Sam 10").contains("Shop created!"));
    }
}
