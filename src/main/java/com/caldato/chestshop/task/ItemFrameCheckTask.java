/*
 * On a configured global timer, checks a batch of shops in loaded chunks for their item frames and
 * restores missing ones through the shop manager. Each run rebuilds the list of shops whose world
 * exists and whose chunk is loaded, takes the slice starting at batchOffset, and advances the
 * offset, wrapping to zero after the last slice. While frames are disabled, each run instead
 * removes all frames and leaves the shops in place.
 */
package com.caldato.chestshop.task;

import com.caldato.chestshop.ChestShop;
import com.caldato.chestshop.config.DataManager;
import com.caldato.chestshop.util.Sched;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;

import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;

/**
 * 展示框存在检测定时任务
 * 每 Frame.CheckInterval tick 检测一次店铺的展示框是否还存在，并恢复缺失的展示框。
 *
 * 通过 batchOffset 分批检测，每次只处理 Frame.CheckBatchSize 个店铺。
 */
public class ItemFrameCheckTask {

    private final ChestShop plugin;

    /** 当前批次的偏移量（在已加载店铺列表中的起始索引），跨次执行保持 */
    private int batchOffset = 0;

    public ItemFrameCheckTask(ChestShop plugin) {
        this.plugin = plugin;
    }

    /**
     * 启动定时器；周期从 Frame.CheckInterval 配置读取
     */
    public void start() {
        int interval = plugin.getConfigManager().getFrameCheckInterval();
        IScheduler.runGlobalTimer(plugin, t -> run(), interval, interval);
    }

    /**
     * 执行一次存在性检查（分批处理）
     * 跳过区块未加载的店铺（不主动加载区块）；未加载店铺不占批次槽位。
     */
    public void run() {
        if (!plugin.getConfigManager().isFrameEnabled()) {
            // 功能关闭时移除全部展示框，保留店铺
            plugin.getShopManager().removeAllFramesKeepShops();
            return;
        }

        // 仅收集区块已加载的店铺
        List<DataManager.ShopData> loaded = new ArrayList<>();
        // Chunk coordinates are the block coordinates shifted right by 4, which divides by 16 and
        // rounds down, so x = -1 falls in chunk -1.
        for (DataManager.ShopData shop : plugin.getDataManager().getAllShops()) {
            World w = Bukkit.getWorld(shop.getWorld());
            if (w == null) continue;
            if (!w.isChunkLoaded(shop.getX() >> 4, shop.getZ() >> 4)) continue;
            loaded.add(shop);
        }
        // The offset is left unchanged when no shop is loaded.
        if (loaded.isEmpty()) return;

        int batchSize = plugin.getConfigManager().getFrameCheckBatchSize();
        int total = loaded.size();

        // The loaded list is rebuilt on every run, so the offset indexes a possibly different list
        // each time and is reset when it lies past the end.
        if (batchOffset >= total) batchOffset = 0;
        int end = Math.min(batchOffset + batchSize, total);
        List<DataManager.ShopData> batch = loaded.subList(batchOffset, end);
        if (Sched.FOLIA) {
            // Folia 下展示框分属各自 region，按店分别派发
            for (DataManager.ShopData shop : batch) {
                // Inside its own region's task, each shop is checked alone as a one-element list.
                Sched.atShop(plugin, shop,
                        () -> plugin.getShopManager().checkAndRestoreFrames(Collections.singletonList(shop)));
            }
        } else {
            plugin.getShopManager().checkAndRestoreFrames(batch);
        }

        // With 7 loaded shops and a batch size of 5, runs cover shops 0-4, then 5-6, then start
        // again at 0.
        batchOffset = (end >= total) ? 0 : end;
    }
}
