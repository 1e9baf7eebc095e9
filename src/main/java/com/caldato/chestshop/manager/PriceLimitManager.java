/*
 * Stores and applies admin-set price bounds for shop items, kept in two database tables: item
 * rules that match a stored template item or a whole Material, and enchantment tiers keyed by
 * enchantment and minimum level. initialize creates both tables and then calls loadAll, which
 * reads every row into in-memory lists and rebuilds two lookup indexes (Material to item rules,
 * enchantment key to a level-sorted TreeMap of tiers). resolve merges every item rule and
 * enchantment tier that an item hits into one PriceRange, keeping the highest lower bound and the
 * lowest upper bound; a negative value means that side is unbounded. The add and remove methods
 * write the database first and change the in-memory lists and indexes only when that write
 * succeeds.
 */
package com.caldato.chestshop.manager;

import com.caldato.chestshop.ChestShop;
import com.caldato.chestshop.database.DatabaseManager;
import com.caldato.chestshop.util.ItemUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

import pers.tany.yukinoaapi.interfacepart.serializer.ISerializer;

public class PriceLimitManager {

    /** 完整匹配：与模板物品相似（isSimilar，忽略数量） */
    public static final String MODE_EXACT = "EXACT";
    /** 类型匹配：只要求是同一物品类型 */
    public static final String MODE_TYPE = "TYPE";

    /** 价格未设置（无上/下限） */
    public static final double UNLIMITED = -1;

    /**
     * Source of the database manager, the language manager and the error, warning and info logging
     * used throughout.
     */
    private final ChestShop plugin;
    /**
     * Item rules in ascending id order: loadAll reads them ORDER BY id, and sortRules restores the
     * order after each add. Because it is copy-on-write, a loop over it works on a snapshot even
     * if another thread changes the list meanwhile.
     */
    private final List<PriceRule> rules = new CopyOnWriteArrayList<>();
    /** 物品类型 -> 规则，加速校验查找 */
    private final Map<Material, List<PriceRule>> index = new ConcurrentHashMap<>();

    /** 附魔限价规则：描述「某附魔达到某等级及以上时允许的价格区间」 */
    private final List<EnchantRule> enchantRules = new CopyOnWriteArrayList<>();

    /** 「任意附魔」的虚拟键：此类规则适用于所有携带附魔的物品 */
    public static final String ANY_ENCHANT = "*";

    /**
     * 附魔索引：附魔键 -> (等级 -> 规则)。等级用 TreeMap 的 floorEntry 做「向下取整」
     * 查询：Sharpness V 在没有更高梯队时落在 Sharpness III 规则区间内。随规则增删重建，运行时不查数据库。
     * 通过 volatile 引用整体交换保证读侧看到完整的索引。
     */
    private volatile Map<String, java.util.TreeMap<Integer, EnchantRule>> enchantIndex = Collections.emptyMap();

    /**
     * Does no database work; initialize must run before resolve or any add or remove method is
     * used.
     */
    public PriceLimitManager(ChestShop plugin) {
        this.plugin = plugin;
    }

    public void initialize() {
        // The tables must exist before loadAll's SELECT statements can run.
        createTable();
        loadAll();
    }

    private void createTable() {
        DatabaseManager db = plugin.getDataManager().getDatabaseManager();
        boolean mysql = db.isMySql();
        // Column syntax depends on the dialect. MySQL needs a separate PRIMARY KEY clause and an
        // engine and charset suffix. The other branch declares the auto-increment key inline and
        // adds no suffix.
        String idPk = mysql ? "INT NOT NULL AUTO_INCREMENT" : "INTEGER PRIMARY KEY AUTOINCREMENT";
        String idPkEnd = mysql ? ", PRIMARY KEY (id)" : "";
        String longText = mysql ? "LONGTEXT" : "TEXT";
        String dbl = mysql ? "DOUBLE" : "REAL";
        String bigint = mysql ? "BIGINT" : "INTEGER";
        String engine = mysql ? " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4" : "";
        // material holds Material.name(), and item_data holds the ItemUtil serialization of a
        // one-item copy of the template item.
        String sql = "CREATE TABLE IF NOT EXISTS price_limits ("
                + "id " + idPk + ", "
                + "match_mode TEXT NOT NULL, "
                + "material " + (mysql ? "VARCHAR(191)" : "TEXT") + " NOT NULL, "
                + "item_data " + longText + " NOT NULL, "
                // 上下限分别独立启用：-1 表示该侧不限
                + "min_price " + dbl + " NOT NULL DEFAULT -1, "
                + "max_price " + dbl + " NOT NULL DEFAULT -1, "
                + "added_by TEXT NOT NULL, "
                + "added_at " + bigint + " NOT NULL"
                + idPkEnd + ")" + engine;
        try (Connection conn = db.getConnection(); Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
            try {
                // Given its own try block, so a failure to create this index is swallowed and does
                // not stop the enchantment table below from being created.
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_price_limit_material ON price_limits(material)");
            } catch (SQLException ignored) {
            }

            // enchant_key holds the lowercase key produced by enchantKey, or "*" for an
            // any-enchantment rule.
            stmt.execute("CREATE TABLE IF NOT EXISTS enchant_price_limits ("
                    + "id " + idPk + ", "
                    + "enchant_key VARCHAR(191) NOT NULL, "
                    + "enchant_level INTEGER NOT NULL, "
                    + "min_price " + dbl + " NOT NULL DEFAULT -1, "
                    + "max_price " + dbl + " NOT NULL DEFAULT -1, "
                    + "added_by TEXT NOT NULL, "
                    + "added_at " + bigint + " NOT NULL"
                    + idPkEnd + ")" + engine);
        } catch (SQLException e) {
            // The failure is only logged; loadAll still runs afterwards and reports its own query
            // errors.
            plugin.sendError("创建价格限制表失败: " + e.getMessage());
        }
    }

