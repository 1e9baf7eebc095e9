/*
 * Decides whether shop actions are allowed and returns a RuleCheck holding either PASS or a
 * rendered denial message. It combines an exemption check, the ban list and configured price
 * ranges. Most checks first let OP or chestshop.bypass players through, then query BanListManager
 * and PriceLimitManager via the plugin; a missing manager or an empty limit set means no
 * restriction. Creation and price changes validate a proposed price through checkPrice, trades
 * test the shop's stored price, and restocking tests bans only. isFrozen applies the same
 * ban-or-price test with no player involved.
 */
package com.caldato.chestshop.manager;

import com.caldato.chestshop.ChestShop;
import com.caldato.chestshop.config.DataManager;
import com.caldato.chestshop.util.ItemUtil;
import com.caldato.chestshop.util.PriceUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import pers.tany.yukinoaapi.interfacepart.item.IItem;
import pers.tany.yukinoaapi.interfacepart.other.IString;

/**
 * 商店业务规则统一判定服务。
 * 汇总封禁清单、范围限价与豁免权限的校验，返回 {@link RuleCheck} 判定结果。
 */
public class ShopRuleService {

    private final ChestShop plugin;

    public ShopRuleService(ChestShop plugin) {
        this.plugin = plugin;
    }

    /** OP 或 chestshop.bypass 权限视为豁免。 */
    public boolean isExempt(Player player) {
        // A null player is never exempt.
        if (player == null) {
            return false;
        }
        return player.isOp() || player.hasPermission("chestshop.bypass");
    }

    /**
     * 创建商店：非豁免玩家先做封禁拦截，再做价格范围校验。
     */
    public RuleCheck checkCreate(Player player, ItemStack item, double price) {
        if (isExempt(player)) {
            return RuleCheck.PASS;
        }
        // The ban check comes first, so a banned item gets the ban message even when its price is
        // in range.
        if (isBanned(item)) {
            return RuleCheck.deny(msg("banlist.deny-create"));
        }
        return checkPrice(item, price, "shop");
    }

    /**
     * 改价：价格不在范围内禁止修改。
     * 调用方需要传入新价格而不是店中现价。
     */
    public RuleCheck checkSetPrice(Player player, String itemData, double newPrice) {
        if (isExempt(player)) {
            return RuleCheck.PASS;
        }
        // Only the price range is checked on a price change; the ban list is not consulted here.
        ItemStack item = ItemUtil.deserialize(itemData);
        return checkPrice(item, newPrice, "shop");
    }

    /**
     * 顾客交易（买入或出售）：物品被封禁或店的现价已越界时禁止，否则放行。
     */
    public RuleCheck checkTrade(Player player, DataManager.ShopData shop) {
        // A null shop passes before exemption is even considered.
        if (shop == null) {
            return RuleCheck.PASS;
        }
        if (isExempt(player)) {
            return RuleCheck.PASS;
        }
        ItemStack item = ItemUtil.deserialize(shop.getItemData());
        if (isBanned(item)) {
            return RuleCheck.deny(msg("banlist.deny-trade", "item", nameOf(item)));
        }
        PriceLimitManager pl = plugin.getPriceLimitManager();
        if (pl == null || pl.isEmpty()) {
            return RuleCheck.PASS;
        }
        // A violation yields one trade message with the whole range text; it does not tell
        // below-minimum from above-maximum or contradictory.
        PriceLimitManager.PriceRange range = pl.resolve(item);
        if (!range.isViolated(shop.getPrice())) {
            return RuleCheck.PASS;
        }
        return RuleCheck.deny(msg("pricelimit.deny-trade",
                buildMap("item", nameOf(item),
                        "price", PriceUtil.format(shop.getPrice()),
                        "range", describeRange(range))));
    }

    /** 补货：仅封禁清单拦截（店内物品或补入物品被封禁时禁止）。 */
    public RuleCheck checkRestock(Player player, DataManager.ShopData shop, ItemStack restockItem) {
        if (isExempt(player)) {
            return RuleCheck.PASS;
        }
        // Both the item stored in the shop and the item being added are checked. A null shop skips
        // the first test.
        if (shop != null && isBannedData(shop.getItemData())) {
            return RuleCheck.deny(msg("banlist.deny-restock"));
        }
        if (isBanned(restockItem)) {
            return RuleCheck.deny(msg("banlist.deny-restock"));
        }
        return RuleCheck.PASS;
    }

    /** 该物品是否命中封禁清单（无清单功能时恒为 false）。 */
    public boolean isBanned(ItemStack item) {
        BanListManager bm = plugin.getBanListManager();
        return bm != null && bm.isBanned(item);
    }

    /** 序列化数据是否命中封禁清单。 */
    public boolean isBannedData(String itemData) {
        BanListManager bm = plugin.getBanListManager();
        return bm != null && bm.isBannedData(itemData);
    }

