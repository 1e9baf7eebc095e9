/*
 * Collects items a player places into a 54-slot chest GUI and, when that GUI closes, turns each
 * item into a ban-list or price-limit rule before handing the items back. open builds an instance,
 * stores it in a static per-player map, and opens its inventory. One listener, registered on first
 * use, routes click, drag and close events to the instance found in that map. The bottom row is a
 * control bar that renderBar redraws after every type or mode switch. On close the entry is
 * removed, rules are registered right away, and returning the items is scheduled through
 * IScheduler for the player.
 */
package com.caldato.chestshop.gui;

import com.caldato.chestshop.ChestShop;
import com.caldato.chestshop.manager.BanListManager;
import com.caldato.chestshop.manager.PriceLimitManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

import pers.tany.yukinoaapi.interfacepart.other.IRandom;
import pers.tany.yukinoaapi.interfacepart.other.IString;
import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;
import pers.tany.yukinoaapi.realizationpart.item.GlassPaneUtil;

/**
 * 货架规则批量录入界面。
 * 玩家将物品放入上方 45 格，关闭时按当前规则类型（黑名单/限价）与匹配模式逐个登记，
 * 随后把放入的物品全部归还玩家，背包放不下的掉落在脚下。
 */
public class ShopRuleBatchGUI implements InventoryHolder {

    /** 录入的规则类型 */
    public enum RuleType {
        BAN,
        PRICE
    }

    /**
     * Maps a player's UUID to their current batch GUI. Opening another batch GUI for the same
     * player replaces the entry, which is why the close handler also compares serials.
     */
    private static final Map<UUID, ShopRuleBatchGUI> ACTIVE_GUIS = new ConcurrentHashMap<>();
    /**
     * Keeps registerListener from registering a second listener; cleanup resets it so the next
     * open registers again.
     */
    private static boolean registered = false;

    /**
     * Raw slots 0–44 (the first five rows) are free for items; 45–53 make up the control row.
     */
    private static final int CONTENT_SIZE = 45;
    private static final int TOTAL_SIZE = 54;
    private static final int SLOT_DECOR_L1 = 45;
    private static final int SLOT_DECOR_L2 = 46;
    private static final int SLOT_TYPE = 47;
    private static final int SLOT_USAGE = 48;
    private static final int SLOT_DONE = 49;
    private static final int SLOT_PRICE = 50;
    private static final int SLOT_MODE = 51;
    private static final int SLOT_DECOR_R2 = 52;
    private static final int SLOT_DECOR_R1 = 53;
    /**
     * Colour numbers passed to GlassPaneUtil.getStainedGlass, one per kind of bar button.
     */
    private static final int GLASS_DECOR = 7;
    private static final int GLASS_TYPE = 1;
    private static final int GLASS_USAGE = 3;
    private static final int GLASS_DONE = 5;
    private static final int GLASS_PRICE = 4;
    private static final int GLASS_MODE = 10;

    private final ChestShop plugin;
    private final Player player;
    private final Inventory inventory;
    /**
     * Random 8-character id for this instance, used by the close listener to match the closed
     * inventory's holder against the map entry.
     */
    private final String serial;
    private final double minPrice;
    private final double maxPrice;
    private final boolean priceProvided;
    private RuleType type;
    private String matchMode;

    /**
     * Called by open on every use, so callers need not register the listener up front.
     */
    public static void registerListener(Plugin plugin) {
        if (!registered) {
            Bukkit.getPluginManager().registerEvents(new GUIListener(), plugin);
            registered = true;
        }
    }

    /**
     * After this, events from batch inventories that are still open find no map entry and are no
     * longer routed to their instance.
     */
    public static void cleanup() {
        ACTIVE_GUIS.clear();
        registered = false;
    }

    /**
     * When there is no price range, callers pass NaN for the bounds; the GUI then stays in ban
     * mode unless type is given as PRICE.
     */
    public static void open(ChestShop plugin, Player player, RuleType type, String matchMode, double minPrice,
                            double maxPrice) {
        registerListener(plugin);
        ShopRuleBatchGUI gui = new ShopRuleBatchGUI(plugin, player, type, matchMode, minPrice, maxPrice);
        // The entry is stored before openInventory so events for the new inventory can already
        // find this instance.
        ACTIVE_GUIS.put(player.getUniqueId(), gui);
        player.openInventory(gui.inventory);
    }

    /**
     * Makes handleClose settle at most once per instance.
     */
    private boolean processed = false;

