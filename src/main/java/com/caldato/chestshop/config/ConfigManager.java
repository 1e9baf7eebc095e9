/*
 * Reads config.yml into cached fields each time loadConfig runs and exposes them through getters.
 * Each section loader reads its keys with a default, then validateConfig checks the loaded values
 * and replaces out-of-range ones with defaults, logging a warning through the plugin. Validation
 * has to run after all loaders because some checks compare one field with another, such as
 * Price.Max against Price.Min. Until loadConfig has run, the object fields are null (earnBonusPrefix
 * is empty) and the numeric ones are zero, so callers must load before reading.
 */
package com.caldato.chestshop.config;

import com.caldato.chestshop.ChestShop;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;

import pers.tany.yukinoaapi.interfacepart.configuration.IConfig;

/**
 * 配置管理器
 * 
 * 负责加载和管理 config.yml 配置文件的所有设置项，并提供默认值回退、配置校验等功能
 *
 */
public class ConfigManager {

    /** 盈利上限硬顶：EarnLimit.DailyMax 不得超过此值 */
    public static final double EARN_LIMIT_CAP = 2.0e7;

    /**
     * Used both to locate the file when loading and to report warnings and errors.
     */
    private final ChestShop plugin;
    /**
     * Null until loadConfig runs; afterwards it holds either the loaded file or an empty
     * YamlConfiguration.
     */
    private YamlConfiguration config;

    /**
     * After loading this set always holds at least one material, because CHEST is added whenever
     * no valid entry remains.
     */
    private Set<Material> allowedContainers;
    /** 允许创建店铺的世界列表，为空表示所有世界均可 */
    private Set<String> allowedWorlds;
    private int shopLimit;
    private double createCost;
    private double dismantleCost;
    private double setPriceCost;
    private int dropThreshold;
    /**
     * After loadShopSettings this is always the upper-case string SAME_TYPE or SAME_NBT.
     */
    private String matchMode;

    /**
     * After validation minPrice is at least 0; maxPrice is reset to 1e8 when it is not greater
     * than minPrice.
     */
    private double minPrice;
    private double maxPrice;

    /**
     * Both timeouts are at least 5 after validation; lower values are reset to 15, not raised to
     * 5.
     */
    private int createInputTimeout;
    private int tradeInputTimeout;

    /**
     * Kept within 0 to 1 inclusive by validateConfig.
     */
    private double taxRate;
    private List<String> taxRecipients;

    /**
     * Stored lower-cased and not checked against any list of known types.
     */
    private String economyType;

    private boolean hopperRestock;
    private boolean hopperAllowExtract;
    /** 买入模式是否使用无限库存 */
    private boolean unlimitedStorageInBuyMode;
    private int hopperCheckInterval;
    private int hopperBatchSize;

    /**
     * Only the height offset is validated (it must not be negative); the X and Z offsets may be
     * any value.
     */
    private double hologramHeightOffset;
    private double hologramOffsetX;
    private double hologramOffsetZ;
    private boolean hologramShowStats;
    private boolean hologramShowDailyLimit;

    private boolean frameEnabled;
    private String frameProtectLore;
    /**
     * At least 20 after validation.
     */
    private int frameCheckInterval;
    private int frameCheckBatchSize;

    /** 待领物品过期时长 */
    private int pendingStorageExpireHours;

    private int leaderboardPageSize;
    private boolean leaderboardHideOp;

    /** 补货扫描半径（格） */
    private int restockRadius;

    /**
     * Never null after loading: a value that does not parse is replaced with 04:00.
     */
    private LocalTime dailyLimitResetTime;
    /**
     * 盈利每日上限
     * <p>取值范围 0 ~ {@link #EARN_LIMIT_CAP}。
     */
    private double sellEarnLimit;
    /**
     * 盈利上限豁免权限前缀。
     * <p>留空表示不启用豁免。
     */
    private String earnBonusPrefix = "";
    private int dataRetentionDays;

