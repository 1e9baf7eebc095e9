/*
 * Shows a shop's stored items to a viewer as a 54-slot paged chest view with 45 item slots and a
 * bottom bar of page buttons and shop-info panes. The constructor registers the shared listener
 * and records the view in a per-viewer map, which the listener uses to send clicks and closes to
 * the right instance. Clicks run under a lock on the shop object and first confirm the data
 * manager still holds that same shop, closing the view if not. The owner can take an item by
 * clicking it or shift-click a matching item in their own inventory to restock; both paths save
 * the new list to the data manager, set it on the shop, refresh the hologram and redraw.
 */
package com.caldato.chestshop.gui;

import com.caldato.chestshop.ChestShop;
import com.caldato.chestshop.config.DataManager;
import com.caldato.chestshop.manager.ShopRuleService;
import com.caldato.chestshop.util.ItemUtil;
import com.caldato.chestshop.util.PriceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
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

import pers.tany.yukinoaapi.interfacepart.builder.IItemBuilder;
import pers.tany.yukinoaapi.interfacepart.item.IItem;
import pers.tany.yukinoaapi.interfacepart.other.IRandom;
import pers.tany.yukinoaapi.interfacepart.other.IString;
import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;
import pers.tany.yukinoaapi.realizationpart.item.GlassPaneUtil;

public class ShopInventoryGUI implements InventoryHolder {
    /**
     * One view per viewer UUID; opening a new view replaces the viewer's previous entry.
     */
    private static final Map<UUID, ShopInventoryGUI> ACTIVE_GUIS = new ConcurrentHashMap<>();
    private static boolean registered = false;

    private static final int ITEMS_PER_PAGE = 45;
    /**
     * Slot 45 is previous page, 46–52 show shop info, and 53 is next page.
     */
    private static final int PREV_PAGE_SLOT = 45;
    private static final int INFO_BAR_START = 46;
    private static final int INFO_BAR_END = 52;
    private static final int NEXT_PAGE_SLOT = 53;

    /**
     * Arguments for GlassPaneUtil.getStainedGlass for each bottom-bar pane kind.
     */
    private static final int GLASS_PREV = 11;
    private static final int GLASS_NEXT = 14;
    private static final int GLASS_INFO = 7;

    private final ChestShop plugin;
    private final Inventory inventory;
    private final Player viewer;
    private final DataManager.ShopData shop;
    private int currentPage;
    private final String serial;

    public static void registerListener(Plugin plugin) {
        if (!registered) {
            Bukkit.getPluginManager().registerEvents(new GUIListener(), plugin);
            registered = true;
        }
    }

    public static void cleanup() {
        ACTIVE_GUIS.clear();
        registered = false;
    }

    /**
     * The constructor already registers the listener and puts this view in the map, so open only
     * has to show the inventory.
     */
    public static void open(ChestShop plugin, Player player, DataManager.ShopData shop, int page) {
        ShopInventoryGUI gui = new ShopInventoryGUI(plugin, player, shop, page);
        player.openInventory(gui.inventory);
    }

    /**
     * Maps a visible slot to its index in the shop's inventory data; rebuilt on every redraw and
     * filled only for entries that deserialized, so a blank slot can never be taken.
     */
    private final Map<Integer, Integer> slotToIndex = new HashMap<>();

    public ShopInventoryGUI(ChestShop plugin, Player viewer, DataManager.ShopData shop, int page) {
        this.plugin = plugin;
        this.viewer = viewer;
        this.shop = shop;
        this.currentPage = page;
        this.serial = IRandom.createRandomString(8);

        String itemName = resolveItemName(shop.getItemData());
        String title = IString.color(msg("gui.title.shop-inventory", "item", itemName));
        // Using this as holder is what the listener's instanceof checks match on.
        this.inventory = Bukkit.createInventory(this, 54, title);

        registerListener(plugin);
        ACTIVE_GUIS.put(viewer.getUniqueId(), this);

        updateDisplay();
    }

