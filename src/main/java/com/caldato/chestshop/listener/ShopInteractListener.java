/*
 * Turns clicks on allowed containers and shop item frames into shop actions, and turns chat
 * replies into the second step of those actions. A left-click with an item on a container that is
 * not a shop records a PendingCreate and waits for a price in chat. A Shift+left-click by the
 * owner or an OP records a pending dismantle that waits for "confirm". Any other left-click on a
 * shop shows its info and quick-amount buttons and records a PendingTrade that waits for an
 * amount. A right-click on a shop block or its frame opens the shop GUI. onChat runs off the main
 * thread and reads the concurrent maps, then hands creation, dismantling and trading to scheduler
 * tasks on the player's or the shop's thread.
 */
package com.caldato.chestshop.listener;

import com.caldato.chestshop.ChestShop;
import com.caldato.chestshop.config.DataManager;
import com.caldato.chestshop.config.LanguageManager;
import com.caldato.chestshop.gui.ShopInventoryGUI;
import com.caldato.chestshop.manager.PriceLimitManager;
import com.caldato.chestshop.manager.ShopRuleService;
import com.caldato.chestshop.manager.TradeButtonTerms;
import com.caldato.chestshop.manager.TransactionManager;
import com.caldato.chestshop.util.ItemUtil;
import com.caldato.chestshop.util.PriceUtil;
import com.caldato.chestshop.util.Sched;
import com.caldato.chestshop.util.ShopBlocks;
import com.caldato.chestshop.util.VersionHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachmentInfo;

import pers.tany.yukinoaapi.interfacepart.item.IItem;
import pers.tany.yukinoaapi.interfacepart.other.IString;
import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;

/**
 * 商店交互监听器。
 * <p>
 * 手持物品左键空容器创建店铺，左键店铺弹出交易引导文本，右键店铺直接开 GUI。
 * 店主/OP Shift+左键拆除店铺。
 */
public class ShopInteractListener implements Listener {

    private final ChestShop plugin;

    /** 玩家存储区格子数 */
    private static final int PLAYER_STORAGE_SIZE = 36;

    /** PlayerInteractEvent.getHand() 并非所有版本都有，运行时反射检测 */
    private final boolean hasOffHand;
    /**
     * Null exactly when hasOffHand is false; onPlayerInteract then treats every event as a
     * main-hand click.
     */
    private final Method getHandMethod;
    /** PlayerInventory.getItemInMainHand()/setItemInMainHand() 同样运行时反射检测 */
    private final Method getMainHandMethod;
    /**
     * Looked up after getMainHandMethod inside the same try block, so it can be null while
     * getMainHandMethod is set; each accessor below falls back to the legacy API on its own.
     */
    private final Method setMainHandMethod;

    /**
     * Holds at most one price prompt per player. put replaces any earlier prompt, and onChat and
     * the timeout task remove it. The map is concurrent because onChat reads it from the async
     * chat thread while click handlers write it.
     */
    private final Map<UUID, PendingCreate> pendingCreate = new ConcurrentHashMap<>();
    /**
     * Holds one amount prompt per player. handleTradePrompt refuses to start a second one while an
     * entry exists; consumePendingTrade, handleDismantleConfirm, onChat and the timeout task clear
     * it.
     */
    private final Map<UUID, PendingTrade> pendingTrade = new ConcurrentHashMap<>();
    /**
     * A second Shift+left-click overwrites the value with the newer shop id, and only the latest
     * shop waits for "confirm".
     */
    private final Map<UUID, Integer> pendingDismantle = new ConcurrentHashMap<>(); // playerUUID -> shopId
    /**
     * Created lazily and not cleared by onPlayerQuit, so a player's mode and unlimited choices
     * persist until the plugin is reloaded.
     */
    private final Map<UUID, PlayerCreateDefaults> playerDefaults = new ConcurrentHashMap<>();

    /** 防重复引导：记录玩家对每个商店的上次引导时间 */
    private final Map<UUID, Map<String, Long>> infoCooldown = new ConcurrentHashMap<>();
    /**
     * Compared against the difference of two System.currentTimeMillis readings in
     * handleTradePrompt.
     */
    private static final long INFO_COOLDOWN_MS = 10000;

    /** 快捷交易按钮数量档位 */
    private static final int[] QUICK_AMOUNTS = {1, 8, 16, 32, 64};

    /**
     * Resolves the optional API methods once, so event handlers only invoke cached Method objects.
     * Each lookup that fails leaves its field null, and the handlers then use the older Bukkit
     * calls.
     */
    public ShopInteractListener(ChestShop plugin) {
        this.plugin = plugin;
        Method hand = null;
        boolean off = false;
        try {
            // hasOffHand becomes true only when this lookup succeeds.
            hand = PlayerInteractEvent.class.getMethod("getHand");
            off = true;
        } catch (NoSuchMethodException ignored) {
        }
        this.hasOffHand = off;
        this.getHandMethod = hand;
        // 主手物品访问：优先用 getItemInMainHand()，不存在时回退 getItemInHand()
        Method getMain = null, setMain = null;
        try {
            getMain = PlayerInventory.class.getMethod("getItemInMainHand");
            setMain = PlayerInventory.class.getMethod("setItemInMainHand", ItemStack.class);
        } catch (NoSuchMethodException ignored) {
        }
        this.getMainHandMethod = getMain;
        this.setMainHandMethod = setMain;
    }

    /**
     * Invokes getItemInMainHand by reflection when it was found. If the method is absent or the
     * invocation throws, it falls back to the legacy getItemInHand.
     */
    private ItemStack getHeldItem(Player player) {
        if (getMainHandMethod != null) {
            try {
                return (ItemStack) getMainHandMethod.invoke(player.getInventory());
            } catch (Exception ignored) {
            }
        }
        return player.getItemInHand();
    }

    /**
     * The early return after a successful reflective call keeps the legacy setter from running as
     * well. When reflection fails, the legacy setItemInHand is used.
     */
    private void setHeldItem(Player player, ItemStack item) {
        if (setMainHandMethod != null) {
            try {
                setMainHandMethod.invoke(player.getInventory(), item);
                return;
            } catch (Exception ignored) {
            }
        }
        player.setItemInHand(item);
    }

    // ==================== 查找 / 工具方法 ====================

