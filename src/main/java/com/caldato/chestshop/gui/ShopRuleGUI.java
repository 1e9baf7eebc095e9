/*
 * Shows a six-row chest GUI that lists banned items, item price limits and enchantment price
 * limits, and lets admins remove entries by Shift-clicking them. open() builds an instance, stores
 * it per player UUID in ACTIVE_GUIS and shows its inventory; the shared GUIListener routes click
 * and close events back to that instance. Each click on the bottom row changes the view or the
 * page and calls render(). render() rebuilds all 54 slots and the slot-to-rule-id map from the
 * managers' current lists. The listener is registered lazily on the first open and is unflagged by
 * cleanup().
 */
package com.caldato.chestshop.gui;

import com.caldato.chestshop.ChestShop;
import com.caldato.chestshop.manager.BanListManager;
import com.caldato.chestshop.manager.PriceLimitManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

import pers.tany.yukinoaapi.interfacepart.item.IItem;
import pers.tany.yukinoaapi.interfacepart.other.IRandom;
import pers.tany.yukinoaapi.interfacepart.other.IString;
import pers.tany.yukinoaapi.realizationpart.item.GlassPaneUtil;

/**
 * 商店规则统一 GUI，合并封禁商品、限价商品、限价附魔三份列表。
 *
 * 布局（54 格）：
 *  - 前 45 槽：规则条目（封禁商品 / 限价商品 / 限价附魔三者共用同一片槽位，根据当前视图切换）
 *  - 第 6 排 9 格：[◀上一页] [─] [禁售] [─] [限价] [─] [附魔] [─] [下一页▶]
 *
 * 三个切换按钮对应 View 枚举，点击即切换到对应视图，每个视图保留各自的当前页。
 */
public class ShopRuleGUI implements InventoryHolder {

    /** 当前展示视图 */
    public enum View {
        /**
         * Selects which of the three rule lists fills the first 45 slots; render, currentTotal,
         * currentPage and setCurrentPage each branch on it, with ENCHANT as the fallback branch.
         */
        BAN, PRICE, ENCHANT
    }

    /** 保存正在打开的 GUI */
    private static final Map<UUID, ShopRuleGUI> ACTIVE_GUIS = new ConcurrentHashMap<>();
    /**
     * Guards registerListener so the listener is added once; cleanup resets it, so the next open
     * registers a fresh listener.
     */
    private static boolean registered = false;

    /** 单视图每页条目上限（前 45 格可用） */
    private static final int ITEMS_PER_PAGE = 45;

    /**
     * Six rows of nine slots: slots 0-44 hold entries and slots 45-53 form the navigation row.
     */
    private static final int TOTAL_SIZE = 54;

    /** 导航栏槽位（第 6 排） */
    private static final int SLOT_PREV        = 45;
    private static final int SLOT_DECOR_L1    = 46;
    private static final int SLOT_VIEW_BAN    = 47;
    private static final int SLOT_DECOR_L2    = 48;
    private static final int SLOT_VIEW_PRICE  = 49;
    private static final int SLOT_DECOR_R2    = 50;
    private static final int SLOT_VIEW_ENCHANT= 51;
    private static final int SLOT_DECOR_R1    = 52;
    private static final int SLOT_NEXT        = 53;

    /** 玻璃板颜色 */
    private static final int GLASS_PREV     = 11; // 蓝色
    private static final int GLASS_NEXT     = 14; // 红色
    private static final int GLASS_DECOR    = 7;  // 灰色
    private static final int GLASS_ACTIVE   = 4;  // 黄色（当前视图）
    private static final int GLASS_INACTIVE = 8;  // 浅灰色（其他视图）

    /** 注册事件监听器（只注册一次） */
    public static void registerListener(Plugin plugin) {
        // Checked on every open, so repeated opens add no extra listener while the flag stays set.
        if (!registered) {
            Bukkit.getPluginManager().registerEvents(new GUIListener(), plugin);
            registered = true;
        }
    }

    /** 插件禁用时清理所有残留数据 */
    public static void cleanup() {
        // Drops every tracked GUI and clears the registration flag, so a later open() registers
        // the listener again.
        ACTIVE_GUIS.clear();
        registered = false;
    }