    /** 店铺空置锁定开关 */
    private boolean shopLockEnabled;
    /** BankPay 开关 */
    private boolean bankPayEnabled;
    /** 无访问天数阈值 */
    private int shopLockIdleDays;
    /** 检测任务间隔（tick） */
    private int shopLockCheckInterval;
    /** 每次处理批量 */
    private int shopLockBatchSize;

    /**
     * Only stores the plugin; loadConfig must be called before any getter returns meaningful
     * values.
     */
    public ConfigManager(ChestShop plugin) {
        this.plugin = plugin;
    }

    /**
     * 加载并解析 config.yml，包括所有配置项的读取与默认值赋值
     */
    public void loadConfig() {
        // When no configuration is returned, an empty YamlConfiguration is used so every loader
        // falls back to its own default.
        config = IConfig.loadConfig(plugin, "", "config");
        if (config == null) {
            plugin.sendError("配置文件加载失败，使用默认值");
            config = new YamlConfiguration();
        }

        // Each loader writes only its own fields, so their order does not matter; only
        // validateConfig must come last.
        loadContainers();
        loadAllowedWorlds();

        loadShopSettings();
        loadPriceSettings();
        loadTimeoutSettings();
        loadTaxSettings();
        loadEconomySettings();
        loadHopperSettings();
        loadHologramSettings();
        loadFrameSettings();
        loadPendingSettings();
        loadLeaderboardSettings();
        loadRestockSettings();
        loadDailyLimitSettings();
        loadDataCleanupSettings();
        loadShopLockSettings();

        // Read inline with a default of true and not validated.
        bankPayEnabled = config.getBoolean("BankPay.Enabled", true);

        // Runs after every loader because its checks read the values they set, and one check
        // depends on another's correction.
        validateConfig();
    }

    /** 解析允许的容器材质白名单，无效类型跳过并记录警告 */
    private void loadContainers() {
        // A fresh set on every load, so entries removed from the file do not survive a reload.
        allowedContainers = new HashSet<>();
        List<String> list = config.getStringList("Shop.AllowedContainers");
        // A missing or empty list yields exactly {CHEST}.
        if (list.isEmpty()) {
            allowedContainers.add(Material.CHEST);
            return;
        }
        for (String name : list) {
            try {
                // Names are upper-cased before lookup, so "chest" resolves to CHEST; an unknown
                // name makes valueOf throw and is only skipped. For example ["chest", "barrel2"]
                // gives {CHEST}.
                allowedContainers.add(Material.valueOf(name.toUpperCase()));
            } catch (IllegalArgumentException ex) {
                plugin.sendWarning("无效容器类型：" + name + "，已跳过");
            }
        }
        // Covers the case where the list had entries but none was a valid material.
        if (allowedContainers.isEmpty()) {
            allowedContainers.add(Material.CHEST);
        }
    }

    /** 加载允许创建店铺的世界列表，空集合表示所有世界均可 */
    private void loadAllowedWorlds() {
        // A LinkedHashSet keeps the file order and drops duplicates once names are trimmed, so
        // "world" and " world " become one entry.
        allowedWorlds = new LinkedHashSet<>();
        for (String w : config.getStringList("Shop.AllowedWorlds")) {
            // Null or blank entries are dropped; if all entries are dropped the set stays empty,
            // which isWorldAllowed treats as every world allowed.
            if (w != null && !w.trim().isEmpty()) {
                allowedWorlds.add(w.trim());
            }
        }
    }

