/*
 * Runs the two trade directions between a player and a chest shop, plus pending-item claims,
 * pending-income payout on join, nearby restocking and tax sharing. executeSell and executeBuy
 * each lock the shop object and run a fixed order of checks with no side effects: stale shop,
 * amount, trade rules, daily limit, stock or earn cap, money and space. They then pass a Goods
 * object and a LiveMoney object to TradeSettlement.settle, which moves money and items. Logs,
 * statistics, daily counts and the hologram refresh only follow a settlement that returns OK.
 * restockNearby and the trade paths both lock the same shop object, so they never interleave on
 * one shop.
 */
package com.caldato.chestshop.manager;

import com.caldato.chestshop.ChestShop;
import com.caldato.chestshop.config.ConfigManager;
import com.caldato.chestshop.config.DataManager;
import com.caldato.chestshop.util.EconBonus;
import com.caldato.chestshop.util.ItemUtil;
import com.caldato.chestshop.util.PriceUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import pers.tany.yukinoaapi.interfacepart.item.IItem;

/**
 * Both trade paths build their item moves from deserialized copies and snapshots. The live
 * inventory and shop data are changed only inside the Goods callbacks that the settlement step
 * calls.
 */
public class TransactionManager {

    /**
     * Source of every manager and service used here; they are looked up on each call rather than
     * cached.
     */
    private final ChestShop plugin;

    /** 玩家存储区 + 工具栏 = 36。 */
    private static final int PLAYER_STORAGE_SIZE = 36;

    public TransactionManager(ChestShop plugin) {
        this.plugin = plugin;
    }

    /** 禁止交易名单判定 */
    private boolean isBanned(ItemStack item) {
        // A null rule service means no ban list is active, so nothing is treated as banned.
        ShopRuleService rules = plugin.getShopRuleService();
        return rules != null && rules.isBanned(item);
    }

    /** 豁免名单判定：豁免玩家不受禁止交易约束。 */
    private boolean isExempt(Player player) {
        ShopRuleService rules = plugin.getShopRuleService();
        return rules != null && rules.isExempt(player);
    }

    /** 限购判定。null=放行；非 null=拒绝理由（直接返回给玩家）。 */
    private TransactionResult checkTradeRule(Player player, DataManager.ShopData shop) {
        // Null means the trade may go on; otherwise the rule service's own message is wrapped as a
        // failed result so callers can return it unchanged.
        ShopRuleService rules = plugin.getShopRuleService();
        if (rules == null) return null;
        ShopRuleService.RuleCheck check = rules.checkTrade(player, shop);
        if (check.isAllowed()) return null;
        return TransactionResult.fail(check.getMessage());
    }

    /**
     * 买家操作 — 玩家从商店购买物品。
     * 整笔交易在商店锁内完成；失败时按快照回滚。
     */
    public TransactionResult executeSell(Player buyer, DataManager.ShopData shop, int amount) {
        // Locking on the shop instance serializes all trades and restocks on this shop, because
        // restockNearby locks the same object around its transfer.
        synchronized (shop) {
            return doExecuteSell(buyer, shop, amount);
        }
    }

