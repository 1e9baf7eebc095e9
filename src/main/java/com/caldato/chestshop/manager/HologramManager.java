/*
 * Keeps a floating text display above each shop block in step with the shop's item, price, mode,
 * stock, owner, lock and statistics, using the YukinoaAPI hologram API. Show and update only put
 * the shop id into a concurrent dirty set. A global timer started by startBatchTask drains that
 * set in small batches, and each refresh edits the existing hologram line by line or deletes and
 * recreates it. Removals skip the queue and delete at once, also dropping any pending id. Hologram
 * ids come from world and block coordinates. On Folia, every public method except stopBatchTask
 * returns at once.
 */
package com.caldato.chestshop.manager;

import com.caldato.chestshop.ChestShop;
import com.caldato.chestshop.config.DataManager;
import com.caldato.chestshop.util.ItemUtil;
import com.caldato.chestshop.util.PriceUtil;
import com.caldato.chestshop.util.Sched;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

import pers.tany.yukinoaapi.hologram.IHologram;
import pers.tany.yukinoaapi.interfacepart.item.IItem;
import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;

/**
 * 全息图管理器
 * <p>
 * 在店铺上方显示名称 / 价格 / 模式 / 库存摘要。
 * <p>
 * update/show 仅标记脏，每 BATCH_INTERVAL tick 最多处理 BATCH_SIZE 个。
 * Folia 上全部为空操作。
 */
public class HologramManager {
    private final ChestShop plugin;

    /**
     * Period in server ticks, used both as the initial delay and as the repeat interval.
     */
    private static final int BATCH_INTERVAL = 10;
    private static final int BATCH_SIZE = 8;

    /**
     * A set collapses repeated marks of one shop into one refresh. The concurrent key set lets
     * marks arrive while processBatch iterates without a ConcurrentModificationException.
     */
    private final java.util.Set<Integer> dirtyShopIds = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private IScheduler.Task batchTask;

    public HologramManager(ChestShop plugin) {
        this.plugin = plugin;
    }

    public void startBatchTask() {
        // Calling twice does not start a second timer, and no timer runs on Folia.
        if (batchTask != null || Sched.FOLIA) return;
        batchTask = IScheduler.runGlobalTimer(plugin, t -> processBatch(), BATCH_INTERVAL, BATCH_INTERVAL);
    }

    public void stopBatchTask() {
        if (batchTask != null) {
            batchTask.cancel();
            batchTask = null;
        }
        // Pending marks are discarded, so those shops refresh only when marked again.
        dirtyShopIds.clear();
    }

    // ---- 脏标记入口 ----

    /** 标记店铺全息待显示 */
    public void showHologram(DataManager.ShopData shop) {
        if (Sched.FOLIA) return;
        dirtyShopIds.add(shop.getShopId());
    }

    /** 标记店铺全息待刷新 */
    public void updateHologram(DataManager.ShopData shop) {
        if (Sched.FOLIA) return;
        dirtyShopIds.add(shop.getShopId());
    }

    /** 按店铺 ID 立即删除全息（店铺不存在时不处理） */
    public void removeHologram(int shopId) {
        if (Sched.FOLIA) return;
        // Dropping the pending mark stops a later batch from recreating the hologram just deleted.
        dirtyShopIds.remove(shopId);
        DataManager.ShopData shop = plugin.getDataManager().getShop(shopId);
        // The id is built from the shop's location, so a shop no longer known to the data manager
        // cannot be resolved here; removeHologramByShop takes the object directly.
        if (shop == null) return;
        doRemoveHologram(shop);
    }

    /** 已拿到 shop 对象时直接移除 */
    public void removeHologramByShop(DataManager.ShopData shop) {
        if (Sched.FOLIA) return;
        dirtyShopIds.remove(shop.getShopId());
        doRemoveHologram(shop);
    }

    /** 删除所有店铺的全息 */
    public void removeAllHolograms() {
        if (Sched.FOLIA) return;
        dirtyShopIds.clear();
        for (DataManager.ShopData shop : plugin.getDataManager().getAllShops()) {
            doRemoveHologram(shop);
        }
    }

    // ---- 内部批处理 ----

