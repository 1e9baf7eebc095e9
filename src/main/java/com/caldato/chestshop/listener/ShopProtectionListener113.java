/*
 * Block explosions (BlockExplodeEvent, on servers that have it) leave shop containers standing,
 * as ShopProtectionListener does for entity explosions.
 */
package com.caldato.chestshop.listener;

import com.caldato.chestshop.ChestShop;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockExplodeEvent;

/**
 * 商店容器保护监听器（方块爆炸事件）
 */
public class ShopProtectionListener113 implements Listener {

    private final ChestShop plugin;

    public ShopProtectionListener113(ChestShop plugin) {
        this.plugin = plugin;
    }

    /** 方块爆炸不摧毁商店容器 */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        ShopProtectionListener.keepShops(plugin, event.blockList());
    }
}