    /** 加载店铺基础参数（数量上限、费用、匹配模式等） */
    private void loadShopSettings() {
        shopLimit = config.getInt("Shop.Limit", 10);
        createCost = config.getDouble("Shop.CreateCost", 0.0);
        dismantleCost = config.getDouble("Shop.DismantleCost", 0.0);
        setPriceCost = config.getDouble("Shop.SetPriceCost", 0.0);
        dropThreshold = config.getInt("Shop.DropThreshold", 54);
        // Upper-casing first means "same_nbt" is accepted as SAME_NBT.
        matchMode = config.getString("Shop.MatchMode", "SAME_TYPE").toUpperCase();
        // Any other value, such as "EXACT", is replaced with SAME_TYPE and a warning is logged.
        if (!matchMode.equals("SAME_TYPE") && !matchMode.equals("SAME_NBT")) {
            plugin.sendWarning("MatchMode 无效值，已重置为 SAME_TYPE");
            matchMode = "SAME_TYPE";
        }
    }

    /** 加载价格范围（最低/最高价格限制） */
    private void loadPriceSettings() {
        minPrice = config.getDouble("Price.Min", 0.0);
        // Not checked here; validateConfig compares it with minPrice afterwards.
        maxPrice = config.getDouble("Price.Max", 100000000.0);
    }

    /** 加载输入超时（创建/交易） */
    private void loadTimeoutSettings() {
        createInputTimeout = config.getInt("Timeout.Create", 15);
        tradeInputTimeout = config.getInt("Timeout.Trade", 15);
    }

    /** 加载店铺税种配置（税率及收税对象名称列表） */
    private void loadTaxSettings() {
        taxRate = config.getDouble("Tax.Rate", 0.0);
        // Copied into a new ArrayList, so the returned list is separate from the
        // YamlConfiguration's internal data.
        taxRecipients = new ArrayList<>(config.getStringList("Tax.Recipients"));
    }

    /** 加载经济系统类型（Vault 或其他支持的插件） */
    private void loadEconomySettings() {
        economyType = config.getString("Economy.Type", "Vault").toLowerCase();
    }

    /** 加载漏斗自动输入/提取的开关与间隔参数 */
    private void loadHopperSettings() {
        hopperRestock = config.getBoolean("Hopper.Restock", true);
        hopperAllowExtract = config.getBoolean("Hopper.AllowExtract", false);
        unlimitedStorageInBuyMode = config.getBoolean("Hopper.UnlimitedStorageInBuyMode", false);
        hopperCheckInterval = config.getInt("Hopper.CheckInterval", 20);
        hopperBatchSize = config.getInt("Hopper.BatchSize", 10);
    }

    /** 加载全息文字悬浮显示的偏移量与展示开关 */
    private void loadHologramSettings() {
        hologramHeightOffset = config.getDouble("Hologram.HeightOffset", 1.5);
        hologramOffsetX = config.getDouble("Hologram.OffsetX", 0.0);
        hologramOffsetZ = config.getDouble("Hologram.OffsetZ", 0.0);
        hologramShowStats = config.getBoolean("Hologram.ShowStats", true);
        hologramShowDailyLimit = config.getBoolean("Hologram.ShowDailyLimit", true);
    }

    /** 加载展示框保护设置与巡查间隔参数 */
    private void loadFrameSettings() {
        frameEnabled = config.getBoolean("Frame.Enabled", true);
        frameProtectLore = config.getString("Frame.ProtectLore", "§8[ChestShop]");
        frameCheckInterval = config.getInt("Frame.CheckInterval", 200);
        frameCheckBatchSize = config.getInt("Frame.CheckBatchSize", 20);
    }

    /** 加载待领物品自动过期的时间阈值 */
    private void loadPendingSettings() {
        // The key read is PendingStorage.ExpireCount, and values below 1 are later reset to 24.
        pendingStorageExpireHours = config.getInt("PendingStorage.ExpireCount", 24);
    }

    /** 加载排行榜每页条数与是否隐藏管理员 */
    private void loadLeaderboardSettings() {
        leaderboardPageSize = config.getInt("Leaderboard.PageSize", 10);
        leaderboardHideOp = config.getBoolean("Leaderboard.HideOp", false);
    }

    /** 加载补货扫描半径 */
    private void loadRestockSettings() {
        restockRadius = config.getInt("Restock.Radius", 16);
    }