    /**
     * Checks run from cheapest to costliest, and every early return happens before any inventory,
     * shop data or balance is touched; only runSettlement changes state.
     */
    private TransactionResult doExecuteSell(Player buyer, DataManager.ShopData shop, int amount) {
        EconomyManager eco = plugin.getEconomyManager();
        // The bypass flag lifts the daily limit and is written into the transaction log; it does
        // not skip the balance or stock checks.
        boolean adminBypass = buyer.hasPermission("chestshop.admin") || buyer.isOp();

        // 商店对象已过期（已被替换或移除）：拒绝
        if (plugin.getDataManager().getShop(shop.getShopId()) != shop) {
            // The identity test (!=, not equals) catches a shop object that has been replaced or
            // removed since the caller fetched it; trading on it would write to data the store no
            // longer holds.
            return TransactionResult.fail(plugin.getLanguageManager().getMessage("trade.rolled-back"));
        }

        if (amount <= 0) {
            return TransactionResult.fail(plugin.getLanguageManager().getMessage("trade.amount-invalid"));
        }
        TransactionResult ruleDenied = checkTradeRule(buyer, shop);
        if (ruleDenied != null) return ruleDenied;

        // canTrade is given the bypass flag, so admins pass; for others the message reports the
        // remaining count for this shop and player.
        if (!plugin.getDailyLimitManager().canTrade(shop.getShopId(), buyer.getUniqueId().toString(),
                amount, adminBypass)) {
            int remaining = plugin.getDailyLimitManager().getRemainingLimit(shop.getShopId(),
                    buyer.getUniqueId().toString());
            return TransactionResult.fail(plugin.getLanguageManager().getMessage(
                    "trade.daily-limit-exceeded", "remaining", String.valueOf(remaining)));
        }

        // Unlimited shops have no stored stock to count; their quantity cap is applied further
        // down instead.
        if (!shop.isUnlimited()) {
            int stock = countMatchingItems(shop);
            if (stock < amount) {
                return TransactionResult.fail(plugin.getLanguageManager().getMessage(
                        "trade.sell.no-stock", "stock", String.valueOf(stock)));
            }
        }

        // Total before tax, e.g. price 2.5 × amount 10 = 25.0; the buyer pays this full sum and
        // the tax is later split from it.
        double totalCost = shop.getPrice() * amount;
        // Uses the spendable amount rather than the raw balance, and this same figure is shown as
        // "balance" in the failure message.
        double spendable = eco.getSpendable(buyer);
        if (spendable < totalCost) {
            return TransactionResult.fail(plugin.getLanguageManager().getMessage(
                    "trade.sell.buyer-no-money",
                    buildMap("need", PriceUtil.format(totalCost), "balance", PriceUtil.format(spendable))));
        }

        // The template drives both the unlimited stack building and the stock withdrawal; if it
        // cannot be rebuilt, the trade stops as corrupted data.
        ItemStack templateItem = ItemUtil.deserialize(shop.getItemData());
        if (templateItem == null) {
            return TransactionResult.fail(plugin.getLanguageManager().getMessage("system.data-corrupted"));
        }

        // 快照：商店库存，供回滚
        List<String> oldInv = new ArrayList<>(shop.getInventoryData());
        List<String> newInv;
        List<ItemStack> itemsToGive;
        // For an unlimited shop the request is capped at 36 slots × max stack, e.g. 36 × 64 = 2304
        // for a 64-stack item; the long cast keeps that product from overflowing.
        if (shop.isUnlimited()) {
            // 无限商店：超过背包最大容量的数量直接拒绝
            if (amount > (long) PLAYER_STORAGE_SIZE * templateItem.getMaxStackSize()) {
                return TransactionResult.fail(plugin.getLanguageManager().getMessage(
                        "trade.sell.buyer-no-space", "amount", String.valueOf(amount)));
            }
            // A null newInv tells both stock callbacks in Goods to leave the shop inventory alone.
            newInv = null;
            itemsToGive = buildStacksFromTemplate(templateItem, amount);
        } else {
            // Withdraws from a copy so oldInv keeps the pre-trade list for undoTake.
            newInv = new ArrayList<>(oldInv);
            itemsToGive = withdrawFromStock(newInv, templateItem, amount);
            // Adds up what was really pulled out; if the match rules find less than the earlier
            // count, the trade is refused and the shortfall is reported as the stock.
            int given = 0;
            for (ItemStack it : itemsToGive) {
                given += it.getAmount();
            }
            if (given != amount) {
                return TransactionResult.fail(plugin.getLanguageManager().getMessage(
                        "trade.sell.no-stock", "stock", String.valueOf(given)));
            }
            // 扣库存后空槽不应增多
            if (countBlank(newInv) > countBlank(oldInv)) {
                // withdrawFromStock only removes or rewrites entries, so more blank entries
                // afterwards means the stored data is not what it expects; the trade stops before
                // settlement.
                return TransactionResult.fail(plugin.getLanguageManager().getMessage("system.data-corrupted"));
            }
        }

        // Space is checked for the exact stacks to be handed over, so put() should not meet
        // leftovers after money has moved.
        if (!ItemUtil.canFitAllInPlayerInventory(buyer, itemsToGive)) {
            return TransactionResult.fail(plugin.getLanguageManager().getMessage(
                    "trade.sell.buyer-no-space", "amount", String.valueOf(amount)));
        }

        // ── 核验通过：以下执行结算（回滚见 TradeSettlement）
        double taxRate = plugin.getConfigManager().getTaxRate();
        // With a tax rate of 0.1 and a total of 25.0, tax is 2.5 and the owner's income is 22.5.
        double taxAmount = totalCost * taxRate;
        double income = totalCost - taxAmount;

        // Copied into a local so the anonymous Goods class can use it without reading the shop
        // object later.
        int shopId = shop.getShopId();
        // Clone of slots 0–35 taken before settlement; undoPut writes it back slot by slot.
        ItemStack[] buyerBefore = snapshotStorage(buyer);
        // In this direction take removes stock from the shop record and put hands the prepared
        // stacks to the buyer.
        TradeSettlement.Goods goods = new TradeSettlement.Goods() {
            @Override
            public void take() {
                if (newInv != null) {
                    plugin.getDataManager().updateShopInventory(shopId, newInv);
                }
            }
            @Override
            public void undoTake() {
                if (newInv != null) {
                    plugin.getDataManager().updateShopInventory(shopId, new ArrayList<>(oldInv));
                }
            }
            @Override
            public void put() {
                giveItemsExactly(buyer, itemsToGive);
            }
            @Override
            public void undoPut() {
                // Restores every storage slot from the snapshot rather than removing only the
                // added stacks, so the slots return exactly to their pre-trade contents.
                for (int i = 0; i < PLAYER_STORAGE_SIZE; i++) {
                    buyer.getInventory().setItem(i, buyerBefore[i]);
                }
                buyer.updateInventory();
            }
        };
        // Kept in a variable because its customerPaid receipt is read after settlement.
        LiveMoney money = new LiveMoney(buyer, shop);
        // The customer pays the owner here, and payeeMayWait is true; the purchase path passes
        // false with the roles swapped.
        TransactionResult failed = runSettlement(money, goods,
                TradeSettlement.Party.CUSTOMER, TradeSettlement.Party.OWNER, true,
                totalCost, taxAmount);
        if (failed != null) return failed;

        // Reached only after an OK settlement; the receipt from the customer withdrawal is passed
        // on.
        eco.notifyBankPay(buyer, money.customerPaid);

        // 通知店主
        Player owner = onlineOwner(shop);
        // An offline owner gets no message here; the notice carries the after-tax income.
        if (owner != null) {
            owner.sendMessage(plugin.getLanguageManager().getMessage("trade.sell.seller-income-online",
                    buildMap("item", getItemName(shop), "amount", String.valueOf(amount),
                            "income", PriceUtil.format(income))));
        }

        // Counted only after success, so failed or rolled-back trades do not use up the daily
        // quota.
        plugin.getDailyLimitManager().recordTrade(shop.getShopId(), buyer.getUniqueId().toString(), amount);

        // 记录日志
        plugin.getDataManager().insertTransactionLog(
                shop.getShopId(),
                shop.getOwnerUuid(),
                shop.getOwnerName(),
                buyer.getUniqueId().toString(),
                buyer.getName(),
                "SELL",
                templateItem.getType().name(),
                amount,
                shop.getPrice(),
                totalCost,
                taxAmount,
                income,
                shop.getWorld(),
                shop.getX(),
                shop.getY(),
                shop.getZ(),
                adminBypass
        );

        // 更新统计
        plugin.getStatisticsManager().recordTransaction(shop.getShopId(), "SELL", income, amount);

        // Player statistics for this direction credit the shop owner with the after-tax income.
        plugin.getDataManager().addPlayerStats(shop.getOwnerUuid(), shop.getOwnerName(), income, amount);

        // 刷新全息
        plugin.getShopManager().refreshHologram(shop.getShopId());

        // The buyer's message shows the full pre-tax cost they paid.
        return TransactionResult.success(plugin.getLanguageManager().getMessage(
                "trade.sell.buyer-success",
                buildMap("item", getItemName(shop), "amount", String.valueOf(amount),
                        "cost", PriceUtil.format(totalCost))));
    }