    /** 打开 GUI（视图为 null 时从 BAN 视图进入） */
    public static void open(ChestShop plugin, Player player, View view, int page) {
        // Runs on each open; it is cheap after the first call because of the registered flag.
        registerListener(plugin);
        ShopRuleGUI gui = new ShopRuleGUI(plugin, player, view, page);
        // Replaces any earlier GUI for this player before the new inventory opens; the close event
        // for the old inventory then carries a different serial and leaves this entry in place.
        ACTIVE_GUIS.put(player.getUniqueId(), gui);
        player.openInventory(gui.inventory);
    }

    /**
     * Pattern for the time line in each entry's footer; it formats with the JVM's default time
     * zone. One per thread, since SimpleDateFormat is not thread-safe.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_FMT =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm"));

    private final ChestShop plugin;
    private final Player viewer;
    private final Inventory inventory;
    /** 实例标识，关闭事件里通过 holder serial 验证是否为当前活动实例 */
    private final String serial;

    /** 当前视图 */
    private View view;
    /** 各视图的独立页码，切换视图不丢失位置 */
    private int banPage = 1;
    private int pricePage = 1;
    private int enchantPage = 1;
    /** 当前视图前 45 格 → 规则 ID 映射 */
    private final Map<Integer, Integer> slotToRuleId = new HashMap<>();

    /**
     * The view must be set before setCurrentPage, because that method writes the page field that
     * belongs to the current view; a null view falls back to BAN.
     */
    private ShopRuleGUI(ChestShop plugin, Player viewer, View view, int page) {
        this.plugin = plugin;
        this.viewer = viewer;
        this.view = view == null ? View.BAN : view;
        // Random 8-character tag that the close handler compares to tell this instance apart from
        // a newer one for the same player.
        this.serial = IRandom.createRandomString(8);
        // Only the lower bound is enforced here; render() later clamps the page to the view's last
        // page.
        setCurrentPage(Math.max(1, page));
        // Passing this as holder lets the listener recognise the inventory through getHolder()
        // instanceof ShopRuleGUI.
        this.inventory = Bukkit.createInventory(
                this, TOTAL_SIZE, IString.color(msg("gui.title.shop-rule")));
        // Fills the inventory before open() shows it to the player.
        render();
    }

    @Override
    public Inventory getInventory() { return inventory; }

    /** 供关闭事件验证使用 */
    public String getSerial() { return serial; }

    // ===================== 渲染 =====================

    private void render() {
        // Both are cleared so that slots and ids from a previous view or page cannot remain; a
        // stale id would let a Shift-click remove the wrong rule.
        inventory.clear();
        slotToRuleId.clear();

        int total = currentTotal();
        int totalPages = calcTotalPages(total);
        // Keeps the page within 1..totalPages, e.g. page 3 with 50 rules left gives ceil(50/45)=2
        // pages, so the page becomes 2.
        setCurrentPage(Math.min(Math.max(currentPage(), 1), totalPages));

        if (view == View.BAN) {
            fillBanEntries();
        } else if (view == View.PRICE) {
            fillPriceEntries();
        } else {
            fillEnchantEntries();
        }
        // The navigation row is drawn last, using the clamped page.
        setupNavigationBar(total, totalPages);
    }

    /**
     * 填充"封禁商品"视图，前 45 格展示封禁条目。
     */
    private void fillBanEntries() {
        boolean isAdmin = hasAdmin();
        List<BanListManager.BanEntry> all = plugin.getBanListManager().getEntries();
        // Converts the 1-based page to list offsets: page 2 of 50 entries gives start 45 and end
        // min(90, 50)=50, so five items fill slots 0-4.
        int start = (banPage - 1) * ITEMS_PER_PAGE;
        int end = Math.min(start + ITEMS_PER_PAGE, all.size());
        for (int i = start; i < end; i++) {
            BanListManager.BanEntry entry = all.get(i);
            int slot = i - start;
            inventory.setItem(slot, buildBanItem(entry, isAdmin));
            // Stores the rule's own id rather than the list index, and the remove calls pass that
            // id to the manager.
            slotToRuleId.put(slot, entry.getId());
        }
    }

