/*
 * Applies the shop rule service to shop interactions. Block clicks on a shop container, right
 * clicks on a shop's item frame and player hits on such a frame go through checkTrade. Exempt
 * players and the shop owner skip the check. A refused check cancels the event and sends the
 * check's message. A non-sneaking left click on a non-shop container in an allowed world, with a
 * banned item in hand, is cancelled as a shop-creation precheck. All deny messages share a
 * per-player 3-second cooldown, which is cleared on quit.
 */
package com.caldato.chestshop.listener;

import com.caldato.chestshop.ChestShop;
import com.caldato.chestshop.config.DataManager;
import com.caldato.chestshop.manager.ShopRuleService;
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
import org.bukkit.inventory.ItemStack;

import pers.tany.yukinoaapi.interfacepart.item.IItem;

/**
 * 商店交易规则交互检查
 * 点击商店方块或商品展示框时校验交易规则；左键非商店容器时预检禁售物品。
 */
public class ShopRuleCheckListener implements Listener {

    private final ChestShop plugin;
    /** 规则拒绝消息最小间隔（ms），节流防刷屏 */
    private static final long MSG_COOLDOWN_MS = 3000L;
    /**
     * Stores, per player UUID, the epoch millisecond of the last deny message sent. The frame
     * handlers and the block handler share this map.
     */
    private final Map<UUID, Long> msgCooldown = new ConcurrentHashMap<>();

    public ShopRuleCheckListener(ChestShop plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        ShopRuleService rules = plugin.getShopRuleService();
        // A null rule service means rules are disabled, and every event passes.
        if (rules == null) return;

        Player player = event.getPlayer();
        // Exemption is checked before the action, so an exempt player skips both the trade check
        // and the banned-item precheck.
        if (rules.isExempt(player)) return; // 免检玩家跳过

        Action action = event.getAction();
        boolean isLeft = action == Action.LEFT_CLICK_BLOCK;
        boolean isRight = action == Action.RIGHT_CLICK_BLOCK;
        if (!isLeft && !isRight) return;
        if (event.getClickedBlock() == null) return;

        Block block = event.getClickedBlock();
        if (!plugin.getConfigManager().isAllowedContainer(block.getType())) return;

        // 1) 命中已有商店 → 交易校验
        DataManager.ShopData shop = ShopBlocks.find(plugin, block);
        if (shop != null) {
            if (isOwner(player, shop)) return; // 拥有者不受拦
            ShopRuleService.RuleCheck check = rules.checkTrade(player, shop);
            if (check.isAllowed()) return;
            event.setCancelled(true);
            sendDeny(player, check.getMessage());
            return;
        }

        // 2) 左键未命中商店 → 建店预检（禁售物品）
        if (!isLeft) return;
        if (player.isSneaking()) return;
        if (!plugin.getConfigManager().isWorldAllowed(block.getWorld().getName())) return;
        ItemStack held = getHeldItem(player);
        // getHeldItem has already turned air into null, so an empty hand reaches isEmpty as null.
        if (IItem.isEmpty(held)) return;
        if (!rules.isBanned(held)) return;

        event.setCancelled(true);
        sendDeny(player, plugin.getLanguageManager().getMessage("banlist.deny-create"));
    }

    /**
     * 右键商品物品展示框同样校验
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPlayerInteractFrame(org.bukkit.event.player.PlayerInteractEntityEvent event) {
        if (!(event.getRightClicked() instanceof org.bukkit.entity.ItemFrame)) return;
        DataManager.ShopData shop = resolveShopByFrame((org.bukkit.entity.ItemFrame) event.getRightClicked());
        if (shop == null) return;

        handleFrame(event, event.getPlayer(), shop);
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onDamageFrame(org.bukkit.event.entity.EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof org.bukkit.entity.ItemFrame)) return;
        if (!(event.getDamager() instanceof Player)) return;
        DataManager.ShopData shop = resolveShopByFrame((org.bukkit.entity.ItemFrame) event.getEntity());
        if (shop == null) return;

        handleFrame(event, (Player) event.getDamager(), shop);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        msgCooldown.remove(event.getPlayer().getUniqueId());
    }

    // ==================== 内部方法 ==================== //

    private void handleFrame(org.bukkit.event.Cancellable event, Player player, DataManager.ShopData shop) {
        // The null-service and exemption checks are repeated here because frame events do not pass
        // through onPlayerInteract.
        ShopRuleService rules = plugin.getShopRuleService();
        if (rules == null) return;
        if (rules.isExempt(player)) return; // 免检玩家跳过
        if (isOwner(player, shop)) return;
        ShopRuleService.RuleCheck check = rules.checkTrade(player, shop);
        if (check.isAllowed()) return;
        event.setCancelled(true);
        sendDeny(player, check.getMessage());
    }

    private boolean isOwner(Player player, DataManager.ShopData shop) {
        // Compares the stored owner UUID string with the player's UUID in toString form, so both
        // must use the same text format.
        return shop.getOwnerUuid().equals(player.getUniqueId().toString());
    }

    private DataManager.ShopData resolveShopByFrame(org.bukkit.entity.ItemFrame frame) {
        if (!plugin.getShopManager().isShopFrame(frame.getUniqueId())) return null;
        int shopId = plugin.getShopManager().getShopIdByFrame(frame.getUniqueId());
        if (shopId < 0) return null;
        return plugin.getDataManager().getShop(shopId);
    }

    private ItemStack getHeldItem(Player player) {
        // Air and a missing stack both come back as null, which gives the caller a single empty
        // case.
        ItemStack held = player.getInventory().getItemInHand();
        if (held == null || held.getType() == org.bukkit.Material.AIR) return null;
        return held;
    }

    private void sendDeny(Player player, String message) {
        // A check that gives no message sends nothing and does not start the cooldown.
        if (message == null) return;
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        Long last = msgCooldown.get(uuid);
        // Example: a deny at 5000 and another at 7500 differ by 2500, which is under 3000, so the
        // second is dropped. A deny at 8000 is sent and restarts the window.
        if (last != null && now - last < MSG_COOLDOWN_MS) return;
        msgCooldown.put(uuid, now);
        player.sendMessage(pers.tany.yukinoaapi.interfacepart.other.IString.color(message));
    }
}