    /**
     * 卖家操作 — 玩家把物品卖给商店（收购），由店主付款。
     * 整笔交易在商店锁内完成；失败时按快照回滚。
     */
    public TransactionResult executeBuy(Player seller, DataManager.ShopData shop, int amount) {
        // Same per-shop lock as executeSell, so buys and sells on one shop run one at a time.
        synchronized (shop) {
            return doExecuteBuy(seller, shop, amount);
        }
    }

    /**
     * Unlike the sell path, this may complete fewer items than asked: the quantity is cut to what
     * the seller holds, the daily remainder and the earn cap, and only a result of zero is
     * refused.
     */
    private TransactionResult doExecuteBuy(Player seller, DataManager.ShopData shop, int amount) {
        EconomyManager eco = plugin.getEconomyManager();
        boolean adminBypass = seller.hasPermission("chestshop.admin") || seller.isOp();

        // 商店对象已过期（已被替换或移除）：拒绝
        if (plugin.getDataManager().getShop(shop.getShopId()) != shop) {
            return TransactionResult.fail(plugin.getLanguageManager().getMessage("trade.rolled-back"));
        }

        if (amount <= 0) {
            return TransactionResult.fail(plugin.getLanguageManager().getMessage("trade.amount-invalid"));
        }
        // 禁止交易/限购
        TransactionResult ruleDenied = checkTradeRule(seller, shop);
        if (ruleDenied != null) return ruleDenied;

        // 预检：每日剩余名额≤0 直接拒绝
        String sellerKey = seller.getUniqueId().toString();
        // Admins get Integer.MAX_VALUE, so the daily remainder never limits their quantity in the
        // min below.
        int dailyRemaining = adminBypass ? Integer.MAX_VALUE
                : plugin.getDailyLimitManager().getRemainingLimit(shop.getShopId(), sellerKey);
        if (dailyRemaining <= 0) {
            return TransactionResult.fail(plugin.getLanguageManager().getMessage(
                    "trade.daily-limit-exceeded", "remaining", "0"));
        }

        ItemStack templateItem = ItemUtil.deserialize(shop.getItemData());
        if (templateItem == null) {
            return TransactionResult.fail(plugin.getLanguageManager().getMessage("system.data-corrupted"));
        }

        // 计算卖家能给出多少个该物品，被禁止交易的物品不算入能卖的量
        boolean exempt = isExempt(seller);
        // Identity key computed once and reused for every slot check and by planTake.
        String templateKey = ItemUtil.identityKey(templateItem);
        // The same 36-slot list is used for counting and planning, so plan slot indices line up
        // with player inventory slots.
        List<ItemStack> sellerSlots = storageSlots(seller);
        int sellerHas = 0;
        boolean hasSameType = false;
        // hasSameType records whether any slot had the material at all, so the refusal can tell
        // "not identical" apart from "no item".
        for (ItemStack it : sellerSlots) {
            if (it == null || it.getType() != templateItem.getType()) continue;
            hasSameType = true;
            if (acceptForBuy(it, templateItem, templateKey, exempt)) {
                sellerHas += it.getAmount();
            }
        }
        if (sellerHas <= 0) {
            // 有同类型物品但验不过同物 → 单独提示
            return TransactionResult.fail(plugin.getLanguageManager().getMessage(
                    hasSameType ? "trade.buy.not-identical" : "trade.buy.no-item"));
        }

        // 成交量 = min(玩家想卖, 实有, 每日剩余)，允许部分成交
        int actual = Math.min(Math.min(amount, sellerHas), dailyRemaining);
        // e.g. wanting 64, holding 40, with 30 left today gives actual = 30; canTrade then
        // re-checks that figure against the limit.
        if (!plugin.getDailyLimitManager().canTrade(shop.getShopId(), sellerKey, actual, adminBypass)) {
            return TransactionResult.fail(plugin.getLanguageManager().getMessage(
                    "trade.daily-limit-exceeded", "remaining", String.valueOf(dailyRemaining)));
        }

        // 收款上限：管理员、有绕过权限者与店主本人不计。
        // 上限 = 基础上限按加成百分比放大，最高 2000 万；成交量按剩余可赚额度封顶。
        double baseEarnLimit = plugin.getConfigManager().getSellEarnLimit();
        // The cap is skipped when the base limit is zero or less, for admins, for holders of the
        // bypass permission, and when the seller owns the shop.
        boolean countEarn = baseEarnLimit > 0 && !adminBypass
                && !seller.hasPermission("chestshop.earnlimit.bypass")
                && !java.util.UUID.fromString(shop.getOwnerUuid()).equals(seller.getUniqueId());
        if (countEarn) {
            int bonusPercent = EconBonus.percentOf(seller, plugin.getConfigManager().getEarnBonusPrefix());
            double earnLimit = Math.min(ConfigManager.EARN_LIMIT_CAP,
                    EconBonus.apply(baseEarnLimit, bonusPercent));
            // What the seller may still earn today: the bonus-scaled cap minus the income already
            // recorded for them.
            double remaining = earnLimit - plugin.getDailyLimitManager().getEarned(sellerKey);

            // Income per item after tax, e.g. price 10 at rate 0.1 gives 9.0; this is the amount
            // that counts toward the cap.
            double unitIncome = shop.getPrice() * (1 - plugin.getConfigManager().getTaxRate());
            // The result replaces actual; zero or less refuses the trade and shows the cap and a
            // remainder floored at 0.
            int allowed = DailyLimitManager.affordableAmount(unitIncome, remaining, actual);
            if (allowed <= 0) {
                return TransactionResult.fail(plugin.getLanguageManager().getMessage(
                        "trade.buy.earn-limit-reached",
                        buildMap("limit", formatEarnLimit(earnLimit, baseEarnLimit, bonusPercent),
                                "remaining", PriceUtil.format(Math.max(0, remaining)))));
            }
            actual = allowed;
        }
        // Priced on the final, possibly reduced, quantity.
        double totalCost = shop.getPrice() * actual;

        // 店主付钱能力预检
        UUID ownerUuid = UUID.fromString(shop.getOwnerUuid());
        // An online owner is checked through the player API; an offline owner's balance is read by
        // UUID and stored name.
        Player owner = Bukkit.getPlayer(ownerUuid);
        if (owner != null) {
            if (!eco.has(owner, totalCost)) {
                return TransactionResult.fail(plugin.getLanguageManager().getMessage("trade.buy.shop-no-money"));
            }
        } else {
            double ownerBalance = eco.getBalance(ownerUuid, shop.getOwnerName());
            if (ownerBalance < totalCost) {
                return TransactionResult.fail(plugin.getLanguageManager().getMessage("trade.buy.shop-no-money"));
            }
        }

        // 预挑卖家物品取量方案（不动背包）；无解则拒绝，任何副作用之前
        List<int[]> plan = TradeSettlement.planTake(sellerSlots,
                candidate -> acceptForBuy(candidate, templateItem, templateKey, exempt),
                ItemStack::getAmount, actual);
        // Each plan entry is {slot index, count to take from that slot}; null means the accepted
        // stacks cannot make up actual, so the trade ends before any change.
        if (plan == null) {
            return TransactionResult.fail(plugin.getLanguageManager().getMessage("trade.buy.no-item"));
        }
        // 快照：卖家背包与商店库存，供回滚
        ItemStack[] sellerBefore = snapshotStorage(seller);
        // sellerBefore gives both the item copies for the shop and the values restored by
        // undoTake; oldInv backs undoPut.
        List<String> oldInv = new ArrayList<>(shop.getInventoryData());
        List<String> newInv;
        if (shop.isUnlimited()) {
            newInv = null;
        } else {
            newInv = new ArrayList<>(oldInv);
            for (int[] p : plan) {
                // Each stored stack is cloned from the seller's own slot so its exact data goes
                // into the shop, with the amount set to the count taken from that slot.
                ItemStack received = sellerBefore[p[0]].clone();
                received.setAmount(p[1]);
                ItemUtil.mergeIntoInventory(newInv, received, p[1]);
            }
            // 合并入库后空槽不应增多
            if (countBlank(newInv) > countBlank(oldInv)) {
                // Merging should only fill or add entries, so a rise in blank entries stops the
                // trade before settlement.
                return TransactionResult.fail(plugin.getLanguageManager().getMessage("system.data-corrupted"));
            }
        }

        // ── 核验通过：以下执行结算（回滚见 TradeSettlement）
        double taxRate = plugin.getConfigManager().getTaxRate();
        double taxAmount = totalCost * taxRate;
        double income = totalCost - taxAmount;

        int shopId = shop.getShopId();
        // In this direction take clears items from the seller's slots and put writes the merged
        // list into the shop record.
        TradeSettlement.Goods goods = new TradeSettlement.Goods() {
            @Override
            public void take() {
                for (int[] p : plan) {
                    // Remainders are worked out from the snapshot, not the live slot, e.g. a 64
                    // stack with 40 planned leaves a 24 stack; a remainder of zero empties the
                    // slot.
                    int left = sellerBefore[p[0]].getAmount() - p[1];
                    ItemStack rest = null;
                    if (left > 0) {
                        rest = sellerBefore[p[0]].clone();
                        rest.setAmount(left);
                    }
                    seller.getInventory().setItem(p[0], rest);
                }
                seller.updateInventory();
            }
            @Override
            public void undoTake() {
                for (int[] p : plan) {
                    ItemStack orig = sellerBefore[p[0]];
                    // Only the slots named in the plan are restored; other slots are left as they
                    // are.
                    seller.getInventory().setItem(p[0], orig == null ? null : orig.clone());
                }
                seller.updateInventory();
            }
            @Override
            public void put() {
                if (newInv != null) {
                    plugin.getDataManager().updateShopInventory(shopId, newInv);
                }
            }
            @Override
            public void undoPut() {
                if (newInv != null) {
                    plugin.getDataManager().updateShopInventory(shopId, new ArrayList<>(oldInv));
                }
            }
        };
        // The owner pays the customer, with payeeMayWait false for the seller.
        TransactionResult result = runSettlement(new LiveMoney(seller, shop), goods,
                TradeSettlement.Party.OWNER, TradeSettlement.Party.CUSTOMER, false,
                totalCost, taxAmount);
        if (result != null) return result;

        // 每日计数
        plugin.getDailyLimitManager().recordTrade(shop.getShopId(), seller.getUniqueId().toString(), actual);
        // 记入今日已赚
        if (countEarn) {
            // The after-tax income is added to the seller's earned total only when the cap applied
            // to this trade.
            plugin.getDailyLimitManager().recordEarned(seller.getUniqueId().toString(), income);
        }

        // 记录日志（按实际成交数量）
        plugin.getDataManager().insertTransactionLog(
                shop.getShopId(),
                shop.getOwnerUuid(),
                shop.getOwnerName(),
                seller.getUniqueId().toString(),
                seller.getName(),
                "BUY",
                templateItem.getType().name(),
                actual,
                shop.getPrice(),
                totalCost,
                taxAmount,
                income,
                shop.getWorld(),
                shop.getX(),
                shop.getY(),
                shop.getZ(),
                adminBypass
        );

        // 更新统计
        plugin.getStatisticsManager().recordTransaction(shop.getShopId(), "BUY", totalCost, actual);

        // Player statistics here credit the seller, not the owner, with the after-tax income and
        // the completed quantity.
        plugin.getDataManager().addPlayerStats(seller.getUniqueId().toString(), seller.getName(), income, actual);

        // 刷新全息
        plugin.getShopManager().refreshHologram(shop.getShopId());

        // Looked up once and shared by the owner notice and the seller's message.
        String itemName = getItemName(shop);

        // 通知店主
        Player ownerNow = onlineOwner(shop);
        // The owner's notice shows the full pre-tax sum they paid.
        if (ownerNow != null) {
            ownerNow.sendMessage(plugin.getLanguageManager().getMessage("trade.buy.buyer-income-online",
                    buildMap("item", itemName, "amount", String.valueOf(actual), "cost", PriceUtil.format(totalCost))));
        }

        // 部分成交使用单独的提示
        boolean partial = actual < amount;
        // A partial fill uses its own message key; both report actual, not the requested amount.
        return TransactionResult.success(plugin.getLanguageManager().getMessage(
                partial ? "trade.buy.partial" : "trade.buy.seller-success",
                buildMap("item", itemName, "amount", String.valueOf(actual),
                        "income", PriceUtil.format(income))));
    }