    /**
     * 填充"限价商品"视图。
     */
    private void fillPriceEntries() {
        boolean isAdmin = hasAdmin();
        List<PriceLimitManager.PriceRule> all = plugin.getPriceLimitManager().getRules();
        int start = (pricePage - 1) * ITEMS_PER_PAGE;
        int end = Math.min(start + ITEMS_PER_PAGE, all.size());
        for (int i = start; i < end; i++) {
            PriceLimitManager.PriceRule rule = all.get(i);
            int slot = i - start;
            inventory.setItem(slot, buildPriceItem(rule, isAdmin));
            slotToRuleId.put(slot, rule.getId());
        }
    }

    /**
     * 填充"限价附魔"视图。
     */
    private void fillEnchantEntries() {
        boolean isAdmin = hasAdmin();
        List<PriceLimitManager.EnchantRule> all = plugin.getPriceLimitManager().getEnchantRules();
        int start = (enchantPage - 1) * ITEMS_PER_PAGE;
        int end = Math.min(start + ITEMS_PER_PAGE, all.size());
        for (int i = start; i < end; i++) {
            PriceLimitManager.EnchantRule rule = all.get(i);
            int slot = i - start;
            inventory.setItem(slot, buildEnchantItem(rule, isAdmin));
            slotToRuleId.put(slot, rule.getId());
        }
    }

    /**
     * 构建"限价附魔"条目展示物品。
     */
    private ItemStack buildEnchantItem(PriceLimitManager.EnchantRule rule, boolean isAdmin) {
        // A plain book marks a rule whose enchantment did not resolve and which is not the
        // wildcard; all other rules get an enchanted book.
        Enchantment enchantment = rule.getEnchantment();
        boolean any = rule.isAnyEnchant();
        ItemStack display = new ItemStack(
                (enchantment == null && !any) ? Material.BOOK : Material.ENCHANTED_BOOK);
        ItemMeta meta = display.getItemMeta();
        if (meta == null) return display;

        // The enchantment is stored with level restrictions ignored, so a level above the vanilla
        // maximum is still shown.
        if (enchantment != null && meta instanceof EnchantmentStorageMeta) {
            ((EnchantmentStorageMeta) meta).addStoredEnchant(enchantment, rule.getLevel(), true);
        }
        // Starts from empty lore, unlike the ban and price builders, which keep the display item's
        // existing lore.
        List<String> lore = new ArrayList<>();
        lore.add("");
        lore.add(IString.color(msg("gui.shop-rule.enchant-header")));
        lore.add(IString.color(msg("gui.shop-rule.entry-enchant",
                "enchant", any ? msg("enchantlimit.any-name") : rule.getEnchantKey(),
                "level", String.valueOf(rule.getLevel()))));
        // Adds a warning line only for the unresolved, non-wildcard case that also chose the plain
        // book.
        if (enchantment == null && !any) {
            lore.add(IString.color(msg("gui.shop-rule.entry-enchant-missing")));
        }
        lore.add(IString.color(msg("gui.shop-rule.entry-min", "price",
                plugin.getShopRuleService().formatLimit(rule.getMinPrice()))));
        lore.add(IString.color(msg("gui.shop-rule.entry-max", "price",
                plugin.getShopRuleService().formatLimit(rule.getMaxPrice()))));
        appendFooterLore(lore, rule.getId(), rule.getAddedBy(), rule.getAddedAt(), isAdmin);
        meta.setLore(lore);
        display.setItemMeta(meta);
        return display;
    }

    /**
     * 构建"封禁商品"条目展示物品。
     */
    private ItemStack buildBanItem(BanListManager.BanEntry entry, boolean isAdmin) {
        // The entry's display item gets the rule lore appended, and its meta is written back
        // before it is returned.
        ItemStack display = entry.getDisplayItem();
        ItemMeta meta = display.getItemMeta();
        if (meta == null) return display;
        // Existing lore from the stored item comes first; the rule details follow after a blank
        // line.
        List<String> lore = baseLore(meta);
        String modeText = entry.isTypeMode()
                ? msg("shoprule.mode-type") : msg("shoprule.mode-exact");
        lore.add("");
        lore.add(IString.color(msg("gui.shop-rule.ban-header")));
        lore.add(IString.color(msg("gui.shop-rule.entry-mode", "mode", modeText)));
        lore.add(IString.color(msg("gui.shop-rule.entry-material",
                "material", entry.getMaterial().name())));
        appendFooterLore(lore, entry.getId(), entry.getAddedBy(), entry.getAddedAt(), isAdmin);
        meta.setLore(lore);
        display.setItemMeta(meta);
        return display;
    }