    /**
     * 根据玩家相对容器中心的水平方向判定展示框朝向：
     * 在 X/Z 轴中取偏移更大的一轴，朝向玩家所在一侧。
     *
     * @return BlockFace 名称字符串（如 "NORTH"）
     */
    private String resolveFrameFace(Block containerBlock, Player player) {
        // Offsets are measured from the block's centre (+0.5). For a block at x=10, z=10 and a
        // player at x=12.3, z=10.2, dx=1.8 and dz=-0.3, so the X axis wins and the face is EAST.
        double dx = player.getLocation().getX() - (containerBlock.getX() + 0.5);
        double dz = player.getLocation().getZ() - (containerBlock.getZ() + 0.5);
        BlockFace face;
        // Ties go to the X axis because of >=; a player exactly at the centre (dx=dz=0) gets WEST.
        if (Math.abs(dx) >= Math.abs(dz)) {
            face = (dx > 0) ? BlockFace.EAST : BlockFace.WEST;
        } else {
            face = (dz > 0) ? BlockFace.SOUTH : BlockFace.NORTH;
        }
        return face.name();
    }

    /** 消费玩家的交易引导会话。返回是否有待交易会话被清理 */
    public boolean consumePendingTrade(UUID uuid) {
        // Map.remove returns the previous value, so this is true only when a session actually
        // existed.
        return pendingTrade.remove(uuid) != null;
    }

    /**
     * 查找玩家视线指向的目标方块上的店铺。
     * 非允许容器 / 非店铺返回 null。
     */
    public DataManager.ShopData getTargetShop(Player player) {
        // A null transparent set makes only air see-through, and the search stops at 5 blocks. A
        // miss returns air, which is rejected on the next line.
        Block target = player.getTargetBlock(null, 5);
        if (target == null || target.getType() == Material.AIR) return null;
        if (!plugin.getConfigManager().isAllowedContainer(target.getType())) return null;
        return ShopBlocks.find(plugin, target);
    }

    /** 获取/创建玩家默认上架设置 */
    public PlayerCreateDefaults getPlayerDefaults(UUID uuid) {
        // The first call creates an entry with mode SELL and unlimited off, so the setters below
        // always have an object to change.
        return playerDefaults.computeIfAbsent(uuid, k -> new PlayerCreateDefaults());
    }

    /** 设置玩家默认上架模式 */
    public void setPlayerDefaultMode(UUID uuid, String mode) {
        getPlayerDefaults(uuid).setMode(mode);
    }

    /** 切换玩家默认无限模式 */
    public void togglePlayerDefaultUnlimited(UUID uuid) {
        PlayerCreateDefaults d = getPlayerDefaults(uuid);
        // Only the preference flips here; finalizeCreate still requires chestshop.unlimited or OP
        // before a shop becomes unlimited.
        d.setUnlimited(!d.isUnlimited());
    }

    /**
     * 供外部入口发起交易引导（与左键容器的引导逻辑一致：10s 防重复 + 数量按钮 + 全部购买/出售）。
     */
    public void triggerTradePrompt(Player player, DataManager.ShopData shop) {
        // Delegating means external callers share the same info cooldown and the same
        // single-pending-trade rule.
        handleTradePrompt(player, shop);
    }

    /**
     * 计算快捷按钮 "全部" 的最大可交易数量。
     * SELL: min(库存, floor(可支配余额 / 单价)) — 库存有限时不超买
     * BUY: 玩家背包中可卖给店铺的物品总数
     *
     * @param isSell 是否为购买侧店铺（SELL模式）
     * @return >0: 可交易数量；=0: 无法交易
     */
    public int calcMaxAmount(Player player, DataManager.ShopData shop, boolean isSell) {
        if (isSell) {
            // An unlimited shop counts as MAX_VALUE stock, so the player's balance alone decides
            // the result.
            int stock = shop.isUnlimited() ? Integer.MAX_VALUE : calcShopStock(shop);
            // The cast truncates toward zero. With 100 spendable and a price of 30, 3.33 becomes
            // 3; with a stock of 2 the method returns min(2, 3) = 2.
            int affordable = (int) (plugin.getEconomyManager().getSpendable(player) / shop.getPrice());
            return Math.min(stock, affordable);
        } else {
            // The buy side depends only on how many matching items the player holds; the shop
            // owner's balance is not consulted here.
            return plugin.getTransactionManager().countSellableToShop(player, shop);
        }
    }

    /** 获取创建开销（OP 免费） — 返回 config 设定值与权限节点值中的较小值 */
    private double getCreateCost(Player player) {
        // OPs always create for free, whatever the config or permissions say.
        if (player.isOp()) return 0;
        double baseCost = plugin.getConfigManager().getCreateCost();
        // 查找权限节点 chestshop.createcost.<value> 作为开销覆盖
        for (PermissionAttachmentInfo pai : player.getEffectivePermissions()) {
            // Only permissions granted as true are considered, so a negated createcost node has no
            // effect.
            if (pai.getValue()) {
                String perm = pai.getPermission().toLowerCase();
                if (perm.startsWith("chestshop.createcost.")) {
                    try {
                        // The suffix after the prefix is parsed as a number, and the lowest
                        // non-negative value wins against the config cost. With a config cost of
                        // 100 and nodes createcost.50 and createcost.20, the cost is 20.
                        // Non-numeric suffixes are skipped.
                        double val = Double.parseDouble(perm.substring("chestshop.createcost.".length()));
                        if (val >= 0) baseCost = Math.min(baseCost, val);
                    } catch (NumberFormatException ignored) {}
                }
            }
        }
        return baseCost;
    }

