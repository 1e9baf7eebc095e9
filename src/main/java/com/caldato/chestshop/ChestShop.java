/*
 * Bootstraps the shop plugin and holds every manager it builds, passing itself to each so they can
 * reach one another through the getters. onEnable runs a fixed sequence: it loads language and
 * config, confirms the scheduler library is present, loads data, and sets up the economy; it
 * aborts and disables the plugin when the scheduler class or the economy setup is missing. It then
 * builds the remaining managers, schedules the shop restore for two ticks later, and registers
 * listeners, the command and the repeating tasks. onDisable tears down in roughly reverse order,
 * guarding each field against null because enabling may have stopped partway.
 */
package com.caldato.chestshop;

import com.caldato.chestshop.command.Commands;
import com.caldato.chestshop.config.ConfigManager;
import com.caldato.chestshop.config.DataManager;
import com.caldato.chestshop.config.LanguageManager;
import com.caldato.chestshop.gui.PendingStorageGUI;
import com.caldato.chestshop.gui.ShopInventoryGUI;
import com.caldato.chestshop.gui.ShopRuleBatchGUI;
import com.caldato.chestshop.gui.ShopRuleGUI;
import com.caldato.chestshop.listener.ItemFrameListener;
import com.caldato.chestshop.listener.ItemFrameListener112;
import com.caldato.chestshop.listener.PlayerJoinListener;
import com.caldato.chestshop.listener.ShopInteractListener;
import com.caldato.chestshop.listener.ShopLockListener;
import com.caldato.chestshop.listener.ShopProtectionListener;
import com.caldato.chestshop.listener.ShopProtectionListener113;
import com.caldato.chestshop.listener.ShopRuleCheckListener;
import com.caldato.chestshop.manager.BanListManager;
import com.caldato.chestshop.manager.DailyLimitManager;
import com.caldato.chestshop.manager.EconomyManager;
import com.caldato.chestshop.manager.HologramManager;
import com.caldato.chestshop.manager.PriceLimitManager;
import com.caldato.chestshop.manager.ShopLockManager;
import com.caldato.chestshop.manager.ShopManager;
import com.caldato.chestshop.manager.ShopRuleService;
import com.caldato.chestshop.manager.StatisticsManager;
import com.caldato.chestshop.manager.TransactionManager;
import com.caldato.chestshop.task.DailyLimitResetTask;
import com.caldato.chestshop.task.DataCleanupTask;
import com.caldato.chestshop.task.HopperRestockTask;
import com.caldato.chestshop.task.InventoryFlushTask;
import com.caldato.chestshop.task.ItemFrameCheckTask;
import com.caldato.chestshop.task.PendingStorageExpireTask;
import com.caldato.chestshop.task.ShopLockCheckTask;
import com.caldato.chestshop.util.Sched;
import com.caldato.chestshop.util.VersionHelper;

import org.bstats.bukkit.Metrics;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;

public class ChestShop extends JavaPlugin {

    /**
     * Plugin id handed to the Metrics constructor; it is used nowhere else in this class.
     */
    private static final int BSTATS_PLUGIN_ID = 35810;

    /**
     * Set only as the last step of onEnable, so it stays null whenever startup aborted; onDisable
     * shuts it down and then clears it.
     */
    private Metrics metrics;
    private ConfigManager configManager;
    private LanguageManager languageManager;
    private DataManager dataManager;
    private EconomyManager economyManager;
    private ShopManager shopManager;
    private HologramManager hologramManager;
    private TransactionManager transactionManager;
    private DailyLimitManager dailyLimitManager;
    private StatisticsManager statisticsManager;
    private ShopLockManager shopLockManager;
    private BanListManager banListManager;
    private PriceLimitManager priceLimitManager;
    private ShopRuleService shopRuleService;

    /** 注册监听器时构造的交互监听器实例引用 */
    private ShopInteractListener shopInteractListener;