    /**
     * 构建"限价商品"条目展示物品，展示生效价区间。
     */
    private ItemStack buildPriceItem(PriceLimitManager.PriceRule rule, boolean isAdmin) {
        ItemStack display = rule.getDisplayItem();
        ItemMeta meta = display.getItemMeta();
        if (meta == null) return display;
        // Same structure as the ban item, plus min, max and the effective range.
        List<String> lore = baseLore(meta);
        String modeText = rule.isTypeMode()
                ? msg("shoprule.mode-type") : msg("shoprule.mode-exact");
        lore.add("");
        lore.add(IString.color(msg("gui.shop-rule.price-header")));
        lore.add(IString.color(msg("gui.shop-rule.entry-mode", "mode", modeText)));
        lore.add(IString.color(msg("gui.shop-rule.entry-material",
                "material", rule.getMaterial().name())));
        lore.add(IString.color(msg("gui.shop-rule.entry-min", "price",
                plugin.getShopRuleService().formatLimit(rule.getMinPrice()))));
        lore.add(IString.color(msg("gui.shop-rule.entry-max", "price",
                plugin.getShopRuleService().formatLimit(rule.getMaxPrice()))));
        // 生效价区间展示：按展示物品解析出的最终区间
        com.caldato.chestshop.manager.PriceLimitManager.PriceRange effective =
                plugin.getPriceLimitManager().resolve(rule.getDisplayItem());
        lore.add(IString.color(msg("gui.shop-rule.entry-effective", "range",
                plugin.getShopRuleService().describeRange(effective))));
        // Extra warning line when the range resolved for this item is flagged contradictory.
        if (effective.isContradictory()) {
            lore.add(IString.color(msg("gui.shop-rule.entry-contradictory")));
        }
        appendFooterLore(lore, rule.getId(), rule.getAddedBy(), rule.getAddedAt(), isAdmin);
        meta.setLore(lore);
        display.setItemMeta(meta);
        return display;
    }

    /** 取出条目 ItemMeta 自带的已有 lore */
    private List<String> baseLore(ItemMeta meta) {
        // Returns a new list, so appending rule lines does not alter the list held by the meta
        // before setLore.
        return (meta.hasLore() && meta.getLore() != null)
                ? new ArrayList<String>(meta.getLore()) : new ArrayList<String>();
    }

    /** 追加统一的底部信息 lore（ID / 添加人 / 时间 / 移除提示） */
    private void appendFooterLore(List<String> lore, int id, String addedBy,
                                  long addedAt, boolean isAdmin) {
        // Shared footer for all three views: id, who added the rule, and when, formatted from
        // epoch milliseconds.
        lore.add(IString.color(msg("gui.shop-rule.entry-id", "id", String.valueOf(id))));
        lore.add(IString.color(msg("gui.shop-rule.entry-by", "name", addedBy)));
        lore.add(IString.color(msg("gui.shop-rule.entry-time",
                "time", DATE_FMT.get().format(new Date(addedAt)))));
        // The remove hint is shown under the same admin check that handleClick uses to allow
        // Shift-click removal.
        if (isAdmin) {
            lore.add("");
            lore.add(IString.color(msg("gui.shop-rule.entry-remove-hint")));
        }
    }

    // ===================== 导航栏 =====================