    /** 店现价是否已越界（无限价功能时恒为 false）。 */
    public boolean isPriceViolated(DataManager.ShopData shop) {
        if (shop == null) {
            return false;
        }
        PriceLimitManager pl = plugin.getPriceLimitManager();
        if (pl == null || pl.isEmpty()) {
            return false;
        }
        // The range is resolved from the serialized string, without deserializing an ItemStack.
        return pl.resolveData(shop.getItemData()).isViolated(shop.getPrice());
    }

    /** 店是否处于冻结状态（物品被封禁或现价越界）。 */
    public boolean isFrozen(DataManager.ShopData shop) {
        if (shop == null) {
            return false;
        }
        return isBannedData(shop.getItemData()) || isPriceViolated(shop);
    }

    private RuleCheck checkPrice(ItemStack item, double price, String scenePath) {
        PriceLimitManager pl = plugin.getPriceLimitManager();
        if (pl == null || pl.isEmpty()) {
            return RuleCheck.PASS;
        }
        PriceLimitManager.PriceRange range = pl.resolve(item);
        if (!range.isViolated(price)) {
            return RuleCheck.PASS;
        }
        // The checks run in order: a contradictory range first, then below minimum, and anything
        // else is reported as above maximum. For a range of 10 to 100, a price of 5 reports min 10
        // and a price of 150 reports max 100.
        if (range.isContradictory()) {
            return RuleCheck.deny(msg("pricelimit.contradictory-warn"));
        }
        if (range.isBelowMin(price)) {
            return RuleCheck.deny(msg("pricelimit.deny-below",
                    buildMap("price", PriceUtil.format(price),
                            "min", PriceUtil.format(range.getMin()))));
        }
        return RuleCheck.deny(msg("pricelimit.deny-above",
                buildMap("price", PriceUtil.format(price),
                        "max", PriceUtil.format(range.getMax()))));
    }

    /** 把 PriceRange 格式化为可读的范围文本（无限制时返回 pricelimit.unlimited 消息）。 */
    public String describeRange(PriceLimitManager.PriceRange range) {
        if (range == null || range.isUnrestricted()) {
            return msg("pricelimit.unlimited");
        }
        // A negative bound means no limit on that side. For example, min 10 and max -1 render as
        // 10 followed by "~" and the unlimited text.
        return formatLimit(range.getMin()) + " ~ " + formatLimit(range.getMax());
    }

    public String formatLimit(double limit) {
        if (limit < 0) {
            return msg("pricelimit.unlimited");
        }
        return PriceUtil.format(limit);
    }

    private String nameOf(ItemStack item) {
        try {
            // Both a null item and a failure in the name lookup fall back to the unknown-item
            // text.
            return item == null ? msg("system.item-unknown") : IItem.getName(item);
        } catch (Exception ignored) {
            return msg("system.item-unknown");
        }
    }

    private String msg(String path) {
        return plugin.getLanguageManager().getMessage(path);
    }

    private String msg(String path, String key, String value) {
        return plugin.getLanguageManager().getMessage(path, key, value);
    }

    private String msg(String path, Map<String, String> ph) {
        return plugin.getLanguageManager().getMessage(path, ph);
    }

    private java.util.Map<String, String> buildMap(String... kv) {
        java.util.Map<String, String> m = new java.util.LinkedHashMap<>();
        // Arguments are read as key-value pairs, and a trailing unpaired key is ignored;
        // buildMap("a","1","b") gives {a=1}. LinkedHashMap keeps the insertion order.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * 判定结果。pass 时 {@link #isAllowed()} 为 true；deny 时 {@link #getMessage()} 给出已渲染文本。
     * 调用方按需求调 {@link #notify(Player)} 直接发消息，或仅取 message 自定义渲染。
     */
    public static class RuleCheck {
        /**
         * A shared instance with a null message, used for every pass.
         */
        public static final RuleCheck PASS = new RuleCheck(true, null);

        private final boolean allowed;
        private final String message;

        private RuleCheck(boolean allowed, String message) {
            this.allowed = allowed;
            this.message = message;
        }

        public static RuleCheck deny(String message) {
            return new RuleCheck(false, message);
        }

        public boolean isAllowed() {
            return allowed;
        }

        public boolean isDenied() {
            return !allowed;
        }

        public String getMessage() {
            return message;
        }

        /** 通知并返回是否允许继续（供 if 链简洁使用）。 */
        public boolean notify(Player player) {
            // A denial with a null message sends nothing but still returns false. A non-null
            // message has its color codes translated by IString.color before it is sent.
            if (allowed) {
                return true;
            }
            if (player != null && message != null) {
                player.sendMessage(IString.color(message));
            }
            return false;
        }
    }
}
