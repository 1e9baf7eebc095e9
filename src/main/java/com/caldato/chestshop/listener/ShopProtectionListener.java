/*
 * Keeps shop containers standing. Players cannot break a shop's container (shops are taken down
 * through Shift+left-click and "confirm" in ShopInteractListener), entity explosions leave shop
 * containers out of their block lists, a newly placed chest may not join a shop chest into a
 * double chest, and hoppers take nothing out of a shop container unless Hopper.AllowExtract is on.
 */
package com.caldato.chestshop.listener;

import com.caldato.chestshop.ChestShop;
import com.caldato.chestshop.util.ShopBlocks;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;

/**
 * 商店容器保护监听器
 */
public class ShopProtectionListener implements Listener {

    private final ChestShop plugin;

    public ShopProtectionListener(ChestShop plugin) {
        this.plugin = plugin;
    }

    /** 禁止玩家直接破坏商店容器 */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (ShopBlocks.find(plugin, event.getBlock()) == null) return;
        event.setCancelled(true);
        event.getPlayer().sendMessage(plugin.getLanguageManager().getMessage("shop.protection.break"));
    }

    /** 禁止新放的箱子与商店箱子连成大箱 */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (ShopBlocks.placedJoinsShop(plugin, event.getBlockPlaced()) == null) return;
        event.setCancelled(true);
        event.getPlayer().sendMessage(plugin.getLanguageManager().getMessage("shop.protection.place"));
    }

    /** 实体爆炸不摧毁商店容器 */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        keepShops(plugin, event.blockList());
    }

    /** 漏斗不从商店容器中抽取物品（Hopper.AllowExtract 为 true 时放行） */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHopperExtract(InventoryMoveItemEvent event) {
        if (plugin.getConfigManager().isHopperAllowExtract()) return;
        if (ShopBlocks.ofInventory(plugin, event.getSource()) != null) event.setCancelled(true);
    }

    static void keepShops(ChestShop plugin, List<Block> blocks) {
        blocks.removeIf(block -> ShopBlocks.find(plugin, block) != null);
    }
}