    /** 待领物品领取 */
    public void claimAllPendingStorage(Player player) {
        // Holding the pending-storage lock keeps reading the list and removing claimed entries as
        // one step.
        synchronized (plugin.getDataManager().pendingStorageLock()) {
            String uuid = player.getUniqueId().toString();
            List<DataManager.PendingStorageItem> items = plugin.getDataManager().getPendingStorageItems(uuid);

            if (items.isEmpty()) {
                player.sendMessage(plugin.getLanguageManager().getMessage("pending-storage.empty"));
                return;
            }

            int claimed = 0;
            int remaining = 0;

            for (DataManager.PendingStorageItem si : items) {
                ItemStack item = ItemUtil.deserialize(si.getItemData());
                // Entries that cannot be rebuilt are dropped from storage and counted neither as
                // claimed nor as remaining.
                if (item == null) {
                    plugin.getDataManager().removePendingStorageItem(si.getId());
                    continue;
                }

                // Each item is checked alone against the current inventory, so a later smaller
                // item may still fit after a larger one is skipped.
                if (!ItemUtil.canFitInPlayerInventory(player, item)) {
                    remaining++;
                    continue;
                }

                // Added before its storage entry is removed.
                player.getInventory().addItem(item.clone());
                plugin.getDataManager().removePendingStorageItem(si.getId());
                claimed++;
            }

            if (remaining == 0) {
                // Reached only when nothing was left behind, so clearing the whole store loses no
                // unclaimed item.
                plugin.getDataManager().clearPendingStorage(uuid);
                player.sendMessage(plugin.getLanguageManager().getMessage("pending-storage.claim-success",
                        "count", String.valueOf(claimed)));
            } else {
                player.sendMessage(plugin.getLanguageManager().getMessage("pending-storage.claim-full",
                        buildMap("count", String.valueOf(claimed), "remaining", String.valueOf(remaining))));
            }
        }
    }