    public void updateDisplay() {
        inventory.clear();
        slotToIndex.clear();

        List<String> invData = shop.getInventoryData();
        int totalPages = calcTotalPages(invData.size());

        // calcTotalPages never returns less than 1, so the page is always clamped into
        // 1..totalPages; 50 items and page 5 becomes page 2.
        if (currentPage > totalPages && totalPages > 0) {
            currentPage = totalPages;
        }
        if (currentPage < 1) {
            currentPage = 1;
        }

        fillItems(invData);
        setupNavigationBar(invData.size());
    }

    private void fillItems(List<String> invData) {
        // Example: page 2 with 50 entries gives start 45 and end 50, so slots 0–4 map to data
        // indices 45–49.
        int startIndex = (currentPage - 1) * ITEMS_PER_PAGE;
        int endIndex = Math.min(startIndex + ITEMS_PER_PAGE, invData.size());

        for (int i = startIndex; i < endIndex; i++) {
            int slot = i - startIndex;
            ItemStack item = ItemUtil.deserialize(invData.get(i));
            if (item != null) {
                inventory.setItem(slot, item);
                slotToIndex.put(slot, i);
            }
        }
    }

    private void setupNavigationBar(int totalItems) {
        int totalPages = calcTotalPages(totalItems);
        // Ownership compares the stored owner UUID string with the viewer's UUID as text.
        boolean isOwner = shop.getOwnerUuid().equals(viewer.getUniqueId().toString());

        IItemBuilder prevBtn = GlassPaneUtil.getStainedGlass(GLASS_PREV);
        IItemBuilder nextBtn = GlassPaneUtil.getStainedGlass(GLASS_NEXT);
        IItemBuilder infoBtn = GlassPaneUtil.getStainedGlass(GLASS_INFO);

        prevBtn.setDisplayName(IString.color(msg("gui.button.prev-page.name")));
        nextBtn.setDisplayName(IString.color(msg("gui.button.next-page.name")));

        String itemName = resolveItemName(shop.getItemData());
        String priceStr = PriceUtil.format(shop.getPrice());
        // Any mode other than exactly "SELL" is shown with the buy label.
        String modeStr = "SELL".equals(shop.getMode())
                ? msg("info.mode-sell")
                : msg("info.mode-buy");
        String stockStr = buildStockStr();
        String ownerName = shop.getOwnerName();
        String pageName = IString.color(msg("gui.button.page-info.name",
                "page", String.valueOf(currentPage), "total", String.valueOf(Math.max(totalPages, 1))));

        List<String> lore = new ArrayList<>();
        lore.add(IString.color(msg("gui.shop-info.header")));
        lore.add(IString.color(msg("gui.shop-info.item", "item", itemName)));
        lore.add(IString.color(msg("gui.shop-info.mode", "mode", modeStr)));
        lore.add(IString.color(msg("gui.shop-info.price", "price", priceStr)));
        lore.add(IString.color(msg("gui.shop-info.stock", "stock", stockStr)));
        lore.add(IString.color(msg("gui.shop-info.owner", "owner", ownerName)));
        lore.add("");
        lore.add(IString.color(msg("gui.usage.header")));
        lore.add(IString.color(msg("gui.usage.take")));
        // Only the owner sees the restock and dismantle usage lines.
        if (isOwner) {
            lore.add(IString.color(msg("gui.usage.stock-up")));
            lore.add(IString.color(msg("gui.usage.dismantle")));
        }

        ItemStack infoItem = infoBtn.getItemStack();
        ItemMeta meta = infoItem.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(pageName);
            meta.setLore(lore);
            infoItem.setItemMeta(meta);
        }

        // Each slot gets its own clone of the info pane; the page buttons appear only when a
        // previous or next page exists, otherwise the info pane fills their slot.
        inventory.setItem(PREV_PAGE_SLOT, currentPage > 1
                ? prevBtn.getItemStack() : infoItem.clone());

        for (int slot = INFO_BAR_START; slot <= INFO_BAR_END; slot++) {
            inventory.setItem(slot, infoItem.clone());
        }