    private void processBatch() {
        if (dirtyShopIds.isEmpty()) return;
        java.util.Iterator<Integer> it = dirtyShopIds.iterator();
        int processed = 0;
        while (it.hasNext() && processed < BATCH_SIZE) {
            int shopId = it.next();
            // The id is removed before the checks, so a shop whose world is missing or whose chunk
            // is unloaded is dropped, not retried. processed counts only real refreshes, so
            // skipped ids do not use up the batch budget.
            it.remove();
            DataManager.ShopData shop = plugin.getDataManager().getShop(shopId);
            if (shop == null) continue;
            org.bukkit.World world = Bukkit.getWorld(shop.getWorld());
            // Shifting by 4 turns block coordinates into chunk coordinates: x = 17 gives chunk 1,
            // and x = -1 gives chunk -1.
            if (world == null || !world.isChunkLoaded(shop.getX() >> 4, shop.getZ() >> 4)) continue;
            doRefreshHologram(shop);
            processed++;
        }
    }

    /** 立即刷完所有脏项（不检查区块是否加载） */
    public void flushAll() {
        if (Sched.FOLIA) return;
        // Iterates over a copy while removing from the live set. Unlike processBatch, it checks
        // neither chunks nor a batch size.
        for (int shopId : new java.util.ArrayList<>(dirtyShopIds)) {
            dirtyShopIds.remove(shopId);
            DataManager.ShopData shop = plugin.getDataManager().getShop(shopId);
            if (shop == null) continue;
            doRefreshHologram(shop);
        }
    }

    // ---- 底层全息操作 ----

    private void doRefreshHologram(DataManager.ShopData shop) {
        // Rebuilding is the fallback whenever the in-place edit reports false.
        if (updateInPlace(shop)) return;
        // 位置变化或就地更新失败时重建
        doRemoveHologram(shop);
        doCreateHologram(shop);
    }

    /**
     * 就地更新已有全息：逐行比对只改变化行，多余旧行删除，新增行追加。
     * 全息不存在、位置不一致或出错时返回 false 触发重建。
     * @return true=就地更新成功
     */
    private boolean updateInPlace(DataManager.ShopData shop) {
        try {
            IHologram holo = pers.tany.yukinoaapi.hologram.HologramManager.getInstance()
                    .getHologram(getHologramId(shop));
            if (holo == null || holo.isDeleted()) return false;

            Location want = getHologramLocation(shop);
            Location have = holo.getLocation();
            // If the shop's world is not loaded, want is null and a rebuild follows.
            // doCreateHologram then returns early, so the hologram ends up deleted and not
            // recreated.
            if (want == null || have.getWorld() == null
                    || !have.getWorld().getName().equals(want.getWorld().getName())
                    || have.distanceSquared(want) > 1e-6) {
                return false; // 位置变了 → 重建
            }

            List<String> newLines = buildHologramLines(shop);
            List<String> oldLines = holo.getLines();
            // Old 5 lines and new 4: indices 0 to 3 are compared and index 4 is removed. Old 4 and
            // new 6: indices 0 to 3 are compared and 2 lines are appended.
            int common = Math.min(newLines.size(), oldLines.size());

            for (int i = 0; i < common; i++) {
                if (!newLines.get(i).equals(oldLines.get(i))) {
                    holo.setLine(i, newLines.get(i)); // 只改变化行
                }
            }
            // 多余的旧行从末尾删除
            for (int i = oldLines.size() - 1; i >= newLines.size(); i--) {
                holo.removeLine(i);
            }
            // 新增的行追加到末尾
            for (int i = oldLines.size(); i < newLines.size(); i++) {
                holo.appendLine(newLines.get(i));
            }
            // A hidden hologram is shown again after a successful edit.
            if (!holo.isShown()) holo.show();
            return true;
        } catch (Exception e) {
            return false; // 失败 → 重建
        }
    }

    /** 全息位置（放方块上方）；world 不可达返回 null */
    private Location getHologramLocation(DataManager.ShopData shop) {
        org.bukkit.World world = Bukkit.getWorld(shop.getWorld());
        if (world == null) return null;
        // X and Z are centred on the block with +0.5 before the config offsets; Y gets only the
        // height offset.
        return new Location(world,
                shop.getX() + 0.5 + plugin.getConfigManager().getHologramOffsetX(),
                shop.getY() + plugin.getConfigManager().getHologramHeightOffset(),
                shop.getZ() + 0.5 + plugin.getConfigManager().getHologramOffsetZ());
    }