    private ShopRuleBatchGUI(ChestShop plugin, Player player, RuleType type, String matchMode, double minPrice,
                             double maxPrice) {
        this.plugin = plugin;
        this.player = player;
        this.minPrice = minPrice;
        this.maxPrice = maxPrice;
        // 仅当上下限都给出时才允许切换到限价模式
        this.priceProvided = !Double.isNaN(minPrice) && !Double.isNaN(maxPrice);
        // A null type becomes BAN; any matchMode other than "TYPE" (case-insensitive), null
        // included, becomes EXACT.
        this.type = type == null ? RuleType.BAN : type;
        this.matchMode = "TYPE".equalsIgnoreCase(matchMode) ? "TYPE" : "EXACT";
        this.serial = IRandom.createRandomString(8);
        // Passing this as holder lets the listener recognise the inventory with getHolder()
        // instanceof ShopRuleBatchGUI.
        this.inventory = Bukkit.createInventory(this, TOTAL_SIZE, IString.color(msg("gui.title.shop-rule-batch")));
        renderBar();
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public String getSerial() {
        return serial;
    }

    /** 渲染底部控制栏 */
    private void renderBar() {
        // The decor pane is cloned for each of its four slots, so every slot holds its own
        // ItemStack.
        ItemStack decor = named(GLASS_DECOR, msg("gui.shop-rule.decor-name"), null);
        String typeText = type == RuleType.BAN ? msg("shoprule.type-ban") : msg("shoprule.type-price");
        String modeText = "TYPE".equals(matchMode) ? msg("shoprule.mode-type") : msg("shoprule.mode-exact");

        ItemStack typeBtn = named(GLASS_TYPE, msg("gui.shop-rule-batch.type-name", "type", typeText),
                replaceAll(plugin.getLanguageManager().getMessageList("gui.shop-rule-batch.type-lore"), "type",
                        typeText));
        ItemStack modeBtn = named(GLASS_MODE, msg("gui.shop-rule-batch.mode-name", "mode", modeText),
                replaceAll(plugin.getLanguageManager().getMessageList("gui.shop-rule-batch.mode-lore"), "mode",
                        modeText));
        ItemStack usageBtn = named(GLASS_USAGE, msg("gui.shop-rule-batch.usage-name"),
                plugin.getLanguageManager().getMessageList("gui.shop-rule-batch.usage-lore"));

        // 价格按钮：限价模式且已给出价格时显示区间，否则显示为不可用
        ItemStack priceBtn;
        // The price button shows the range only when both bounds exist and the type is PRICE;
        // otherwise it is drawn as a decor-coloured pane with the not-available text.
        if (type == RuleType.PRICE && priceProvided) {
            List<String> priceLore = new ArrayList<>();
            for (String line : plugin.getLanguageManager().getMessageList("gui.shop-rule-batch.price-lore")) {
                priceLore.add(line.replace("{min}", plugin.getShopRuleService().formatLimit(minPrice))
                        .replace("{max}", plugin.getShopRuleService().formatLimit(maxPrice)));
            }
            priceBtn = named(GLASS_PRICE,
                    msg("gui.shop-rule-batch.price-name", "min", plugin.getShopRuleService().formatLimit(minPrice),
                            "max", plugin.getShopRuleService().formatLimit(maxPrice)), priceLore);
        } else {
            priceBtn = named(GLASS_DECOR, msg("gui.shop-rule-batch.price-na-name"),
                    plugin.getLanguageManager().getMessageList("gui.shop-rule-batch.price-na-lore"));
        }

        ItemStack doneBtn = named(GLASS_DONE, msg("gui.shop-rule-batch.done-name"),
                plugin.getLanguageManager().getMessageList("gui.shop-rule-batch.done-lore"));

        inventory.setItem(SLOT_DECOR_L1, decor.clone());
        inventory.setItem(SLOT_DECOR_L2, decor.clone());
        inventory.setItem(SLOT_TYPE, typeBtn);
        inventory.setItem(SLOT_USAGE, usageBtn);
        inventory.setItem(SLOT_DONE, doneBtn);
        inventory.setItem(SLOT_PRICE, priceBtn);
        inventory.setItem(SLOT_MODE, modeBtn);
        inventory.setItem(SLOT_DECOR_R2, decor.clone());
        inventory.setItem(SLOT_DECOR_R1, decor.clone());
    }

    /**
     * Raw slots 0–44 stay uncancelled so items can be placed and taken, and 45–53 are always
     * cancelled. Raw slots 54 and up belong to the player's own inventory and pass through
     * untouched; for example, raw slot 60 is a player-inventory slot.
     */
    private void handleClick(InventoryClickEvent event) {
        int slot = event.getRawSlot();
        if (slot < TOTAL_SIZE && slot >= 0) {
            if (slot < CONTENT_SIZE) {
                return;
            }
            event.setCancelled(true);
            if (slot == SLOT_TYPE) {
                toggleType();
            } else if (slot == SLOT_MODE) {
                // Flips between TYPE and EXACT; the new mode only affects rules registered at
                // close.
                matchMode = "TYPE".equals(matchMode) ? "EXACT" : "TYPE";
                renderBar();
                player.sendMessage(IString.color(msg("shoprule.batch-mode-switched", "mode",
                        "TYPE".equals(matchMode) ? msg("shoprule.mode-type") : msg("shoprule.mode-exact"))));
            } else if (slot == SLOT_DONE) {
                // 关闭界面即触发录入（点击事件里不能直接关界面，交给任务）
                IScheduler.runAtEntity(plugin, player, player::closeInventory);
            }
        }
    }

    /**
     * BAN to PRICE is refused unless both price bounds were given, and the bar is left unchanged.
     * PRICE to BAN is always allowed.
     */
    private void toggleType() {
        if (type == RuleType.BAN) {
            if (!priceProvided) {
                player.sendMessage(IString.color(msg("shoprule.batch-need-price")));
                return;
            }
            type = RuleType.PRICE;
        } else {
            type = RuleType.BAN;
        }
        renderBar();
        player.sendMessage(IString.color(msg("shoprule.batch-type-switched", "type",
                type == RuleType.BAN ? msg("shoprule.type-ban") : msg("shoprule.type-price"))));
    }

    /**
     * The whole drag is cancelled if any touched slot lies in the control row. For example, a drag
     * over slots 44 and 45 is cancelled for slot 44 too.
     */
    private void handleDrag(InventoryDragEvent event) {
        for (int slot : event.getRawSlots()) {
            if (slot >= CONTENT_SIZE && slot < TOTAL_SIZE) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /** 关闭即结算：逐个登记规则，之后归还全部放入的物品 */
    private void handleClose(InventoryCloseEvent event) {
        // A second close event for the same instance returns here, so items are never registered
        // or returned twice.
        if (processed) return;
        processed = true;

        Inventory inv = event.getInventory();
        List<ItemStack> items = new ArrayList<>();
        int added = 0;
        int skipped = 0;
        // Each non-air content stack is cloned for return, cleared from the GUI, and then
        // registered using the original reference, counting successes and failures.
        for (int s = 0; s < CONTENT_SIZE; s++) {
            ItemStack it = inv.getItem(s);
            if (it != null && it.getType() != Material.AIR) {
                items.add(it.clone());
                // Clearing the slot leaves the clone in items as the only copy to hand back.
                inv.setItem(s, null);
                if (registerRule(it)) {
                    added++;
                } else {
                    skipped++;
                }
            }
        }
        // With nothing placed, only the empty message is sent and no return task is scheduled.
        if (items.isEmpty()) {
            player.sendMessage(IString.color(msg("shoprule.batch-empty")));
            return;
        }

        // Copied into effectively final locals so the lambda can capture them.
        int finalAdded = added;
        int finalSkipped = skipped;
        // The items are handed back in a task run through IScheduler.runAtEntity for this player
        // rather than inside the close event itself.
        IScheduler.runAtEntity(plugin, player, () -> returnItems(items, finalAdded, finalSkipped));
    }

    /** 按当前规则类型录入一条规则，返回是否成功 */
    private boolean registerRule(ItemStack item) {
        // Uses the type and match mode current at close time. A null result from addBan or addRule
        // counts as skipped, and a success logs the new rule's id, material and mode through
        // plugin.sendMessage.
        if (type == RuleType.BAN) {
            BanListManager.BanEntry banEntry = plugin.getBanListManager()
                    .addBan(item, matchMode, player.getName());
            if (banEntry == null) {
                return false;
            }
            plugin.sendMessage(msg("system.banlist-add-log",
                    "operator", player.getName(), "id", String.valueOf(banEntry.getId()),
                    "material", banEntry.getMaterial().name(), "mode", banEntry.getMatchMode()));
            return true;
        }

        // Every item in a price batch gets the same min and max, fixed when the GUI was opened.
        PriceLimitManager.AddResult result = plugin.getPriceLimitManager()
                .addRule(item, matchMode, minPrice, maxPrice, player.getName());
        if (result == null) {
            return false;
        }
        plugin.sendMessage(msg("system.pricelimit-add-log",
                "operator", player.getName(), "id", String.valueOf(result.getRule().getId()),
                "material", result.getRule().getMaterial().name(), "mode", result.getRule().getMatchMode(),
                "min", plugin.getShopRuleService().formatLimit(minPrice),
                "max", plugin.getShopRuleService().formatLimit(maxPrice)));
        return true;
    }

    /** 归还物品（背包放不下或玩家离线时掉落），并汇报录入结果 */
    private void returnItems(List<ItemStack> items, int added, int skipped) {
        // Counts dropped stacks, not items, for the dropped message.
        int dropped = 0;
        for (ItemStack item : items) {
            if (item == null) {
                continue;
            }
            // If the player is offline, each stack is dropped at their location and counted once,
            // whatever its size.
            if (!player.isOnline()) {
                player.getWorld().dropItemNaturally(player.getLocation(), item);
                dropped++;
                continue;
            }
            // addItem returns the stacks that did not fit. For example, if 64 items are offered
            // and only 40 fit, one leftover stack of 24 is dropped and counted as 1.
            Map<Integer, ItemStack> overflow = player.getInventory().addItem(item);
            for (ItemStack left : overflow.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), left);
                dropped++;
            }
        }

        // An offline player gets the drops but no summary messages.
        if (!player.isOnline()) return;

        // Resyncs the client so returned items show at once.
        player.updateInventory();
        player.sendMessage(IString.color(msg("shoprule.batch-done",
                buildKv("type", type == RuleType.BAN ? msg("shoprule.type-ban") : msg("shoprule.type-price"),
                        "added", String.valueOf(added), "skipped", String.valueOf(skipped)))));
        if (dropped > 0) {
            player.sendMessage(IString.color(msg("shoprule.batch-dropped", "count", String.valueOf(dropped))));
        }
    }

    /**
     * Builds a pane of the given colour with a colour-coded name. Lore is set only when the list
     * is non-null and non-empty, and if the item has no meta the bare pane is returned.
     */
    private ItemStack named(int glassColor, String name, List<String> lore) {
        ItemStack item = GlassPaneUtil.getStainedGlass(glassColor).getItemStack();
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(IString.color(name));
            if (lore != null && !lore.isEmpty()) {
                List<String> coloredLore = new ArrayList<>();
                for (String line : lore) coloredLore.add(IString.color(line));
                meta.setLore(coloredLore);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Literal placeholder swap: key "type" replaces every "{type}" in each line and builds a new
     * list.
     */
    private List<String> replaceAll(List<String> lines, String key, String value) {
        List<String> result = new ArrayList<>();
        for (String line : lines) {
            result.add(line.replace("{" + key + "}", value));
        }
        return result;
    }

    /**
     * Reads the arguments as key/value pairs in order, and a trailing odd argument is dropped:
     * ("a","1","b") gives {a=1}. A repeated key keeps its last value.
     */
    private Map<String, String> buildKv(String... args) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) map.put(args[i], args[i + 1]);
        return map;
    }

    private String msg(String key) {
        return plugin.getLanguageManager().getMessage(key);
    }

    private String msg(String key, Map<String, String> placeholders) {
        return plugin.getLanguageManager().getMessage(key, placeholders);
    }

    /**
     * A call passing a Map resolves to the overload above, which returnItems uses for its summary.
     */
    private String msg(String key, String... keyValues) {
        return plugin.getLanguageManager().getMessage(key, buildKv(keyValues));
    }

    /**
     * Each handler checks the inventory's holder type first, then routes the event to the player's
     * map entry if there is one.
     */
    private static class GUIListener implements Listener {
        @EventHandler
        public void onInventoryClick(InventoryClickEvent event) {
            if (!(event.getWhoClicked() instanceof Player)) return;
            if (!(event.getInventory().getHolder() instanceof ShopRuleBatchGUI)) return;
            Player player = (Player) event.getWhoClicked();
            ShopRuleBatchGUI gui = ACTIVE_GUIS.get(player.getUniqueId());
            if (gui != null) gui.handleClick(event);
        }

        @EventHandler
        public void onInventoryDrag(InventoryDragEvent event) {
            if (!(event.getWhoClicked() instanceof Player)) return;
            if (!(event.getInventory().getHolder() instanceof ShopRuleBatchGUI)) return;
            Player player = (Player) event.getWhoClicked();
            ShopRuleBatchGUI gui = ACTIVE_GUIS.get(player.getUniqueId());
            if (gui != null) gui.handleDrag(event);
        }

        @EventHandler
        public void onInventoryClose(InventoryCloseEvent event) {
            // The serial check means a close event for a batch inventory that is no longer the
            // player's map entry settles only its own screen, not the current one. The entry is
            // removed before handleClose, so later events are not routed to it.
            if (!(event.getInventory().getHolder() instanceof ShopRuleBatchGUI)) return;
            if (!(event.getPlayer() instanceof Player)) return;
            Player player = (Player) event.getPlayer();
            UUID uuid = player.getUniqueId();
            ShopRuleBatchGUI gui = ACTIVE_GUIS.get(uuid);
            if (gui == null) return;
            ShopRuleBatchGUI holder = (ShopRuleBatchGUI) event.getInventory().getHolder();
            if (!holder.getSerial().equals(gui.getSerial())) { holder.handleClose(event); return; }
            ACTIVE_GUIS.remove(uuid);
            gui.handleClose(event);
        }
    }
}
