/*
 * Keeps a list of banned items both in the banned_items table and in memory, and answers whether a
 * given stack is banned. initialize creates the table and then calls loadAll. loadAll reads rows
 * in id order, deletes rows whose serialized item ISerializer reports as missing, skips rows with
 * unknown materials and rebuilds two lookup indexes from the surviving entries. isBanned answers
 * from those indexes, while findMatch scans the entry list itself. addBan and removeBan change the
 * database first, touch memory only after that succeeds, and then rebuild both indexes from the
 * entry list.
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

import pers.tany.yukinoaapi.interfacepart.serializer.ISerializer;

/**
 * 禁售物品清单管理器
 * <p>
 * 维护禁售物品清单。两种匹配模式：
 * <ul>
 *   <li>{@code EXACT} - 同材质并且 {@link ItemStack#isSimilar(ItemStack)} 精确匹配</li>
 *   <li>{@code TYPE}  - 只按材质匹配，命中此材质的任何物品都视为禁售</li>
 * </ul>
 * 清单常驻内存，通过 {@link #loadAll()} 从数据库加载；增删时同步写库并更新内存。
 */
public class BanListManager {

    /**
     * These strings are stored verbatim in match_mode; any other stored or requested mode value is
     * treated as EXACT when a row is parsed or a ban is added.
     */
    public static final String MODE_EXACT = "EXACT";
    public static final String MODE_TYPE = "TYPE";

    private final ChestShop plugin;

    // 全量清单（按 ID 顺序）
    private final List<BanEntry> entries = new CopyOnWriteArrayList<>();

    // TYPE 模式索引：材质集合，命中即禁售
    private final Set<Material> typeBans = ConcurrentHashMap.newKeySet();
    // EXACT 模式索引：按材质分组，减少 isSimilar 比较次数
    private final Map<Material, List<ItemStack>> exactBans = new ConcurrentHashMap<>();

    public BanListManager(ChestShop plugin) {
        this.plugin = plugin;
    }

    /** 初始化：建表 + 加载 */
    public void initialize() {
        // The table must exist before loadAll queries it; a failed create is only logged, so
        // loadAll would then log its own failure and end with an empty list.
        createTable();
        loadAll();
    }

    private void createTable() {
        DatabaseManager db = plugin.getDataManager().getDatabaseManager();
        boolean mysql = db.isMySql();
        // MySQL needs AUTO_INCREMENT plus a separate PRIMARY KEY clause appended at the end of the
        // column list, while SQLite declares the key inline, so idPkEnd is empty there.
        String idPk = mysql ? "INT NOT NULL AUTO_INCREMENT" : "INTEGER PRIMARY KEY AUTOINCREMENT";
        String idPkEnd = mysql ? ", PRIMARY KEY (id)" : "";
        String longText = mysql ? "LONGTEXT" : "TEXT";
        String bigint = mysql ? "BIGINT" : "INTEGER";
        String engine = mysql ? " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4" : "";

        String sql = "CREATE TABLE IF NOT EXISTS banned_items ("
                + "id " + idPk + ", "
                + "match_mode TEXT NOT NULL, "
                + "material " + (mysql ? "VARCHAR(191)" : "TEXT") + " NOT NULL, "
                + "item_data " + longText + " NOT NULL, "
                + "added_by TEXT NOT NULL, "
                + "added_at " + bigint + " NOT NULL"
                + idPkEnd
                + ")" + engine;
        try (Connection conn = db.getConnection(); Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
            // 按材质查询的索引
            try {
                // Failure here is swallowed on its own so a missing index never aborts table
                // setup; lookups by material still work without it.
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_banned_material ON banned_items(material)");
            } catch (SQLException ignored) {
                // 部分 MySQL 版本不支持 IF NOT EXISTS 建索引，忽略即可
            }
        } catch (SQLException e) {
            // Errors are logged, not thrown, so initialize goes on to loadAll regardless.
            plugin.sendError("创建禁售物品表失败: " + e.getMessage());
        }
    }