    /** 上线查待领 */
    public void onPlayerJoin(Player player) {
        // Reading, paying and clearing the pending sum under one lock stops a tax share added at
        // the same moment from being wiped by the clear.
        synchronized (plugin.getDataManager().pendingIncomeLock()) {
            String uuid = player.getUniqueId().toString();
            double income = plugin.getDataManager().getPendingIncome(uuid);

            // The stored sum is cleared only after a successful deposit, so a failed deposit
            // leaves it for the next join.
            if (income > 0) {
                // 存款失败则待领收入保留不动
                if (plugin.getEconomyManager().deposit(player, income)) {
                    plugin.getDataManager().clearPendingIncome(uuid);
                    player.sendMessage(plugin.getLanguageManager().getMessage("system.pending-income.notify",
                            "income", PriceUtil.format(income)));
                }
            }
        }
    }

    /** 自动补货：把背包中的匹配物品转入附近（曼哈顿距离）自己的商店 */
    public void restockNearby(Player player) {
        // Checks only shops owned by this player in the player's current world.
        int radius = plugin.getConfigManager().getRestockRadius();
        String uuid = player.getUniqueId().toString();
        List<DataManager.ShopData> nearby = new ArrayList<>();

        for (DataManager.ShopData shop : plugin.getDataManager().getShopsByOwner(uuid)) {
            if (!shop.getWorld().equals(player.getWorld().getName())) continue;
            // Manhattan distance in blocks, e.g. shop at (10, 64, 10) and player at (7, 66, 14)
            // gives 3 + 2 + 4 = 9, inside a radius of 10.
            int dist = Math.abs(shop.getX() - player.getLocation().getBlockX()) +
                       Math.abs(shop.getY() - player.getLocation().getBlockY()) +
                       Math.abs(shop.getZ() - player.getLocation().getBlockZ());
            if (dist <= radius) nearby.add(shop);
        }

        if (nearby.isEmpty()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("restock.no-shops",
                    "radius", String.valueOf(radius)));
            return;
        }