    private void setupNavigationBar(int totalItems, int totalPages) {
        int page = currentPage();
        // At the first or last page the arrow slot shows a decor pane instead; a click there
        // reaches the PREV/NEXT case, but the page guard turns it into a no-op.
        ItemStack decor = named(GLASS_DECOR, msg("gui.shop-rule.decor-name"), null);
        ItemStack prev = page > 1
                ? named(GLASS_PREV, msg("gui.button.prev-page.name"), null)
                : decor.clone();
        ItemStack next = page < totalPages
                ? named(GLASS_NEXT, msg("gui.button.next-page.name"), null)
                : decor.clone();

        // 当前视图按钮的说明 lore
        List<String> infoLore = new ArrayList<>();
        // This lore is built once and attached only to the active view's button by viewButton.
        infoLore.add(IString.color(msg("gui.shop-rule.info-total",
                "count", String.valueOf(totalItems))));
        infoLore.add(IString.color(msg("gui.button.page-info.name",
                "page", String.valueOf(page), "total", String.valueOf(Math.max(totalPages, 1)))));
        infoLore.add("");
        String usageKey = (view == View.BAN
                ? "gui.shop-rule.usage-ban"
                : (view == View.PRICE
                    ? "gui.shop-rule.usage-price"
                    : "gui.shop-rule.usage-enchant"));
        // The usage lines depend on the view, so the active button explains how that list is used.
        for (String line : plugin.getLanguageManager().getMessageList(usageKey)) {
            infoLore.add(IString.color(line));
        }
        if (hasAdmin()) {
            for (String line : plugin.getLanguageManager().getMessageList("gui.shop-rule.usage-admin")) {
                infoLore.add(IString.color(line));
            }
        }

        inventory.setItem(SLOT_PREV, prev);
        inventory.setItem(SLOT_DECOR_L1, decor.clone());
        // Idle buttons show their own list's count taken from the managers, not the total of the
        // current view.
        inventory.setItem(SLOT_VIEW_BAN, viewButton(View.BAN, "ban", plugin.getBanListManager().size(), infoLore));
        inventory.setItem(SLOT_DECOR_L2, decor.clone());
        inventory.setItem(SLOT_VIEW_PRICE, viewButton(View.PRICE, "price", plugin.getPriceLimitManager().size(), infoLore));
        inventory.setItem(SLOT_DECOR_R2, decor.clone());
        inventory.setItem(SLOT_VIEW_ENCHANT, viewButton(View.ENCHANT, "enchant", plugin.getPriceLimitManager().enchantSize(), infoLore));
        inventory.setItem(SLOT_DECOR_R1, decor.clone());
        inventory.setItem(SLOT_NEXT, next);
    }

    /**
     * 构建视图切换按钮。当前激活视图用黄色玻璃板并附加通用说明 lore，
     * 未激活视图用浅灰色玻璃板并显示该视图的条目数。
     */
    private ItemStack viewButton(View target, String langKey, int count, List<String> infoLore) {
        // The name key ends in -active or -idle, e.g. gui.shop-rule.view-ban-active; an idle
        // button gets the view's lore list with {count} filled in.
        boolean active = view == target;
        String name = msg("gui.shop-rule.view-" + langKey + (active ? "-active" : "-idle"));
        List<String> lore = active ? infoLore :
            replaceAll(plugin.getLanguageManager().getMessageList(
                "gui.shop-rule.view-" + langKey + "-lore"), "count", String.valueOf(count));
        // named() colours every lore line again, and an empty lore list leaves the button without
        // lore.
        return named(active ? GLASS_ACTIVE : GLASS_INACTIVE, name, lore);
    }

    // ===================== 事件处理 =====================

    private void handleClick(InventoryClickEvent event) {
        // Cancelled before any check, so no click while this GUI is open can move an item,
        // including clicks in the player's own inventory.
        event.setCancelled(true);
        // Clicks outside the GUI inventory stop here after being cancelled.
        if (event.getClickedInventory() == null
                || !(event.getClickedInventory().getHolder() instanceof ShopRuleGUI)) return;
        // Empty slots, such as unused entry slots on a short page, are ignored.
        if (IItem.isEmpty(event.getCurrentItem())) return;

        // Raw slots 0-53 are this inventory's slots, which match the slot constants.
        int slot = event.getRawSlot();

        // 导航栏操作
        switch (slot) {
            case SLOT_PREV:
                if (currentPage() > 1) { setCurrentPage(currentPage() - 1); render(); }
                return;
            case SLOT_NEXT:
                // The total is read again, so a list that shrank since the last render cannot
                // advance the page past its end.
                if (currentPage() < calcTotalPages(currentTotal())) {
                    setCurrentPage(currentPage() + 1); render(); }
                return;
            case SLOT_VIEW_BAN:
                // Only the view changes; each view keeps its own page field, so switching back
                // returns to the same page.
                if (view != View.BAN) { view = View.BAN; render(); }
                return;
            case SLOT_VIEW_PRICE:
                if (view != View.PRICE) { view = View.PRICE; render(); }
                return;
            case SLOT_VIEW_ENCHANT:
                if (view != View.ENCHANT) { view = View.ENCHANT; render(); }
                return;
            default: break;
        }

        // 条目区域，管理员 Shift 点击移除
        if (slot >= ITEMS_PER_PAGE) return;
        if (!event.isShiftClick() || !hasAdmin()) return;
        // Null when the slot held no entry in the last render.
        Integer ruleId = slotToRuleId.get(slot);
        if (ruleId == null) return;
        // Dispatches on the current view, which matches the map filled by the last render.
        if (view == View.BAN) {
            removeBanRule(ruleId);
        } else if (view == View.PRICE) {
            removePriceRule(ruleId);
        } else {
            removeEnchantRule(ruleId);
        }
    }

