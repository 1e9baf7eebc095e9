/*
 * Handles player join and quit and chunk loads for the shop plugin. On join it refreshes the lock
 * timers of the player's shops and, if any are locked, schedules a count notice. One tick after
 * join it hands the player to the transaction manager to settle trades made while they were
 * offline. Quit refreshes the timers again. A chunk load schedules shop restoration only when the
 * data manager reports shops in that chunk.
 */
package com.caldato.chestshop.listener;

import com.caldato.chestshop.ChestShop;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;

/**
 * 玩家进出与区块加载监听器
 * 负责：商店锁定提示、离线交易处理、区块加载时的商店恢复
 */
public class PlayerJoinListener implements Listener {

    private final ChestShop plugin;

    /**
     * 20 ticks is one second at the normal tick rate; this is how long the locked-shop notice
     * waits after join.
     */
    private static final long LOCK_NOTIFY_DELAY_TICKS = 20L;

    public PlayerJoinListener(ChestShop plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // 刷新该玩家商店的锁定计时；若有锁定商店，延后提示数量
        if (plugin.getShopLockManager() != null) {
            // The count is stored in a final local so that the delayed task sends the value seen
            // at join time.
            final int locked = plugin.getShopLockManager().touchOwnerShops(player.getUniqueId().toString());
            if (locked > 0) {
                IScheduler.runAtEntityLater(plugin, player, () -> {
                    // The player may log out during the delay, and the task then sends nothing.
                    if (!player.isOnline()) return;
                    for (String line : plugin.getLanguageManager().getMessageList(
                            "shop.lock.join-notify", java.util.Collections.singletonMap("count", String.valueOf(locked)))) {
                        player.sendMessage(pers.tany.yukinoaapi.interfacepart.other.IString.color(line));
                    }
                }, LOCK_NOTIFY_DELAY_TICKS);
            }
        }

        // 处理离线期间的交易
        IScheduler.runAtEntityLater(plugin, player, () -> plugin.getTransactionManager().onPlayerJoin(player), 1L);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // A null lock manager means locking is disabled, so quit does nothing.
        if (plugin.getShopLockManager() == null) return;
        plugin.getShopLockManager().touchOwnerShops(event.getPlayer().getUniqueId().toString());
    }

    /**
     * 仅当该区块内有商店时才触发恢复。
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkLoad(org.bukkit.event.world.ChunkLoadEvent event) {
        org.bukkit.Chunk chunk = event.getChunk();
        String worldName = chunk.getWorld().getName();
        int cx = chunk.getX();
        int cz = chunk.getZ();

        // Returns early so that chunks without shops schedule no work.
        if (!plugin.getDataManager().hasShopsInChunk(worldName, cx, cz)) {
            return;
        }

        // 在区块中心位置的调度器上执行恢复
        org.bukkit.Location center = new org.bukkit.Location(
                chunk.getWorld(),
                (cx << 4) + 8,
                64,
                (cz << 4) + 8
        );
        // Shifting a chunk coordinate left by 4 gives its first block coordinate, so chunk (2, -1)
        // gives the centre (40, 64, -8). The Y of 64 is fixed and only selects the location
        // scheduler.
        IScheduler.runAtLocationLater(plugin, center, () -> plugin.getShopManager().restoreInChunk(worldName, cx, cz), 1L);
    }

}
