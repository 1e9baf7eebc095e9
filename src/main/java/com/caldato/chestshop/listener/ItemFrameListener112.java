/*
 * Counterpart of the player-only pickup guard for the entity pickup event: when any entity picks
 * up a dropped item that the shop manager reports as protected, the pickup is cancelled and the
 * item entity is removed from the world.
 */
package com.caldato.chestshop.listener;

import com.caldato.chestshop.ChestShop;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;

/**
 * 物品展示框保护监听器（实体拾取事件）
 */
public class ItemFrameListener112 implements Listener {

    private final ChestShop plugin;

    public ItemFrameListener112(ChestShop plugin) {
        this.plugin = plugin;
    }

    /**
     * 禁止任意实体拾取带保护标记的物品，并移除该掉落物
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPickupItem(EntityPickupItemEvent event) {
        org.bukkit.entity.Item droppedItem = event.getItem();
        org.bukkit.inventory.ItemStack stack = droppedItem.getItemStack();
        if (plugin.getShopManager().hasProtectLore(stack)) {
            event.setCancelled(true);
            droppedItem.remove();
        }
    }

}