    // ==================== 玩家退出 ====================

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Only the cooldown map is cleared on quit; pending prompts are left for their timeout
        // tasks to remove.
        infoCooldown.remove(event.getPlayer().getUniqueId());
    }

    // ==================== 方块交互 ====================

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // 主手检测，跳过副手事件
        if (hasOffHand && getHandMethod != null) {
            // The hand is compared by its toString name, so no enum type is referenced directly.
            // If the invocation throws, the event is processed as if it came from the main hand.
            try {
                Object hand = getHandMethod.invoke(event);
                if (hand != null && "OFF_HAND".equals(hand.toString())) return;
            } catch (Exception ignored) {
                // 反射失败则继续处理
            }
        }

        // Registered at HIGHEST with ignoreCancelled, so events already cancelled by other
        // listeners never reach the checks below.
        Block clickedBlock = event.getClickedBlock();
        // Interactions with air carry no block.
        if (clickedBlock == null) return;

        // 只处理 config 中允许的容器类型
        if (!plugin.getConfigManager().isAllowedContainer(clickedBlock.getType())) return;

        Player player = event.getPlayer();
        Action action = event.getAction();
        boolean isLeftClick = action == Action.LEFT_CLICK_BLOCK;
        boolean isRightClick = action == Action.RIGHT_CLICK_BLOCK;
        boolean isSneaking = player.isSneaking();

        // The shop is looked up once and reused by both the right-click and the left-click
        // branches.
        DataManager.ShopData shop = ShopBlocks.find(plugin, clickedBlock);

        // ===== 右键：查看商店 =====
        if (isRightClick) {
            // Cancelling stops the vanilla container from opening and shows page 1 of the shop GUI
            // instead.
            if (shop != null) {
                event.setCancelled(true);
                ShopInventoryGUI.open(plugin, player, shop, 1);
            }
            // 右键空容器不做处理
            return;
        }

        // ===== 左键 =====
        if (isLeftClick) {
            // 非店铺且世界不允许创建
            if (shop == null && !plugin.getConfigManager().isWorldAllowed(clickedBlock.getWorld().getName())) {
                // The world whitelist applies only to creating shops; shops that already exist in
                // a disallowed world still respond to clicks below.
                return;
            }

            if (shop == null) {
                // ===== 空容器 =====
                if (isSneaking) {
                    // Shift：不创建，放行
                    return;
                }
                // 普通左键：持手持物品则创建，空手放行
                ItemStack held = getHeldItem(player);
                // An empty hand leaves the event uncancelled, so ordinary left-click behaviour,
                // such as breaking the block, still happens.
                if (IItem.isEmpty(held)) {
                    return;
                }
                // The event is cancelled before the checks in handleCreate run, so the click does
                // nothing in vanilla terms even if creation is refused.
                event.setCancelled(true);
                handleCreate(player, clickedBlock);
                return;
            }

            // ===== 已有店铺的容器 =====
            if (isSneaking && (shop.getOwnerUuid().equals(player.getUniqueId().toString()) || player.isOp())) {
                // Shift+左键 + 店主/OP：拆除店铺
                event.setCancelled(true);
                // Ownership is compared as UUID strings. A sneaking player who is neither the
                // owner nor an OP falls through to the trade prompt.
                handleDismantleConfirm(player, shop);
                return;
            }

            // 普通左键或 Shift+非店主：阻止原版交互，触发交易引导
            event.setCancelled(true);
            // Runs on every left-click; handleTradePrompt itself decides whether the info block
            // and the buttons are shown.
            handleTradePrompt(player, shop);
        }
    }

    // ==================== 展示框交互 ====================

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerInteractFrame(PlayerInteractEntityEvent event) {
        // Registered at MONITOR with ignoreCancelled, so it acts only when no earlier listener
        // cancelled the click.
        if (!(event.getRightClicked() instanceof ItemFrame)) return;
        ItemFrame frame = (ItemFrame) event.getRightClicked();

        // 只处理店铺展示框
        if (!plugin.getShopManager().isShopFrame(frame.getUniqueId())) return;

        // 取消默认交互，改为打开 GUI
        event.setCancelled(true);

        Player player = event.getPlayer();
        // If the frame is still registered but its shop record is gone, the event stays cancelled
        // and nothing opens.
        int shopId = plugin.getShopManager().getShopIdByFrame(frame.getUniqueId());
        DataManager.ShopData shop = plugin.getDataManager().getShop(shopId);
        if (shop == null) return;

        ShopInventoryGUI.open(plugin, player, shop, 1);
    }

    // ==================== 创建店铺 ====================

    private void handleCreate(Player player, Block clickedBlock) {
        // Checks run in this order: permission, ban list, balance for the create cost, shop quota,
        // and an existing shop at the block. The first failure sends its message and stops. No
        // money or item is taken here.
        String uuid = player.getUniqueId().toString();
        LanguageManager lang = plugin.getLanguageManager();

        // 权限检查：需要 chestshop.create 权限
        if (!player.hasPermission("chestshop.create")) {
            player.sendMessage(lang.getMessage("shop.create.no-permission"));
            return;
        }

        // 禁止上架校验（免检玩家跳过）
        ItemStack held = getHeldItem(player);
        ShopRuleService rules = plugin.getShopRuleService();
        // This checks the item held at click time; finalizeCreate checks again through
        // checkCreate, because the player may switch items while typing the price.
        if (rules != null && !rules.isExempt(player) && rules.isBanned(held)) {
            player.sendMessage(IString.color(lang.getMessage("banlist.deny-create")));
            return;
        }

        // 检查创建开销
        double createCost = getCreateCost(player);
        // Only the balance is checked here; the withdrawal happens in finalizeCreate after the
        // shop is saved.
        if (createCost > 0 && !plugin.getEconomyManager().has(player, createCost)) {
            player.sendMessage(lang.getMessage("shop.create.cost-not-enough",
                    buildMap("cost", PriceUtil.format(createCost), "balance",
                            PriceUtil.format(plugin.getEconomyManager().getBalance(player)))));
            return;
        }

        // 检查店铺配额（默认上限来自配置，权限 chestshop.limit.<n> 可更高）
        int limit = getShopLimit(player);
        int currentCount = plugin.getDataManager().getShopCount(uuid);
        // With a limit of 3 and 3 existing shops, 3 >= 3 refuses the creation.
        if (currentCount >= limit) {
            player.sendMessage(lang.getMessage("shop.create.limit-reached",
                    "limit", String.valueOf(limit)));
            return;
        }

        // 检查是否已有店铺
        if (ShopBlocks.find(plugin, clickedBlock) != null) {
            player.sendMessage(lang.getMessage("shop.create.location-exists"));
            return;
        }

        // 进入输价格状态
        int timeout = plugin.getConfigManager().getCreateInputTimeout();
        // 判定面板方向并传递给 finalizeCreate
        String frameFace = resolveFrameFace(clickedBlock, player);

        // Only the block position and the frame face are stored. The item itself is read again
        // from the player's hand when the price arrives, and put replaces any earlier price
        // prompt.
        PendingCreate pending = new PendingCreate(clickedBlock.getWorld().getName(),
                clickedBlock.getX(), clickedBlock.getY(), clickedBlock.getZ(), frameFace);
        pendingCreate.put(player.getUniqueId(), pending);

        player.sendMessage(IString.color(lang.getMessage("shop.create.input-price")));

        // 若该物品有定价区间限制，创建时提示一次
        if (rules != null && !rules.isExempt(player) && plugin.getPriceLimitManager() != null
                && !plugin.getPriceLimitManager().isEmpty()) {
            // The range hint is shown only to non-exempt players, only when any limits are
            // configured, and only when the held item's range is restricted.
            PriceLimitManager.PriceRange pr = plugin.getPriceLimitManager().resolve(held);
            if (!pr.isUnrestricted()) {
                player.sendMessage(IString.color(lang.getMessage("pricelimit.create-hint",
                        "range", rules.describeRange(pr))));
            }
        }

        // 显示默认模式和无限模式状态
        PlayerCreateDefaults defaults = getPlayerDefaults(player.getUniqueId());
        // Any mode other than "BUY" is shown as the sell label.
        String modeStr = "BUY".equals(defaults.getMode())
                ? lang.getMessage("info.mode-buy-short")
                : lang.getMessage("info.mode-sell-short");
        String unlimitedStr = defaults.isUnlimited()
                ? lang.getMessage("shop.create.hint-unlimited-on")
                : lang.getMessage("shop.create.hint-unlimited-off");

        for (String hintLine : lang.getMessageList("shop.create.hint-defaults",
                buildMap("mode", modeStr, "unlimited", unlimitedStr))) {
            player.sendMessage(IString.color(hintLine));
        }

        // The timeout is in seconds and is converted to ticks (30 s gives 600 ticks). remove(key,
        // value) removes only this exact PendingCreate, so an older timer never cancels a newer
        // prompt, and the timeout message is sent only if this prompt was still open.
        IScheduler.runAtEntityLater(plugin, player, () -> {
            if (pendingCreate.remove(player.getUniqueId(), pending)) {
                player.sendMessage(lang.getMessage("shop.create.input-timeout"));
            }
        }, timeout * 20L);
    }

    /** 快捷按钮指令前缀 */
    private static final String TRIGGER = "/qs";

    // ==================== 交易引导 ====================

    private void handleTradePrompt(Player player, DataManager.ShopData shop) {
        // 防重复：同一玩家对同一商店 10 秒内不重复显示店铺信息
        String locKey = shop.getLocationKey();
        // The cooldown is tracked per player and per shop location. A click at t=0 shows the info,
        // one at t=4000 ms skips it, and one at t=10000 ms shows it again. The buttons below are
        // not subject to this cooldown.
        long now = System.currentTimeMillis();
        Map<String, Long> playerCd = infoCooldown.computeIfAbsent(player.getUniqueId(), k -> new ConcurrentHashMap<>());
        Long last = playerCd.get(locKey);
        if (last == null || (now - last) >= INFO_COOLDOWN_MS) {
            showShopInfo(player, shop);
            playerCd.put(locKey, now);
        }

        // 防重复：已有待交易会话不覆盖
        if (pendingTrade.containsKey(player.getUniqueId())) {
            // Returns before the buttons are sent; the existing session stays until it is used,
            // cancelled or times out.
            player.sendMessage(plugin.getLanguageManager().getMessage("trade.input-pending"));
            return;
        }

        // Any mode other than "SELL" is treated as the player selling to the shop.
        boolean isSell = "SELL".equals(shop.getMode());

        // 发送快速数量按钮（数量档位 + "全部" + 取消）
        sendQuickButtons(player, shop, isSell);

        // 进入待交易输入状态
        int timeout = plugin.getConfigManager().getTradeInputTimeout();
        // Keeps the mode and price as seen now, so onChat can detect a shop whose terms changed
        // before the reply arrived.
        PendingTrade pending = new PendingTrade(shop.getShopId(), isSell, shop.getPrice());
        pendingTrade.put(player.getUniqueId(), pending);

        // The global scheduler is enough because only the concurrent map is touched. remove(key,
        // value) spares any newer session.
        IScheduler.runGlobalLater(plugin,() -> {
            pendingTrade.remove(player.getUniqueId(), pending);
        }, timeout * 20L);
    }

    /**
     * 发送快速数量按钮（ClickEvent + HoverEvent），点击后无需键盘输入数量。
     * 点按钮走「/qs _trade <id> <n> <terms>」，<terms> 为店铺模式+价格的校验令牌，
     * 防止显示后店铺条款变化仍按旧条款下单。
     *
     * 按钮条：1/8/16/32/64 +【全部】+ 取消。
     */
    private void sendQuickButtons(Player player, DataManager.ShopData shop, boolean isSell) {
        // The terms token is built once and shared by every amount button and the "all" button in
        // this message, so all of them carry the same snapshot.
        int shopId = shop.getShopId();
        LanguageManager lang = plugin.getLanguageManager();
        // 校验令牌：记录显示时的店铺模式与价格
        String terms = TradeButtonTerms.encode(isSell, shop.getPrice(), System.currentTimeMillis());
        String color = isSell ? "§b" : "§e";                                        // §b玩家购买 / §e玩家出售
        String headerKey = isSell ? "trade.button.header-player-buy" : "trade.button.header-player-sell";
        String allHoverKey = isSell ? "trade.button.all-hover-player-buy" : "trade.button.all-hover-player-sell";
        String amountHoverKey = isSell ? "trade.button.amount-hover-player-buy" : "trade.button.amount-hover-player-sell";

        List<BaseComponent> parts = new ArrayList<>();
        parts.add(new TextComponent(IString.color(lang.getMessage(headerKey))));

        // A separator follows every amount except the last; the separator before the "all" button
        // is added after the loop.
        for (int i = 0; i < QUICK_AMOUNTS.length; i++) {
            int n = QUICK_AMOUNTS[i];
            TextComponent btn = new TextComponent(IString.color(color + n));
            // A click on the 16 button of shop 42 runs "/qs _trade 42 16 <terms>" as the player.
            btn.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, TRIGGER + " _trade " + shopId + " " + n + " " + terms));
            btn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new ComponentBuilder(IString.color(
                            lang.getMessage(amountHoverKey, "amount", String.valueOf(n)))).create()));
            parts.add(btn);
            if (i < QUICK_AMOUNTS.length - 1) {
                parts.add(new TextComponent(IString.color(lang.getMessage("trade.button.separator"))));
            }
        }

        // "全部" 按钮（两侧均支持）
        parts.add(new TextComponent(IString.color(lang.getMessage("trade.button.separator"))));
        TextComponent allBtn = new TextComponent(IString.color(lang.getMessage("trade.button.all-text")));
        // The literal "all" takes the place of the number, so the quantity is not fixed in the
        // button.
        allBtn.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, TRIGGER + " _trade " + shopId + " all " + terms));
        allBtn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new ComponentBuilder(IString.color(lang.getMessage(allHoverKey))).create()));
        parts.add(allBtn);

        // 取消按钮（两侧均支持）
        parts.add(new TextComponent(IString.color(lang.getMessage("trade.button.pipe"))));
        TextComponent cancelBtn = new TextComponent(IString.color(lang.getMessage("trade.button.cancel-text")));
        // The cancel command carries no shop id or terms.
        cancelBtn.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, TRIGGER + " _cancel"));
        cancelBtn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new ComponentBuilder(IString.color(lang.getMessage("trade.button.cancel-hover"))).create()));
        parts.add(cancelBtn);

        // The components go out as one chat line; the plain hint and separator lines follow it.
        player.spigot().sendMessage(parts.toArray(new BaseComponent[0]));
        player.sendMessage(IString.color(lang.getMessage("trade.button.hint")));
        player.sendMessage(IString.color(lang.getMessage("trade.separator")));
    }

    // ==================== 拆除店铺 ====================

    private void handleDismantleConfirm(Player player, DataManager.ShopData shop) {
        // 清除待交易会话，由拆除确认状态取代
        pendingTrade.remove(player.getUniqueId());

        LanguageManager lang = plugin.getLanguageManager();
        // OPs are exempt. This is only a pre-check; finalizeDismantle checks the balance again and
        // withdraws the fee.
        double cost = plugin.getConfigManager().getDismantleCost();

        // 检查拆除费用
        if (!player.isOp() && cost > 0 && !plugin.getEconomyManager().has(player, cost)) {
            player.sendMessage(lang.getMessage("shop.remove.cost-not-enough",
                    buildMap("cost", PriceUtil.format(cost), "balance",
                            PriceUtil.format(plugin.getEconomyManager().getBalance(player)))));
            return;
        }

        // 获取物品名
        String itemName;
        // Falls back to the unknown-item text both when deserialization throws and when it returns
        // null.
        try {
            ItemStack item = ItemUtil.deserialize(shop.getItemData());
            itemName = (item != null) ? IItem.getName(item) : lang.getMessage("system.item-unknown");
        } catch (Exception e) {
            itemName = lang.getMessage("system.item-unknown");
        }

        // 记录待拆除状态并等待输入 confirm
        pendingDismantle.put(player.getUniqueId(), shop.getShopId());
        player.sendMessage(lang.getMessage("shop.remove.confirm", "item", itemName));

        // 超时：复用交易输入超时
        int timeout = plugin.getConfigManager().getTradeInputTimeout();
        // Captured so the timer clears the request only if it still points at this shop; a newer
        // dismantle request for another shop survives it. The timeout reuses the trade timeout
        // setting.
        int shopId = shop.getShopId();
        IScheduler.runGlobalLater(plugin,() -> {
            Integer remaining = pendingDismantle.get(player.getUniqueId());
            if (remaining != null && remaining == shopId) {
                pendingDismantle.remove(player.getUniqueId());
            }
        }, timeout * 20L);
    }

    /**
     * Runs first (LOWEST) and without ignoreCancelled. Replies to prompts are therefore caught and
     * cancelled before later chat listeners act, and it fires on the async chat thread, where only
     * the concurrent maps are touched.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        // Trimmed so that a reply such as " 12 " still parses.
        String message = event.getMessage().trim();

        // 检查创建价格输入
        PendingCreate pending = pendingCreate.get(uuid);
        // The prompt is removed right away, so any reply, including an invalid one, ends it and
        // the player must click again.
        if (pending != null) {
            event.setCancelled(true);
            pendingCreate.remove(uuid);

            if (message.equalsIgnoreCase("cancel")) {
                player.sendMessage(plugin.getLanguageManager().getMessage("shop.create.input-cancel"));
                return;
            }

            double price;
            try {
                price = Double.parseDouble(message);
                // Zero, negative and NaN prices take the same path as unparsable text and produce
                // price-invalid.
                if (!(price > 0)) throw new NumberFormatException();
            } catch (NumberFormatException e) {
                player.sendMessage(plugin.getLanguageManager().getMessage("shop.create.price-invalid"));
                return;
            }

            double min = plugin.getConfigManager().getMinPrice();
            double max = plugin.getConfigManager().getMaxPrice();
            // Both bounds are inclusive, so a price exactly equal to the minimum or the maximum
            // passes.
            if (price < min || price > max) {
                player.sendMessage(plugin.getLanguageManager().getMessage("shop.create.price-out-of-range",
                        buildMap("min", PriceUtil.format(min), "max", PriceUtil.format(max))));
                return;
            }

            // 需要在玩家所在线程中执行给物品/扣款等操作（异步聊天事件中不能直接操作）
            double finalPrice = price;
            // Item and economy work run on the player's scheduler thread. The online check covers
            // a player who leaves before the task runs.
            IScheduler.runAtEntity(plugin,player, () -> {
                if (!player.isOnline()) return;
                finalizeCreate(player, pending, finalPrice);
            });
            return;
        }

        // 检查拆除确认输入
        Integer dismantleShopId = pendingDismantle.get(uuid);
        if (dismantleShopId != null) {
            event.setCancelled(true);
            pendingDismantle.remove(uuid);
            // Only "confirm", in any letter case, proceeds; any other text drops the request after
            // showing the hint.
            if (!message.equalsIgnoreCase("confirm")) {
                player.sendMessage(plugin.getLanguageManager().getMessage("shop.remove.confirm-hint"));
                return;
            }
            // 确认：Folia 下在店铺所在位置的线程中执行拆除，否则在玩家线程中执行
            Runnable task = () -> {
                if (!player.isOnline()) return;
                finalizeDismantle(player, dismantleShopId);
            };
            // On Folia the removal runs on the thread that owns the shop's location. If the shop
            // or its location cannot be found, or the server is not Folia, the task runs on the
            // player's thread instead.
            DataManager.ShopData dismantleShop = Sched.FOLIA ? plugin.getDataManager().getShop(dismantleShopId) : null;
            if (dismantleShop != null && Sched.shopLocation(dismantleShop) != null) {
                IScheduler.runAtLocation(plugin, Sched.shopLocation(dismantleShop), task);
            } else {
                IScheduler.runAtEntity(plugin, player, task);
            }
            return;
        }

        // 检查交易数量输入
        PendingTrade trade = pendingTrade.get(uuid);
        if (trade != null) {
            event.setCancelled(true);
            // Removed before validation, so a bad amount ends the session just as a good one does.
            pendingTrade.remove(uuid);

            // 获取店铺数据
            DataManager.ShopData shop = plugin.getDataManager().getShop(trade.getShopId());
            if (shop == null) return;

            int amount;
            // -1 is a sentinel meaning "all"; the real count is worked out later on the player's
            // thread.
            if (message.equalsIgnoreCase("all")) {
                // 聊天输入 "all"：数量稍后在玩家线程中计算
                amount = -1; // 标记为随后根据当前值计算
            } else {
                try {
                    amount = Integer.parseInt(message);
                    // Text that overflows int throws NumberFormatException and, like zero and
                    // negatives, produces amount-invalid.
                    if (amount <= 0) throw new NumberFormatException();
                } catch (NumberFormatException e) {
                    player.sendMessage(plugin.getLanguageManager().getMessage("trade.amount-invalid"));
                    return;
                }
            }

            // 在玩家所在线程中执行交易（物品转移 / 经济操作不能异步）
            final int finalAmount = amount;
            // The task runs two checks against what was captured at prompt time. An identity check
            // drops a shop that was deleted or replaced by a new object. A mode and exact-price
            // comparison rejects terms that were edited after the buttons were shown.
            IScheduler.runAtEntity(plugin,player, () -> {
                if (!player.isOnline()) return;
                // 二次校验：商店仍为同一对象，否则静默放弃
                if (plugin.getDataManager().getShop(trade.getShopId()) != shop) return;
                // 模式或价格已变化
                if (trade.isSell() != "SELL".equals(shop.getMode())
                        || trade.getPrice() != shop.getPrice()) {
                    player.sendMessage(plugin.getLanguageManager().getMessage("trade.terms-changed"));
                    return;
                }
                int actualAmount = finalAmount;
                // 聊天 "all" 模式：根据当前状态计算
                if (finalAmount < 0) {
                    // For "all" the amount is computed now, from the current stock and balance; a
                    // stock of 5 with enough money for 3 gives 3, and a result of 0 is refused.
                    actualAmount = calcMaxAmount(player, shop, trade.isSell());
                    if (actualAmount <= 0) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("trade.amount-zero"));
                        return;
                    }
                }
                TransactionManager.TransactionResult result;
                // SELL-mode shops go to executeSell, which the button headers describe as the
                // player buying; BUY-mode shops go to executeBuy.
                if (trade.isSell()) {
                    result = plugin.getTransactionManager().executeSell(player, shop, actualAmount);
                } else {
                    result = plugin.getTransactionManager().executeBuy(player, shop, actualAmount);
                }
                player.sendMessage(result.getMessage());
            });
        }
    }

    // ==================== 创建执行 ====================

    private void finalizeCreate(Player player, PendingCreate pending, double price) {
        LanguageManager lang = plugin.getLanguageManager();

        // Recomputed at confirm time, because permissions may have changed while the player was
        // typing.
        double createCost = getCreateCost(player);

        // 获取手持物品
        ItemStack held = getHeldItem(player);
        // The hand may have been emptied since the click; creation stops before anything is saved.
        if (IItem.isEmpty(held)) {
            player.sendMessage(lang.getMessage("shop.create.no-item-at-confirm"));
            return;
        }

        // 禁止上架复检（输入价格期间手持物品可能已更换）
        ShopRuleService rules = plugin.getShopRuleService();
        if (rules != null) {
            // A false return from notify stops creation at this point, before anything is written.
            if (!rules.checkCreate(player, held, price).notify(player)) return;
        }

        // 获取默认模式和无限状态
        PlayerCreateDefaults defaults = getPlayerDefaults(player.getUniqueId());
        // Unlimited requires both the player's toggle and, at confirm time, the
        // chestshop.unlimited permission or OP.
        boolean unlimited = defaults.isUnlimited() && (player.hasPermission("chestshop.unlimited") || player.isOp());

        // 创建 ShopData
        String itemData = ItemUtil.serialize(held);
        DataManager.ShopData shop = new DataManager.ShopData(
                0,                          // shopId 由 DB 生成
                player.getUniqueId().toString(),
                player.getName(),
                pending.getWorld(),
                pending.getX(),
                pending.getY(),
                pending.getZ(),
                pending.getFace(),
                itemData,
                defaults.getMode(),
                price,
                unlimited,
                plugin.getConfigManager().isHopperRestock(),
                null,
                new ArrayList<String>(),
                System.currentTimeMillis(),
                "default",
                0
        );

        // 保存到DB
        int shopId = plugin.getDataManager().saveNewShop(shop);
        // A negative id means the save failed; nothing has been charged or taken from the hand
        // yet.
        if (shopId < 0) {
            player.sendMessage(lang.getMessage("system.create-failed"));
            return;
        }

        // 扣除开销
        if (createCost > 0) {
            // The balance is checked again after the save. If it is now short, the new record is
            // deleted before returning, so no shop remains without payment.
            if (!plugin.getEconomyManager().has(player, createCost)) {
                // 余额不足：回滚，删除已创建的店铺记录
                plugin.getDataManager().deleteShop(shopId);
                player.sendMessage(lang.getMessage("shop.create.cost-not-enough",
                        buildMap("cost", PriceUtil.format(createCost), "balance",
                                PriceUtil.format(plugin.getEconomyManager().getBalance(player)))));
                return;
            }
            plugin.getEconomyManager().withdraw(player, createCost);
            player.sendMessage(lang.getMessage("shop.create.cost-deducted",
                    "cost", PriceUtil.format(createCost)));
        }

        // 1. 清除手持物品
        setHeldItem(player, null);

        // 2. 手持物品作为初始库存写入
        List<String> invData = new ArrayList<>();
        // The whole held stack becomes the initial stock; holding 32 items yields a stock of 32.
        // It is serialized from the reference captured before the hand was cleared.
        invData.add(ItemUtil.serialize(held));
        plugin.getDataManager().updateShopInventory(shopId, invData);

        // 3. 通知店铺管理器新店铺已创建
        plugin.getShopManager().onShopCreated(shop);

        // 物品名称
        String itemName;
        try {
            // Falls back to the material name when the display name cannot be read.
            itemName = IItem.getName(held);
        } catch (Exception e) {
            itemName = held.getType().name();
        }

        // 发送成功消息
        String modeStr = "BUY".equals(defaults.getMode())
                ? lang.getMessage("info.mode-buy-short")
                : lang.getMessage("info.mode-sell-short");
        String unlimitedStr = unlimited
                ? lang.getMessage("shop.create.hint-unlimited-on")
                : lang.getMessage("shop.create.hint-unlimited-off");

        Map<String, String> ph = buildMap(
                "item", itemName,
                "price", PriceUtil.format(price),
                "mode", modeStr,
                "unlimited", unlimitedStr);
        for (String s : lang.getMessageList("shop.create.success", ph)) {
            player.sendMessage(IString.color(s));
        }

        // Pushes the cleared hand slot to the client.
        player.updateInventory();
    }

    // ==================== 拆除执行 ====================

    private void finalizeDismantle(Player player, int shopId) {
        LanguageManager lang = plugin.getLanguageManager();

        // The shop may have been removed between the "confirm" reply and this task running.
        DataManager.ShopData shop = plugin.getDataManager().getShop(shopId);
        if (shop == null) {
            player.sendMessage(lang.getMessage("shop.remove.not-found"));
            return;
        }

        // 权限复检
        if (!shop.getOwnerUuid().equals(player.getUniqueId().toString()) && !player.isOp()) {
            // Ownership is checked again here, because the shop record read now is the one that
            // counts, not the one seen at click time.
            player.sendMessage(lang.getMessage("shop.remove.not-owner"));
            return;
        }

        // 检查拆除费用
        double dismantleCost = plugin.getConfigManager().getDismantleCost();
        // The fee is withdrawn before the stock is removed; OPs never pay it.
        if (!player.isOp() && dismantleCost > 0) {
            if (!plugin.getEconomyManager().has(player, dismantleCost)) {
                player.sendMessage(lang.getMessage("shop.remove.cost-not-enough",
                        buildMap("cost", PriceUtil.format(dismantleCost), "balance",
                                PriceUtil.format(plugin.getEconomyManager().getBalance(player)))));
                return;
            }
            plugin.getEconomyManager().withdraw(player, dismantleCost);
            player.sendMessage(lang.getMessage("shop.remove.cost-deducted",
                    "cost", PriceUtil.format(dismantleCost)));
        }

        // 1. 取出所有库存物品（在 shop 对象锁内）
        List<ItemStack> allItems = new ArrayList<>();
        // Locking on the shop object and checking its identity again stops a task whose shop was
        // replaced or removed before it acquired the lock. Removal then runs through the shop
        // manager, the database, the daily-limit cache and the statistics.
        synchronized (shop) {
            if (plugin.getDataManager().getShop(shopId) != shop) {
                player.sendMessage(lang.getMessage("shop.remove.not-found"));
                return;
            }
            plugin.getShopManager().onShopRemoved(shop);
            plugin.getDataManager().deleteShop(shopId);
            plugin.getDailyLimitManager().removeShopCache(shopId);
            plugin.getStatisticsManager().removeShopStats(shopId);

            // Stock is read from the local shop object after the record is deleted; entries that
            // fail to deserialize are left out of the returned items.
            for (String data : shop.getInventoryData()) {
                ItemStack item = ItemUtil.deserialize(data);
                if (item != null) {
                    allItems.add(item);
                }
            }
        }

        // 2. 物品返还：1.12+ 优先放回店铺所在的单格容器，剩余物品掉落或存入暂存区
        List<ItemStack> overflowItems = new ArrayList<>();
        boolean usedContainer = false;
        World world = Bukkit.getWorld(shop.getWorld());
        // Returning items into the container is tried only on version 12 and later, only when the
        // world is loaded, and only when there is stock to return.
        if (world != null && !allItems.isEmpty() && VersionHelper.isAtLeast(12)) {
            Block containerBlock = world.getBlockAt(shop.getX(), shop.getY(), shop.getZ());
            Inventory inv = null;

            // The block may have changed since the shop was made, so only an allowed type whose
            // state is a Container is used.
            if (plugin.getConfigManager().isAllowedContainer(containerBlock.getType())
                    && containerBlock.getState() instanceof Container) {
                inv = ((Container) containerBlock.getState()).getInventory();
            }

            // Double chests are skipped, so all of their stock goes through the overflow path.
            if (inv != null && !(inv instanceof DoubleChestInventory)) {
                usedContainer = true;
                int index = 0;
                try {
                    for (; index < allItems.size(); index++) {
                        // A copy is added, so the entries in allItems stay as they were for the
                        // failure path below.
                        ItemStack clone = allItems.get(index).clone();
                        // The leftover map holds whatever did not fit; for example, 10 items going
                        // into a container with room for 4 leave 6 in overflow.
                        Map<Integer, ItemStack> leftover = inv.addItem(clone);
                        overflowItems.addAll(leftover.values());
                    }
                } catch (RuntimeException e) {
                    // index still points at the item whose add threw, so subList(index, size)
                    // sends that item and every later one to overflow.
                    plugin.getLogger().warning("Failed to return shop stock to container at "
                            + shop.getWorld() + " " + shop.getX() + "," + shop.getY() + "," + shop.getZ() + ": " + e);
                    // addItem 中途异常时，尚未放入容器的物品进入后续掉落/暂存流程
                    overflowItems.addAll(allItems.subList(index, allItems.size()));
                }
            }
        }

        if (!usedContainer) {
            // No container was used (old version, unloaded world, double chest or wrong block), so
            // every item overflows.
            overflowItems.addAll(allItems);
        }

        // 旧版本不掉落，一律存入暂存区
        boolean forcePendingStorage = !VersionHelper.isAtLeast(12);
        // Stacks whose serialization is empty are left out of overflowData, but the drop loop
        // below iterates overflowItems.
        if (!overflowItems.isEmpty()) {
            // 序列化溢出物品
            List<String> overflowData = new ArrayList<>();
            for (ItemStack item : overflowItems) {
                String ser = ItemUtil.serialize(item);
                if (!ser.isEmpty()) {
                    overflowData.add(ser);
                }
            }
            if (!overflowData.isEmpty()) {
                // The threshold counts stacks, not items. With a threshold of 5, three stacks are
                // dropped on top of the container, at its centre, while six stacks go to pending
                // storage. Below version 12 everything is stored regardless of size.
                int dropThreshold = plugin.getConfigManager().getDropThreshold();
                Location dropLoc = new Location(world,
                        shop.getX() + 0.5, shop.getY() + 1.0, shop.getZ() + 0.5);
                if (!forcePendingStorage && overflowData.size() <= dropThreshold) {
                    // 直接掉落
                    for (ItemStack item : overflowItems) {
                        if (dropLoc.getWorld() != null) {
                            dropLoc.getWorld().dropItemNaturally(dropLoc, item);
                        }
                    }
                    player.sendMessage(lang.getMessage(usedContainer
                            ? "shop.remove.items-container-overflow-dropped"
                            : "shop.remove.items-dropped"));
                } else {
                    // 改走待领取暂存区
                    plugin.getDataManager().addPendingStorageItems(
                            player.getUniqueId().toString(), player.getName(), overflowData);
                    player.sendMessage(lang.getMessage(usedContainer
                            ? "shop.remove.items-container-overflow-stored"
                            : "shop.remove.items-stored"));
                }
            } else if (usedContainer) {
                // Overflow existed but none of it serialized, so only the container message is
                // sent.
                player.sendMessage(lang.getMessage("shop.remove.items-to-container"));
            }
        } else if (usedContainer && !allItems.isEmpty()) {
            // Every item fit into the container.
            player.sendMessage(lang.getMessage("shop.remove.items-to-container"));
        }

        // 3. 发送成功消息
        player.sendMessage(lang.getMessage("shop.remove.success"));
    }

    // ==================== 店铺信息 ====================

    private void showShopInfo(Player player, DataManager.ShopData shop) {
        LanguageManager lang = plugin.getLanguageManager();

        // 物品名
        String itemName;
        try {
            ItemStack item = ItemUtil.deserialize(shop.getItemData());
            itemName = (item != null) ? IItem.getName(item) : lang.getMessage("system.item-unknown");
        } catch (Exception e) {
            itemName = lang.getMessage("system.item-unknown");
        }

        // 判断交易模式
        boolean isSell = "SELL".equals(shop.getMode());

        // 模式文本
        String modeStr = isSell ? lang.getMessage("info.mode-sell") : lang.getMessage("info.mode-buy");
        // 库存：统计全部库存物品数量
        int total = calcTotalItemCount(shop);
        // Unlimited shops show the infinity sign. The total counts every stored stack whether or
        // not it matches the shop item, unlike calcShopStock.
        String stockStr = shop.isUnlimited() ? "\u221e" : String.valueOf(total);

        player.sendMessage(IString.color(lang.getMessage("trade.separator")));

        player.sendMessage(IString.color(lang.getMessage("trade.info.name-line", "name", itemName)));
        player.sendMessage(IString.color(lang.getMessage("trade.info.mode-price-line",
                "mode", modeStr, "price", PriceUtil.format(shop.getPrice()))));
        player.sendMessage(IString.color(lang.getMessage("trade.info.stock-owner-line",
                "stock", stockStr, "owner", shop.getOwnerName())));
        // 现价超出定价区间时提示
        ShopRuleService rules = plugin.getShopRuleService();
        // Shown when the shop's current price falls outside its configured range, with the allowed
        // range described.
        if (rules != null && rules.isPriceViolated(shop)) {
            PriceLimitManager.PriceRange pr =
                    plugin.getPriceLimitManager().resolveData(shop.getItemData());
            player.sendMessage(IString.color(lang.getMessage("pricelimit.info-frozen",
                    "range", rules.describeRange(pr))));
        }
    }

    /**
     * Sums the amounts of every inventory entry that deserializes; unreadable entries count as
     * zero.
     */
    private int calcTotalItemCount(DataManager.ShopData shop) {
        int total = 0;
        for (String data : shop.getInventoryData()) {
            ItemStack item = ItemUtil.deserialize(data);
            if (item != null) total += item.getAmount();
        }
        return total;
    }

    /** 计算商店总库存数量（仅统计匹配物品的数量） */
    private int calcShopStock(DataManager.ShopData shop) {
        // An unreadable shop item yields 0 stock. Otherwise only entries that match it under the
        // configured match mode are counted, so "all" never counts unrelated items.
        ItemStack template = ItemUtil.deserialize(shop.getItemData());
        if (template == null) return 0;
        String matchMode = plugin.getConfigManager().getMatchMode();
        int count = 0;
        for (String data : shop.getInventoryData()) {
            ItemStack item = ItemUtil.deserialize(data);
            if (item != null && ItemUtil.matches(item, template, matchMode)) {
                count += item.getAmount();
            }
        }
        return count;
    }


    // ==================== 限制计算 ====================

    /** 获取玩家最大店铺数（默认取配置值，再与权限 chestshop.limit.<n> 取较大值；OP 不限） */
    private int getShopLimit(Player player) {
        // OPs get MAX_VALUE, so the quota check in handleCreate never stops them.
        if (player.isOp()) return Integer.MAX_VALUE;
        int max = plugin.getConfigManager().getShopLimit();
        // The largest numeric limit.<n> suffix wins, and it can only raise the config default.
        // With a default of 3, limit.10 gives 10, while limit.2 leaves 3; non-numeric suffixes are
        // ignored.
        for (PermissionAttachmentInfo pai : player.getEffectivePermissions()) {
            String perm = pai.getPermission().toLowerCase();
            if (perm.startsWith("chestshop.limit.")) {
                try {
                    int val = Integer.parseInt(perm.substring("chestshop.limit.".length()));
                    max = Math.max(max, val);
                } catch (NumberFormatException ignored) {}
            }
        }
        return max;
    }

    // ==================== 工具 ====================

    private Map<String, String> buildMap(String... kv) {
        // LinkedHashMap keeps the pairs in call order. A trailing key without a value is dropped,
        // so buildMap("a","1","b") gives {a=1}.
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return map;
    }

    // ==================== 内部类 ====================

    private static class PendingCreate {
        /**
         * Snapshot of the clicked block's world name and coordinates, used by finalizeCreate to
         * place the new shop record.
         */
        private final String world;
        private final int x, y, z;
        /** 点击时判定的面板方向（NORTH/SOUTH/WEST/EAST） */
        private final String face;

        PendingCreate(String world, int x, int y, int z, String face) {
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
            this.face = face;
        }

        String getWorld() { return world; }
        int getX() { return x; }
        int getY() { return y; }
        int getZ() { return z; }
        String getFace() { return face; }
    }

    private static class PendingTrade {
        /**
         * Snapshot of the shop id, side and price at prompt time, compared again in onChat before
         * trading.
         */
        private final int shopId;
        private final boolean sell;
        private final double price;

        PendingTrade(int shopId, boolean sell, double price) {
            this.shopId = shopId;
            this.sell = sell;
            this.price = price;
        }

        int getShopId() { return shopId; }
        boolean isSell() { return sell; }
        double getPrice() { return price; }
    }

    /**
     * 玩家创建商店时的默认设置
     */
    public static class PlayerCreateDefaults {
        /**
         * Starts as SELL. setMode stores any string unchecked, and callers compare it with "SELL"
         * or "BUY", so any other value acts as BUY in trade logic but as sell in create messages.
         */
        private String mode = "SELL";
        private boolean unlimited = false;

        public String getMode() {
            return mode;
        }

        public boolean isUnlimited() {
            return unlimited;
        }

        public void setMode(String mode) {
            this.mode = mode;
        }

        public void setUnlimited(boolean unlimited) {
            this.unlimited = unlimited;
        }
    }
}