        inventory.setItem(NEXT_PAGE_SLOT, currentPage < totalPages
                ? nextBtn.getItemStack() : infoItem.clone());
    }

    private void handleClick(InventoryClickEvent event) {
        event.setCancelled(true);

        // Locking on the shop object keeps click handlers of different viewers of the same shop
        // from interleaving their read-modify-write of its item list.
        synchronized (shop) {
            // If the data manager's entry for this id is no longer this same object, the view is
            // closed on the viewer's entity scheduler and nothing changes.
            if (plugin.getDataManager().getShop(shop.getShopId()) != shop) {
                IScheduler.runAtEntity(plugin, viewer, viewer::closeInventory);
                return;
            }

            int slot = event.getRawSlot();
            boolean isOwner = shop.getOwnerUuid().equals(viewer.getUniqueId().toString());

            // Raw slots 54 and up are the viewer's own inventory; this branch runs before the
            // holder check below, which would reject that inventory.
            if (slot >= 54 && event.isShiftClick() && isOwner) {
                handleItemStockUp(event);
                return;
            }

            if (event.getClickedInventory() == null) return;
            if (!(event.getClickedInventory().getHolder() instanceof ShopInventoryGUI)) return;
            // Clicks on empty slots do nothing; page buttons are never empty, since each bar slot
            // always holds a pane.
            if (IItem.isEmpty(event.getCurrentItem())) return;

            if (slot == PREV_PAGE_SLOT && currentPage > 1) {
                currentPage--;
                updateDisplay();
            } else if (slot == NEXT_PAGE_SLOT) {
                int totalPages = calcTotalPages(shop.getInventoryData().size());
                if (currentPage < totalPages) {
                    currentPage++;
                    updateDisplay();
                }
            } else if (slot < ITEMS_PER_PAGE && slotToIndex.containsKey(slot)) {
                if (isOwner) {
                    handleItemTake(slot);
                }
            }
        }
    }

    private void handleItemTake(int slot) {
        // Slots with no mapping give -1 and end the take.
        int dataIndex = slotToIndex.getOrDefault(slot, -1);
        if (dataIndex < 0) return;

        // Works on a copy so the shop's own list changes only after the new list has been saved.
        List<String> invData = new ArrayList<>(shop.getInventoryData());
        // Guards against a mapping that no longer fits the list's size.
        if (dataIndex >= invData.size()) return;

        ItemStack item = ItemUtil.deserialize(invData.get(dataIndex));
        if (item == null) return;
        // A sale or restock since the last redraw can shift the list; then the entry no longer
        // matches the clicked item, and the view is redrawn instead.
        if (!item.equals(inventory.getItem(slot))) { updateDisplay(); return; }

        // Checked before anything changes, so a full inventory leaves both the player and the shop
        // data untouched.
        if (!ItemUtil.canFitInPlayerInventory(viewer, item)) {
            viewer.sendMessage(IString.color(
                    plugin.getLanguageManager().getMessage("gui.take.inventory-full")));
            return;
        }

        viewer.getInventory().addItem(item.clone());
        // dataIndex is an int, so this removes the entry at that position, not one equal to a
        // value.
        invData.remove(dataIndex);
        plugin.getDataManager().updateShopInventory(shop.getShopId(), invData);
        shop.setInventoryData(invData);
        plugin.getShopManager().refreshHologram(shop.getShopId());
        // Redrawing rebuilds slotToIndex, so later slots now map to the shifted indices.
        updateDisplay();
        viewer.updateInventory();
    }

    private void handleItemStockUp(InventoryClickEvent event) {
        // Here the clicked stack is in the viewer's own inventory.
        ItemStack clicked = event.getCurrentItem();
        if (IItem.isEmpty(clicked)) return;

        ItemStack template = ItemUtil.deserialize(shop.getItemData());
        if (template == null) return;

        ShopRuleService rules = plugin.getShopRuleService();
        if (rules != null) {
            ShopRuleService.RuleCheck check = rules.checkRestock(viewer, shop, clicked);
            // A false result from notify ends the restock before any item moves.
            if (!check.notify(viewer)) return;
        }

        String matchMode = plugin.getConfigManager().getMatchMode();
        // Matching against the shop's item uses the match mode from the config.
        if (!ItemUtil.matches(clicked, template, matchMode)) {
            viewer.sendMessage(IString.color(
                    plugin.getLanguageManager().getMessage("gui.stock-up.item-not-match")));
            return;
        }

        // The amount and a clone are taken before the slot is cleared below.
        int amount = clicked.getAmount();
        ItemStack toStore = clicked.clone();

        // getSlot is the index within the clicked player inventory, unlike the raw slot, so this
        // clears exactly the stack that was shift-clicked.
        viewer.getInventory().setItem(event.getSlot(), null);

        List<String> invData = new ArrayList<>(shop.getInventoryData());
        // The whole stack is merged into the copied list, which is then saved and set on the shop
        // in the same order as a take.
        ItemUtil.mergeIntoInventory(invData, toStore, amount);
        plugin.getDataManager().updateShopInventory(shop.getShopId(), invData);
        shop.setInventoryData(invData);
        plugin.getShopManager().refreshHologram(shop.getShopId());
        updateDisplay();
        viewer.updateInventory();

        String itemName = resolveItemName(shop.getItemData());
        viewer.sendMessage(IString.color(plugin.getLanguageManager()
                .getMessage("gui.stock-up.success", "item", itemName, "amount", String.valueOf(amount))));
    }

    private void handleClose(InventoryCloseEvent event) {
    }

    private int calcTotalPages(int totalItems) {
        // Example: 0 or 45 entries give 1 page, and 46 give 2.
        return Math.max(1, (int) Math.ceil((double) totalItems / ITEMS_PER_PAGE));
    }

    private String resolveItemName(String itemData) {
        // A failed or null deserialize falls back to the unknown-item message.
        try {
            ItemStack item = ItemUtil.deserialize(itemData);
            if (item != null) return IItem.getName(item);
        } catch (Exception e) {
            // 忽略
        }
        return msg("system.item-unknown");
    }

    private String buildStockStr() {
        if (shop.isUnlimited()) return msg("gui.stock.unlimited");
        // Adds up the stack amounts of entries that deserialize; entries of 64 and 10 give "74".
        int total = 0;
        for (String data : shop.getInventoryData()) {
            ItemStack item = ItemUtil.deserialize(data);
            if (item != null) total += item.getAmount();
        }
        return String.valueOf(total);
    }

    /**
     * 获取语言消息的简写方法。
     */
    private String msg(String path) {
        return plugin.getLanguageManager().getMessage(path);
    }

    /**
     * 获取带占位符的语言消息的简写方法。
     */
    private String msg(String path, String... kv) {
        Map<String, String> map = new LinkedHashMap<>();
        // Reads arguments as key, value pairs in order; a trailing key with no value is dropped,
        // so ("page", "2", "total") yields only page=2.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return plugin.getLanguageManager().getMessage(path, map);
    }

    @Override
    public Inventory getInventory() { return inventory; }

    public String getSerial() { return serial; }

    private static class GUIListener implements Listener {
        @EventHandler
        public void onInventoryClick(InventoryClickEvent event) {
            if (!(event.getWhoClicked() instanceof Player)) return;
            if (!(event.getInventory().getHolder() instanceof ShopInventoryGUI)) return;
            Player player = (Player) event.getWhoClicked();
            ShopInventoryGUI gui = ACTIVE_GUIS.get(player.getUniqueId());
            if (gui != null) gui.handleClick(event);
        }

        @EventHandler
        public void onInventoryClose(InventoryCloseEvent event) {
            if (!(event.getInventory().getHolder() instanceof ShopInventoryGUI)) return;
            if (!(event.getPlayer() instanceof Player)) return;
            Player player = (Player) event.getPlayer();
            UUID uuid = player.getUniqueId();
            ShopInventoryGUI gui = ACTIVE_GUIS.get(uuid);
            if (gui != null) {
                ShopInventoryGUI holderGui = (ShopInventoryGUI) event.getInventory().getHolder();
                // Each instance keeps one inventory for its whole life, so a matching serial alone
                // decides whether to drop the map entry.
                if (holderGui.serial.equals(gui.serial)) {
                    ACTIVE_GUIS.remove(uuid);
                    gui.handleClose(event);
                }
            }
        }
    }
}