    /** 加载每日限额重置时间与收益上限 */
    private void loadDailyLimitSettings() {
        // The pattern HH:mm needs two-digit hours, so "4:00" falls back to 04:00 while "23:30"
        // parses. The clamp below turns 3e7 into 2e7 and -5 into 0.
        String resetStr = config.getString("DailyLimit.ResetTime", "04:00");
        try {
            // The catch below takes any Exception, so a parse failure and a null string both lead
            // to the 04:00 fallback.
            dailyLimitResetTime = LocalTime.parse(resetStr, DateTimeFormatter.ofPattern("HH:mm"));
        } catch (Exception ex) {
            plugin.sendWarning("DailyLimit.ResetTime 格式无效（期望 HH:mm），已重置为 04:00");
            dailyLimitResetTime = LocalTime.of(4, 0);
        }
        // EarnLimit.DailyMax：限制在 0 ~ 2e7 之间
        sellEarnLimit = Math.max(0.0, Math.min(EARN_LIMIT_CAP,
                config.getDouble("EarnLimit.DailyMax", 0.0)));
        // EarnLimit.BonusPermission：留空（""）等同于不启用豁免
        String bonusPrefix = config.getString("EarnLimit.BonusPermission", "");
        // Trimming turns "  shop.bonus " into "shop.bonus", and a whitespace-only value becomes
        // "", meaning no exemption.
        earnBonusPrefix = (bonusPrefix == null) ? "" : bonusPrefix.trim();
    }

    /** 加载数据保留天数 */
    private void loadDataCleanupSettings() {
        dataRetentionDays = config.getInt("DataCleanup.RetentionDays", 15);
    }

    /** 加载店铺空置锁定配置 */
    private void loadShopLockSettings() {
        // Enabled by default; the three numeric settings are bounded later in validateConfig.
        shopLockEnabled = config.getBoolean("ShopLock.Enabled", true);
        shopLockIdleDays = config.getInt("ShopLock.IdleDays", 3);
        shopLockCheckInterval = config.getInt("ShopLock.CheckInterval", 1200);
        shopLockBatchSize = config.getInt("ShopLock.BatchSize", 30);
    }