    /** 从数据库加载全部清单并重建内存索引 */
    public void loadAll() {
        // Cleared before the query runs, so if the query fails the list holds only the rows read
        // before the failure, and the indexes are rebuilt to match.
        entries.clear();
        // 已失效物品的行先收集，遍历结束后再删除
        List<Integer> staleIds = new ArrayList<>();
        DatabaseManager db = plugin.getDataManager().getDatabaseManager();
        try (Connection conn = db.getConnection();
             PreparedStatement stmt = conn.prepareStatement("SELECT * FROM banned_items ORDER BY id ASC");
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                // Stale rows are skipped here and never reach parseRow.
                if (collectMissing(rs, staleIds)) continue;
                BanEntry entry = parseRow(rs);
                if (entry != null) entries.add(entry);
            }
        } catch (SQLException e) {
            plugin.sendError("加载禁售物品列表失败: " + e.getMessage());
        }
        // 清理残留行
        for (int id : staleIds) deleteRow(id);
        // Runs after the stale rows are deleted, each through its own connection once the query's
        // result set and connection have closed; the indexes cover only entries that parsed.
        rebuildIndex();
        // The reported count excludes stale rows and rows skipped for an unknown material.
        plugin.sendMessage(plugin.getLanguageManager().getMessage("system.banlist-loaded",
                "count", String.valueOf(entries.size())));
    }

    /**
     * 检测当前行的物品是否在本服已不可用，是的话收集其 ID 以待删除
     *
     * @return 是否已收集需清理的行
     */
    private boolean collectMissing(ResultSet rs, List<Integer> staleIds) throws SQLException {
        String data = rs.getString("item_data");
        try {
            // If the installed ISerializer lacks isMissingItem, the NoSuchMethodError is caught
            // and the row is treated as present, so nothing is deleted.
            if (!ISerializer.isMissingItem(data)) return false;
        } catch (NoSuchMethodError ignored) {
            // 旧版 API 未提供该方法时不做清理检测
            return false;
        }
        int id = rs.getInt("id");
        ISerializer.logRemovedItem(plugin, "禁售物品 #" + id + "（" + rs.getString("material") + "）", data);
        // The id is collected rather than deleted now because the result set is still open on this
        // connection.
        staleIds.add(id);
        return true;
    }

    /** 将一行结果解析为 BanEntry；材质无法识别的条目跳过返回 null */
    private BanEntry parseRow(ResultSet rs) throws SQLException {
        String materialName = rs.getString("material");
        Material material;
        try {
            // Upper-casing lets a stored name such as diamond_sword resolve to DIAMOND_SWORD; an
            // unknown name logs a warning and returns null, and the row is left in the table.
            material = Material.valueOf(materialName.toUpperCase());
        } catch (IllegalArgumentException invalid) {
            plugin.sendWarning("禁售物品记录含无法识别的类型，已跳过: " + materialName);
            return null;
        }
        // Only TYPE in any letter case selects type mode; EXACT, null or any other value becomes
        // EXACT.
        String mode = MODE_TYPE.equalsIgnoreCase(rs.getString("match_mode")) ? MODE_TYPE : MODE_EXACT;
        return new BanEntry(rs.getInt("id"), mode, material, rs.getString("item_data"),
                rs.getString("added_by"), rs.getLong("added_at"));
    }

    /** 依据内存清单重建 TYPE/EXACT 索引 */
    private void rebuildIndex() {
        // Both indexes are cleared and refilled from the whole entry list on every call, so they
        // never keep an entry that was removed from it.
        typeBans.clear();
        exactBans.clear();
        for (BanEntry entry : entries) {
            if (MODE_TYPE.equals(entry.getMatchMode())) {
                typeBans.add(entry.getMaterial());
            } else {
                ItemStack template = entry.getItemStack();
                // An EXACT entry whose data did not deserialize has a null template and is left
                // out, so isBanned never matches it.
                if (template == null) continue;
                // Templates are grouped by material so isBanned only compares stacks of the item's
                // own type.
                exactBans.computeIfAbsent(entry.getMaterial(), k -> new CopyOnWriteArrayList<>()).add(template);
            }
        }
    }

    /** 判断物品是否被禁售（热路径：命中 TYPE 或 EXACT 即返回 true） */
    public boolean isBanned(ItemStack item) {
        // Null and AIR are never banned.
        if (item == null) return false;
        Material material = item.getType();
        if (material == Material.AIR) return false;
        // TYPE bans are checked first because a set lookup is cheaper than isSimilar comparisons.
        if (typeBans.contains(material)) return true;
        List<ItemStack> candidates = exactBans.get(material);
        if (candidates == null) return false;
        for (ItemStack template : candidates) {
            // isSimilar ignores stack size, so a stack of 64 matches a template saved with amount
            // 1.
            if (template.isSimilar(item)) return true;
        }
        return false;
    }

    /** 判断序列化的物品数据是否被禁售 */
    public boolean isBannedData(String itemData) {
        if (itemData == null || itemData.isEmpty()) return false;
        // If deserialize returns null for the data, isBanned reports false.
        return isBanned(ItemUtil.deserialize(itemData));
    }

    /** 查找命中的禁售条目，未命中返回 null */
    public BanEntry findMatch(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return null;
        // Walks every entry in id order and returns the first hit, so when a TYPE and an EXACT
        // entry both cover an item, the one with the lower id is returned.
        for (BanEntry entry : entries) {
            if (entry.matches(item)) return entry;
        }
        return null;
    }

    /**
     * 添加禁售条目。已被现有规则覆盖时返回 null（防重复）。
     *
     * @param item       用于推断材质与 EXACT 模板的物品
     * @param matchMode  MODE_EXACT 或 MODE_TYPE
     * @param operator   操作者
     * @return 新增的条目；已存在或失败返回 null
     */
    public BanEntry addBan(ItemStack item, String matchMode, String operator) {
        if (item == null || item.getType() == Material.AIR) return null;
        // The mode is normalized the same way parseRow does, so what is stored always reads back
        // as the same mode.
        String mode = MODE_TYPE.equalsIgnoreCase(matchMode) ? MODE_TYPE : MODE_EXACT;
        Material material = item.getType();

        // 防重复：TYPE 同材质已存在；EXACT 命中任意同类模板
        if (MODE_TYPE.equals(mode)) {
            // A new TYPE ban is refused only if the material is already type-banned; existing
            // EXACT entries for that material stay alongside it.
            if (typeBans.contains(material)) return null;
        } else {
            // A new EXACT ban is refused when a TYPE ban already covers the material or an
            // existing template isSimilar to the item.
            if (typeBans.contains(material)) return null;
            List<ItemStack> candidates = exactBans.get(material);
            if (candidates != null) {
                for (ItemStack template : candidates) {
                    if (template.isSimilar(item)) return null;
                }
            }
        }

        // 模板统一为 1 个，保证 EXACT 比较不受数量影响
        ItemStack template = item.clone();
        // The amount is set on the clone, so the caller's stack keeps its own amount.
        template.setAmount(1);
        String itemData = ItemUtil.serialize(template);
        // An empty serialized string is taken as failure, and nothing is written.
        if (itemData.isEmpty()) {
            plugin.sendError("禁售物品序列化失败: " + material.name());
            return null;
        }

        long now = System.currentTimeMillis();
        // A null operator is recorded as CONSOLE in both the row and the entry.
        int id = insertRow(mode, material.name(), itemData, operator == null ? "CONSOLE" : operator, now);
        // insertRow returns -1 on any failure; memory is then left unchanged, so it never holds an
        // entry without a row.
        if (id < 0) return null;

        BanEntry entry = new BanEntry(id, mode, material, itemData,
                operator == null ? "CONSOLE" : operator, now);
        entries.add(entry);
        // A full rebuild rather than an incremental update keeps both indexes derived only from
        // entries.
        rebuildIndex();
        return entry;
    }

    /**
     * 移除禁售条目（按 ID），DB + 内存同步
     *
     * @return 被移除的条目；不存在返回 null
     */
    public BanEntry removeBan(int id) {
        BanEntry target = null;
        // Linear search by id; the list is small and is iterated over a snapshot.
        for (BanEntry entry : entries) {
            if (entry.getId() == id) {
                target = entry;
                break;
            }
        }
        if (target == null) return null;
        // The row is deleted before the in-memory entry; if the delete throws, the entry stays
        // listed and null is returned, just as for an unknown id.
        if (!deleteRow(id)) return null;
        entries.remove(target);
        rebuildIndex();
        return target;
    }

    /**
     * Returns the database-generated id of the new row, or -1 when the insert fails or the driver
     * returns no generated key.
     */
    private int insertRow(String mode, String materialName, String itemData, String addedBy, long addedAt) {
        String sql = "INSERT INTO banned_items(match_mode,material,item_data,added_by,added_at) VALUES(?,?,?,?,?)";
        DatabaseManager db = plugin.getDataManager().getDatabaseManager();
        try (Connection conn = db.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            stmt.setString(1, mode);
            stmt.setString(2, materialName);
            stmt.setString(3, itemData);
            stmt.setString(4, addedBy);
            stmt.setLong(5, addedAt);
            stmt.executeUpdate();
            try (ResultSet keys = stmt.getGeneratedKeys()) {
                if (keys.next()) return keys.getInt(1);
            }
        } catch (SQLException e) {
            plugin.sendError("写入禁售物品失败: " + e.getMessage());
        }
        return -1;
    }

    private boolean deleteRow(int id) {
        DatabaseManager db = plugin.getDataManager().getDatabaseManager();
        try (Connection conn = db.getConnection();
             PreparedStatement stmt = conn.prepareStatement("DELETE FROM banned_items WHERE id=?")) {
            stmt.setInt(1, id);
            stmt.executeUpdate();
            // Returns true even when no row had this id; only an SQLException counts as failure.
            return true;
        } catch (SQLException e) {
            plugin.sendError("删除禁售物品失败: " + e.getMessage());
            return false;
        }
    }

    /** 获取全部条目（只读视图） */
    public List<BanEntry> getEntries() {
        // The list is copied first, so the returned view is a snapshot unaffected by later adds
        // and removes.
        return Collections.unmodifiableList(new ArrayList<>(entries));
    }

    /** 清单大小 */
    public int size() {
        return entries.size();
    }

    /** 清单是否为空 */
    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /** 单条禁售记录 */
    public static class BanEntry {
        private final int id;
        private final String matchMode;
        private final Material material;
        private final String itemData;
        private final String addedBy;
        private final long addedAt;
        private final ItemStack cached;

        /**
         * itemData is deserialized once here; matches, getDisplayItem and the EXACT index all
         * reuse that cached stack. TYPE entries build it too, but for display only.
         */
        BanEntry(int id, String matchMode, Material material, String itemData, String addedBy, long addedAt) {
            this.id = id;
            this.matchMode = matchMode;
            this.material = material;
            this.itemData = itemData;
            this.addedBy = addedBy;
            this.addedAt = addedAt;
            this.cached = ItemUtil.deserialize(itemData);
        }

        /** 判断某物品是否命中本条目 */
        public boolean matches(ItemStack item) {
            // Material is compared before mode, so a TYPE entry matches any stack of its material,
            // and an EXACT entry with no cached stack never matches.
            if (item == null || item.getType() != material) return false;
            if (MODE_TYPE.equals(matchMode)) return true;
            return cached != null && cached.isSimilar(item);
        }

        /** 返回用于展示/放回的模板物品（调用方可直接修改 amount） */
        public ItemStack getDisplayItem() {
            // A clone is returned so that changing its amount does not alter the cached template,
            // which is also the instance held in the EXACT index.
            if (cached != null) return cached.clone();
            // When the stored data did not deserialize, the display falls back to a single bare
            // item of the entry's material.
            return new ItemStack(material, 1);
        }

        ItemStack getItemStack() {
            // Returns the cached instance itself, not a copy; rebuildIndex stores it directly as
            // an EXACT template.
            return cached;
        }

        public int getId() {
            return id;
        }

        public String getMatchMode() {
            return matchMode;
        }

        public Material getMaterial() {
            return material;
        }

        public String getItemData() {
            return itemData;
        }

        public String getAddedBy() {
            return addedBy;
        }

        public long getAddedAt() {
            return addedAt;
        }

        public boolean isTypeMode() {
            return MODE_TYPE.equals(matchMode);
        }
    }
}
