/*
 * Stops players whom the lock manager refuses from using a locked shop. Three kinds of event lead
 * to handle: left or right clicks on an allowed container that is a shop, right clicks on a shop's
 * item frame, and a player hitting such a frame. handle cancels the event and sends a locked
 * notice, limited by a per-player cooldown. When the plugin has no lock manager, every event
 * passes. A player's cooldown entry is removed when they quit.
 */
package com.caldato.chestshop.listener;

import com.caldato.chestshop.ChestShop;
import com.caldato.chestshop.config.DataManager;
import com.caldato.chestshop.manager.ShopLockManager;
import com.caldato.chestshop.util.ShopBlocks;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * 商店锁定监听
 * 锁定的商店对无权交互的玩家拦截点击容器、右键或攻击物品展示框
 */
public class ShopLockListener implements Listener {

    private final ChestShop plugin;
    /** 同玩家锁定提示最小间隔（ms） */
    private static final long MSG_COOLDOWN_MS = 3000L;
    /**
     * Stores, per player UUID, the epoch millisecond at which the last locked notice was sent. It
     * is a concurrent map, and entries are removed on quit.
     */
    private final Map<UUID, Long> msgCooldown = new ConcurrentHashMap<>();

    public ShopLockListener(ChestShop plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        Action action = event.getAction();
        // Clicks in the air and physical actions are ignored; only block clicks reach the shop
        // lookup.
        if (action != Action.LEFT_CLICK_BLOCK && action != Action.RIGHT_CLICK_BLOCK) return;
        if (event.getClickedBlock() == null) return;

        Block block = event.getClickedBlock();
        // The material check runs before ShopBlocks.find, so blocks that are not containers skip
        // the shop lookup.
        if (!plugin.getConfigManager().isAllowedContainer(block.getType())) return;
        DataManager.ShopData shop = ShopBlocks.find(plugin, block);
        if (shop == null) return;

        handle(event, event.getPlayer(), shop);
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPlayerInteractFrame(org.bukkit.event.player.PlayerInteractEntityEvent event) {
        if (!(event.getRightClicked() instanceof org.bukkit.entity.ItemFrame)) return;
        DataManager.ShopData shop = resolveShopByFrame((org.bukkit.entity.ItemFrame) event.getRightClicked());
        if (shop == null) return;

        handle(event, event.getPlayer(), shop);
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onDamageFrame(org.bukkit.event.entity.EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof org.bukkit.entity.ItemFrame)) return;
        if (!(event.getDamager() instanceof Player)) return;
        DataManager.ShopData shop = resolveShopByFrame((org.bukkit.entity.ItemFrame) event.getEntity());
        if (shop == null) return;

        handle(event, (Player) event.getDamager(), shop);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        msgCooldown.remove(event.getPlayer().getUniqueId());
    }

    // ==================== 内部方法 ==================== //

    private void handle(org.bukkit.event.Cancellable event, Player player, DataManager.ShopData shop) {
        ShopLockManager lockManager = plugin.getShopLockManager();
        if (lockManager == null) return; // 锁定未启用
        // A player that canInteract allows leaves the event untouched, and no notice is sent.
        if (lockManager.canInteract(player, shop)) return;

        event.setCancelled(true);
        sendLockedMessage(player, shop);
    }

    private DataManager.ShopData resolveShopByFrame(org.bukkit.entity.ItemFrame frame) {
        // Returns null for a frame that is not registered to a shop or whose shop id is negative;
        // otherwise it returns whatever getShop gives for that id.
        if (!plugin.getShopManager().isShopFrame(frame.getUniqueId())) return null;
        int shopId = plugin.getShopManager().getShopIdByFrame(frame.getUniqueId());
        if (shopId < 0) return null;
        return plugin.getDataManager().getShop(shopId);
    }

    private void sendLockedMessage(Player player, DataManager.ShopData shop) {
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        Long last = msgCooldown.get(uuid);
        // A player with no entry passes. With the 3000 ms cooldown, a notice at 8000 followed by a
        // click at 10000 stays silent, because 2000 < 3000. A click at 11000 is sent and restarts
        // the window.
        if (last != null && now - last < MSG_COOLDOWN_MS) return;
        msgCooldown.put(uuid, now);

        // The notice fills in the configured number of idle days and the shop owner's name.
        player.sendMessage(plugin.getLanguageManager().getMessage("shop.lock.locked",
                "days", String.valueOf(plugin.getConfigManager().getShopLockIdleDays()),
                "owner", shop.getOwnerName()));
    }
}
