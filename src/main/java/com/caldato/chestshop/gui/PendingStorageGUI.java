/*
 * Shows a player's pending-storage items in a 54-slot paged chest view: 45 item slots per page and
 * a bottom row with previous, next and claim-all buttons. open registers the shared listener once,
 * refuses to open for an empty list, and records the view in a per-player map that the listener
 * uses to send clicks to the right instance. Each render re-reads the list from the data manager,
 * so page counts follow the current data. A page change builds a new inventory with a new title
 * and reopens it, and the close handler drops the map entry only when the inventory being closed
 * is the instance's current one.
 */
package com.caldato.chestshop.gui;

import com.caldato.chestshop.ChestShop;
import com.caldato.chestshop.config.DataManager;
import com.caldato.chestshop.util.ItemUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

import pers.tany.yukinoaapi.interfacepart.other.IRandom;
import pers.tany.yukinoaapi.interfacepart.other.IString;
import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;
import pers.tany.yukinoaapi.realizationpart.item.GlassPaneUtil;

public class PendingStorageGUI implements InventoryHolder {
    /**
     * Keyed by player UUID; the listener finds the view to act on here, so a holder with no entry
     * in this map gets no click handling.
     */
    private static final Map<UUID, PendingStorageGUI> ACTIVE_GUIS = new ConcurrentHashMap<>();
    /**
     * Keeps the listener from being registered twice; cleanup resets it so a later open registers
     * one again.
     */
    private static boolean registered = false;

    /**
     * Slots 0–44 hold items and 45–53 form the bottom row, where 45, 49 and 53 are previous,
     * claim-all and next.
     */
    private static final int CONTENT_SIZE = 45;
    private static final int TOTAL_SIZE = 54;
    private static final int SLOT_PREV = 45;
    private static final int SLOT_CLAIM_ALL = 49;
    private static final int SLOT_NEXT = 53;

    private final ChestShop plugin;
    private final Player player;
    private Inventory inventory;
    private int currentPage;
    /**
     * Random 8-character tag that tells instances apart in the close handler.
     */
    private final String serial;

    public static void open(ChestShop plugin, Player player, int page) {
        registerListener(plugin);

        List<DataManager.PendingStorageItem> items =
                plugin.getDataManager().getPendingStorageItems(player.getUniqueId().toString());

        // With nothing pending, only a message is sent, so no view is created or put in the map.
        if (items.isEmpty()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("pending-storage.empty"));
            return;
        }