    /** 对所有已加载的配置值进行合法性校验，非法值回退到默认值并记录警告 */
    private void validateConfig() {
        // Each failed check resets the field to the same default its loader uses, not to the
        // boundary value: Shop.Limit 0 becomes 10, not 1.
        if (shopLimit < 1) {
            plugin.sendWarning("Shop.Limit<1，已重置为10");
            shopLimit = 10;
        }
        if (createCost < 0) {
            plugin.sendWarning("Shop.CreateCost<0，已重置为0");
            createCost = 0;
        }
        if (dismantleCost < 0) {
            plugin.sendWarning("Shop.DismantleCost<0，已重置为0");
            dismantleCost = 0;
        }
        if (setPriceCost < 0) {
            plugin.sendWarning("Shop.SetPriceCost<0，已重置为0");
            setPriceCost = 0;
        }
        // A threshold of 0 is allowed; only negative values are reset to 54.
        if (dropThreshold < 0) {
            plugin.sendWarning("Shop.DropThreshold<0，已重置为54");
            dropThreshold = 54;
        }
        // minPrice is corrected before maxPrice is compared with it. For example Min -5 and Max 0
        // first give min 0, then 0 <= 0 resets max to 1e8.
        if (minPrice < 0) {
            plugin.sendWarning("Price.Min<0，已重置为0");
            minPrice = 0;
        }
        if (maxPrice <= minPrice) {
            plugin.sendWarning("Price.Max<=Min，已重置为1e8");
            maxPrice = 100000000.0;
        }
        if (createInputTimeout < 5) {
            plugin.sendWarning("Timeout.Create<5，已重置为15");
            createInputTimeout = 15;
        }
        if (tradeInputTimeout < 5) {
            plugin.sendWarning("Timeout.Trade<5，已重置为15");
            tradeInputTimeout = 15;
        }
        // Both ends are inclusive, so 1.0 is kept while 1.5 or -0.1 resets to 0.
        if (taxRate < 0.0 || taxRate > 1.0) {
            plugin.sendWarning("Tax.Rate超出0~1，已重置为0");
            taxRate = 0.0;
        }
        if (hopperCheckInterval < 1) {
            plugin.sendWarning("Hopper.CheckInterval<1，已重置为20");
            hopperCheckInterval = 20;
        }
        if (hopperBatchSize < 1) {
            plugin.sendWarning("Hopper.BatchSize<1，已重置为10");
            hopperBatchSize = 10;
        }
        // Zero is allowed here; only negative heights fall back to 1.5.
        if (hologramHeightOffset < 0) {
            plugin.sendWarning("Hologram.HeightOffset<0，已重置为1.5");
            hologramHeightOffset = 1.5;
        }
        // The lower bound here is 20 rather than 1, and a value such as 10 jumps to 200.
        if (frameCheckInterval < 20) {
            plugin.sendWarning("Frame.CheckInterval<20，已重置为200");
            frameCheckInterval = 200;
        }
        if (frameCheckBatchSize < 1) {
            plugin.sendWarning("Frame.CheckBatchSize<1，已重置为20");
            frameCheckBatchSize = 20;
        }
        if (pendingStorageExpireHours < 1) {
            plugin.sendWarning("PendingStorage.ExpireCount<1，已重置为24");
            pendingStorageExpireHours = 24;
        }
        if (leaderboardPageSize < 1) {
            plugin.sendWarning("Leaderboard.PageSize<1，已重置为10");
            leaderboardPageSize = 10;
        }
        if (restockRadius < 1) {
            plugin.sendWarning("Restock.Radius<1，已重置为16");
            restockRadius = 16;
        }
        if (dataRetentionDays < 1) {
            plugin.sendWarning("DataCleanup.RetentionDays<1，已重置为15");
            dataRetentionDays = 15;
        }
        if (shopLockIdleDays < 1) {
            plugin.sendWarning("ShopLock.IdleDays<1，已重置为3");
            shopLockIdleDays = 3;
        }
        // The lower bound is 200, so a value of 199 becomes 1200.
        if (shopLockCheckInterval < 200) {
            plugin.sendWarning("ShopLock.CheckInterval<200，已重置为1200");
            shopLockCheckInterval = 1200;
        }
        if (shopLockBatchSize < 1) {
            plugin.sendWarning("ShopLock.BatchSize<1，已重置为30");
            shopLockBatchSize = 30;
        }
    }

    // ===== Getter方法 =====

    public Set<Material> getAllowedContainers() { return allowedContainers; }

    /** 获取允许创建店铺的世界列表，为空表示所有世界均可 */
    public Set<String> getAllowedWorlds() { return allowedWorlds; }

    /** 判断指定世界是否允许创建店铺 */
    public boolean isWorldAllowed(String worldName) {
        // An empty set allows every world. Otherwise the name must match an entry exactly,
        // including case, after the entries were trimmed at load.
        return allowedWorlds.isEmpty() || allowedWorlds.contains(worldName);
    }
    public int getShopLimit() { return shopLimit; }
    public double getCreateCost() { return createCost; }
    public double getDismantleCost() { return dismantleCost; }
    public double getSetPriceCost() { return setPriceCost; }
    public int getDropThreshold() { return dropThreshold; }
    /**
     * Always SAME_TYPE or SAME_NBT once loaded.
     */
    public String getMatchMode() { return matchMode; }
    public double getMinPrice() { return minPrice; }
    /**
     * Always greater than getMinPrice unless Price.Min is 1e8 or more.
     */
    public double getMaxPrice() { return maxPrice; }
    public int getCreateInputTimeout() { return createInputTimeout; }
    public int getTradeInputTimeout() { return tradeInputTimeout; }
    public double getTaxRate() { return taxRate; }