    /**
     * A null result from the manager reports failure and re-renders, so the list shows what the
     * manager now holds.
     */
    private void removeEnchantRule(int ruleId) {
        PriceLimitManager.EnchantRule removed =
                plugin.getPriceLimitManager().removeEnchantRule(ruleId);
        if (removed == null) {
            viewer.sendMessage(IString.color(msg("shoprule.remove-failed")));
            render();
            return;
        }
        // The wildcard name is passed so that a wildcard rule can be described with it.
        String enchantName = removed.describe(msg("enchantlimit.any-name"));
        viewer.sendMessage(IString.color(msg("enchantlimit.remove-success",
                "enchant", enchantName, "id", String.valueOf(removed.getId()))));
        // Besides the player's message, a log line with the operator, id and enchantment goes
        // through plugin.sendMessage.
        plugin.sendMessage(msg("system.enchantlimit-remove-log",
                "operator", viewer.getName(), "id", String.valueOf(removed.getId()),
                "enchant", enchantName));
        // Re-render after removal; removing the only entry on the last page, e.g. the 46th of 46,
        // drops to 1 page and the clamp moves the view to page 1.
        render();
    }

    /**
     * Same flow as enchant removal, for the ban list, naming the removed material.
     */
    private void removeBanRule(int ruleId) {
        BanListManager.BanEntry removed =
                plugin.getBanListManager().removeBan(ruleId);
        if (removed == null) {
            viewer.sendMessage(IString.color(msg("shoprule.remove-failed")));
            render();
            return;
        }
        viewer.sendMessage(IString.color(msg("banlist.remove-success",
                "item", removed.getMaterial().name(),
                "id", String.valueOf(removed.getId()))));
        plugin.sendMessage(msg("system.banlist-remove-log",
                "operator", viewer.getName(), "id", String.valueOf(removed.getId()),
                "material", removed.getMaterial().name()));
        render();
    }

    /**
     * Same flow, for item price rules.
     */
    private void removePriceRule(int ruleId) {
        PriceLimitManager.PriceRule removed =
                plugin.getPriceLimitManager().removeRule(ruleId);
        if (removed == null) {
            viewer.sendMessage(IString.color(msg("shoprule.remove-failed")));
            render();
            return;
        }
        viewer.sendMessage(IString.color(msg("pricelimit.remove-success",
                "item", removed.getMaterial().name(),
                "id", String.valueOf(removed.getId()))));
        plugin.sendMessage(msg("system.pricelimit-remove-log",
                "operator", viewer.getName(), "id", String.valueOf(removed.getId()),
                "material", removed.getMaterial().name()));
        render();
    }

    /**
     * Called only for the instance still registered, after the listener has removed its map entry.
     */
    private void handleClose(InventoryCloseEvent event) {
        // 无需特殊处理
    }

    // ===================== 工具方法 =====================

    private int currentTotal() {
        // Size of the list behind the current view, used for page counts and the total shown on
        // the active button.
        if (view == View.BAN) {
            return plugin.getBanListManager().size();
        }
        if (view == View.PRICE) {
            return plugin.getPriceLimitManager().size();
        }
        return plugin.getPriceLimitManager().enchantSize();
    }

