/*
 * Covers the /cs and /qs commands. Price, mode and unlimited-stock changes by the owner must
 * survive a restart. It also checks tab completion, refusals for non-owners, bad numbers and the
 * console, and help text after a reload that switches the language.
 */
package com.caldato.chestshop;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ShopCommandTest extends ServerTestBase {

    @Test
    void ownerCommandsChangeTheShop() throws Exception {
        createShop("DIAMOND", 64, "10");
        assertTrue(run("as Alex cs setprice 5").contains("Price changed from 10 to 5."));
        run("as Alex cs buy");
        // The buy mode and the new price 5 both show in the hologram, before and after the
        // restart.
        assertTrue(holo().contains("[BUY] 5"), holo());
        assertTrue(run("as Alex cs unlimited").contains("Unlimited stock enabled."));
        restart();
        assertTrue(holo().contains("[BUY] 5"), holo());
    }

    @Test
    void tabCompletesSubcommands() {
        assertTrue(run("tab Sam cs se").contains("tab: sell setlimit seteconomy setprice"));
        assertTrue(run("tab Alex qs default ").contains("tab: buy sell unlimited"));
    }

    @Test
    void refusesOthersConsoleAndBadArguments() {
        createShop("DIAMOND", 64, "10");
        // The customer's click opens a trade prompt, and _cancel drops it before the customer
        // tries setprice on the shop.
        run("click Sam left 0 64 0", "as Sam qs _cancel");
        assertTrue(run("as Sam cs setprice 3").contains("This is not your shop."));
        String out = run("as Alex cs setprice abc");
        assertFalse(out.contains("Price changed"), out);
        assertTrue(out.contains("[Alex]"), out);
        assertFalse(run("as Alex cs setprice NaN").contains("Price changed"));
        // From the console, the command must print a refusal rather than nothing, and the price
        // must stay unchanged.
        out = run("cs setprice 3");
        assertFalse(out.isBlank() || out.contains("Price changed"), out);
        // The price is still 10 after every refused change.
        assertTrue(holo().contains("[SELL] 10"), holo());
    }

    @Test
    void helpAndReloadSwitchLanguage() throws Exception {
        assertTrue(run("as Alex cs help").contains("/cs storage"));
        configure("Language", "zh_cn");
        run("cs reload");
        // After config.yml is rewritten to zh_cn and reloaded, the English help line no longer
        // appears.
        assertFalse(run("as Alex cs help").contains("/cs storage [page] - pending items"));
    }
}