    /**
     * Reloads both rule sets from scratch and can be called again to reload. Each list is cleared
     * before its query, so a failed query leaves that set empty rather than stale.
     */
    public void loadAll() {
        rules.clear();
        // 收集需要清除的坏物品 ID，待查询的 ResultSet 与 Connection 关闭后再删除
        java.util.List<Integer> staleIds = new java.util.ArrayList<>();
        DatabaseManager db = plugin.getDataManager().getDatabaseManager();
        try (Connection conn = db.getConnection();
             PreparedStatement stmt = conn.prepareStatement("SELECT * FROM price_limits ORDER BY id ASC");
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                // 每行独立判定坏物品，不让一条限价记录阻断整张表加载
                if (collectMissing(rs, staleIds)) continue;
                // A row with an unknown Material yields null and is skipped, but unlike unreadable
                // rows it stays in the database.
                PriceRule rule = parseRow(rs);
                if (rule != null) rules.add(rule);
            }
        } catch (SQLException e) {
            plugin.sendError("加载价格限制列表失败: " + e.getMessage());
        }
        // 集中删除无法解析的坏记录
        for (int id : staleIds) deleteRow(id);
        // Rebuilt only after the list is complete, so the index reflects every row that was
        // accepted.
        rebuildIndex();

        // 附魔限价规则
        enchantRules.clear();
        try (Connection conn = db.getConnection();
             PreparedStatement stmt = conn.prepareStatement("SELECT * FROM enchant_price_limits ORDER BY id ASC");
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                // Enchantment rows carry no item data, so they get no validity check.
                // EnchantRule's constructor lowercases the key.
                enchantRules.add(new EnchantRule(rs.getInt("id"), rs.getString("enchant_key"),
                        rs.getInt("enchant_level"), rs.getDouble("min_price"), rs.getDouble("max_price"),
                        rs.getString("added_by"), rs.getLong("added_at")));
            }
        } catch (SQLException e) {
            plugin.sendError("加载附魔限价列表失败: " + e.getMessage());
        }
        rebuildEnchantIndex();

        // The counts are taken after unreadable rows were dropped, so they show the rules actually
        // in effect.
        plugin.sendMessage(plugin.getLanguageManager().getMessage("system.pricelimit-loaded", "count", String.valueOf(rules.size())));
        plugin.sendMessage(plugin.getLanguageManager().getMessage("system.enchantlimit-loaded", "count", String.valueOf(enchantRules.size())));
    }

    /** 每行独立判定是否为无法解析的坏物品；是则记录日志并收集 ID 待清理 */
    private boolean collectMissing(ResultSet rs, java.util.List<Integer> staleIds) throws SQLException {
        String data = rs.getString("item_data");
        boolean missing;
        try {
            // ISerializer.isMissingItem decides from the stored data alone whether it can no
            // longer be resolved to an item.
            missing = ISerializer.isMissingItem(data);
        } catch (NoSuchMethodError legacyYukinoa) {
            // 旧版 YukinoaAPI 缺少该方法时视为可解析，交由正常路径处理
            return false;
        }
        if (!missing) return false;
        int id = rs.getInt("id");
        // The removal is logged with the rule id and material name before the row is queued, so
        // the data being dropped is recorded.
        ISerializer.logRemovedItem(plugin,
                "价格限制 #" + id + "（" + rs.getString("material") + "）", data);
        staleIds.add(id);
        return true;
    }

    /** 从一行 ResultSet 解析出 PriceRule；坏物品已在 collectMissing 中完成判定 */
    private PriceRule parseRow(ResultSet rs) throws SQLException {
        String materialName = rs.getString("material");
        Material material;
        try {
            // Names are uppercased before Material.valueOf, so a name stored in lowercase still
            // resolves.
            material = Material.valueOf(materialName.toUpperCase());
        } catch (IllegalArgumentException e) {
            plugin.sendWarning("价格限制记录含无法识别的类型，已跳过: " + materialName);
            return null;
        }
        // Any stored mode other than TYPE, compared ignoring case, falls back to EXACT; this
        // includes null, since equalsIgnoreCase(null) is false.
        String mode = MODE_TYPE.equalsIgnoreCase(rs.getString("match_mode")) ? MODE_TYPE : MODE_EXACT;
        // The PriceRule constructor deserializes item_data at once, so the template is built once
        // at load time and not on each check.
        return new PriceRule(rs.getInt("id"), mode, material, rs.getString("item_data"),
                rs.getDouble("min_price"), rs.getDouble("max_price"),
                rs.getString("added_by"), rs.getLong("added_at"));
    }

    /**
     * Each bucket keeps the order of rules. The merge in resolve takes a max and a min, so the
     * result does not depend on this order.
     */
    private void rebuildIndex() {
        index.clear();
        for (PriceRule rule : rules) {
            index.computeIfAbsent(rule.getMaterial(), k -> new CopyOnWriteArrayList<>()).add(rule);
        }
    }

    /** 重建附魔索引：附魔键 -> (等级 -> 规则)，供运行时 floorEntry 向下取整查询 */
    private void rebuildEnchantIndex() {
        // If two rules share a key and a level, the later one in the list replaces the earlier one
        // in the TreeMap. addEnchantRule avoids this by updating the existing tier instead.
        Map<String, java.util.TreeMap<Integer, EnchantRule>> built = new HashMap<>();
        for (EnchantRule rule : enchantRules) {
            built.computeIfAbsent(rule.getEnchantKey(), k -> new java.util.TreeMap<>())
                    .put(rule.getLevel(), rule);
        }
        // 一次性整体替换，读侧无需加锁
        enchantIndex = built;
    }

    /**
     * 物品允许的「价格区间」。将所有命中的限制合并成同一区间：
     * 下限取各限制最大值（最高下限），上限取最小值（最紧上限）；合并后下限 ≤ 上限即表示可同时满足。
     */
    public static class PriceRange {

        /** 无任何限制的区间（双侧均不限） */
        public static final PriceRange UNRESTRICTED = new PriceRange(UNLIMITED, UNLIMITED);

        private final double min;
        private final double max;

        /**
         * Any negative value, not only UNLIMITED, leaves that side open; zero counts as a real
         * bound.
         */
        public PriceRange(double min, double max) {
            this.min = min;
            this.max = max;
        }

        public double getMin() { return min; }

        public double getMax() { return max; }

        public boolean hasMin() { return min >= 0; }

        public boolean hasMax() { return max >= 0; }

        public boolean isUnrestricted() { return !hasMin() && !hasMax(); }

        /** 下限高于上限——合并后的区间无法同时满足 */
        public boolean isContradictory() { return hasMin() && hasMax() && min > max; }

        /** 价格低于下限 */
        public boolean isBelowMin(double price) { return hasMin() && price < min; }

        /** 价格超过上限 */
        public boolean isAboveMax(double price) { return hasMax() && price > max; }

        /** 价格落在合法区间之外 */
        public boolean isViolated(double price) { return isBelowMin(price) || isAboveMax(price); }
    }

    /** 针对某物品的价格限制 */
    public static class PriceRule {

        private final int id;
        private final String matchMode;
        private final Material material;
        private final String itemData;
        /** 价格下限，{@link PriceLimitManager#UNLIMITED} 表示无下限 */
        private final double minPrice;
        /** 价格上限，{@link PriceLimitManager#UNLIMITED} 表示无上限 */
        private final double maxPrice;
        private final String addedBy;
        private final long addedAt;

        /**
         * The template deserialized once from itemData. If deserialization fails it is null: an
         * exact rule then never matches, and the display falls back to a plain one-item stack of
         * the material.
         */
        private final ItemStack cached;

        PriceRule(int id, String matchMode, Material material, String itemData,
                  double minPrice, double maxPrice, String addedBy, long addedAt) {
            this.id = id;
            this.matchMode = matchMode;
            this.material = material;
            this.itemData = itemData;
            this.minPrice = minPrice;
            this.maxPrice = maxPrice;
            this.addedBy = addedBy;
            this.addedAt = addedAt;
            this.cached = com.caldato.chestshop.util.ItemUtil.deserialize(itemData);
        }

        /**
         * 判断给定的物品是否命中本条规则
         *
         * <p>类型模式只比较类型；精确模式与缓存的模板物品做 isSimilar 比对（忽略数量），
         * 模板解析失败时不命中。
         */
        public boolean matches(ItemStack item) {
            // The Material check comes first and also covers null items, so type mode needs
            // nothing more than the early return below.
            if (item == null || item.getType() != material) return false;
            if (MODE_TYPE.equals(matchMode)) return true;
            if (cached == null) return false;
            // isSimilar compares everything except the stack amount, so stacks of 1 and 64 of the
            // same item both match.
            return cached.isSimilar(item);
        }

        /** 给管理员看的代表物品（一份克隆，绝不泄漏可变的缓存引用） */
        public ItemStack getDisplayItem() {
            // Cloned so that changes made by the caller cannot alter the template that matches()
            // uses.
            return cached != null ? cached.clone() : new ItemStack(material, 1);
        }

        /**
         * Returns the cached reference itself, not a copy; within this class only findSameTarget
         * calls it, and it only reads the item.
         */
        ItemStack getItemStack() { return cached; }

        public int getId() { return id; }

        public String getMatchMode() { return matchMode; }

        public Material getMaterial() { return material; }

        public String getItemData() { return itemData; }

        public double getMinPrice() { return minPrice; }

        public double getMaxPrice() { return maxPrice; }

        public String getAddedBy() { return addedBy; }

        public long getAddedAt() { return addedAt; }

        public boolean isTypeMode() { return MODE_TYPE.equals(matchMode); }
    }

    /**
     * 一条附魔限价规则：带 [enchantKey] 附魔达到 [level] 等级及以上的物品，价格被约束在
     * [minPrice, maxPrice] 区间内。附魔键为 [PriceLimitManager#ANY_ENCHANT] 时表示「任意附魔」。
     */
    public static class EnchantRule {

        private final int id;
        private final String enchantKey;
        private final int level;
        private final double minPrice;
        private final double maxPrice;
        private final String addedBy;
        private final long addedAt;

        EnchantRule(int id, String enchantKey, int level, double minPrice, double maxPrice,
                    String addedBy, long addedAt) {
            this.id = id;
            // 键统一存为小写
            this.enchantKey = enchantKey == null ? "" : enchantKey.toLowerCase(java.util.Locale.ROOT);
            this.level = level;
            this.minPrice = minPrice;
            this.maxPrice = maxPrice;
            this.addedBy = addedBy;
            this.addedAt = addedAt;
        }

        /** 解析为 Bukkit 附魔；「任意附魔」规则返回 null */
        public Enchantment getEnchantment() {
            // Looks the key up again on each call; the result can be null if this server has no
            // enchantment with that key.
            return isAnyEnchant() ? null : findEnchantment(enchantKey);
        }

        /** 供聊天/GUI 展示的附魔描述，如「minecraft:sharpness 3+」（{@code anyName} 为「任意附魔」的本地化说法） */
        public String describe(String anyName) {
            // For key "minecraft:sharpness" and level 3, this returns "minecraft:sharpness 3+".
            return (isAnyEnchant() ? anyName : enchantKey) + " " + level + "+";
        }

        /** 是否为「任意附魔」规则 */
        public boolean isAnyEnchant() { return ANY_ENCHANT.equals(enchantKey); }

        public int getId() { return id; }

        public String getEnchantKey() { return enchantKey; }

        public int getLevel() { return level; }

        public double getMinPrice() { return minPrice; }

        public double getMaxPrice() { return maxPrice; }

        public String getAddedBy() { return addedBy; }

        public long getAddedAt() { return addedAt; }
    }

    /**
     * 收集物品身上全部附魔（含附魔书的存储附魔）。同一附魔取较高等级。
     */
    public static Map<Enchantment, Integer> collectEnchants(ItemStack item) {
        // An item without meta returns an empty map, so it hits no enchantment tier.
        org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
        if (meta == null) return Collections.emptyMap();
        // Copied into a new HashMap so the merge below never writes into the map the meta
        // returned.
        Map<Enchantment, Integer> result = new HashMap<>(meta.getEnchants());
        if (meta instanceof org.bukkit.inventory.meta.EnchantmentStorageMeta) {
            for (Map.Entry<Enchantment, Integer> e :
                    ((org.bukkit.inventory.meta.EnchantmentStorageMeta) meta).getStoredEnchants().entrySet()) {
                // If both maps hold the same enchantment, the higher level wins: applied level 3
                // and stored level 5 give 5.
                result.merge(e.getKey(), e.getValue(), Math::max);
            }
        }
        return result;
    }

    /**
     * 附魔的稳定存储键，形如 {@code minecraft:sharpness}；
     * 不支持 NamespacedKey 时退回小写的旧版名称。
     */
    public static String enchantKey(Enchantment enchantment) {
        try {
            // NamespacedKey；toString 已是 namespace:key 形式
            return enchantment.getKey().toString().toLowerCase(java.util.Locale.ROOT);
        } catch (Throwable legacy) {
            // 无 NamespacedKey 时使用旧版名称
            return enchantment.getName().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /**
     * 由稳定存储键解析回 Bukkit 附魔；同时兼容旧版名称。
     * 接受不带命名空间的裸键（视为 {@code minecraft:}），便于命令输入省略命名空间。
     */
    public static Enchantment findEnchantment(String input) {
        if (input == null || input.isEmpty()) return null;
        String lower = input.toLowerCase(java.util.Locale.ROOT);
        // 1) 命名空间化键精确匹配（裸键补全为 minecraft: 命名空间）
        String full = lower.indexOf(':') >= 0 ? lower : "minecraft:" + lower;
        for (Enchantment enchantment : Enchantment.values()) {
            if (enchantment == null) continue;
            String key = enchantKey(enchantment);
            // Comparing against the plain lowercased input too lets keys that came from the
            // legacy-name fallback in enchantKey be found again.
            if (key.equals(full) || key.equals(lower)) return enchantment;
        }
        // 2) 兼容旧版名称（如 DAMAGE_ALL、ARROW_DAMAGE，不区分大小写）
        for (Enchantment enchantment : Enchantment.values()) {
            // The second pass compares the raw input with getName() ignoring case, so it runs only
            // when no key matched in the first pass.
            if (enchantment != null && enchantment.getName().equalsIgnoreCase(input)) return enchantment;
        }
        return null;
    }

    /**
     * 按序列化数据解析适用的价格区间，反序列化后交由 {@link #resolve(ItemStack)} 处理。
     *
     * @param itemData 为 null 或空时返回不限区间
     */
    public PriceRange resolveData(String itemData) {
        if (itemData == null || itemData.isEmpty()) return PriceRange.UNRESTRICTED;
        // If deserialization returns null, resolve also returns UNRESTRICTED.
        return resolve(com.caldato.chestshop.util.ItemUtil.deserialize(itemData));
    }

    /**
     * 解析某物品允许的价格区间，将所有命中的限制合并：下限取最大值（最高下限），上限取最小值（最紧上限）。
     *
     * <p>物品命中方式有两种，下限/上限各取「命中规则在其侧给出的最紧约束」：
     * <ul>
     *   <li>按物品类型命中（含精确变体与类型限制）；</li>
     *   <li>按附魔命中（仅当附魔达到所设等级）。各触发规则同样合并——Sharpness V 命中
     *       Sharpness III 规则时，其上下限一并生效。</li>
     * </ul>
     */
    public PriceRange resolve(ItemStack item) {
        if (item == null) return PriceRange.UNRESTRICTED;
        Material material = item.getType();
        // Air is never limited, so empty slots resolve to no bounds.
        if (material == Material.AIR) return PriceRange.UNRESTRICTED;
        double min = UNLIMITED, max = UNLIMITED;
        // hit records whether any rule or tier applied; if none did, the shared UNRESTRICTED
        // instance is returned instead of a new range.
        boolean hit = false;

        // 命中某条规则时，读取它在下/上限侧各给出的约束（未设置的一侧为 UNLIMITED，合并时被天然忽略），
        // 与当前合并区间取较严者
        List<PriceRule> bucket = index.get(material);
        if (bucket != null) {
            for (PriceRule rule : bucket) {
                if (!rule.matches(item)) continue;
                hit = true;
                // Example: rule A (min 10, max 100) and rule B (min 20, max -1) merge to min 20,
                // max 100.
                min = tighterMin(min, rule.getMinPrice());
                max = tighterMax(max, rule.getMaxPrice());
            }
        }

        // 附魔限制：遍历物品所有附魔，每条附魔用 floorEntry 向下取整到「不超过当前等级的最高梯队」
        Map<String, java.util.TreeMap<Integer, EnchantRule>> enchants = enchantIndex;
        if (!enchants.isEmpty() && item.hasItemMeta()) {
            // 「任意附魔」梯队与具体附魔梯队一并合并
            java.util.TreeMap<Integer, EnchantRule> anyLevels = enchants.get(ANY_ENCHANT);
            // Each enchantment is checked on its own, and any-enchantment tiers are looked up with
            // that enchantment's level. With any-tiers at 1 (max 500) and 5 (max 200), an item
            // with Unbreaking III and Sharpness V hits both tiers and ends with max 200.
            for (Map.Entry<Enchantment, Integer> e : collectEnchants(item).entrySet()) {
                int level = e.getValue();
                // With tiers at levels 3 and 7, level 5 falls back to tier 3, level 8 uses tier 7,
                // and level 2 finds no tier (null).
                EnchantRule specific = tierOf(enchants.get(enchantKey(e.getKey())), level);
                EnchantRule any = tierOf(anyLevels, level);
                if (specific != null) {
                    hit = true;
                    min = tighterMin(min, specific.getMinPrice());
                    max = tighterMax(max, specific.getMaxPrice());
                }
                // 「任意附魔」梯队：适用于所有带附魔的物品，一并并入并取较严者
                if (any != null) {
                    hit = true;
                    min = tighterMin(min, any.getMinPrice());
                    max = tighterMax(max, any.getMaxPrice());
                }
            }
        }

        return hit ? new PriceRange(min, max) : PriceRange.UNRESTRICTED;
    }

    /** 取某附魔梯队中「等级不超过 level 的最高等级」规则（向下取整）；无此梯队返回 null */
    private static EnchantRule tierOf(java.util.TreeMap<Integer, EnchantRule> levels, int level) {
        if (levels == null) return null;
        // floorEntry returns the entry with the greatest level that is at most the given level, or
        // null if every tier is higher.
        Map.Entry<Integer, EnchantRule> entry = levels.floorEntry(level);
        return entry == null ? null : entry.getValue();
    }

    /** 合并下限：任一侧未设置，则选用已设置的一侧；双侧均设置则取较大者 */
    private static double tighterMin(double current, double candidate) {
        // Example: current 10 and candidate 15 give 15; current -1 and candidate 15 give 15;
        // candidate -1 keeps the current value.
        if (candidate < 0) return current;          // 候选不限：保留当前
        if (current < 0) return candidate;          // 当前不限：采用候选
        return Math.max(current, candidate);
    }

    /** 合并上限：任一侧未设置，则选用已设置的一侧；双侧均设置则取较小者 */
    private static double tighterMax(double current, double candidate) {
        // Example: current 100 and candidate 80 give 80; current -1 and candidate 80 give 80;
        // candidate -1 keeps the current value.
        if (candidate < 0) return current;          // 候选不限：保留当前
        if (current < 0) return candidate;          // 当前不限：采用候选
        return Math.min(current, candidate);
    }

    /**
     * Returns null for a null or air item, a failed database write or a failed serialization;
     * otherwise an AddResult whose flag says whether an existing rule was updated.
     */
    public AddResult addRule(ItemStack item, String matchMode, double minPrice, double maxPrice, String operator) {
        if (item == null || item.getType() == Material.AIR) return null;
        String mode = MODE_TYPE.equalsIgnoreCase(matchMode) ? MODE_TYPE : MODE_EXACT;
        Material material = item.getType();
        // A null operator is recorded as CONSOLE.
        String addedBy = operator == null ? "CONSOLE" : operator;

        // 同一限制目标已存在则就地更新上下限：按「类型+匹配模式（+相似物品）」识别，
        // 避免对同一件东西重复添加时堆出冗余记录；仅数量不同时也视为同一目标
        PriceRule existing = findSameTarget(item, mode);
        if (existing != null) {
            // The database row is updated first, and only its min_price and max_price columns
            // change. If the update fails, nothing in memory changes.
            if (!updateRow(existing.getId(), minPrice, maxPrice)) return null;
            // The existing itemData is kept, so the stored template stays the first item added,
            // even though the new item only had to be similar to it.
            PriceRule updated = new PriceRule(existing.getId(), mode, material,
                    existing.getItemData(), minPrice, maxPrice, addedBy, System.currentTimeMillis());
            rules.remove(existing);
            rules.add(updated);
            // add() appends at the end, so the list is re-sorted to keep ascending id order, and
            // the index is rebuilt from that order.
            sortRules();
            rebuildIndex();
            return new AddResult(updated, true);
        }

        // Cloned and set to amount 1 so that the caller's stack is left unchanged and the stored
        // template does not depend on stack size.
        ItemStack base = item.clone();
        base.setAmount(1);
        String itemData = com.caldato.chestshop.util.ItemUtil.serialize(base);
        // An empty string from serialize is treated as a failure, and no row is written.
        if (itemData.isEmpty()) {
            plugin.sendError("价格限制物品序列化失败: " + material.name());
            return null;
        }
        long addedAt = System.currentTimeMillis();
        int id = insertRow(mode, material.name(), itemData, minPrice, maxPrice, addedBy, addedAt);
        // insertRow returns -1 both on a SQL error and when no generated key comes back.
        if (id < 0) return null;
        PriceRule rule = new PriceRule(id, mode, material, itemData, minPrice, maxPrice, addedBy, addedAt);
        rules.add(rule);
        sortRules();
        rebuildIndex();
        return new AddResult(rule, false);
    }

    /**
     * 查找与给定物品/模式指向同一限制目标的已有规则。类型模式只比类型与模式；
     * 精确模式先按类型缩小范围，再与规则缓存的模板物品做 isSimilar 比对。
     */
    private PriceRule findSameTarget(ItemStack item, String mode) {
        List<PriceRule> bucket = index.get(item.getType());
        if (bucket == null) return null;
        for (PriceRule rule : bucket) {
            // The mode must match, so a TYPE rule and EXACT rules for the same Material are
            // separate targets and can coexist.
            if (!rule.getMatchMode().equals(mode)) continue;
            // The first TYPE rule in the bucket is returned, so repeated type-mode adds for a
            // Material keep updating that one rule.
            if (MODE_TYPE.equals(mode)) return rule;
            ItemStack ruleItem = rule.getItemStack();
            if (ruleItem != null && ruleItem.isSimilar(item)) return rule;
        }
        return null;
    }

    /**
     * 移除指定 ID 的限制
     */
    public PriceRule removeRule(int id) {
        PriceRule target = null;
        for (PriceRule rule : rules) {
            if (rule.getId() == id) { target = rule; break; }
        }
        if (target == null) return null;
        // The database row is deleted first; if that fails, the rule stays in memory and null is
        // returned.
        if (!deleteRow(id)) return null;
        rules.remove(target);
        rebuildIndex();
        return target;
    }

    /**
     * Sorts a copy by id and then refills the list through clear and addAll.
     */
    private void sortRules() {
        List<PriceRule> sorted = new ArrayList<>(rules);
        sorted.sort((a, b) -> Integer.compare(a.getId(), b.getId()));
        rules.clear();
        rules.addAll(sorted);
    }

    private int insertRow(String mode, String materialName, String itemData, double minPrice, double maxPrice,
                          String addedBy, long addedAt) {
        String sql = "INSERT INTO price_limits(match_mode,material,item_data,min_price,max_price,added_by,added_at) VALUES(?,?,?,?,?,?,?)";
        DatabaseManager db = plugin.getDataManager().getDatabaseManager();
        try (Connection conn = db.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            stmt.setString(1, mode);
            stmt.setString(2, materialName);
            stmt.setString(3, itemData);
            stmt.setDouble(4, minPrice);
            stmt.setDouble(5, maxPrice);
            stmt.setString(6, addedBy);
            stmt.setLong(7, addedAt);
            stmt.executeUpdate();
            // The new auto-increment id is read from the generated keys and becomes the rule's id.
            try (java.sql.ResultSet keys = stmt.getGeneratedKeys()) {
                if (keys.next()) return keys.getInt(1);
            }
        } catch (SQLException e) {
            plugin.sendError("写入价格限制失败: " + e.getMessage());
        }
        return -1;
    }

    private boolean updateRow(int id, double minPrice, double maxPrice) {
        DatabaseManager db = plugin.getDataManager().getDatabaseManager();
        try (Connection conn = db.getConnection();
             PreparedStatement stmt = conn.prepareStatement("UPDATE price_limits SET min_price=?,max_price=? WHERE id=?")) {
            stmt.setDouble(1, minPrice);
            stmt.setDouble(2, maxPrice);
            stmt.setInt(3, id);
            // The number of affected rows is not checked; true means only that no SQLException was
            // thrown.
            stmt.executeUpdate();
            return true;
        } catch (SQLException e) {
            plugin.sendError("更新价格限制失败: " + e.getMessage());
            return false;
        }
    }

    private boolean deleteRow(int id) {
        DatabaseManager db = plugin.getDataManager().getDatabaseManager();
        try (Connection conn = db.getConnection();
             PreparedStatement stmt = conn.prepareStatement("DELETE FROM price_limits WHERE id=?")) {
            stmt.setInt(1, id);
            // As in updateRow, success means only that the statement ran without a SQLException.
            stmt.executeUpdate();
            return true;
        } catch (SQLException e) {
            plugin.sendError("删除价格限制失败: " + e.getMessage());
            return false;
        }
    }

    /** 新增附魔限价结果 */
    public static class EnchantAddResult {

        private final EnchantRule rule;
        private final boolean updated;

        EnchantAddResult(EnchantRule rule, boolean updated) {
            this.rule = rule;
            this.updated = updated;
        }

        public EnchantRule getRule() { return rule; }

        /** true 表示更新了已有规则，false 表示新建 */
        public boolean isUpdated() { return updated; }
    }

    /**
     * 新增或更新一条附魔限价规则。同一附魔键+等级已存在则就地更新上下限，避免对同一梯队堆出冗余记录；
     * 否则新建。{@code enchantment} 为 null 表示「任意附魔」规则。
     */
    public EnchantAddResult addEnchantRule(Enchantment enchantment, int level, double minPrice, double maxPrice, String operator) {
        // Levels below 1 are rejected with null; a level-1 tier already applies to every level of
        // its enchantment.
        if (level < 1) return null;
        // A null enchantment means an any-enchantment rule, stored under the "*" key.
        String key = enchantment == null ? ANY_ENCHANT : enchantKey(enchantment);
        String addedBy = operator == null ? "CONSOLE" : operator;
        long now = System.currentTimeMillis();

        // An exact level lookup, not a floor lookup: adding level 5 when only level 3 exists
        // creates a new tier.
        Map<Integer, EnchantRule> levels = enchantIndex.get(key);
        EnchantRule existing = levels == null ? null : levels.get(level);
        DatabaseManager db = plugin.getDataManager().getDatabaseManager();

        // Unlike addRule, this update also rewrites added_by and added_at in the database.
        if (existing != null) {
            try (Connection conn = db.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(
                         "UPDATE enchant_price_limits SET min_price=?,max_price=?,added_by=?,added_at=? WHERE id=?")) {
                stmt.setDouble(1, minPrice);
                stmt.setDouble(2, maxPrice);
                stmt.setString(3, addedBy);
                stmt.setLong(4, now);
                stmt.setInt(5, existing.getId());
                stmt.executeUpdate();
            } catch (SQLException e) {
                plugin.sendError("更新附魔限价失败: " + e.getMessage());
                return null;
            }
            EnchantRule updated = new EnchantRule(existing.getId(), key, level, minPrice, maxPrice, addedBy, now);
            // Replaces the rule at the same position, so the list order is unchanged.
            enchantRules.set(enchantRules.indexOf(existing), updated);
            rebuildEnchantIndex();
            return new EnchantAddResult(updated, true);
        }

        int id = -1;
        try (Connection conn = db.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                     "INSERT INTO enchant_price_limits(enchant_key,enchant_level,min_price,max_price,added_by,added_at) VALUES(?,?,?,?,?,?)",
                     Statement.RETURN_GENERATED_KEYS)) {
            stmt.setString(1, key);
            stmt.setInt(2, level);
            stmt.setDouble(3, minPrice);
            stmt.setDouble(4, maxPrice);
            stmt.setString(5, addedBy);
            stmt.setLong(6, now);
            stmt.executeUpdate();
            try (java.sql.ResultSet keys = stmt.getGeneratedKeys()) {
                if (keys.next()) id = keys.getInt(1);
            }
        } catch (SQLException e) {
            plugin.sendError("写入附魔限价失败: " + e.getMessage());
        }
        // id stays -1 if the insert threw or returned no key, and then nothing is added in memory.
        if (id < 0) return null;
        EnchantRule rule = new EnchantRule(id, key, level, minPrice, maxPrice, addedBy, now);
        enchantRules.add(rule);
        rebuildEnchantIndex();
        return new EnchantAddResult(rule, false);
    }

    /** 移除指定 ID 的附魔限价规则 */
    public EnchantRule removeEnchantRule(int id) {
        EnchantRule target = null;
        for (EnchantRule rule : enchantRules) {
            if (rule.getId() == id) { target = rule; break; }
        }
        if (target == null) return null;
        DatabaseManager db = plugin.getDataManager().getDatabaseManager();
        // The database row is removed first; on failure, null is returned and the in-memory rule
        // and index stay as they were.
        try (Connection conn = db.getConnection();
             PreparedStatement stmt = conn.prepareStatement("DELETE FROM enchant_price_limits WHERE id=?")) {
            stmt.setInt(1, id);
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.sendError("删除附魔限价失败: " + e.getMessage());
            return null;
        }
        enchantRules.remove(target);
        rebuildEnchantIndex();
        return target;
    }

    /** 新增或更新价格规则的结果 */
    public static class AddResult {

        private final PriceRule rule;
        private final boolean updated;

        AddResult(PriceRule rule, boolean updated) {
            this.rule = rule;
            this.updated = updated;
        }

        public PriceRule getRule() {
            return rule;
        }

        /** true 表示更新了已有限制，false 表示新建了限制 */
        public boolean isUpdated() {
            return updated;
        }
    }

    public List<PriceRule> getRules() {
        // Returns a read-only copy, so later changes to rules do not show through it.
        return Collections.unmodifiableList(new ArrayList<>(rules));
    }

    /**
     * Counts item rules only; enchantSize counts the enchantment tiers.
     */
    public int size() {
        return rules.size();
    }

    public boolean isEmpty() {
        // True only when both item rules and enchantment tiers are empty, unlike size(), which
        // counts item rules alone.
        return rules.isEmpty() && enchantRules.isEmpty();
    }

    public List<EnchantRule> getEnchantRules() {
        return Collections.unmodifiableList(new ArrayList<>(enchantRules));
    }

    public int enchantSize() {
        return enchantRules.size();
    }
}
