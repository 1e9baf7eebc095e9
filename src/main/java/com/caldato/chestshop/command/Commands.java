/*
 * Parses the plugin's single chest-shop command and its tab completion, routing each first
 * argument to a private handler. Most handlers follow the same order: require a player sender,
 * check a permission, find the shop the player is targeting through the interact listener, check
 * ownership, then change shop data and refresh the hologram. Rule commands add bans and price or
 * enchantment limits from the held item, using negative prices to mean "unlimited". Statistic, log
 * and query commands read data on an async task, then hand the result back to the player's entity
 * scheduler for display. The "_trade" and "_cancel" subcommands back the clickable trade
 * confirmation buttons and check the button's terms against the live shop before trading.
 */
package com.caldato.chestshop.command;

import com.caldato.chestshop.ChestShop;
import com.caldato.chestshop.config.DataManager;
import com.caldato.chestshop.config.LanguageManager;
import com.caldato.chestshop.gui.PendingStorageGUI;
import com.caldato.chestshop.gui.ShopRuleBatchGUI;
import com.caldato.chestshop.gui.ShopRuleGUI;
import com.caldato.chestshop.manager.BanListManager;
import com.caldato.chestshop.manager.PriceLimitManager;
import com.caldato.chestshop.manager.ShopLockManager;
import com.caldato.chestshop.manager.ShopRuleService;
import com.caldato.chestshop.manager.TradeButtonTerms;
import com.caldato.chestshop.manager.TransactionManager;
import com.caldato.chestshop.util.ItemUtil;
import com.caldato.chestshop.util.PriceUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import pers.tany.yukinoaapi.interfacepart.item.IItem;
import pers.tany.yukinoaapi.interfacepart.other.IString;
import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;

/**
 * Registered as both executor and tab completer, so the subcommand names in onCommand and
 * onTabComplete must be kept in step by hand.
 */
public class Commands implements CommandExecutor, TabCompleter {
    private final ChestShop plugin;
    /**
     * Upper bound passed to getTopStats when the whole ranking is needed, both for leaderboard
     * paging and for looking up a player by name in "stats player".
     */
    private static final int MAX_STAT_LIMIT = 100000;
    /**
     * Rows requested per log page; displayLogs also uses it to decide whether to offer a next-page
     * hint.
     */
    private static final int LOG_PAGE_SIZE = 10;
    /**
     * Row count for the "query buyers" and "query items" rankings.
     */
    private static final int TOP_QUERY_LIMIT = 10;
    /**
     * Month-day hour:minute formatter for log timestamps, one per thread since SimpleDateFormat
     * is not thread-safe; it shows no year.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_FMT =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("MM-dd HH:mm"));

    /**
     * Keeps the plugin instance, the only route to every manager and to configuration used below.
     */
    public Commands(ChestShop plugin) {
        this.plugin = plugin;
    }

    /**
     * Matches the first argument case-insensitively, so "BUY" and "buy" reach the same handler.
     * The comma-separated cases give "rulebatch", "banbatch" and "plimitbatch" one handler, and
     * "rules", "banlist" and "plimitlist" another; those handlers read args[0] again to choose a
     * default view. Any unmatched word gets the unknown-command message.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare command shows the help text rather than an error.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "help" -> sendHelp(sender);
            case "reload" -> handleReload(sender);
            case "buy" -> handleMode(sender, "BUY");
            case "sell" -> handleMode(sender, "SELL");
            case "unlimited" -> handleUnlimited(sender);
            case "hopper" -> handleHopper(sender);
            case "restock" -> handleRestock(sender);
            case "storage" -> handleStorage(sender, args);
            case "top" -> handleTop(sender, args);
            case "default" -> handleDefault(sender, args);
            case "setlimit" -> handleSetLimit(sender, args);
            case "seteconomy" -> handleSetEconomy(sender, args);
            case "setprice" -> handleSetPrice(sender, args);
            case "unlock" -> handleUnlock(sender, args);
            case "ban" -> handleBanAdd(sender, "EXACT");
            case "bantype" -> handleBanAdd(sender, "TYPE");
            case "plimit" -> handlePriceLimitAdd(sender, args, "EXACT");
            case "plimittype" -> handlePriceLimitAdd(sender, args, "TYPE");
            case "plimitench" -> handleEnchantLimitAdd(sender, args);
            case "rulebatch", "banbatch", "plimitbatch" -> handleRuleBatch(sender, args);
            case "rules", "banlist", "plimitlist" -> handleRuleList(sender, args);
            case "stats" -> handleStats(sender, args);
            case "log" -> handleLog(sender, args);
            case "query" -> handleQuery(sender, args);
            case "_trade" -> handleInternalTrade(sender, args);
            case "_cancel" -> handleInternalCancel(sender);
            default -> sender.sendMessage(plugin.getLanguageManager().getMessage("command.unknown"));
        }
        // Returns true on every path, including errors, so Bukkit never prints the usage string
        // from plugin.yml; each handler sends its own usage message instead.
        return true;
    }

    /**
     * Prints each line of the "command.help" message list after colour-code translation; no
     * permission check, so anyone who can run the command sees it.
     */
    private void sendHelp(CommandSender sender) {
        for (String line : plugin.getLanguageManager().getMessageList("command.help")) {
            sender.sendMessage(IString.color(line));
        }
    }

