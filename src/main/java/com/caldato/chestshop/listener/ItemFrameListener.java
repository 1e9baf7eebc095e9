/*
 * Keeps items carrying the protection lore out of players' hands. A pickup of such a dropped item
 * is cancelled and the item entity is removed. A click with such an item on the cursor, or in the
 * clicked slot, is cancelled and that item is cleared. The shop manager's hasProtectLore makes the
 * decision for both handlers.
 */
package com.caldato.chestshop.listener;

import com.caldato.chestshop.ChestShop;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;

/**
 * 物品展示框保护监听器（旧版拾取事件）
 */
public class ItemFrameListener implements Listener {

    private final ChestShop plugin;

    public ItemFrameListener(ChestShop plugin) {
        this.plugin = plugin;
    }

    /**
     * 禁止拾取带保护标记的物品，并移除该掉落物
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPickupItemLegacy(PlayerPickupItemEvent event) {
        org.bukkit.entity.Item droppedItem = event.getItem();
        org.bukkit.inventory.ItemStack stack = droppedItem.getItemStack();
        if (plugin.getShopManager().hasProtectLore(stack)) {
            event.setCancelled(true);
            // Cancelling alone would leave the item lying in the world, so the entity is removed
            // as well.
            droppedItem.remove();
        }
    }

    /**
     * 捕获界面点击，清除带保护标记的物品。
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        // Only clicks by players are handled; any other HumanEntity passes through.
        if (!(event.getWhoClicked() instanceof org.bukkit.entity.Player)) return;

        // 1. 拦截抓取光标中的物品
        org.bukkit.inventory.ItemStack cursor = event.getCursor();
        if (plugin.getShopManager().hasProtectLore(cursor)) {
            event.setCancelled(true);
            event.getWhoClicked().setItemOnCursor(null);
            // Returning here means the slot item is not checked once the cursor case has already
            // cancelled the click.
            return;
        }

        // 2. 拦截操作当前格子的物品
        org.bukkit.inventory.ItemStack current = event.getCurrentItem();
        if (plugin.getShopManager().hasProtectLore(current)) {
            event.setCancelled(true);
            event.setCurrentItem(null);
        }
    }

}