        PendingStorageGUI gui = new PendingStorageGUI(plugin, player, page);
        ACTIVE_GUIS.put(player.getUniqueId(), gui);
        player.openInventory(gui.inventory);
    }

    private PendingStorageGUI(ChestShop plugin, Player player, int page) {
        this.plugin = plugin;
        this.player = player;
        this.serial = IRandom.createRandomString(8);
        this.currentPage = page;

        String title = buildTitle(page);
        // Passing this as holder is what the listener's instanceof checks rely on.
        this.inventory = Bukkit.createInventory(this, TOTAL_SIZE, title);

        render();
    }

    private void render() {
        inventory.clear();

        List<DataManager.PendingStorageItem> items =
                plugin.getDataManager().getPendingStorageItems(player.getUniqueId().toString());

        // Example: 46 items gives ceil(46/45) = 2 pages, and 0 items still gives 1 page. The
        // requested page is then clamped to 1..totalPages, so page 2 with 46 items shows index 45
        // alone in slot 0.
        int totalPages = Math.max(1, (int) Math.ceil((double) items.size() / CONTENT_SIZE));
        if (currentPage > totalPages) currentPage = totalPages;
        if (currentPage < 1) currentPage = 1;

        int startIndex = (currentPage - 1) * CONTENT_SIZE;
        int endIndex = Math.min(startIndex + CONTENT_SIZE, items.size());

        for (int i = startIndex; i < endIndex; i++) {
            ItemStack item = ItemUtil.deserialize(items.get(i).getItemData());
            // An entry that fails to deserialize leaves its slot empty but keeps its index, so
            // later items stay in their positions.
            if (item != null) {
                inventory.setItem(i - startIndex, item);
            }
        }

        ItemStack glass = GlassPaneUtil.getStainedGlass(7).getItemStack();
        setGlassName(glass, " ");
        // The whole bottom row gets filler first, and the buttons below overwrite slots 45, 49 and
        // 53 where they apply.
        for (int i = CONTENT_SIZE; i < TOTAL_SIZE; i++) {
            inventory.setItem(i, glass);
        }

        // On the first page slot 45 keeps the filler, and on the last page slot 53 does.
        if (currentPage > 1) {
            ItemStack prev = GlassPaneUtil.getStainedGlass(5).getItemStack();
            setGlassName(prev, plugin.getLanguageManager().getMessage("gui.button.prev-page.name"));
            inventory.setItem(SLOT_PREV, prev);
        }

        if (currentPage < totalPages) {
            ItemStack next = GlassPaneUtil.getStainedGlass(5).getItemStack();
            setGlassName(next, plugin.getLanguageManager().getMessage("gui.button.next-page.name"));
            inventory.setItem(SLOT_NEXT, next);
        }

        ItemStack claimBtn = GlassPaneUtil.getStainedGlass(14).getItemStack();
        String claimName = plugin.getLanguageManager().getMessage("gui.button.claim-all.name");
        List<String> claimLore = plugin.getLanguageManager().getMessageList("gui.button.claim-all.lore");
        setGlassNameLore(claimBtn, claimName, claimLore);
        inventory.setItem(SLOT_CLAIM_ALL, claimBtn);
    }

    private void changePage(int newPage) {
        currentPage = newPage;
        String title = buildTitle(currentPage);
        // The title carries the page number and is fixed when an inventory is created, so each
        // page needs a new inventory.
        this.inventory = Bukkit.createInventory(this, TOTAL_SIZE, title);
        render();
        ACTIVE_GUIS.put(player.getUniqueId(), this);
        // Opening the new inventory closes the old one; because the inventory field already points
        // at the new one, the close handler's identity check keeps this map entry. The open runs
        // in a task, since a click handler must not open an inventory.
        Inventory pageInventory = inventory;
        IScheduler.runAtEntity(plugin, player, () -> player.openInventory(pageInventory));
    }

    private String buildTitle(int page) {
        return IString.color(plugin.getLanguageManager().getMessage("gui.title.pending-storage",
                "page", String.valueOf(page)));
    }

    public static void registerListener(Plugin plugin) {
        if (registered) return;
        registered = true;
        Bukkit.getPluginManager().registerEvents(new GUIListener(), plugin);
    }

    /**
     * Drops every tracked view and clears the flag, so the next open registers a listener again.
     */
    public static void cleanup() {
        ACTIVE_GUIS.clear();
        registered = false;
    }

    private void handleClick(InventoryClickEvent event) {
        // Cancelled before any check, so no click while this view is open moves items, including
        // clicks in the player's own inventory.
        event.setCancelled(true);

        if (event.getClickedInventory() == null) return;
        if (!(event.getClickedInventory().getHolder() instanceof PendingStorageGUI)) return;

        int slot = event.getRawSlot();
        // Raw slots 0–53 are this chest; 54 and above belong to the player's inventory and are
        // ignored.
        if (slot < 0 || slot >= TOTAL_SIZE) return;

        // Item slots are for display only; items leave storage only through claim-all.
        if (slot < CONTENT_SIZE) {
            return;
        }

        if (slot == SLOT_PREV && currentPage > 1) {
            changePage(currentPage - 1);
        } else if (slot == SLOT_NEXT) {
            // The page count is read again from the data manager because the list may have changed
            // since the last render.
            List<DataManager.PendingStorageItem> items =
                    plugin.getDataManager().getPendingStorageItems(player.getUniqueId().toString());
            int totalPages = Math.max(1, (int) Math.ceil((double) items.size() / CONTENT_SIZE));
            if (currentPage < totalPages) {
                changePage(currentPage + 1);
            }
        } else if (slot == SLOT_CLAIM_ALL) {
            // Closing first removes the map entry through the close handler before the claim runs.
            // Both run in a task, since a click handler must not close the inventory.
            IScheduler.runAtEntity(plugin, player, () -> {
                player.closeInventory();
                plugin.getTransactionManager().claimAllPendingStorage(player);
            });
        }
    }

    private void handleClose(InventoryCloseEvent event) {
    }

    private static class GUIListener implements Listener {
        @EventHandler
        public void onInventoryClick(InventoryClickEvent event) {
            if (!(event.getWhoClicked() instanceof Player)) return;
            // getInventory is the top inventory of the open view, so clicks in the player's own
            // half still pass this check.
            if (!(event.getInventory().getHolder() instanceof PendingStorageGUI)) return;

            Player player = (Player) event.getWhoClicked();
            PendingStorageGUI gui = ACTIVE_GUIS.get(player.getUniqueId());
            if (gui != null) {
                gui.handleClick(event);
            }
        }

        @EventHandler
        public void onInventoryClose(InventoryCloseEvent event) {
            if (!(event.getInventory().getHolder() instanceof PendingStorageGUI)) return;
            if (!(event.getPlayer() instanceof Player)) return;

            Player player = (Player) event.getPlayer();
            UUID uuid = player.getUniqueId();
            PendingStorageGUI gui = ACTIVE_GUIS.get(uuid);
            if (gui != null) {
                PendingStorageGUI actualGUI = (PendingStorageGUI) event.getInventory().getHolder();
                // Same serial means the closed holder is the tracked instance; the identity check
                // below then skips the close of an old page's inventory during a page change.
                if (actualGUI.serial.equals(gui.serial)) {
                    if (event.getInventory() == gui.inventory) {
                        ACTIVE_GUIS.remove(uuid);
                        gui.handleClose(event);
                    }
                }
            }
        }
    }

    /**
     * Does nothing when the stack has no meta; the name is colour-translated before it is set.
     */
    private void setGlassName(ItemStack item, String name) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(IString.color(name));
            item.setItemMeta(meta);
        }
    }

    private void setGlassNameLore(ItemStack item, String name, List<String> lore) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(IString.color(name));
            // Lore is set only when the list has lines, each colour-translated; otherwise only the
            // name changes.
            if (lore != null && !lore.isEmpty()) {
                List<String> colored = new ArrayList<>();
                for (String line : lore) {
                    colored.add(IString.color(line));
                }
                meta.setLore(colored);
            }
            item.setItemMeta(meta);
        }
    }

    public String getSerial() { return serial; }

    @Override
    public Inventory getInventory() { return inventory; }
}