    /**
     * Reads the page field that belongs to the current view.
     */
    private int currentPage() {
        if (view == View.BAN) return banPage;
        if (view == View.PRICE) return pricePage;
        return enchantPage;
    }

    /**
     * Writes only the current view's page field, leaving the other two unchanged.
     */
    private void setCurrentPage(int page) {
        if (view == View.BAN) { banPage = page; return; }
        if (view == View.PRICE) { pricePage = page; return; }
        enchantPage = page;
    }

    private int calcTotalPages(int totalItems) {
        // Ceil division with a floor of 1: 0 items gives 1 page, 45 gives 1, and 46 gives 2.
        return Math.max(1, (int) Math.ceil(totalItems / (double) ITEMS_PER_PAGE));
    }

    /** 是否为 OP 或拥有管理员权限 */
    private boolean hasAdmin() {
        // Both entry-removal rights and the remove and admin usage hints depend on this check.
        return viewer.isOp() || viewer.hasPermission("chestshop.admin");
    }

    /** 生成指定颜色的玻璃板按钮（设置 displayName 和 lore） */
    private ItemStack named(int color, String name, List<String> lore) {
        // Builds a stained glass pane from the numeric colour; without meta the bare pane is
        // returned.
        ItemStack item = GlassPaneUtil.getStainedGlass(color).getItemStack();
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(IString.color(name));
            if (lore != null && !lore.isEmpty()) {
                List<String> colored = new ArrayList<>();
                for (String line : lore) {
                    colored.add(IString.color(line));
                }
                meta.setLore(colored);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Replaces every {key} placeholder in each line and returns a new list, leaving the input list
     * unchanged.
     */
    private List<String> replaceAll(List<String> lines, String key, String value) {
        List<String> result = new ArrayList<>();
        for (String line : lines) {
            result.add(line.replace("{" + key + "}", value));
        }
        return result;
    }

    /**
     * Message lookup without placeholders.
     */
    private String msg(String path) {
        return plugin.getLanguageManager().getMessage(path);
    }

    private String msg(String path, String... kv) {
        Map<String, String> map = new LinkedHashMap<>();
        // Reads the varargs as key, value pairs; an odd trailing key is ignored, e.g.
        // ("a","1","b") yields only a=1.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return plugin.getLanguageManager().getMessage(path, map);
    }

    // ===================== 事件监听器 =====================

    private static class GUIListener implements Listener {

        /**
         * The holder check uses the top inventory, so clicks in the player's own inventory while
         * this GUI is open also reach handleClick and are cancelled there.
         */
        @EventHandler
        public void onInventoryClick(InventoryClickEvent event) {
            if (!(event.getWhoClicked() instanceof Player)) {
                return;
            }
            if (!(event.getInventory().getHolder() instanceof ShopRuleGUI)) {
                return;
            }

            Player player = (Player) event.getWhoClicked();
            // The instance is found by player UUID, not by the event's holder.
            ShopRuleGUI gui = ACTIVE_GUIS.get(player.getUniqueId());
            if (gui != null) {
                gui.handleClick(event);
            }
        }

        /**
         * Drops the player's map entry when the GUI closes, unless a newer GUI has already
         * replaced it.
         */
        @EventHandler
        public void onInventoryClose(InventoryCloseEvent event) {
            if (!(event.getInventory().getHolder() instanceof ShopRuleGUI)) {
                return;
            }
            if (!(event.getPlayer() instanceof Player)) {
                return;
            }

            Player player = (Player) event.getPlayer();
            UUID uuid = player.getUniqueId();
            /*
             * 通过 GUI 的 serial 字符串验证关闭的是否为自己仍在活动的那个实例，
             * 若新开的 GUI 已占用映射槽，旧 close 事件不会误删新实例。
             */
            ShopRuleGUI gui = ACTIVE_GUIS.get(uuid);
            if (gui == null) {
                return;
            }
            ShopRuleGUI holder = (ShopRuleGUI) event.getInventory().getHolder();
            // Matching serials mean the closed inventory belongs to the tracked instance;
            // otherwise a newer GUI owns the entry and it is kept.
            if (holder.getSerial().equals(gui.getSerial())) {
                ACTIVE_GUIS.remove(uuid);
                gui.handleClose(event);
            }
        }
    }
}