    @Override
    public void onEnable() {
        // 1. 初始化配置与语言
        configManager = new ConfigManager(this);
        // The language manager is created and loaded before anything that can fail, because each
        // early-exit path below reports its reason through getMessage.
        languageManager = new LanguageManager(this);
        languageManager.loadLanguage();
        configManager.loadConfig();

        // 2. 检查 YukinoaAPI 调度器
        if (!hasScheduler()) {
            sendMessage(languageManager.getMessage("system.scheduler-missing"));
            // Disabling here makes Bukkit call onDisable while most fields are still null, and the
            // return keeps the rest of startup from running.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // 3. Folia 全息图禁用提示
        if (Sched.FOLIA) {
            sendMessage(languageManager.getMessage("system.folia-no-hologram"));
        }

        // 4. 数据初始化
        dataManager = new DataManager(this);
        // initialize runs before loadData, so loading happens only after the data manager's own
        // setup.
        dataManager.initialize();
        dataManager.loadData();

        // 5. 经济系统
        economyManager = new EconomyManager(this);
        // A false result leaves every manager from statistics onward unassigned, and their getters
        // return null.
        if (!economyManager.initialize()) {
            sendError(languageManager.getMessage("system.economy-init-fail"));
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // 6. 统计系统
        statisticsManager = new StatisticsManager(this);
        statisticsManager.initialize();

        // 7. 管理器
        dailyLimitManager = new DailyLimitManager(this);
        dailyLimitManager.initialize();

        shopLockManager = new ShopLockManager(this);
        shopLockManager.initialize();

        banListManager = new BanListManager(this);
        banListManager.initialize();

        priceLimitManager = new PriceLimitManager(this);
        priceLimitManager.initialize();

        // Unlike the managers built before it, the rule service gets no initialize call after
        // construction.
        shopRuleService = new ShopRuleService(this);

        hologramManager = new HologramManager(this);
        // The hologram batch task starts here and is stopped first during teardown, before any
        // shops are removed.
        hologramManager.startBatchTask();

        shopManager = new ShopManager(this);

        transactionManager = new TransactionManager(this);

        // 8. 恢复商店（延迟 2 tick）
        IScheduler.runGlobalLater(this, () -> {
            for (DataManager.ShopData removed : dataManager.drainRemovedMissingShops()) {
                shopManager.onShopRemoved(removed);
            }
            shopManager.restoreAll();
        }, 2L);

        // 9. 注册组件
        registerListeners();
        registerCommands();
        startTasks();

        // 10. 初始化统计（bStats）
        metrics = new Metrics(this, BSTATS_PLUGIN_ID);

        sendMessage(languageManager.getMessage("plugin.enable"));
    }

    @Override
    public void onDisable() {
        // 关闭 bStats
        if (metrics != null) {
            metrics.shutdown();
            metrics = null;
        }
        // Teardown order: stop the hologram batch, flush lock state synchronously, remove the live
        // shops, clear the static GUI state, and close the data manager last.
        if (hologramManager != null) hologramManager.stopBatchTask();
        if (shopLockManager != null) shopLockManager.flushSync();
        if (shopManager != null) shopManager.removeAll();
        ShopInventoryGUI.cleanup();
        PendingStorageGUI.cleanup();
        ShopRuleGUI.cleanup();
        ShopRuleBatchGUI.cleanup();
        if (dataManager != null) dataManager.close();
        // languageManager is null only if onDisable runs before it was assigned, so a hard-coded
        // colored message is used instead.
        sendMessage(languageManager != null
                ? languageManager.getMessage("plugin.disable")
                : "§7[§bChestShop§7] §c插件已卸载");
    }

    /**
     * Probes for the scheduler interface by name and returns false on ClassNotFoundException
     * rather than letting the lookup error escape.
     */
    private static boolean hasScheduler() {
        try {
            Class.forName("pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private void registerListeners() {
        // Kept in a field so getShopInteractListener returns the same instance that is registered
        // with the plugin manager.
        shopInteractListener = new ShopInteractListener(this);
        getServer().getPluginManager().registerEvents(new ShopRuleCheckListener(this), this);
        getServer().getPluginManager().registerEvents(new ShopLockListener(this), this);
        getServer().getPluginManager().registerEvents(new ShopProtectionListener(this), this);
        getServer().getPluginManager().registerEvents(shopInteractListener, this);
        getServer().getPluginManager().registerEvents(new ItemFrameListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerJoinListener(this), this);

        // These listeners depend on events that exist only on some server versions, so each is
        // registered only when VersionHelper reports its event, and each logs a console line when
        // it is.
        if (VersionHelper.hasEntityPickupItemEvent()) {
            getServer().getPluginManager().registerEvents(new ItemFrameListener112(this), this);
            sendMessage(languageManager.getMessage("system.registered-pickup-listener"));
        }
        if (VersionHelper.hasBlockExplodeEvent()) {
            getServer().getPluginManager().registerEvents(new ShopProtectionListener113(this), this);
            sendMessage(languageManager.getMessage("system.registered-explosion-listener"));
        }
    }

    private void registerCommands() {
        Commands handler = new Commands(this);
        // getCommand returns null when "cs" is not declared for this plugin; the executor and tab
        // completer are then simply not attached.
        PluginCommand cmd = getCommand("cs");
        if (cmd != null) {
            // One Commands instance serves as both executor and tab completer for the command.
            cmd.setExecutor(handler);
            cmd.setTabCompleter(handler);
        }
    }

    private void startTasks() {
        // Each task is started once, and no reference to any of them is kept here.
        new ItemFrameCheckTask(this).start();
        new HopperRestockTask(this).start();
        new PendingStorageExpireTask(this).start();
        new DailyLimitResetTask(this).start();
        new DataCleanupTask(this).start();
        new ShopLockCheckTask(this).start();
        new InventoryFlushTask(this).start();
    }

    /** 发送普通消息（控制台） */
    public void sendMessage(String msg) {
        // Writes the message to the console as given, with no prefix added.
        getServer().getConsoleSender().sendMessage(msg);
    }

    /** 发送带前缀的错误消息 */
    public void sendError(String msg) {
        // Prefixes the text with a red "[ChestShop]" tag using the section-sign color code.
        getServer().getConsoleSender().sendMessage("§c[ChestShop] " + msg);
    }

    /** 发送带前缀的警告消息 */
    public void sendWarning(String msg) {
        // Same as sendError but with the yellow color code.
        getServer().getConsoleSender().sendMessage("§e[ChestShop] " + msg);
    }

    /** 获取配置管理器 */
    public ConfigManager getConfigManager() { return configManager; }

    /** 获取语言管理器 */
    public LanguageManager getLanguageManager() { return languageManager; }

    /** 获取数据管理器 */
    public DataManager getDataManager() { return dataManager; }

    /** 获取经济管理器 */
    public EconomyManager getEconomyManager() { return economyManager; }

    /** 获取商店管理器 */
    public ShopManager getShopManager() { return shopManager; }

    /** 获取全息图管理器 */
    public HologramManager getHologramManager() { return hologramManager; }

    /** 获取交易管理器 */
    public TransactionManager getTransactionManager() { return transactionManager; }

    /** 获取每日限额管理器 */
    public DailyLimitManager getDailyLimitManager() { return dailyLimitManager; }

    /** 获取统计管理器 */
    public StatisticsManager getStatisticsManager() { return statisticsManager; }

    /** 获取商店锁管理器 */
    public ShopLockManager getShopLockManager() { return shopLockManager; }

    /** 获取封禁管理器 */
    public BanListManager getBanListManager() { return banListManager; }

    /** 获取价格限制管理器 */
    public PriceLimitManager getPriceLimitManager() { return priceLimitManager; }

    /**
     * Returns the rule service built in onEnable; it is null if startup aborted before that point.
     */
    public ShopRuleService getShopRuleService() { return shopRuleService; }

    /** 获取交互监听器 */
    public ShopInteractListener getShopInteractListener() { return shopInteractListener; }
}