        boolean exempt = isExempt(player);
        int restocked = 0;
        int bannedSkipped = 0;
        // Banned goods are checked on the shop's stored item data before deserializing; skipped
        // shops are counted for a separate message.
        for (DataManager.ShopData shop : nearby) {
            // 商品被禁止交易的商店跳过（豁免玩家除外）
            if (!exempt && plugin.getShopRuleService() != null
                    && plugin.getShopRuleService().isBannedData(shop.getItemData())) {
                bannedSkipped++;
                continue;
            }
            ItemStack template = ItemUtil.deserialize(shop.getItemData());
            // Shops whose template cannot be rebuilt are passed over without any message.
            if (template == null) continue;

            int moved;
            // Each transfer holds that shop's lock, the same lock the trade paths take.
            synchronized (shop) {
                moved = transferFromInventory(player, shop, template);
            }
            // Only shops that got at least one item count as restocked and have their hologram
            // refreshed.
            if (moved > 0) {
                restocked++;
                plugin.getShopManager().refreshHologram(shop.getShopId());
            }
        }

        if (restocked == 0) {
            player.sendMessage(plugin.getLanguageManager().getMessage("restock.no-match"));
        } else {
            player.sendMessage(plugin.getLanguageManager().getMessage("restock.success",
                    "count", String.valueOf(restocked)));
        }
        if (bannedSkipped > 0) {
            player.sendMessage(plugin.getLanguageManager().getMessage("restock.banned-skipped",
                    "count", String.valueOf(bannedSkipped)));
        }
    }

    /** 税收分成：按成员数均分（向下取到 2 位小数），余数整笔给随机一人 */
    private void distributeTax(double taxAmount) {
        // Nothing is paid out for zero or negative tax or when no recipients are set.
        if (taxAmount <= 0) return;
        List<String> recipients = plugin.getConfigManager().getTaxRecipients();
        if (recipients.isEmpty()) return;

        int size = recipients.size();
        // 先向下均分到分位，余数一次性归同一随机成员
        double share = Math.floor(taxAmount * 100 / size) / 100.0;
        // e.g. tax 10.00 for 3 recipients: share = floor(1000 / 3) / 100 = 3.33, remainder = 10.00
        // − 9.99 ≈ 0.01, which goes to one recipient.
        double remainder = taxAmount - share * size;
        // A new Random on each call chooses who gets the remainder.
        int luckyIndex = new Random().nextInt(size);
        for (int i = 0; i < size; i++) {
            String name = recipients.get(i);
            double amount = share + (i == luckyIndex ? remainder : 0);
            // A zero share (tax too small to reach 0.01 each) pays only the remainder's recipient.
            if (amount <= 0) continue;
            // 在线即时到账；离线或存款失败则转待领
            Player target = Bukkit.getPlayerExact(name);
            boolean paid = false;
            // Deposit failures and runtime exceptions both leave paid false, so that share goes to
            // pending income instead of being lost.
            if (target != null && target.isOnline()) {
                try {
                    paid = plugin.getEconomyManager().deposit(target, amount);
                } catch (RuntimeException e) {
                    paid = false;
                }
                if (paid) {
                    target.sendMessage(plugin.getLanguageManager().getMessage("system.tax-income-online",
                            "income", PriceUtil.format(amount)));
                }
            }
            if (!paid) {
                // Offline recipients are resolved by name to a UUID for the pending-income record.
                plugin.getDataManager().addPendingIncome(Bukkit.getOfflinePlayer(name).getUniqueId().toString(), name, amount);
            }
        }
    }

    // ===== 物品转移与库存换算 =====

    /** 统计商店库存中按 matchMode 与模板匹配的物品件数。 */
    private int countMatchingItems(DataManager.ShopData shop) {
        // Returns 0 when the template cannot be rebuilt, and skips stock entries that fail to
        // deserialize.
        ItemStack template = ItemUtil.deserialize(shop.getItemData());
        if (template == null) return 0;
        String matchMode = plugin.getConfigManager().getMatchMode();
        int count = 0;
        for (String data : shop.getInventoryData()) {
            ItemStack item = ItemUtil.deserialize(data);
            if (item == null) continue;
            if (ItemUtil.matches(item, template, matchMode)) {
                count += item.getAmount();
            }
        }
        return count;
    }

    /** 从库存末尾起扣走 amount 件：就地改写 invData（部分扣减改写该项，全耗项移除），返回实扣堆列表。 */
    private List<ItemStack> withdrawFromStock(List<String> invData, ItemStack template, int amount) {
        String matchMode = plugin.getConfigManager().getMatchMode();
        List<ItemStack> taken = new ArrayList<>();
        int remaining = amount;
        // Walks backwards so that invData.remove(i) does not shift the entries still to be
        // visited.
        for (int i = invData.size() - 1; i >= 0 && remaining > 0; i--) {
            ItemStack item = ItemUtil.deserialize(invData.get(i));
            if (item == null || !ItemUtil.matches(item, template, matchMode)) continue;
            // A stack that fits inside the remaining need is taken whole and its entry removed.
            if (item.getAmount() <= remaining) {
                taken.add(item.clone());
                remaining -= item.getAmount();
                invData.remove(i);
            } else {
                // Otherwise the stack is split: the taken part is cloned, and the rest is written
                // back at the same index.
                ItemStack part = item.clone();
                part.setAmount(remaining);
                taken.add(part);
                item.setAmount(item.getAmount() - remaining);
                remaining = 0;
                invData.set(i, ItemUtil.serialize(item));
            }
        }
        return taken;
    }

    /** 无限商店：按模板原样构造 amount 件，按 maxStack 拆成多堆。 */
    private List<ItemStack> buildStacksFromTemplate(ItemStack template, int amount) {
        List<ItemStack> stacks = new ArrayList<>();
        int maxStack = template.getMaxStackSize();
        int remaining = amount;
        // e.g. 100 items with a max stack of 64 gives stacks of 64 and 36.
        while (remaining > 0) {
            int stackSize = Math.min(remaining, maxStack);
            ItemStack stack = template.clone();
            stack.setAmount(stackSize);
            stacks.add(stack);
            remaining -= stackSize;
        }
        return stacks;
    }

    /**
     * 从玩家背包（工具栏+存储区 0-35）把匹配物品整堆转移到商店库存。
     * @return 实际转移的物品总数
     */
    private int transferFromInventory(Player player, DataManager.ShopData shop, ItemStack template) {
        // Works on a copy of the shop inventory and writes it back once at the end, only if
        // something moved.
        boolean exempt = isExempt(player);
        String matchMode = plugin.getConfigManager().getMatchMode();
        int totalTransferred = 0;
        List<String> invData = new ArrayList<>(shop.getInventoryData());

        // Hotbar and main storage, slots 0–35.
        for (int i = 0; i < PLAYER_STORAGE_SIZE; i++) {
            ItemStack item = player.getInventory().getItem(i);
            if (item == null) continue;
            if (!ItemUtil.matches(item, template, matchMode)) continue;
            // 禁止交易的物品不转入（豁免可放）
            if (!exempt && isBanned(item)) continue;

            // The whole stack is merged before the slot is cleared; matching uses the config match
            // mode, not the identity check the buy path uses.
            ItemUtil.mergeIntoInventory(invData, item, item.getAmount());
            totalTransferred += item.getAmount();
            player.getInventory().setItem(i, null);
        }

        // If nothing matched, neither the shop record nor the player's inventory view is touched.
        if (totalTransferred > 0) {
            plugin.getDataManager().updateShopInventory(shop.getShopId(), invData);
            player.updateInventory();
        }
        return totalTransferred;
    }

    // ===== 精确发货 =====

    private void giveItemsExactly(Player player, List<ItemStack> items) {
        for (ItemStack item : items) {
            if (item == null) continue;
            // addItem returns the leftovers it could not place; a non-empty result makes this
            // throw so settlement can roll back.
            if (!player.getInventory().addItem(item.clone()).isEmpty()) {
                // 付款前已预验可容纳，走到这里属异常，抛出交给结算回滚而非静默丢弃
                throw new IllegalStateException("买家背包放不下");
            }
        }
        player.updateInventory();
    }

    private static List<ItemStack> storageSlots(Player player) {
        // Slots 0–35 in index order; entries may be null for empty slots, and list index equals
        // slot number.
        List<ItemStack> slots = new ArrayList<>(PLAYER_STORAGE_SIZE);
        for (int i = 0; i < PLAYER_STORAGE_SIZE; i++) {
            slots.add(player.getInventory().getItem(i));
        }
        return slots;
    }

    private static ItemStack[] snapshotStorage(Player player) {
        // Deep copy so later inventory changes do not alter the snapshot.
        ItemStack[] copy = new ItemStack[PLAYER_STORAGE_SIZE];
        for (int i = 0; i < PLAYER_STORAGE_SIZE; i++) {
            ItemStack s = player.getInventory().getItem(i);
            copy[i] = s == null ? null : s.clone();
        }
        return copy;
    }

    private static int countBlank(List<String> invData) {
        int n = 0;
        // A null or empty string counts as a blank stock entry.
        for (String s : invData) if (s == null || s.isEmpty()) n++;
        return n;
    }

    /** 收购验收：同物身份 (sameItem) + 禁止交易物拒收（豁免可放） */
    private boolean acceptForBuy(ItemStack item, ItemStack template, String templateKey, boolean exempt) {
        // The item must first match the template's identity; after that, banned items are refused
        // unless the player is exempt.
        if (!ItemUtil.sameItem(item, template, templateKey)) return false;
        return exempt || !isBanned(item);
    }

    /** 玩家当前能卖给该商店的物品件数（同物身份 + 禁止交易过滤；只看工具栏+存储区）。 */
    public int countSellableToShop(Player player, DataManager.ShopData shop) {
        // Returns 0 when the shop's item cannot be rebuilt; counts the same way as the seller
        // tally in doExecuteBuy.
        ItemStack template = ItemUtil.deserialize(shop.getItemData());
        if (template == null) return 0;
        boolean exempt = isExempt(player);
        String templateKey = ItemUtil.identityKey(template);
        int count = 0;
        for (ItemStack it : storageSlots(player)) {
            if (it == null) continue;
            if (acceptForBuy(it, template, templateKey, exempt)) count += it.getAmount();
        }
        return count;
    }

    private static Player onlineOwner(DataManager.ShopData shop) {
        // Null both when the player is not found and when the found player is not online.
        Player p = Bukkit.getPlayer(UUID.fromString(shop.getOwnerUuid()));
        return p != null && p.isOnline() ? p : null;
    }

    /**
     * 执行结算并映射结果：成功返回 null，否则返回失败结果；
     * 结算中抛出的运行时异常视为已回滚。
     */
    private TransactionResult runSettlement(LiveMoney money, TradeSettlement.Goods goods,
            TradeSettlement.Party payer, TradeSettlement.Party payee, boolean payeeMayWait,
            double total, double tax) {
        TradeSettlement.Result r;
        try {
            r = TradeSettlement.settle(money, goods, payer, payee, payeeMayWait, total, tax);
        } catch (RuntimeException e) {
            plugin.getLogger().warning("交易中途出错，已撤回：" + e);
            return TransactionResult.fail(plugin.getLanguageManager().getMessage("trade.rolled-back"));
        }
        // PAYER_REFUSED tells the player the shop has no money when the owner was paying, or that
        // payment failed when the customer was paying; every other non-OK result is reported as a
        // rollback.
        switch (r) {
            case OK:
                return null;
            case PAYER_REFUSED:
                return TransactionResult.fail(plugin.getLanguageManager().getMessage(
                        payer == TradeSettlement.Party.OWNER ? "trade.buy.shop-no-money"
                                : "system.payment-failed"));
            default:
                return TransactionResult.fail(plugin.getLanguageManager().getMessage("trade.rolled-back"));
        }
    }

    /**
     * 钱款端口：顾客经济（付款留回执供退款）+ 店主经济（在线直接操作，离线扣款走离线接口）。
     */
    private final class LiveMoney implements TradeSettlement.Money {
        /**
         * Adapts the two trade parties to TradeSettlement's money calls: CUSTOMER means the
         * trading player and OWNER the shop owner, online or offline.
         */
        private final Player customer;
        private final DataManager.ShopData shop;
        private final UUID ownerUuid;
        /** 顾客付款回执（供回滚退款）。 */
        BankPay.Receipt customerPaid;

        /**
         * The owner UUID is parsed once here for offline withdrawals.
         */
        LiveMoney(Player customer, DataManager.ShopData shop) {
            this.customer = customer;
            this.shop = shop;
            this.ownerUuid = UUID.fromString(shop.getOwnerUuid());
        }

        @Override
        public boolean withdraw(TradeSettlement.Party who, double amount) {
            EconomyManager eco = plugin.getEconomyManager();
            // Customer payments go through pay(), whose receipt is kept; a null receipt counts as
            // a refused payment.
            if (who == TradeSettlement.Party.CUSTOMER) {
                customerPaid = eco.pay(customer, amount);
                return customerPaid != null;
            }
            // The owner is withdrawn through the player API when online, otherwise through the
            // offline API by UUID and stored name.
            Player owner = onlineOwner(shop);
            return owner != null
                    ? eco.withdraw(owner, amount)
                    : eco.withdrawOffline(ownerUuid, shop.getOwnerName(), amount);
        }

        @Override
        public boolean deposit(TradeSettlement.Party who, double amount) {
            EconomyManager eco = plugin.getEconomyManager();
            if (who == TradeSettlement.Party.CUSTOMER) {
                // Money going back to a customer who paid uses the stored receipt once and then
                // clears it, so a second deposit is a plain deposit.
                if (customerPaid != null) {
                    // 按付款回执退款，回执只用一次
                    BankPay.Receipt paid = customerPaid;
                    customerPaid = null;
                    return eco.refund(customer, amount, paid);
                }
                return eco.deposit(customer, amount);
            }
            // Deposits to an offline owner always return false here.
            Player owner = onlineOwner(shop);
            return owner != null && eco.deposit(owner, amount);
        }

        @Override
        public void addPending(TradeSettlement.Party who, double amount) {
            // Pending income is filed under the party's UUID and name for later payout, as in
            // onPlayerJoin.
            if (who == TradeSettlement.Party.CUSTOMER) {
                plugin.getDataManager().addPendingIncome(customer.getUniqueId().toString(),
                        customer.getName(), amount);
            } else {
                plugin.getDataManager().addPendingIncome(shop.getOwnerUuid(),
                        shop.getOwnerName(), amount);
            }
        }

        /**
         * Tax is shared among the configured recipients by distributeTax.
         */
        @Override
        public void payTax(double amount) {
            distributeTax(amount);
        }
    }

    /** 获取物品显示名，取不到时用系统默认名 */
    private String getItemName(DataManager.ShopData shop) {
        // Any exception while rebuilding or naming the item falls through to the localized
        // "unknown item" text.
        try {
            ItemStack item = ItemUtil.deserialize(shop.getItemData());
            if (item != null) {
                return IItem.getName(item);
            }
        } catch (Exception ignored) {}
        return plugin.getLanguageManager().getMessage("system.item-unknown");
    }

    /** 上限展示：有加成且生效上限不同于基础上限时追加加成说明，否则只显示数字。 */
    private String formatEarnLimit(double effective, double base, int percent) {
        String activePart = PriceUtil.format(effective);
        // The bonus note is added only when a positive bonus really changed the cap, e.g. when the
        // 20 million ceiling did not cancel it.
        if (percent > 0 && effective != base) {
            return activePart + plugin.getLanguageManager().getMessage("trade.buy.earn-limit-bonus",
                    buildMap("base", PriceUtil.format(base), "percent", String.valueOf(percent)));
        }
        return activePart;
    }

    private Map<String, String> buildMap(String... kv) {
        Map<String, String> map = new LinkedHashMap<>();
        // Reads keys and values in pairs; with an odd count the last key has no value and is
        // dropped.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return map;
    }

    /** 交易结果 */
    public static class TransactionResult {
        /**
         * true from success(...) and false from fail(...); the message is shown to the player as
         * it stands.
         */
        private final boolean success;
        private final String message;

        private TransactionResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        public static TransactionResult success(String message) {
            return new TransactionResult(true, message);
        }

        public static TransactionResult fail(String message) {
            return new TransactionResult(false, message);
        }

        public boolean isSuccess() { return success; }
        public String getMessage() { return message; }
    }
}