    private void doCreateHologram(DataManager.ShopData shop) {
        Location loc = getHologramLocation(shop);
        if (loc == null) return;
        try {
            IHologram holo = pers.tany.yukinoaapi.hologram.HologramManager.getInstance()
                    .createHologram(getHologramId(shop), loc, null);
            if (holo == null) {
                plugin.sendError("createHologram returned null for shopId=" + shop.getShopId());
                return;
            }
            // 先 hide，逐行 appendLine，再 show
            holo.hide();
            for (String line : buildHologramLines(shop)) {
                holo.appendLine(line);
            }
            holo.show();
        } catch (Exception e) {
            plugin.sendError("createHologram failed (shopId=" + shop.getShopId() + "): " + e.getMessage());
        }
    }

    private void doRemoveHologram(DataManager.ShopData shop) {
        try {
            pers.tany.yukinoaapi.hologram.HologramManager.getInstance()
                    .deleteHologram(getHologramId(shop));
        } catch (Exception e) {
            // 忽略删除失败
        }
    }

    private String getHologramId(DataManager.ShopData shop) {
        // Two shops at the same world and block position would map to the same hologram id.
        return "shop_" + shop.getWorld() + "_" + shop.getX() + "_" + shop.getY() + "_" + shop.getZ();
    }

    /** 构建全息行内容 */
    private List<String> buildHologramLines(DataManager.ShopData shop) {
        String itemName = getItemDisplayName(shop);
        String priceStr = PriceUtil.format(shop.getPrice());
        // Any mode other than "SELL" is shown as buy.
        boolean isSell = "SELL".equals(shop.getMode());

        String modeShort = isSell
                ? plugin.getLanguageManager().getMessage("info.mode-sell-short")
                : plugin.getLanguageManager().getMessage("info.mode-buy-short");

        List<String> lines = new ArrayList<>();
        lines.add(plugin.getLanguageManager().getMessage("hologram.name", "name", itemName));
        lines.add(plugin.getLanguageManager().getMessage(isSell ? "hologram.mode-sell" : "hologram.mode-buy",
                "mode", modeShort, "price", priceStr));

        if (shop.isUnlimited()) {
            lines.add(plugin.getLanguageManager().getMessage("hologram.stock-unlimited"));
        } else {
            int total = 0;
            // Stock is the sum of the stack amounts stored in the shop's inventory data; a total
            // of 0 shows the empty line.
            for (String data : shop.getInventoryData()) {
                total += ItemUtil.getStackAmount(data);
            }
            lines.add(total > 0 ?
                    plugin.getLanguageManager().getMessage("hologram.stock-count", "count", String.valueOf(total)) :
                    plugin.getLanguageManager().getMessage("hologram.stock-empty"));
        }

        lines.add(plugin.getLanguageManager().getMessage("hologram.owner", "name", shop.getOwnerName()));

        // With no lock manager, no locked line is added.
        if (plugin.getShopLockManager() != null && plugin.getShopLockManager().isLocked(shop)) {
            lines.add(plugin.getLanguageManager().getMessage("hologram.locked"));
        }

        if (plugin.getConfigManager().isHologramShowDailyLimit() && shop.getDailyLimit() > 0) {
            lines.add(plugin.getLanguageManager().getMessage("hologram.daily-limit", "limit", String.valueOf(shop.getDailyLimit())));
        }

        if (plugin.getConfigManager().isHologramShowStats()) {
            DataManager.ShopStatistics stats = plugin.getStatisticsManager().getShopStats(shop.getShopId());
            // A stats line appears only after at least one transaction: earnings for sell shops,
            // spending for buy shops.
            if (isSell && stats.totalTransactions > 0) {
                lines.add(plugin.getLanguageManager().getMessage("hologram.stats-earn",
                        "earned", PriceUtil.format(stats.totalEarned)));
            } else if (!isSell && stats.totalTransactions > 0) {
                lines.add(plugin.getLanguageManager().getMessage("hologram.stats-spend",
                        "spent", PriceUtil.format(stats.totalSpent)));
            }
        }

        return lines;
    }

    /** 获取商品显示名称 */
    private String getItemDisplayName(DataManager.ShopData shop) {
        try {
            // A null item or a failed deserialization falls back to the unknown-item message.
            ItemStack item = ItemUtil.deserialize(shop.getItemData());
            if (item != null) {
                return IItem.getName(item);
            }
        } catch (Exception e) {
            // 静默
        }
        return plugin.getLanguageManager().getMessage("system.item-unknown");
    }
}