    /**
     * Reloads config first and then the language file, so the success or failure message is
     * already drawn from the newly loaded language.
     */
    private void handleReload(CommandSender sender) {
        if (!sender.hasPermission("chestshop.admin")) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("command.no-permission"));
            return;
        }
        // Any exception thrown while loading is caught and its message passed to the "error"
        // placeholder, so a bad file is reported to the sender instead of going up to Bukkit.
        try {
            plugin.getConfigManager().loadConfig();
            plugin.getLanguageManager().loadLanguage();
            // The ban-list and price-limit managers may be absent, so each is reloaded only when
            // present.
            if (plugin.getBanListManager() != null) {
                plugin.getBanListManager().loadAll();
            }
            if (plugin.getPriceLimitManager() != null) {
                plugin.getPriceLimitManager().loadAll();
            }
            sender.sendMessage(plugin.getLanguageManager().getMessage("command.reload-success"));
        } catch (Exception e) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("command.reload-failed", "error", e.getMessage()));
        }
    }

    /**
     * Sets the targeted shop to "BUY" or "SELL", as passed by onCommand. The shop owner or any
     * operator may switch it; other players holding chestshop.use are refused after the shop
     * lookup.
     */
    private void handleMode(CommandSender sender, String mode) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("command.player-only"));
            return;
        }
        if (!player.hasPermission("chestshop.use")) {
            player.sendMessage(plugin.getLanguageManager().getMessage("command.no-permission"));
            return;
        }
        DataManager.ShopData shop = getTargetShop(player);
        if (shop == null) {
            player.sendMessage(plugin.getLanguageManager().getMessage("shop.mode.not-found"));
            return;
        }
        // Ownership is compared as UUID strings because ShopData stores the owner UUID as text.
        if (!shop.getOwnerUuid().equals(player.getUniqueId().toString()) && !player.isOp()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("shop.mode.not-owner"));
            return;
        }
        // The hologram is refreshed after the data write so it shows the new mode.
        plugin.getDataManager().updateShopMode(shop.getShopId(), mode);
        plugin.getShopManager().refreshHologram(shop.getShopId());
        player.sendMessage(plugin.getLanguageManager().getMessage(
                "BUY".equals(mode) ? "shop.mode.switched-buy" : "shop.mode.switched-sell"));
    }

    /**
     * Toggles unlimited stock on the targeted shop. Requires chestshop.unlimited or operator
     * status, then ownership or operator status again for the shop itself.
     */
    private void handleUnlimited(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("command.player-only"));
            return;
        }
        if (!player.hasPermission("chestshop.unlimited") && !player.isOp()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("command.no-permission"));
            return;
        }
        DataManager.ShopData shop = getTargetShop(player);
        if (shop == null) {
            player.sendMessage(plugin.getLanguageManager().getMessage("shop.unlimited.not-found"));
            return;
        }
        if (!shop.getOwnerUuid().equals(player.getUniqueId().toString()) && !player.isOp()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("shop.unlimited.not-owner"));
            return;
        }
        // The new value is the opposite of what the shop data currently holds; running the command
        // twice returns the shop to its starting state.
        boolean newVal = !shop.isUnlimited();
        plugin.getDataManager().updateShopUnlimited(shop.getShopId(), newVal);
        plugin.getShopManager().refreshHologram(shop.getShopId());
        player.sendMessage(plugin.getLanguageManager().getMessage(
                newVal ? "shop.unlimited.enabled" : "shop.unlimited.disabled"));
    }

    /**
     * Toggles hopper interaction for the targeted shop. It has its own no-permission message key,
     * unlike most handlers, which share "command.no-permission".
     */
    private void handleHopper(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("command.player-only"));
            return;
        }
        if (!player.hasPermission("chestshop.hopper")) {
            player.sendMessage(plugin.getLanguageManager().getMessage("shop.hopper.no-permission"));
            return;
        }
        DataManager.ShopData shop = getTargetShop(player);
        if (shop == null) {
            player.sendMessage(plugin.getLanguageManager().getMessage("shop.hopper.not-found"));
            return;
        }
        if (!shop.getOwnerUuid().equals(player.getUniqueId().toString()) && !player.isOp()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("shop.hopper.not-owner"));
            return;
        }
        boolean newVal = !shop.isHopperEnabled();
        plugin.getDataManager().updateShopHopper(shop.getShopId(), newVal);
        player.sendMessage(plugin.getLanguageManager().getMessage(
                newVal ? "shop.hopper.enabled" : "shop.hopper.disabled"));
    }

    /**
     * Restocking is delegated in full to the transaction manager, which works from the player's
     * position; this handler only does the sender and permission checks.
     */
    private void handleRestock(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("command.player-only"));
            return;
        }
        if (!player.hasPermission("chestshop.use")) {
            player.sendMessage(plugin.getLanguageManager().getMessage("command.no-permission"));
            return;
        }
        plugin.getTransactionManager().restockNearby(player);
    }

    /**
     * Opens the pending-storage GUI at the requested page; there is no permission check here.
     */
    private void handleStorage(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("command.player-only"));
            return;
        }
        int page = 1;
        if (args.length > 1) {
            try {
                // A page below 1 is clamped to 1 and text that is not a number is ignored, so "/qs
                // storage abc" opens page 1.
                page = Math.max(1, Integer.parseInt(args[1]));
            } catch (NumberFormatException ignored) {
            }
        }
        PendingStorageGUI.open(plugin, player, page);
    }

    /**
     * Builds one page of the earnings leaderboard. Unlike the storage page, a non-numeric page
     * argument is rejected with the usage message.
     */
    private void handleTop(CommandSender sender, String[] args) {
        if (!sender.hasPermission("chestshop.top")) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("command.no-permission"));
            return;
        }
        int page = 1;
        if (args.length > 1) {
            try {
                page = Math.max(1, Integer.parseInt(args[1]));
            } catch (NumberFormatException e) {
                sender.sendMessage(plugin.getLanguageManager().getMessage("command.usage.top"));
                return;
            }
        }

        int pageSize = plugin.getConfigManager().getLeaderboardPageSize();
        boolean hideOp = plugin.getConfigManager().isLeaderboardHideOp();

        List<DataManager.PlayerStats> all = plugin.getDataManager().getTopStats(MAX_STAT_LIMIT);
        // The filter looks up each entry by name among online players, so an entry is hidden only
        // while that operator is online.
        if (hideOp) {
            all.removeIf(s -> {
                var p = Bukkit.getPlayerExact(s.getPlayerName());
                return p != null && p.isOp();
            });
        }
        if (all.isEmpty()) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("leaderboard.no-data"));
            return;
        }

        int total = all.size();
        // Rounds up so a partial last page counts: 23 entries with a page size of 10 give 3 pages.
        int totalPages = (int) Math.ceil((double) total / pageSize);
        // A page past the end shows the last page: asking for page 5 of 3 yields cur = 3 and
        // startIdx = 20, and subList takes entries 20 to 22.
        int cur = Math.min(page, totalPages);
        int startIdx = (cur - 1) * pageSize;

        // The page slice is copied, so it does not depend on the backing list; the full list is
        // still passed on for the self-rank lookup.
        List<DataManager.PlayerStats> pageData = new ArrayList<>(
                all.subList(startIdx, Math.min(startIdx + pageSize, total)));

        // Passes the filtered full list as well as the page so the sender's own rank is counted
        // against the same list as the visible ranks.
        displayLeaderboard(sender, pageData, startIdx, cur, totalPages, total, all);
    }

    /**
     * Shows or changes the player's default settings for new shops, which the shop interact
     * listener keeps per UUID.
     */
    private void handleDefault(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("command.player-only"));
            return;
        }

        // 获取玩家当前默认设置，用于展示实际生效状态
        var def = plugin.getShopInteractListener().getPlayerDefaults(player.getUniqueId());

        // With no further argument it only reports the current defaults, turning the mode and the
        // unlimited flag into their language strings.
        if (args.length < 2) {
            String modeStr = "BUY".equals(def.getMode())
                    ? plugin.getLanguageManager().getMessage("info.mode-buy-short")
                    : plugin.getLanguageManager().getMessage("info.mode-sell-short");
            String unlimitedStr = def.isUnlimited()
                    ? plugin.getLanguageManager().getMessage("shop.create.hint-unlimited-on")
                    : plugin.getLanguageManager().getMessage("shop.create.hint-unlimited-off");
            player.sendMessage(plugin.getLanguageManager().getMessage("command.default.current",
                    buildMap("mode", modeStr, "unlimited", unlimitedStr)));
            return;
        }

        switch (args[1].toLowerCase()) {
            case "buy" -> {
                plugin.getShopInteractListener().setPlayerDefaultMode(player.getUniqueId(), "BUY");
                player.sendMessage(plugin.getLanguageManager().getMessage("command.default.mode-buy"));
            }
            case "sell" -> {
                plugin.getShopInteractListener().setPlayerDefaultMode(player.getUniqueId(), "SELL");
                player.sendMessage(plugin.getLanguageManager().getMessage("command.default.mode-sell"));
            }
            // Changing the default to unlimited needs the same permission as toggling it on a
            // shop, while choosing buy or sell needs none.
            case "unlimited" -> {
                if (!player.hasPermission("chestshop.unlimited") && !player.isOp()) {
                    player.sendMessage(plugin.getLanguageManager().getMessage("command.no-permission"));
                    return;
                }
                // The value is read back from the listener after the toggle so the message reports
                // the state that was actually stored.
                plugin.getShopInteractListener().togglePlayerDefaultUnlimited(player.getUniqueId());
                boolean now = plugin.getShopInteractListener().getPlayerDefaults(player.getUniqueId()).isUnlimited();
                player.sendMessage(plugin.getLanguageManager().getMessage(
                        now ? "command.default.unlimited-on" : "command.default.unlimited-off"));
            }
            default -> player.sendMessage(plugin.getLanguageManager().getMessage("command.default.usage"));
        }
    }

    /**
     * Sets the targeted shop's daily limit. The owner may change it, and so may holders of
     * chestshop.admin; operator status alone is not checked here.
     */
    private void handleSetLimit(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("command.player-only"));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.getLanguageManager().getMessage("command.usage.setlimit"));
            return;
        }
        int limit;
        try {
            limit = Integer.parseInt(args[1]);
            // Negative numbers go through the same catch as text that is not a number, so both
            // show the usage message; 0 is accepted.
            if (limit < 0) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            player.sendMessage(plugin.getLanguageManager().getMessage("command.usage.setlimit"));
            return;
        }
        DataManager.ShopData shop = getTargetShop(player);
        if (shop == null) {
            player.sendMessage(plugin.getLanguageManager().getMessage("shop.mode.not-found"));
            return;
        }
        if (!shop.getOwnerUuid().equals(player.getUniqueId().toString())
                && !player.hasPermission("chestshop.admin")) {
            player.sendMessage(plugin.getLanguageManager().getMessage("command.no-permission"));
            return;
        }
        // A limit of 0 is reported as "disabled", so zero means no daily limit; the stats display
        // below reads it the same way.
        plugin.getDataManager().updateShopDailyLimit(shop.getShopId(), limit);
        plugin.getShopManager().refreshHologram(shop.getShopId());
        player.sendMessage(plugin.getLanguageManager().getMessage(
                limit == 0 ? "shop.daily-limit.disabled" : "shop.daily-limit.set",
                "limit", String.valueOf(limit)));
    }

    /**
     * Changes the economy type of the targeted shop after checking the lowercased name with the
     * economy manager; unsupported names are echoed back in the error.
     */
    private void handleSetEconomy(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("command.player-only"));
            return;
        }
        if (!player.hasPermission("chestshop.admin")) {
            player.sendMessage(plugin.getLanguageManager().getMessage("command.no-permission"));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.getLanguageManager().getMessage("command.usage.seteconomy"));
            return;
        }
        String type = args[1].toLowerCase();
        if (!plugin.getEconomyManager().isSupportedEconomyType(type)) {
            player.sendMessage(plugin.getLanguageManager().getMessage("shop.economy.type-unsupported", "type", type));
            return;
        }
        DataManager.ShopData shop = getTargetShop(player);
        if (shop == null) {
            player.sendMessage(plugin.getLanguageManager().getMessage("shop.mode.not-found"));
            return;
        }
        plugin.getDataManager().updateShopEconomyType(shop.getShopId(), type);
        player.sendMessage(plugin.getLanguageManager().getMessage("shop.economy.set", "type", type));
    }

    /**
     * Changes a shop's price. Checks run in this order: a positive number, the configured min/max
     * range, the targeted shop, ownership or admin permission, the shop rules, and finally the
     * set-price fee. Money is taken only after every check has passed.
     */
    private void handleSetPrice(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("command.player-only"));
            return;
        }
        if (!player.hasPermission("chestshop.use")) {
            player.sendMessage(plugin.getLanguageManager().getMessage("command.no-permission"));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.getLanguageManager().getMessage("command.usage.setprice"));
            return;
        }
        double price;
        try {
            price = Double.parseDouble(args[1]);
            if (!(price > 0)) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            player.sendMessage(plugin.getLanguageManager().getMessage("command.usage.setprice"));
            return;
        }
        // Bounds are inclusive: with min 1 and max 1000, prices 1 and 1000 pass, while 0.5 fails
        // here and 0 has already failed the positivity check.
        double min = plugin.getConfigManager().getMinPrice();
        double max = plugin.getConfigManager().getMaxPrice();
        if (price < min || price > max) {
            player.sendMessage(plugin.getLanguageManager().getMessage("shop.create.price-out-of-range",
                    "min", PriceUtil.format(min), "max", PriceUtil.format(max)));
            return;
        }
        DataManager.ShopData shop = getTargetShop(player);
        if (shop == null) {
            player.sendMessage(plugin.getLanguageManager().getMessage("shop.mode.not-found"));
            return;
        }
        if (!shop.getOwnerUuid().equals(player.getUniqueId().toString())
                && !player.hasPermission("chestshop.admin")) {
            player.sendMessage(plugin.getLanguageManager().getMessage("shop.mode.not-owner"));
            return;
        }
        // 设价前按商店规则检查新价格
        ShopRuleService rules = plugin.getShopRuleService();
        if (rules != null && !rules.checkSetPrice(player, shop.getItemData(), price).notify(player)) {
            return;
        }
        // 改价也要消耗 Shop.SetPriceCost（OP 豁免）
        double cost = player.isOp() ? 0.0 : plugin.getConfigManager().getSetPriceCost();
        // A fee of 0, or any operator, skips both the balance check and the withdrawal.
        if (cost > 0) {
            if (!plugin.getEconomyManager().has(player, cost)) {
                player.sendMessage(plugin.getLanguageManager().getMessage("shop.price.cost-not-enough",
                        "cost", PriceUtil.format(cost),
                        "balance", PriceUtil.format(plugin.getEconomyManager().getBalance(player))));
                return;
            }
            plugin.getEconomyManager().withdraw(player, cost);
            player.sendMessage(plugin.getLanguageManager().getMessage("shop.price.cost-deducted",
                    "cost", PriceUtil.format(cost)));
        }
        // The old price is formatted before the update so the confirmation can show both values.
        String oldPrice = PriceUtil.format(shop.getPrice());
        plugin.getDataManager().updateShopPrice(shop.getShopId(), price);
        plugin.getShopManager().refreshHologram(shop.getShopId());
        player.sendMessage(plugin.getLanguageManager().getMessage("shop.price.set",
                "old", oldPrice, "new", PriceUtil.format(price)));
    }

    /**
     * Clears the idle lock on shops. It refuses early when the lock manager is absent or shop
     * locking is off in config.
     */
    private void handleUnlock(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("command.player-only"));
            return;
        }
        if (!player.hasPermission("chestshop.use")) {
            player.sendMessage(plugin.getLanguageManager().getMessage("command.no-permission"));
            return;
        }
        ShopLockManager lockManager = plugin.getShopLockManager();
        if (lockManager == null || !plugin.getConfigManager().isShopLockEnabled()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("shop.lock.feature-disabled"));
            return;
        }

        // unlock all：批量解锁店主的全部锁定商店
        if (args.length > 1 && "all".equalsIgnoreCase(args[1])) {
            // "all" unlocks only shops owned by the sender's UUID, whatever they are looking at,
            // and needs no admin permission; the returned count picks between the "none locked"
            // message and the success message.
            int count = lockManager.unlockOwnerShops(player.getUniqueId().toString());
            if (count == 0) {
                player.sendMessage(plugin.getLanguageManager().getMessage("shop.lock.no-locked-shop"));
                return;
            }
            player.sendMessage(plugin.getLanguageManager().getMessage("shop.lock.unlock-all-success",
                    "count", String.valueOf(count)));
            logUnlock(player, "ALL(" + count + ")", player.getName());
            return;
        }

        DataManager.ShopData shop = getTargetShop(player);
        if (shop == null) {
            player.sendMessage(plugin.getLanguageManager().getMessage("shop.mode.not-found"));
            return;
        }
        // A holder of chestshop.admin may unlock any shop; the log line then names the real owner
        // rather than the operator.
        boolean isOwner = shop.getOwnerUuid().equals(player.getUniqueId().toString());
        if (!isOwner && !player.hasPermission("chestshop.admin")) {
            player.sendMessage(plugin.getLanguageManager().getMessage("shop.mode.not-owner"));
            return;
        }
        // unlock returns false when the shop was not locked, which gives its own message instead
        // of a false success.
        if (!lockManager.unlock(shop)) {
            player.sendMessage(plugin.getLanguageManager().getMessage("shop.lock.not-locked"));
            return;
        }
        player.sendMessage(plugin.getLanguageManager().getMessage("shop.lock.unlock-success",
                "days", String.valueOf(plugin.getConfigManager().getShopLockIdleDays())));
        logUnlock(player, String.valueOf(shop.getShopId()), shop.getOwnerName());
    }

    /**
     * Sends one unlock line through the plugin's own message method; the "all" case passes
     * "ALL(n)" as the shop field, for example "ALL(3)".
     */
    private void logUnlock(Player operator, String shopIdStr, String ownerName) {
        plugin.sendMessage(plugin.getLanguageManager().getMessage("system.shop-unlock-log",
                "operator", operator.getName(),
                "shop", shopIdStr,
                "owner", ownerName));
    }

    /**
     * Adds the held item to the ban list. The mode string comes from onCommand: "EXACT" for ban
     * and "TYPE" for bantype.
     */
    private void handleBanAdd(CommandSender sender, String mode) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("command.player-only"));
            return;
        }
        if (!player.hasPermission("chestshop.admin")) {
            player.sendMessage(plugin.getLanguageManager().getMessage("command.no-permission"));
            return;
        }
        BanListManager banManager = plugin.getBanListManager();
        if (banManager == null) {
            player.sendMessage(plugin.getLanguageManager().getMessage("banlist.feature-unavailable"));
            return;
        }
        ItemStack held = getHeldItem(player);
        if (IItem.isEmpty(held)) {
            player.sendMessage(plugin.getLanguageManager().getMessage("banlist.hold-item"));
            return;
        }
        // The localised mode label is built before addBan so the success message can use it; the
        // log line records the stored match mode instead.
        String modeText = "TYPE".equals(mode)
                ? plugin.getLanguageManager().getMessage("shoprule.mode-type")
                : plugin.getLanguageManager().getMessage("shoprule.mode-exact");
        var entry = banManager.addBan(held, mode, player.getName());
        // A null entry is reported as a duplicate, so addBan's null result stands for "already
        // banned".
        if (entry == null) {
            player.sendMessage(plugin.getLanguageManager().getMessage("banlist.add-duplicate",
                    "item", getItemName(held)));
            return;
        }
        player.sendMessage(plugin.getLanguageManager().getMessage("banlist.add-success",
                buildMap("item", getItemName(held), "mode", modeText, "id", String.valueOf(entry.getId()))));
        plugin.sendMessage(plugin.getLanguageManager().getMessage("system.banlist-add-log",
                buildMap("operator", player.getName(), "id", String.valueOf(entry.getId()),
                        "material", entry.getMaterial().name(), "mode", entry.getMatchMode())));
    }

    /**
     * Opens the batch rule GUI after parsing optional arguments in a fixed order: an optional
     * "ban" or "price" word, then a min/max pair, then an optional "exact" or "type". The default
     * kind comes from the alias used, with "plimitbatch" defaulting to price rules.
     */
    private void handleRuleBatch(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("command.player-only"));
            return;
        }
        if (!player.hasPermission("chestshop.admin")) {
            player.sendMessage(plugin.getLanguageManager().getMessage("command.no-permission"));
            return;
        }
        if (plugin.getBanListManager() == null || plugin.getPriceLimitManager() == null) {
            player.sendMessage(plugin.getLanguageManager().getMessage("shoprule.feature-unavailable"));
            return;
        }

        // Unset prices stay NaN, which is passed on to the GUI to mean no range was given; a
        // negative value from parsePriceArg means an unlimited side.
        ShopRuleBatchGUI.RuleType type = "plimitbatch".equalsIgnoreCase(args[0])
                ? ShopRuleBatchGUI.RuleType.PRICE : ShopRuleBatchGUI.RuleType.BAN;
        String matchMode = "EXACT";
        double minPrice = Double.NaN;
        double maxPrice = Double.NaN;
        int idx = 1;

        // The kind word is consumed only if it matches; any other token stays at idx for the steps
        // that follow.
        if (args.length > idx) {
            String arg = args[idx].toLowerCase();
            if ("ban".equals(arg)) {
                type = ShopRuleBatchGUI.RuleType.BAN;
                idx++;
            } else if ("price".equals(arg)) {
                type = ShopRuleBatchGUI.RuleType.PRICE;
                idx++;
            }
        }

        // Price rules need both bounds, so "/qs rulebatch price 10" shows the usage message. "/qs
        // rulebatch price 10 -1 type" gives min 10, no maximum and TYPE matching.
        if (type == ShopRuleBatchGUI.RuleType.PRICE) {
            if (args.length < idx + 2) {
                player.sendMessage(plugin.getLanguageManager().getMessage("command.usage.rulebatch"));
                return;
            }
            minPrice = parsePriceArg(args[idx]);
            maxPrice = parsePriceArg(args[idx + 1]);
            idx += 2;
            if (!validatePriceRange(player, minPrice, maxPrice, "command.usage.rulebatch")) {
                return;
            }
        } else if (args.length >= idx + 2) {
            // For ban rules the pair is optional. It is taken only when both tokens parse and make
            // a valid range, otherwise idx stays put and the first token is read as the match
            // mode. So "5 2" is rejected there with the usage message, while "5 -1" is accepted.
            double parsedMin = parsePriceArg(args[idx]);
            double parsedMax = parsePriceArg(args[idx + 1]);
            // These conditions repeat validatePriceRange's checks without sending messages, so an
            // unusable pair falls through quietly instead of stopping the command.
            boolean usable = parsedMin != PRICE_PARSE_ERROR
                    && parsedMax != PRICE_PARSE_ERROR
                    && !(parsedMin < 0 && parsedMax < 0)
                    && !(parsedMin >= 0 && parsedMax >= 0 && parsedMin > parsedMax);
            if (usable) {
                minPrice = parsedMin;
                maxPrice = parsedMax;
                idx += 2;
            }
        }

        // Only "exact" and "type" are accepted in the last position; any other leftover token
        // stops with the usage message. Tokens after the match mode are not read.
        if (args.length > idx) {
            String arg = args[idx].toLowerCase();
            if ("type".equals(arg)) {
                matchMode = "TYPE";
            } else if ("exact".equals(arg)) {
                matchMode = "EXACT";
            } else {
                player.sendMessage(plugin.getLanguageManager().getMessage("command.usage.rulebatch"));
                return;
            }
        }

        // The GUI receives the final kind, the match mode and the optional bounds; nothing is
        // stored until the GUI is used.
        ShopRuleBatchGUI.open(plugin, player, type, matchMode, minPrice, maxPrice);
    }

    /**
     * Opens the rule list GUI for any holder of chestshop.use. The default view follows the alias
     * ("plimitlist" opens the price view), and an optional "ban", "price" or "enchant" word
     * overrides it.
     */
    private void handleRuleList(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("command.player-only"));
            return;
        }
        if (!player.hasPermission("chestshop.use")) {
            player.sendMessage(plugin.getLanguageManager().getMessage("command.no-permission"));
            return;
        }
        if (plugin.getBanListManager() == null || plugin.getPriceLimitManager() == null) {
            player.sendMessage(plugin.getLanguageManager().getMessage("shoprule.feature-unavailable"));
            return;
        }

        ShopRuleGUI.View view = "plimitlist".equalsIgnoreCase(args[0])
                ? ShopRuleGUI.View.PRICE : ShopRuleGUI.View.BAN;
        int idx = 1;
        if (args.length > idx) {
            String arg = args[idx].toLowerCase();
            if ("ban".equals(arg)) {
                view = ShopRuleGUI.View.BAN;
                idx++;
            } else if ("price".equals(arg)) {
                view = ShopRuleGUI.View.PRICE;
                idx++;
            } else if ("enchant".equals(arg)) {
                view = ShopRuleGUI.View.ENCHANT;
                idx++;
            }
        }

        // The page number is whatever token follows the optional view word; if it is not a number
        // the page stays 1.
        int page = 1;
        if (args.length > idx) {
            try {
                page = Math.max(1, Integer.parseInt(args[idx]));
            } catch (NumberFormatException ignored) {
            }
        }

        // The empty message is shown only when both ban and price lists are empty, so an empty
        // view can still open while the other list has entries.
        if (plugin.getBanListManager().isEmpty() && plugin.getPriceLimitManager().isEmpty()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("shoprule.empty"));
            return;
        }
        ShopRuleGUI.open(plugin, player, view, page);
    }

    /**
     * Shared check for a min/max pair from parsePriceArg, where -1 means unlimited and
     * PRICE_PARSE_ERROR means bad input. It sends the matching message and returns false on
     * failure.
     */
    private boolean validatePriceRange(Player player, double minPrice, double maxPrice, String usageKey) {
        if (minPrice == PRICE_PARSE_ERROR || maxPrice == PRICE_PARSE_ERROR) {
            player.sendMessage(plugin.getLanguageManager().getMessage("pricelimit.invalid-price"));
            player.sendMessage(plugin.getLanguageManager().getMessage(usageKey));
            return false;
        }
        // Order only matters when both sides are real prices: (5, 3) fails, while (-1, 3) and (5,
        // -1) pass because one side is open.
        if (minPrice >= 0 && maxPrice >= 0 && minPrice > maxPrice) {
            player.sendMessage(plugin.getLanguageManager().getMessage("pricelimit.invalid-range",
                    buildMap("min", PriceUtil.format(minPrice), "max", PriceUtil.format(maxPrice))));
            return false;
        }
        if (minPrice < 0 && maxPrice < 0) {
            player.sendMessage(plugin.getLanguageManager().getMessage("pricelimit.both-unlimited"));
            return false;
        }
        return true;
    }

    /**
     * Adds or updates a price-limit rule for the held item: "/qs plimit <min> <max>" for exact
     * matching or plimittype for matching by type.
     */
    private void handlePriceLimitAdd(CommandSender sender, String[] args, String mode) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("command.player-only"));
            return;
        }
        if (!player.hasPermission("chestshop.admin")) {
            player.sendMessage(plugin.getLanguageManager().getMessage("command.no-permission"));
            return;
        }
        PriceLimitManager limitManager = plugin.getPriceLimitManager();
        if (limitManager == null) {
            player.sendMessage(plugin.getLanguageManager().getMessage("pricelimit.feature-unavailable"));
            return;
        }
        String usageKey = "TYPE".equals(mode) ? "command.usage.plimittype" : "command.usage.plimit";
        if (args.length < 3) {
            player.sendMessage(plugin.getLanguageManager().getMessage(usageKey));
            return;
        }
        // Prices are validated before the held item is read, so a bad number is reported even when
        // the hand is empty.
        double minPrice = parsePriceArg(args[1]);
        double maxPrice = parsePriceArg(args[2]);
        if (!validatePriceRange(player, minPrice, maxPrice, usageKey)) {
            return;
        }

        // getHeldItem turns air into null, so this catches both an empty hand and air.
        ItemStack held = getHeldItem(player);
        if (IItem.isEmpty(held)) {
            player.sendMessage(plugin.getLanguageManager().getMessage("pricelimit.hold-item"));
            return;
        }
        // A null result means the rule could not be added; otherwise isUpdated separates a
        // replaced rule from a new one.
        PriceLimitManager.AddResult result = limitManager.addRule(held, mode, minPrice, maxPrice, player.getName());
        if (result == null) {
            player.sendMessage(plugin.getLanguageManager().getMessage("pricelimit.add-failed"));
            return;
        }

        String modeText = "TYPE".equals(mode)
                ? plugin.getLanguageManager().getMessage("shoprule.mode-type")
                : plugin.getLanguageManager().getMessage("shoprule.mode-exact");
        player.sendMessage(plugin.getLanguageManager().getMessage(
                result.isUpdated() ? "pricelimit.add-updated" : "pricelimit.add-success",
                buildMap("item", getItemName(held), "mode", modeText,
                        "min", formatLimitPrice(minPrice),
                        "max", formatLimitPrice(maxPrice),
                        "id", String.valueOf(result.getRule().getId()))));

        // 实际生效的价格范围与所填不同时提示管理员
        var effective = limitManager.resolve(held);
        // After the write, the range that actually applies to the item is resolved, since other
        // rules may also match it. Exact double comparison works here because both sides come from
        // parsed input or stored rules, not from arithmetic; any difference, such as a stored max
        // of -1 against an entered 100, triggers the notice.
        if (effective.getMin() != minPrice || effective.getMax() != maxPrice) {
            player.sendMessage(plugin.getLanguageManager().getMessage("pricelimit.effective-notice",
                    buildMap("min", formatLimitPrice(effective.getMin()),
                            "max", formatLimitPrice(effective.getMax()))));
        }
        // 生效范围自相矛盾时额外警告
        if (effective.isContradictory()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("pricelimit.contradictory-warn"));
        }
        plugin.sendMessage(plugin.getLanguageManager().getMessage("system.pricelimit-add-log",
                buildMap("operator", player.getName(), "id", String.valueOf(result.getRule().getId()),
                        "material", result.getRule().getMaterial().name(), "mode", result.getRule().getMatchMode(),
                        "min", formatLimitPrice(minPrice), "max", formatLimitPrice(maxPrice))));
    }

    /**
     * Adds price limits tied to enchantments rather than to items. The two forms are told apart
     * only by argument count, three or five, and every other count shows the usage message.
     */
    private void handleEnchantLimitAdd(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("command.player-only"));
            return;
        }
        if (!player.hasPermission("chestshop.admin")) {
            player.sendMessage(plugin.getLanguageManager().getMessage("command.no-permission"));
            return;
        }
        PriceLimitManager limitManager = plugin.getPriceLimitManager();
        if (limitManager == null) {
            player.sendMessage(plugin.getLanguageManager().getMessage("pricelimit.feature-unavailable"));
            return;
        }

        String usageKey = "command.usage.plimitench";
        // 两种语法：
        //   /qs plimitench <min> <max>            —— 按手持物品自带的全部附魔批量设置
        //   /qs plimitench <附魔> <等级> <min> <max> —— 指定单个附魔（<附魔> 可写 */any/all 表示「带附魔即受限」）
        java.util.Map<org.bukkit.enchantments.Enchantment, Integer> targets = new java.util.LinkedHashMap<>();
        double minPrice = 0d;
        double maxPrice = 0d;

        // The three-argument form takes every enchantment on the held item at its current level,
        // so a sword with two enchantments produces two rules sharing one price range.
        if (args.length == 3) {
            minPrice = parsePriceArg(args[1]);
            maxPrice = parsePriceArg(args[2]);
            if (!validatePriceRange(player, minPrice, maxPrice, usageKey)) {
                return;
            }
            ItemStack held = getHeldItem(player);
            if (!IItem.isEmpty(held) && held.hasItemMeta()) {
                targets.putAll(PriceLimitManager.collectEnchants(held));
            }
            if (targets.isEmpty()) {
                player.sendMessage(plugin.getLanguageManager().getMessage("enchantlimit.hold-enchanted"));
                return;
            }
        } else if (args.length == 5) {
            // The wildcard words leave the enchantment null; a null key in the LinkedHashMap is
            // then passed to addEnchantRule to mean any enchantment at that level.
            boolean any = "*".equals(args[1])
                    || "any".equalsIgnoreCase(args[1])
                    || "all".equalsIgnoreCase(args[1]);
            Enchantment enchantment = any ? null : PriceLimitManager.findEnchantment(args[1]);
            if (!any && enchantment == null) {
                player.sendMessage(plugin.getLanguageManager().getMessage("enchantlimit.unknown-enchant",
                        "name", args[1]));
                return;
            }
            int level;
            try {
                // A level that is not a number is set to 0 so it reaches the same invalid-level
                // message as 0 or a negative level.
                level = Integer.parseInt(args[2]);
            } catch (NumberFormatException e) {
                level = 0;
            }
            if (level < 1) {
                player.sendMessage(plugin.getLanguageManager().getMessage("enchantlimit.invalid-level"));
                return;
            }
            minPrice = parsePriceArg(args[3]);
            maxPrice = parsePriceArg(args[4]);
            if (!validatePriceRange(player, minPrice, maxPrice, usageKey)) {
                return;
            }
            // In the five-argument form the map always holds exactly one entry.
            targets.put(enchantment, level);
        } else {
            player.sendMessage(plugin.getLanguageManager().getMessage(usageKey));
            return;
        }

        // 逐个规则写入，每个附魔单独成条
        for (var e : targets.entrySet()) {
            // Each enchantment is added on its own; a failed entry sends add-failed and the loop
            // moves on, so earlier and later entries are still kept.
            PriceLimitManager.EnchantAddResult result =
                    limitManager.addEnchantRule(e.getKey(), e.getValue(), minPrice, maxPrice, player.getName());
            // describe is given the localised "any" label so a wildcard rule has a readable name
            // in both the reply and the log.
            if (result == null) {
                player.sendMessage(plugin.getLanguageManager().getMessage("pricelimit.add-failed"));
                continue;
            }
            String enchantName = result.getRule().describe(
                    plugin.getLanguageManager().getMessage("enchantlimit.any-name"));
            player.sendMessage(plugin.getLanguageManager().getMessage(
                    result.isUpdated() ? "enchantlimit.add-updated" : "enchantlimit.add-success",
                    buildMap("enchant", enchantName,
                            "min", formatLimitPrice(minPrice),
                            "max", formatLimitPrice(maxPrice),
                            "id", String.valueOf(result.getRule().getId()))));
            plugin.sendMessage(plugin.getLanguageManager().getMessage("system.enchantlimit-add-log",
                    buildMap("operator", player.getName(), "id", String.valueOf(result.getRule().getId()),
                            "enchant", enchantName,
                            "min", formatLimitPrice(minPrice), "max", formatLimitPrice(maxPrice))));
        }
    }

    /**
     * Marker for price text that is missing, not a number, or not positive. It is kept apart from
     * -1, which means unlimited, and it cannot clash with a valid price because valid prices are
     * always above 0.
     */
    private static final double PRICE_PARSE_ERROR = -2.0;

    /**
     * Converts one price token to a double: a positive number is returned as is, "-1" or "-" gives
     * -1 (unlimited), and everything else gives PRICE_PARSE_ERROR.
     */
    private double parsePriceArg(String arg) {
        if (arg == null) {
            return PRICE_PARSE_ERROR;
        }
        String trimmed = arg.trim();
        // Only these two exact spellings mean unlimited. "-1.0" is not one of them, so it is
        // parsed as -1.0 and then rejected below as non-positive.
        if (trimmed.equals("-1") || trimmed.equals("-")) {
            return PriceLimitManager.UNLIMITED;
        }
        try {
            double value = Double.parseDouble(trimmed);
            // Zero, other negative numbers and NaN become errors: "0" and "-5" give -2, while
            // "2.5" gives 2.5.
            return !(value > 0) ? PRICE_PARSE_ERROR : value;
        } catch (NumberFormatException e) {
            return PRICE_PARSE_ERROR;
        }
    }

    /**
     * Shows any negative bound as the localised "unlimited" text, matching the -1 marker from
     * parsePriceArg.
     */
    private String formatLimitPrice(double price) {
        return price < 0
                ? plugin.getLanguageManager().getMessage("pricelimit.unlimited")
                : PriceUtil.format(price);
    }

    /**
     * Shows trade statistics. The default is the sender's own summary; "shop" shows totals for the
     * targeted shop and "player <name>" shows another player's summary, for admins only.
     */
    private void handleStats(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("command.player-only"));
            return;
        }
        // An unknown word in this position also falls to the default branch and shows the sender's
        // own summary.
        String sub = args.length > 1 ? args[1].toLowerCase() : "self";
        switch (sub) {
            case "shop" -> {
                DataManager.ShopData shop = getTargetShop(player);
                if (shop == null) {
                    player.sendMessage(plugin.getLanguageManager().getMessage("shop.mode.not-found"));
                    return;
                }
                if (!shop.getOwnerUuid().equals(player.getUniqueId().toString())
                        && !player.hasPermission("chestshop.admin")) {
                    player.sendMessage(plugin.getLanguageManager().getMessage("command.no-permission"));
                    return;
                }
                DataManager.ShopStatistics stats = plugin.getStatisticsManager()
                        .getShopStats(shop.getShopId());
                player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("stats.header")));
                player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("stats.shop.earned",
                        "earned", PriceUtil.format(stats.totalEarned))));
                player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("stats.shop.spent",
                        "spent", PriceUtil.format(stats.totalSpent))));
                player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("stats.shop.transactions",
                        "count", String.valueOf(stats.totalTransactions))));
                player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("stats.shop.daily-limit",
                        "limit", shop.getDailyLimit() == 0
                                ? plugin.getLanguageManager().getMessage("stats.no-limit")
                                : String.valueOf(shop.getDailyLimit()))));
            }
            case "player" -> {
                if (!player.hasPermission("chestshop.admin")) {
                    player.sendMessage(plugin.getLanguageManager().getMessage("command.no-permission"));
                    return;
                }
                if (args.length < 3) {
                    player.sendMessage(plugin.getLanguageManager().getMessage("command.usage.stats"));
                    return;
                }
                // The name is matched case-insensitively against player names in the stats
                // ranking, and the first match wins. A player missing from that ranking, or ranked
                // beyond MAX_STAT_LIMIT, is reported as not found even if they are online.
                String targetName = args[2];
                String targetUuid = null;
                // This scan runs on the calling thread before the async task; only the summary
                // query is moved off it.
                for (DataManager.PlayerStats ps : plugin.getDataManager().getTopStats(MAX_STAT_LIMIT)) {
                    if (ps.getPlayerName().equalsIgnoreCase(targetName)) {
                        targetUuid = ps.getPlayerUuid();
                        break;
                    }
                }
                if (targetUuid == null) {
                    player.sendMessage(plugin.getLanguageManager().getMessage("stats.player-not-found",
                            "name", targetName));
                    return;
                }
                final String finalUuid = targetUuid;
                // The summary is loaded asynchronously and shown through runAtEntity, so the chat
                // output runs on the scheduler tied to the player.
                IScheduler.runAsync(plugin, () -> {
                    DataManager.PlayerTradeSummary summary =
                            plugin.getStatisticsManager().getPlayerTradeSummary(finalUuid);
                    IScheduler.runAtEntity(plugin, player,
                            () -> displayPlayerTradeSummary(player, summary));
                });
            }
            // The UUID string is used directly here, so the sender needs no entry in the ranking.
            default -> {
                IScheduler.runAsync(plugin, () -> {
                    DataManager.PlayerTradeSummary summary =
                            plugin.getStatisticsManager().getPlayerTradeSummary(player.getUniqueId().toString());
                    IScheduler.runAtEntity(plugin, player,
                            () -> displayPlayerTradeSummary(player, summary));
                });
            }
        }
    }

    /**
     * Shows paged transaction logs. Admins get every shop's log whatever they are looking at;
     * other players see only the log of a shop they own and are targeting.
     */
    private void handleLog(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("command.player-only"));
            return;
        }
        int page = 1;
        if (args.length > 1) {
            try {
                page = Math.max(1, Integer.parseInt(args[1]));
            } catch (NumberFormatException ignored) {
            }
        }
        final int finalPage = page;
        // The permission and ownership checks run on the calling thread, and only the log query is
        // moved to the async task.
        boolean isAdmin = player.hasPermission("chestshop.admin");
        if (!isAdmin) {
            DataManager.ShopData shop = getTargetShop(player);
            if (shop == null) {
                player.sendMessage(plugin.getLanguageManager().getMessage("shop.mode.not-found"));
                return;
            }
            if (!shop.getOwnerUuid().equals(player.getUniqueId().toString())) {
                player.sendMessage(plugin.getLanguageManager().getMessage("command.no-permission"));
                return;
            }
            final int shopId = shop.getShopId();
            // The page number is copied to the effectively final finalPage so the lambdas can
            // capture it.
            IScheduler.runAsync(plugin, () -> {
                List<DataManager.TransactionLogEntry> logs =
                        plugin.getStatisticsManager().getShopLogs(shopId, finalPage, LOG_PAGE_SIZE);
                IScheduler.runAtEntity(plugin, player, () -> displayLogs(player, logs, finalPage, false));
            });
        } else {
            IScheduler.runAsync(plugin, () -> {
                List<DataManager.TransactionLogEntry> logs =
                        plugin.getStatisticsManager().getAllLogs(finalPage, LOG_PAGE_SIZE);
                IScheduler.runAtEntity(plugin, player, () -> displayLogs(player, logs, finalPage, true));
            });
        }
    }

    /**
     * Runs ranking queries: "buyers" for the targeted shop, open to its owner or an admin, and
     * "items" across all shops, for admins only.
     */
    private void handleQuery(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("command.player-only"));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.getLanguageManager().getMessage("command.usage.query"));
            return;
        }
        // Each branch loads its list asynchronously and hands it to runAtEntity for display, as
        // the stats command does.
        switch (args[1].toLowerCase()) {
            case "buyers" -> {
                DataManager.ShopData shop = getTargetShop(player);
                if (shop == null) {
                    player.sendMessage(plugin.getLanguageManager().getMessage("shop.mode.not-found"));
                    return;
                }
                if (!shop.getOwnerUuid().equals(player.getUniqueId().toString())
                        && !player.hasPermission("chestshop.admin")) {
                    player.sendMessage(plugin.getLanguageManager().getMessage("command.no-permission"));
                    return;
                }
                final int shopId = shop.getShopId();
                IScheduler.runAsync(plugin, () -> {
                    List<DataManager.PlayerTradeInfo> list =
                            plugin.getStatisticsManager().getTopBuyersForShop(shopId, TOP_QUERY_LIMIT);
                    IScheduler.runAtEntity(plugin, player, () -> displayTopBuyers(player, list));
                });
            }
            case "items" -> {
                if (!player.hasPermission("chestshop.admin")) {
                    player.sendMessage(plugin.getLanguageManager().getMessage("command.no-permission"));
                    return;
                }
                IScheduler.runAsync(plugin, () -> {
                    List<DataManager.ItemTradeInfo> list =
                            plugin.getStatisticsManager().getTopTradedItems(TOP_QUERY_LIMIT);
                    IScheduler.runAtEntity(plugin, player, () -> displayTopItems(player, list));
                });
            }
            default -> player.sendMessage(plugin.getLanguageManager().getMessage("command.usage.query"));
        }
    }

    /**
     * Backs the confirmation button; expected arguments are shop id, amount or "all", then three
     * tokens for TradeButtonTerms.check. Senders that are not players and short or non-numeric
     * input are dropped silently, because normally only a generated button sends this command.
     */
    private void handleInternalTrade(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) return;
        if (args.length < 3) return;

        int shopId;
        try {
            shopId = Integer.parseInt(args[1]);
        } catch (NumberFormatException e) {
            return;
        }

        // The shop is looked up again by id instead of reusing the button's data, so a shop
        // removed since the button was sent gives the data-corrupted message.
        DataManager.ShopData shop = plugin.getDataManager().getShop(shopId);
        if (shop == null) {
            player.sendMessage(plugin.getLanguageManager().getMessage("system.data-corrupted"));
            return;
        }

        // 确认按钮触发的交易需重新检查交易规则
        com.caldato.chestshop.manager.ShopRuleService rules = plugin.getShopRuleService();
        // A denied rule check also clears the pending trade before notify, so the old prompt
        // cannot be confirmed later.
        if (rules != null) {
            var check = rules.checkTrade(player, shop);
            if (check.isDenied()) {
                plugin.getShopInteractListener().consumePendingTrade(player.getUniqueId());
                check.notify(player);
                return;
            }
        }

        // 校验按钮携带的交易条款与当前商店一致；参数不足 6 段的按钮视为过期
        boolean isSell = "SELL".equals(shop.getMode());
        // The three term tokens, the shop's current mode and price, the current time and the
        // timeout decide the verdict. The timeout setting is in seconds and multiplied by 1000L
        // into a long of milliseconds, so 30 becomes 30000. A button with fewer than six arguments
        // counts as expired.
        TradeButtonTerms.Verdict verdict = args.length < 6
                ? TradeButtonTerms.Verdict.EXPIRED
                : TradeButtonTerms.check(args[3], args[4], args[5], isSell,
                        shop.getPrice(), System.currentTimeMillis(),
                        plugin.getConfigManager().getTradeInputTimeout() * 1000L);
        if (verdict != TradeButtonTerms.Verdict.OK) {
            // 清除挂起的交易
            plugin.getShopInteractListener().consumePendingTrade(player.getUniqueId());
            player.sendMessage(plugin.getLanguageManager().getMessage(
                    verdict == TradeButtonTerms.Verdict.CHANGED
                            ? "trade.terms-changed" : "trade.button-expired"));
            return;
        }

        int amount;
        // "all" asks the listener for the largest possible amount for this direction; a result of
        // 0 or less ends with the amount-zero message and leaves the pending trade in place.
        if (args[2].equalsIgnoreCase("all")) {
            amount = plugin.getShopInteractListener().calcMaxAmount(player, shop, isSell);
            if (amount <= 0) {
                player.sendMessage(plugin.getLanguageManager().getMessage("trade.amount-zero"));
                return;
            }
        } else {
            try {
                amount = Integer.parseInt(args[2]);
                // A typed amount of 0 or less, or text that is not a number, ends quietly without
                // clearing the pending trade.
                if (amount <= 0) return;
            } catch (NumberFormatException e) {
                return;
            }
        }

        // The pending trade is cleared before the transaction runs, once every check has passed.
        plugin.getShopInteractListener().consumePendingTrade(player.getUniqueId());

        // The shop's mode picks the direction: SELL calls executeSell, anything else executeBuy.
        // The player always receives the result message, whether the trade succeeded or not.
        TransactionManager.TransactionResult result = isSell
                ? plugin.getTransactionManager().executeSell(player, shop, amount)
                : plugin.getTransactionManager().executeBuy(player, shop, amount);
        player.sendMessage(result.getMessage());
    }

    /**
     * Clears the player's pending trade and confirms the cancel; consoles are ignored.
     */
    private void handleInternalCancel(CommandSender sender) {
        if (!(sender instanceof Player player)) return;
        plugin.getShopInteractListener().consumePendingTrade(player.getUniqueId());
        player.sendMessage(plugin.getLanguageManager().getMessage("trade.cancelled"));
    }

    /**
     * Prints the leaderboard header, one line per entry on the page, the sender's own rank when
     * they are a player, page navigation when there is more than one page, and the footer.
     */
    private void displayLeaderboard(CommandSender sender, List<DataManager.PlayerStats> page,
                                     int startIdx, int cur, int totalPages, int total,
                                     List<DataManager.PlayerStats> allStats) {
        LanguageManager lang = plugin.getLanguageManager();
        sender.sendMessage(IString.color(lang.getMessage("leaderboard.header",
                buildMap("page", String.valueOf(cur), "total", String.valueOf(totalPages)))));

        for (int i = 0; i < page.size(); i++) {
            DataManager.PlayerStats s = page.get(i);
            int rank = startIdx + i + 1;
            // Ranks are absolute across pages because startIdx is added: the second row of page 2
            // with a page size of 10 is rank 12. Ranks 1 to 3 have their own markers.
            String rankMarker = switch (rank) {
                case 1 -> lang.getMessage("leaderboard.rank-1");
                case 2 -> lang.getMessage("leaderboard.rank-2");
                case 3 -> lang.getMessage("leaderboard.rank-3");
                default -> lang.getMessage("leaderboard.rank-other", "rank", String.valueOf(rank));
            };
            sender.sendMessage(IString.color(lang.getMessage("leaderboard.entry", buildMap(
                    "rank", rankMarker,
                    "name", s.getPlayerName(),
                    "earned", PriceUtil.format(s.getTotalEarned()),
                    "items", String.valueOf(s.getTotalItemsSold())))));
        }

        // The self rank is searched in the full filtered list, so it appears even when the sender
        // is on another page; it is left out when they have no entry.
        if (sender instanceof Player player) {
            String uuid = player.getUniqueId().toString();
            int selfRank = -1;
            DataManager.PlayerStats selfStats = null;
            for (int i = 0; i < allStats.size(); i++) {
                if (allStats.get(i).getPlayerUuid().equals(uuid)) {
                    selfRank = i + 1;
                    selfStats = allStats.get(i);
                    break;
                }
            }
            if (selfRank > 0) {
                sender.sendMessage(IString.color(lang.getMessage("leaderboard.self-rank",
                        buildMap("rank", String.valueOf(selfRank),
                                "earned", PriceUtil.format(selfStats.getTotalEarned())))));
            }
        }

        // Players get clickable buttons and consoles get a text line; this is sent in addition to
        // the general footer below.
        if (totalPages > 1) {
            if (sender instanceof Player player) {
                sendLeaderboardPageButtons(player, cur, totalPages);
            } else {
                sender.sendMessage(IString.color(lang.getMessage("leaderboard.footer-console",
                        buildMap("page", String.valueOf(cur), "total", String.valueOf(totalPages)))));
            }
        }
        // The footer is sent on every call, including single-page leaderboards.
        sender.sendMessage(IString.color(lang.getMessage("leaderboard.footer",
                buildMap("page", String.valueOf(cur), "total", String.valueOf(totalPages)))));
    }

    /**
     * Sends one chat line of previous button, separator and next button. Each active button runs
     * "/qs top" with the neighbouring page, and the edge pages show the disabled text instead.
     */
    private void sendLeaderboardPageButtons(Player player, int cur, int totalPages) {
        LanguageManager lang = plugin.getLanguageManager();
        List<BaseComponent> parts = new ArrayList<>();

        // On page 1 no previous command is attached, so clicking cannot request page 0.
        if (cur > 1) {
            TextComponent prevBtn = new TextComponent(IString.color(lang.getMessage("leaderboard.button-prev")));
            prevBtn.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/qs top " + (cur - 1)));
            prevBtn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new ComponentBuilder(IString.color(lang.getMessage("leaderboard.hover-prev"))).create()));
            parts.add(prevBtn);
        } else {
            parts.add(new TextComponent(IString.color(lang.getMessage("leaderboard.button-prev-disabled"))));
        }

        parts.add(new TextComponent(IString.color(lang.getMessage("leaderboard.button-separator"))));

        if (cur < totalPages) {
            TextComponent nextBtn = new TextComponent(IString.color(lang.getMessage("leaderboard.button-next")));
            nextBtn.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/qs top " + (cur + 1)));
            nextBtn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new ComponentBuilder(IString.color(lang.getMessage("leaderboard.hover-next"))).create()));
            parts.add(nextBtn);
        } else {
            parts.add(new TextComponent(IString.color(lang.getMessage("leaderboard.button-next-disabled"))));
        }

        // Sent through the Spigot chat API because plain sendMessage cannot carry click or hover
        // events.
        player.spigot().sendMessage(parts.toArray(new BaseComponent[0]));
    }

    /**
     * Prints a player's bought and sold item counts and values; an empty stored name falls back to
     * showing the UUID.
     */
    private void displayPlayerTradeSummary(Player player, DataManager.PlayerTradeSummary s) {
        player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("stats.header")));
        player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("stats.player.name",
                "name", s.playerName.isEmpty() ? s.playerUuid : s.playerName)));
        player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("stats.player.bought-items",
                "count", String.valueOf(s.totalBoughtItems))));
        player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("stats.player.bought-value",
                "value", PriceUtil.format(s.totalBoughtValue))));
        player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("stats.player.sold-items",
                "count", String.valueOf(s.totalSoldItems))));
        player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("stats.player.sold-value",
                "value", PriceUtil.format(s.totalSoldValue))));
    }

    /**
     * Prints one line per log entry with a buy or sell template chosen by mode, and an admin tag
     * for entries marked as admin bypass.
     */
    private void displayLogs(Player player, List<DataManager.TransactionLogEntry> logs, int page, boolean isGlobal) {
        if (logs.isEmpty()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("log.no-data"));
            return;
        }
        player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("log.header",
                "page", String.valueOf(page))));
        for (DataManager.TransactionLogEntry e : logs) {
            // The timestamp is taken as epoch milliseconds and formatted in the server's default
            // time zone.
            String time = DATE_FMT.get().format(new Date(e.timestamp));
            String modeKey = "SELL".equals(e.mode) ? "log.entry-sell" : "log.entry-buy";
            String adminTag = e.adminBypass
                    ? plugin.getLanguageManager().getMessage("log.admin-tag")
                    : "";
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage(modeKey, buildMap(
                    "time", time,
                    "player", e.playerName,
                    "amount", String.valueOf(e.amount),
                    "item", e.itemType,
                    "cost", PriceUtil.format(e.totalCost),
                    "admin", adminTag))));
        }
        // The next-page hint appears whenever a page is full. With exactly 10 entries left the
        // hint still shows, and the next page then shows the no-data message.
        if (logs.size() >= LOG_PAGE_SIZE) {
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("log.next-page",
                    "next", String.valueOf(page + 1))));
        }
    }

    /**
     * Prints the buyer ranking in the order the statistics manager returned it, numbering from 1.
     */
    private void displayTopBuyers(Player player, List<DataManager.PlayerTradeInfo> list) {
        if (list.isEmpty()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("query.no-data"));
            return;
        }
        player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("query.buyers-header")));
        for (int i = 0; i < list.size(); i++) {
            DataManager.PlayerTradeInfo info = list.get(i);
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("query.buyers-entry", buildMap(
                    "rank", String.valueOf(i + 1),
                    "name", info.playerName,
                    "amount", String.valueOf(info.totalAmount),
                    "value", PriceUtil.format(info.totalValue)))));
        }
    }

    /**
     * Prints the most-traded items in the order returned, numbering from 1.
     */
    private void displayTopItems(Player player, List<DataManager.ItemTradeInfo> list) {
        if (list.isEmpty()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("query.no-data"));
            return;
        }
        player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("query.items-header")));
        for (int i = 0; i < list.size(); i++) {
            DataManager.ItemTradeInfo info = list.get(i);
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("query.items-entry", buildMap(
                    "rank", String.valueOf(i + 1),
                    "item", info.itemType,
                    "amount", String.valueOf(info.totalAmount),
                    "value", PriceUtil.format(info.totalValue)))));
        }
    }

    /**
     * Every "this shop" command goes through the interact listener's idea of the targeted shop, so
     * they all agree on which shop is meant.
     */
    private DataManager.ShopData getTargetShop(Player player) {
        return plugin.getShopInteractListener().getTargetShop(player);
    }

    /**
     * Reads the main-hand item and turns air into null, so callers only need to handle null.
     */
    private ItemStack getHeldItem(Player player) {
        ItemStack held = player.getInventory().getItemInHand();
        return (held != null && held.getType() != Material.AIR) ? held : null;
    }

    /**
     * Falls back to the localised unknown-item text for null, and for any exception thrown while
     * reading the item's name.
     */
    private String getItemName(ItemStack item) {
        try {
            return (item != null) ? IItem.getName(item) : plugin.getLanguageManager().getMessage("system.item-unknown");
        } catch (Exception e) {
            return plugin.getLanguageManager().getMessage("system.item-unknown");
        }
    }

    /**
     * Rebuilds the item from the shop's stored item data and names it with the same fallbacks.
     */
    private String getShopItemName(DataManager.ShopData shop) {
        return getItemName(ItemUtil.deserialize(shop.getItemData()));
    }

    /** 构建占位符 Map */
    private Map<String, String> buildMap(String... kv) {
        Map<String, String> map = new LinkedHashMap<>();
        // Reads arguments as key, value pairs in insertion order; a trailing key with no value is
        // dropped, so buildMap("a", "1", "b") gives only a=1.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return map;
    }

    /**
     * Completes by argument position and first subcommand, returning only options that begin with
     * what has been typed; positions with no suggestion get an empty list.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the primary names are offered; alias forms such as banbatch or plimitlist still
        // work but are not suggested.
        if (args.length == 1) {
            List<String> subs = new ArrayList<>(Arrays.asList(
                    "help", "reload", "buy", "sell", "unlimited", "hopper", "restock",
                    "storage", "top", "default", "setlimit", "seteconomy", "setprice", "unlock",
                    "ban", "bantype", "plimit", "plimittype", "plimitench", "rules", "rulebatch",
                    "stats", "log", "query"
            ));
            subs.removeIf(s -> !s.startsWith(args[0].toLowerCase()));
            return subs;
        }
        // Second-argument suggestions for each subcommand; "-1" is offered where a price may be
        // given, as the unlimited marker.
        if (args.length == 2) {
            switch (args[0].toLowerCase()) {
                case "stats" -> { return filterStart(args[1], "self", "shop", "player"); }
                case "query" -> { return filterStart(args[1], "buyers", "items"); }
                case "default" -> { return filterStart(args[1], "buy", "sell", "unlimited"); }
                case "unlock" -> { return filterStart(args[1], "all"); }
                case "rules" -> { return filterStart(args[1], "ban", "price", "enchant"); }
                case "rulebatch" -> { return filterStart(args[1], "ban", "price"); }
                case "seteconomy" -> { return filterStart(args[1], "default", "vault"); }
                case "plimit", "plimittype" -> { return filterStart(args[1], "-1"); }
                // plimitench's second argument is either a minimum price or an enchantment name,
                // so both are offered together with the "*" wildcard.
                case "plimitench" -> {
                    List<String> options = new ArrayList<>();
                    options.add("-1"); // 两段式：最小价
                    options.add("*");  // 四段式：附魔名
                    for (var e : org.bukkit.enchantments.Enchantment.values()) {
                        if (e != null) {
                            String key = PriceLimitManager.enchantKey(e);
                            // Removes the 10-character "minecraft:" namespace so
                            // "minecraft:sharpness" is suggested as "sharpness"; keys from other
                            // namespaces keep their prefix.
                            options.add(key.startsWith("minecraft:") ? key.substring(10) : key);
                        }
                    }
                    return filterStart(args[1], options.toArray(new String[0]));
                }
            }
        }
        // Third-argument suggestions for plimit, which take the maximum price here.
        if (args.length == 3) {
            switch (args[0].toLowerCase()) {
                case "plimit", "plimittype" -> { return filterStart(args[2], "-1"); }
            }
        }
        // 附魔限价四段式补全：/qs plimitench <附魔> <等级> <min> <max>
        if ("plimitench".equals(args[0].toLowerCase()) && (args.length == 4 || args.length == 5)) {
            // Suggests the unlimited marker for both price positions of the five-argument form.
            return filterStart(args[args.length - 1], "-1");
        }
        // 批量设置补全：/qs rulebatch price <min> <max> exact|type
        if ("rulebatch".equals(args[0].toLowerCase())) {
            // Positions 3 and 4 suggest "-1" as price bounds and position 5 the match mode,
            // following the "price <min> <max> exact|type" layout.
            if (args.length == 3 || args.length == 4) {
                return filterStart(args[args.length - 1], "-1");
            }
            if (args.length == 5) {
                return filterStart(args[4], "exact", "type");
            }
        }
        // Suggests online player names for "stats player", although the command itself looks names
        // up in the stats ranking.
        if (args.length == 3 && "stats".equals(args[0].toLowerCase())
                && "player".equals(args[1].toLowerCase())) {
            List<String> names = new ArrayList<>();
            for (var p : Bukkit.getOnlinePlayers()) {
                names.add(p.getName());
            }
            names.removeIf(n -> !n.toLowerCase().startsWith(args[2].toLowerCase()));
            return names;
        }
        return Collections.emptyList();
    }

    /**
     * Keeps options that start with the lowercased input; options are compared as written, so they
     * must be lowercase to match.
     */
    private List<String> filterStart(String input, String... options) {
        List<String> result = new ArrayList<>();
        for (String o : options) {
            if (o.startsWith(input.toLowerCase())) {
                result.add(o);
            }
        }
        return result;
    }
}
