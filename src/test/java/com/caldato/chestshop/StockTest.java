/*
 * Covers moving stock through the shop GUI, where only the owner can take items out or put them
 * in. It also covers the restock command, items added by hopper, stock changes that could not be
 * saved at stop and are kept in a file, and the display frame that comes back and holds its item.
 */
package com.caldato.chestshop;

import org.junit.jupiter.api.Test;

import java.io.File;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StockTest extends ServerTestBase {

    @Test
    void ownerTakesAndStocksUpThroughShopGuiOthersOnlyLook() {
        createShop("DIAMOND", 10, "10");
        // Slot 0 takes the 10 stocked diamonds, so the owner holds 20 + 10 = 30 and shift-clicks
        // them all back. The stone does not match the shop item. The same GUI click by the
        // customer takes nothing.
        run("give Alex DIAMOND 20", "give Alex STONE 5", "click Alex right 0 64 0", "slot Alex 0");
        assertTrue(run("inv Alex").contains("DIAMOND x30"));
        assertTrue(run("slot Alex 81 shift").contains("Added 30x Diamond to the shop."));
        assertTrue(run("slot Alex 82 shift").contains("That item does not match the shop item."));
        run("close Alex", "click Sam right 0 64 0", "slot Sam 0");
        assertFalse(run("inv Sam").contains("inventory: 0: DIAMOND"));
        assertTrue(holo().contains("Stock: 30"), holo());
    }

    @Test
    void restockCommandAndHopperRestock() {
        createShop("DIAMOND", 10, "10");
        run("give Alex DIAMOND 7");
        // Restock moves the owner's 7 diamonds into the shop, 10 + 7 = 17, and 5 put into the
        // chest are counted after 25 ticks, 17 + 5 = 22. The customer has no shop within 16
        // blocks.
        assertTrue(run("as Alex cs restock").contains("Restocked 1 shops."));
        assertTrue(run("as Sam cs restock").contains("No shops of yours within 16 blocks."));
        run("put 0 64 0 DIAMOND 5", "tick 25");
        assertTrue(holo().contains("Stock: 22"), holo());
        run("click Alex left 0 64 0");
        // With hopper access disabled, the 6 diamonds put in afterwards stay as plain chest
        // contents.
        assertTrue(run("as Alex cs hopper").contains("Hopper access disabled."));
        run("put 0 64 0 DIAMOND 6", "tick 25");
        assertTrue(run("chest 0 64 0").contains("DIAMOND x6"));
    }

    @Test
    void stockUnsavedAtStopIsKeptInFileAndAppliedAtStart() throws Exception {
        createShop("DIAMOND", 10, "10");
        run("click Alex right 0 64 0", "slot Alex 0");
        try (var c = database()) {
            // The open transaction holds a write on shops while the server stops, so the stock
            // change from the GUI is written to unsaved-inventory.json. The rollback afterwards
            // releases the write.
            c.setAutoCommit(false);
            c.createStatement().execute("UPDATE shops SET price=price");
            server.stop();
            c.rollback();
        }
        assertTrue(new File(dir, "plugins/ChestShop/unsaved-inventory.json").exists());
        start();
        // Start applies the file, and the further restart shows that the taken-out stock was kept,
        // so the shop is out of stock.
        restart();
        assertTrue(holo().contains("Out of stock"), holo());
    }

    @Test
    void displayFrameIsPutBackAndItsItemCannotBeTaken() throws Exception {
        createShop("DIAMOND", 10, "10");
        // Hitting the frame tries to take its diamond, which is cancelled. A second hit removes
        // the frame, which is back, facing west with the diamond, 200 ticks later. With
        // Frame.Enabled false, it does not come back.
        run("frame Sam hit -1 64 0");
        assertTrue(run("pickup Sam").contains("cancelled DIAMOND"));
        run("frame Sam hit -1 64 0");
        assertFalse(run("entities").contains("frame"));
        run("tick 200");
        assertTrue(run("entities").contains("frame -1 64 0 WEST DIAMOND"));
        restart("Frame.Enabled", false);
        run("tick 200");
        assertFalse(run("entities").contains("frame"));
    }
}