    /**
     * 获取每日卖出盈利上限
     *
     * @return 盈利上限金额
     */
    public double getSellEarnLimit() { return sellEarnLimit; }

    /**
     * 获取盈利上限豁免权限前缀（EarnLimit.BonusPermission）。
     * <p>留空或未配置返回空字符串。
     *
     * @return 权限前缀（去首尾空格后），未启用返回空串
     */
    public String getEarnBonusPrefix() { return earnBonusPrefix; }
    /**
     * Returns the list field itself, so changes made by a caller stay in this manager until the
     * next load.
     */
    public List<String> getTaxRecipients() { return taxRecipients; }
    /**
     * Always lower case, for example "Vault" is returned as "vault".
     */
    public String getEconomyType() { return economyType; }
    public boolean isHopperRestock() { return hopperRestock; }
    public boolean isHopperAllowExtract() { return hopperAllowExtract; }
    /** 买入模式是否使用无限库存 */
    public boolean isUnlimitedStorageInBuyMode() { return unlimitedStorageInBuyMode; }
    public int getHopperCheckInterval() { return hopperCheckInterval; }
    public int getHopperBatchSize() { return hopperBatchSize; }
    public double getHologramHeightOffset() { return hologramHeightOffset; }
    public double getHologramOffsetX() { return hologramOffsetX; }
    public double getHologramOffsetZ() { return hologramOffsetZ; }
    public boolean isHologramShowStats() { return hologramShowStats; }
    public boolean isHologramShowDailyLimit() { return hologramShowDailyLimit; }
    public boolean isFrameEnabled() { return frameEnabled; }
    public String getFrameProtectLore() { return frameProtectLore; }
    public int getFrameCheckInterval() { return frameCheckInterval; }
    public int getFrameCheckBatchSize() { return frameCheckBatchSize; }
    /**
     * Read from PendingStorage.ExpireCount and always at least 1 after loading.
     */
    public int getPendingStorageExpireHours() { return pendingStorageExpireHours; }
    public int getLeaderboardPageSize() { return leaderboardPageSize; }
    public boolean isLeaderboardHideOp() { return leaderboardHideOp; }
    public int getRestockRadius() { return restockRadius; }
    /**
     * Never null after loadConfig, since parse failures fall back to 04:00.
     */
    public LocalTime getDailyLimitResetTime() { return dailyLimitResetTime; }
    public int getDataRetentionDays() { return dataRetentionDays; }
    /**
     * 空置锁定功能开关
     *
     * @return true 启用锁定
     */
    public boolean isShopLockEnabled() { return shopLockEnabled; }

    /**
     * BankPay 开关（BankPay.Enabled）。
     *
     * @return true 启用 BankPay
     */
    public boolean isBankPayEnabled() { return bankPayEnabled; }

    /**
     * 空置锁定判定天数
     *
     * @return 天数阈值
     */
    public int getShopLockIdleDays() { return shopLockIdleDays; }

    /**
     * 空置锁定检测间隔 tick
     *
     * @return tick 数
     */
    public int getShopLockCheckInterval() { return shopLockCheckInterval; }

    /**
     * 空置锁定每次处理批量
     *
     * @return 上限
     */
    public int getShopLockBatchSize() { return shopLockBatchSize; }

    /**
     * 获取底层 YamlConfiguration 对象
     * 
     * @return YamlConfiguration 实例
     */
    public YamlConfiguration getConfig() {
        // Gives access to keys that no loader caches. After a failed load this is the empty
        // fallback configuration.
        return config;
    }

    /**
     * 判断指定容器类型是否在允许列表中
     */
    public boolean isAllowedContainer(Material m) {
        // Uses exact Material equality against a set that always contains at least one entry after
        // loading.
        return allowedContainers.contains(m);
    }
}
