/*
 * Periodically moves matching items out of each hopper-enabled shop's container into the shop's
 * stored inventory, handling one batch of shops per run. run takes a slice of the shop list
 * starting at batchOffset and passes each shop to processShop. On Folia each shop is scheduled to
 * its region after a loaded-chunk check; otherwise processShop runs inline. The offset then
 * advances and wraps to zero after the last slice. processShop holds the shop object's lock while
 * it rebuilds the inventory list, empties the matching slots and saves the result.
 */
package com.caldato.chestshop.task;

import com.caldato.chestshop.ChestShop;
import com.caldato.chestshop.config.DataManager;
import com.caldato.chestshop.manager.ShopRuleService;
import com.caldato.chestshop.util.ItemUtil;
import com.caldato.chestshop.util.Sched;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;

/**
 * 漏斗自动补货定时任务
 * 每 Hopper.CheckInterval tick 检测一次配置了漏斗的店铺
 *
 * 通过 batchOffset 分批处理，每次只处理 Hopper.BatchSize 个店铺。
 */
public class HopperRestockTask {

    private final ChestShop plugin;

    /** 当前批次的偏移量（在全量漏斗店铺中的起始索引），跨次执行保持 */
    private int batchOffset = 0;

    public HopperRestockTask(ChestShop plugin) {
        this.plugin = plugin;
    }

    /**
     * 启动定时器；周期从 Hopper.CheckInterval 配置读取
     */
    public void start() {
        int interval = plugin.getConfigManager().getHopperCheckInterval();
        // The configured interval is used both as the first delay and as the period.
        IScheduler.runGlobalTimer(plugin, t -> run(), interval, interval);
    }

    /**
     * 执行一次补货检测（分批处理）
     *
     * 逻辑：
     * 1. 获取全部漏斗店铺列表
     * 2. 通过 batchOffset + batchSize 取当前批次，处理完成后 batchOffset 递进
     * 3. 全量处理一轮后 batchOffset 归零，下一轮重新从头
     */
    public void run() {
        if (!plugin.getConfigManager().isHopperRestock()) return;

        List<DataManager.ShopData> hopperShops = plugin.getDataManager().getShopsWithHopper();
        if (hopperShops.isEmpty()) {
            // Resetting on an empty list makes the next non-empty list start from its first shop.
            batchOffset = 0;
            return;
        }

        int batchSize = plugin.getConfigManager().getHopperBatchSize();
        int total = hopperShops.size();

        // 边界刷新（防止店铺数量减少导致越界）
        if (batchOffset >= total) batchOffset = 0;

        // With 25 shops and a batch size of 10, runs process shops 0-9, 10-19 and 20-24, then
        // start again at 0; an offset left past the end of a shorter list is reset first.
        int end = Math.min(batchOffset + batchSize, total);
        List<DataManager.ShopData> batch = hopperShops.subList(batchOffset, end);

        for (DataManager.ShopData shop : batch) {
            // Folia 下派到容器所在 region 执行；传统端就地执行
            if (Sched.FOLIA) {
                World w = Bukkit.getWorld(shop.getWorld());
                // 跳过未加载区块
                if (w == null || !w.isChunkLoaded(shop.getX() >> 4, shop.getZ() >> 4)) continue;
                // The shop can be removed or replaced before the scheduled task runs, so the task
                // compares identity with the current record and skips stale objects.
                Sched.atShop(plugin, shop, () -> {
                    // 执行前确认店铺仍是同一对象
                    if (plugin.getDataManager().getShop(shop.getShopId()) != shop) return;
                    processShop(shop);
                });
            } else {
                processShop(shop);
            }
        }

        // 推进偏移；末尾归零下轮从头
        batchOffset = (end >= total) ? 0 : end;
    }

    /**
     * 处理单个漏斗店铺：
     * 1. 检查区块是否已加载
     * 2. 检查 Container 方块是否存在
     * 3. 扫描容器物品 — 将与 item_data 匹配的整堆物品移入店铺库存
     */
    private void processShop(DataManager.ShopData shop) {
        // 店铺商品为禁用物品时不补货
        ShopRuleService rules = plugin.getShopRuleService();
        // A banned shop item stops restocking entirely; when rules is null, no ban checks apply.
        if (rules != null && rules.isBannedData(shop.getItemData())) return;

        // 检查区块是否已加载
        World world = Bukkit.getWorld(shop.getWorld());
        if (world == null) return;
        // The chunk check is repeated here because the non-Folia path in run skips its own check.
        if (!world.isChunkLoaded(shop.getX() >> 4, shop.getZ() >> 4)) return;

        // 获取容器方块
        Block block = world.getBlockAt(shop.getX(), shop.getY(), shop.getZ());
        // Only container blocks have an inventory to pull from.
        if (!(block.getState() instanceof Container)) return;

        // getState is called a second time, and the cast relies on the instanceof check done on
        // the earlier state.
        Container container = (Container) block.getState();
        Inventory inv = container.getInventory();

        // 反序列化目标物品，没有则跳过
        ItemStack template = ItemUtil.deserialize(shop.getItemData());
        // A shop whose stored item cannot be deserialized is skipped.
        if (template == null) return;

        String matchMode = plugin.getConfigManager().getMatchMode();

        // 遍历容器所有格子，整堆转入店铺库存
        synchronized (shop) {
            // The code edits a copy and writes it back through updateShopInventory only when at
            // least one slot moved.
            List<String> invData = new ArrayList<>(shop.getInventoryData());
            boolean changed = false;

            for (int i = 0; i < inv.getSize(); i++) {
                ItemStack item = inv.getItem(i);
                if (item == null) continue;
                // Slots are matched against the shop's template using the configured match mode.
                if (!ItemUtil.matches(item, template, matchMode)) continue;
                if (rules != null && rules.isBanned(item)) continue; // 禁用物品跳过，不入店铺库存
                // Whole stacks move: the full amount is merged, then the slot is cleared, and a
                // stack is never split.
                ItemUtil.mergeIntoInventory(invData, item, item.getAmount());
                inv.setItem(i, null);
                changed = true;
            }

            if (changed) {
                // Saving and the hologram refresh happen while the shop lock is still held, after
                // every slot has been scanned.
                plugin.getDataManager().updateShopInventory(shop.getShopId(), invData);
                // 库存已变，刷新悬浮全息
                plugin.getShopManager().refreshHologram(shop.getShopId());
            }
        }
    }
}
