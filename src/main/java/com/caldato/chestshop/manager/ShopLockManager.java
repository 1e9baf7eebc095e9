/*
 * Tracks when each chest shop was last active and decides whether idleness has locked it. State
 * lives in three concurrent collections: a timestamp per shop id, the set of ids with a persisted
 * lock, and the set of ids waiting to be written. initialize must run first; it creates the
 * shop_activity table, adds the locked column when missing, and loads every row into memory.
 * touch, unlock and refreshLockState change only memory and mark ids dirty, and flushAsync or
 * flushSync later drain those ids into a snapshot that is upserted in one transaction. isLocked
 * combines the persisted lock with a live idle-time check, so a shop can read as locked before
 * refreshLockState records the lock.
 */
package com.caldato.chestshop.manager;

import com.caldato.chestshop.ChestShop;
import com.caldato.chestshop.config.DataManager;
import com.caldato.chestshop.database.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;

/**
 * 商店长期闲置的锁定管理。
 *
 * 设计摘要：
 * - 闲置超过配置天数的商店视为锁定；锁定中的商店只有持有者、OP 或 chestshop.admin 可交互。
 * - touch 仅写入内存并标记为待写入；flushAsync / flushSync 批量 upsert 落库。
 * - 存储：shop_activity 表（shop_id, last_active_at, locked）。
 */
public class ShopLockManager {

    private final ChestShop plugin;

    /** 一天的毫秒数，用于将配置天数换算为毫秒 */
    private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;
    /** 心跳刷新时间戳的最小间隔（毫秒）：在线持有者超过此间隔才重置计时 */
    private static final long ONLINE_REFRESH_INTERVAL = 30L * 60L * 1000L;

    /** shopId → 最后活跃时间戳（毫秒）。touch 仅写入此处，不直接查 DB。 */
    private final Map<Integer, Long> lastActiveMap = new ConcurrentHashMap<>();
    /** 被锁定店铺的 id 集合：持久化到 shop_activity.locked，解锁时显式移除。 */
    private final Set<Integer> lockedShopIds = ConcurrentHashMap.newKeySet();
    /** 待写入的 shopId，落库时批量取出。 */
    private final Set<Integer> dirtyShopIds = ConcurrentHashMap.newKeySet();

    public ShopLockManager(ChestShop plugin) {
        this.plugin = plugin;
    }

    /**
     * The order matters: the table must exist before the ALTER and the SELECT run. On a freshly
     * created table the ALTER fails because locked already exists, and migrateTable swallows that
     * failure.
     */
    public void initialize() {
        createTable();
        migrateTable();
        loadAll();
    }

    private void createTable() {
        DatabaseManager db = plugin.getDataManager().getDatabaseManager();
        // Column types depend on the dialect. MySQL gets BIGINT for millisecond timestamps,
        // TINYINT(1) for the flag and InnoDB/utf8mb4 table options; the other branch uses INTEGER
        // for both columns.
        String longType = db.isMySql() ? "BIGINT" : "INTEGER";
        String boolType = db.isMySql() ? "TINYINT(1)" : "INTEGER";
        String engine = db.isMySql() ? " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4" : "";
        String sql = "CREATE TABLE IF NOT EXISTS shop_activity ("
                + "shop_id INTEGER NOT NULL PRIMARY KEY, "
                + "last_active_at " + longType + " NOT NULL DEFAULT 0, "
                + "locked " + boolType + " NOT NULL DEFAULT 0"
                + ")" + engine;
        try (Connection conn = db.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.executeUpdate();
        } catch (SQLException e) {
            // A failure is only reported, and initialize still goes on to migrateTable and
            // loadAll.
            plugin.sendError("创建商店活跃记录表失败: " + e.getMessage());
        }
    }

    /** 旧版本表没有 locked 列，启动时补加；列已存在则 SQLException 捕获即跳过。 */
    private void migrateTable() {
        DatabaseManager db = plugin.getDataManager().getDatabaseManager();
        String boolType = db.isMySql() ? "TINYINT(1)" : "INTEGER";
        String sql = "ALTER TABLE shop_activity ADD COLUMN locked " + boolType + " NOT NULL DEFAULT 0";
        try (Connection conn = db.getConnection();
             Statement stmt = conn.createStatement()) {
            // The inner catch swallows every SQLException from the ALTER, whatever its cause. The
            // outer catch only sees failures to get the connection or create the statement.
            try {
                stmt.execute(sql);
            } catch (SQLException ignored) {
                // 列已存在则跳过。
            }
        } catch (SQLException e) {
            plugin.sendError("迁移商店活跃记录表失败: " + e.getMessage());
        }
    }

    private void loadAll() {
        // Both collections are cleared so a repeated call replaces memory rather than merging into it.
        // dirtyShopIds is left as it is.
        lastActiveMap.clear();
        lockedShopIds.clear();
        DatabaseManager db = plugin.getDataManager().getDatabaseManager();
        try (Connection conn = db.getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT shop_id,last_active_at,locked FROM shop_activity");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                int shopId = rs.getInt("shop_id");
                lastActiveMap.put(shopId, rs.getLong("last_active_at"));
                // Only a stored value of exactly 1 counts as a persisted lock; any other value
                // leaves the shop to the idle-time check.
                if (rs.getInt("locked") == 1) {
                    lockedShopIds.add(shopId);
                }
            }
        } catch (SQLException e) {
            plugin.sendError("加载商店活跃记录失败: " + e.getMessage());
        }
        // The summary is sent even after a failed load, with counts taken from whatever rows were
        // read, which is zero if the query never ran.
        plugin.sendMessage(plugin.getLanguageManager().getMessage("system.shop-lock-loaded",
                "count", String.valueOf(lastActiveMap.size()),
                "locked", String.valueOf(lockedShopIds.size())));
    }

    /** 获取最后活跃时间戳；无记录时回退到 shop.createdAt。 */
    public long getLastActive(DataManager.ShopData shop) {
        // A null shop yields the current time, which means zero elapsed idle time.
        if (shop == null) {
            return System.currentTimeMillis();
        }
        Long ts = lastActiveMap.get(shop.getShopId());
        // A shop with no activity row measures idleness from its creation time; for example, one
        // created 10 days ago counts as 10 days idle.
        return ts != null ? ts : shop.getCreatedAt();
    }

    /** 商店是否处于锁定状态：已记录的锁定优先，否则按闲置天数判定。 */
    public boolean isLocked(DataManager.ShopData shop) {
        if (shop == null) {
            return false;
        }
        // While the feature is disabled, even persisted locks read as unlocked, but lockedShopIds
        // itself is kept.
        if (!plugin.getConfigManager().isShopLockEnabled()) {
            return false;
        }
        if (lockedShopIds.contains(shop.getShopId())) {
            return true;
        }
        // With 30 idle days the threshold is 2,592,000,000 ms. Elapsed time must strictly exceed
        // it, so a shop idle exactly 30 days is still unlocked.
        long threshold = plugin.getConfigManager().getShopLockIdleDays() * DAY_MILLIS;
        long elapsed = System.currentTimeMillis() - getLastActive(shop);
        return elapsed > threshold;
    }

    /** 持有者是否在线。 */
    private boolean isOwnerOnline(DataManager.ShopData shop) {
        try {
            // An owner UUID string that UUID.fromString rejects counts as offline.
            Player owner = Bukkit.getPlayer(UUID.fromString(shop.getOwnerUuid()));
            return owner != null && owner.isOnline();
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /** 是否允许当前玩家与该店铺交互：未锁定，或为持有者 / OP / chestshop.admin。 */
    public boolean canInteract(Player player, DataManager.ShopData shop) {
        // A null player or null shop applies no restriction.
        if (player == null || shop == null) {
            return true;
        }
        if (!isLocked(shop)) {
            return true;
        }
        // The owner is matched by exact string equality with the player's UUID in its toString
        // form.
        if (shop.getOwnerUuid().equals(player.getUniqueId().toString())) {
            return true;
        }
        return player.isOp() || player.hasPermission("chestshop.admin");
    }

    /** 距离自动锁定触发的剩余天数，向上取整到整数天。无效/已锁定返回 0。 */
    public int getRemainingDays(DataManager.ShopData shop) {
        if (shop == null) {
            return 0;
        }
        // This covers persisted locks and shops already past the threshold.
        if (isLocked(shop)) {
            return 0;
        }
        long threshold = plugin.getConfigManager().getShopLockIdleDays() * DAY_MILLIS;
        long elapsed = System.currentTimeMillis() - getLastActive(shop);
        // For a 30-day threshold and 29.2 days elapsed, remaining is 0.8 days and rounds up to 1.
        // At exactly 30 days, isLocked is still false, so this guard returns 0.
        long remaining = threshold - elapsed;
        if (remaining <= 0) {
            return 0;
        }
        return (int) Math.ceil((double) remaining / DAY_MILLIS);
    }

    /** 统计持有者当前已锁定的商店数量。 */
    public int countLockedOwnerShops(String ownerUuid) {
        if (ownerUuid == null || ownerUuid.isEmpty()) {
            return 0;
        }
        int count = 0;
        // isLocked also counts shops past the threshold that have no persisted lock yet, and it
        // yields 0 for every shop while the feature is disabled.
        for (DataManager.ShopData s : plugin.getDataManager().getShopsByOwner(ownerUuid)) {
            if (isLocked(s)) {
                count++;
            }
        }
        return count;
    }

    /**
     * 标记店铺为活跃。
     * 锁定中的店铺拒绝重置计时，需通过 unlock 解锁。
     * @return true 表示已记录；false 表示被拒绝（锁定中或参数无效）。
     */
    public boolean touch(DataManager.ShopData shop) {
        if (shop == null) {
            return false;
        }
        // Once idle time passes the threshold, touch can no longer revive the shop, even before
        // refreshLockState persists the lock. While the feature is disabled, touch always records.
        if (isLocked(shop)) {
            return false;
        }
        lastActiveMap.put(shop.getShopId(), System.currentTimeMillis());
        // Marking the id dirty is what gets the new timestamp into the next flush.
        dirtyShopIds.add(shop.getShopId());
        return true;
    }

    /** 通过 id 的便捷重载。 */
    public boolean touch(int shopId) {
        // Non-positive ids are rejected before lookup. An id that getShop resolves to null also
        // returns false through touch(null).
        if (shopId <= 0) {
            return false;
        }
        return touch(plugin.getDataManager().getShop(shopId));
    }

    /**
     * 重置持有者名下所有未锁店铺的活跃时间。
     * 锁定中店铺跳过，与 touch 保持一致。
     * @return 因锁定而未能重置的店铺数。
     */
    public int touchOwnerShops(String ownerUuid) {
        if (ownerUuid == null || ownerUuid.isEmpty()) {
            return 0;
        }
        List<DataManager.ShopData> shops = plugin.getDataManager().getShopsByOwner(ownerUuid);
        if (shops.isEmpty()) {
            return 0;
        }
        int lockedCount = 0;
        for (DataManager.ShopData s : shops) {
            // A refusal from touch on a non-null shop means the shop is locked, so this counts the
            // locked shops.
            if (!touch(s)) {
                lockedCount++;
            }
        }
        return lockedCount;
    }

    /** 解锁商店，重置 lastActive。 */
    public boolean unlock(DataManager.ShopData shop) {
        if (shop == null) {
            return false;
        }
        // Returns false while the feature is disabled or while the shop is still inside its idle
        // window.
        if (!isLocked(shop)) {
            return false;
        }
        int shopId = shop.getShopId();
        lockedShopIds.remove(shopId);
        // Removing the id alone is not enough for a shop that is past the threshold, because
        // isLocked would report it locked again at once. The fresh timestamp restarts its idle
        // window.
        lastActiveMap.put(shopId, System.currentTimeMillis());
        // Marking the id dirty sends locked=0 and the new timestamp to the database on the next
        // flush.
        dirtyShopIds.add(shopId);
        // The hologram refresh is skipped when no shop manager is available.
        if (plugin.getShopManager() != null) {
            plugin.getShopManager().refreshHologram(shopId);
        }
        return true;
    }

    /** 一次性解锁该持有者名下所有锁定店铺。 */
    public int unlockOwnerShops(String ownerUuid) {
        if (ownerUuid == null || ownerUuid.isEmpty()) {
            return 0;
        }
        int unlocked = 0;
        for (DataManager.ShopData s : plugin.getDataManager().getShopsByOwner(ownerUuid)) {
            if (unlock(s)) {
                unlocked++;
            }
        }
        return unlocked;
    }

    /**
     * 周期检查：未锁店铺在持有者在线时续命，闲置超时则置 locked。
     * 已锁店铺保持不变。
     * @return 本次是否新锁定了该店铺。
     */
    public boolean refreshLockState(DataManager.ShopData shop) {
        if (shop == null) {
            return false;
        }
        int shopId = shop.getShopId();
        // Shops with a persisted lock are never changed here. This method does not consult
        // isShopLockEnabled, so locks are still recorded while the feature is off; isLocked just
        // ignores them.
        if (lockedShopIds.contains(shopId)) {
            return false;
        }
        long threshold = plugin.getConfigManager().getShopLockIdleDays() * DAY_MILLIS;
        long now = System.currentTimeMillis();
        long lastActive = getLastActive(shop);
        long elapsed = now - lastActive;
        // For example, with a 7-day threshold and a last activity 8 days ago, the shop is locked
        // and queued for writing.
        if (elapsed > threshold) {
            // A shop without an activity row keeps its creation time, so the snapshot writes it.
            lastActiveMap.putIfAbsent(shopId, lastActive);
            lockedShopIds.add(shopId);
            dirtyShopIds.add(shopId);
            return true;
        }
        // 在线心跳：离最后刷新超过 30 分钟且持有者仍在线时刷新计时。
        if (elapsed >= ONLINE_REFRESH_INTERVAL && isOwnerOnline(shop)) {
            lastActiveMap.put(shopId, now);
            dirtyShopIds.add(shopId);
        }
        return false;
    }

    /** 异步批量落库。 */
    public void flushAsync() {
        // The snapshot is taken on the calling thread, so the dirty ids are drained before the
        // async task starts. If the write fails, those ids stay out of the dirty set until the
        // shop changes again.
        Map<Integer, ActivityRecord> snapshot = takeDirtySnapshot();
        if (snapshot.isEmpty()) {
            return;
        }
        IScheduler.runAsync(plugin, () -> writeBatch(snapshot));
    }

    /** 同步落库。 */
    public void flushSync() {
        Map<Integer, ActivityRecord> snapshot = takeDirtySnapshot();
        if (snapshot.isEmpty()) {
            return;
        }
        // The write runs on the calling thread and blocks until the batch commits or fails.
        writeBatch(snapshot);
    }

    private Map<Integer, ActivityRecord> takeDirtySnapshot() {
        if (dirtyShopIds.isEmpty()) {
            return new HashMap<>();
        }
        Map<Integer, ActivityRecord> snapshot = new HashMap<>();
        // Each id is removed before its values are read. A concurrent touch after the removal
        // re-adds the id, so that later change is written on a later flush.
        for (Iterator<Integer> it = dirtyShopIds.iterator(); it.hasNext(); ) {
            int shopId = it.next();
            it.remove();
            Long ts = lastActiveMap.get(shopId);
            // Ids with no timestamp in memory are left out of the snapshot and are not written.
            if (ts == null) {
                continue;
            }
            // The locked flag is read at snapshot time, not at the moment the id was marked dirty.
            boolean locked = lockedShopIds.contains(shopId);
            snapshot.put(shopId, new ActivityRecord(ts, locked));
        }
        return snapshot;
    }

    /**
     * An immutable pair captured in the snapshot, so the async write never reads the live maps.
     */
    private static class ActivityRecord {
        private final long lastActiveAt;
        private final boolean locked;

        ActivityRecord(long lastActiveAt, boolean locked) {
            this.lastActiveAt = lastActiveAt;
            this.locked = locked;
        }
    }

    private void writeBatch(Map<Integer, ActivityRecord> snapshot) {
        DatabaseManager db = plugin.getDataManager().getDatabaseManager();
        // When the database is unavailable, the snapshot is discarded without a message.
        if (!db.isAvailable()) {
            return;
        }
        // The MySQL statement takes five parameters because the update clause repeats both values.
        // The other branch uses SQLite-style INSERT OR REPLACE with three parameters.
        String sql = db.isMySql()
                ? "INSERT INTO shop_activity(shop_id,last_active_at,locked) VALUES(?,?,?) "
                  + "ON DUPLICATE KEY UPDATE last_active_at=?,locked=?"
                : "INSERT OR REPLACE INTO shop_activity(shop_id,last_active_at,locked) VALUES(?,?,?)";
        try (Connection conn = db.getConnection()) {
            boolean oldAutoCommit = conn.getAutoCommit();
            // With auto-commit off, the whole batch is committed or rolled back as one unit. The
            // original setting is restored in finally before the connection is closed.
            conn.setAutoCommit(false);
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (Map.Entry<Integer, ActivityRecord> entry : snapshot.entrySet()) {
                    ActivityRecord record = entry.getValue();
                    int lockedInt = record.locked ? 1 : 0;
                    ps.setInt(1, entry.getKey());
                    ps.setLong(2, record.lastActiveAt);
                    ps.setInt(3, lockedInt);
                    if (db.isMySql()) {
                        ps.setLong(4, record.lastActiveAt);
                        ps.setInt(5, lockedInt);
                    }
                    ps.addBatch();
                }
                ps.executeBatch();
                conn.commit();
            } catch (SQLException e) {
                // The rollback runs first, then the exception is rethrown so the outer catch
                // reports it.
                conn.rollback();
                throw e;
            } finally {
                conn.setAutoCommit(oldAutoCommit);
            }
        } catch (SQLException e) {
            plugin.sendError("写入商店活跃记录失败: " + e.getMessage());
        }
    }

    /** 清理已删除店铺的孤儿行。 */
    public void cleanOrphans() {
        // Every in-memory id that no current shop has is treated as an orphan.
        Set<Integer> validShopIds = new HashSet<>();
        for (DataManager.ShopData s : plugin.getDataManager().getAllShops()) {
            validShopIds.add(s.getShopId());
        }
        List<Integer> orphanIds = new ArrayList<>();
        for (Integer shopId : lastActiveMap.keySet()) {
            if (!validShopIds.contains(shopId)) {
                orphanIds.add(shopId);
            }
        }
        if (orphanIds.isEmpty()) {
            return;
        }
        // Memory is cleaned right away and the rows are deleted asynchronously. Removing the id
        // from dirtyShopIds stops a later flush from writing the row back.
        for (Integer shopId : orphanIds) {
            lastActiveMap.remove(shopId);
            lockedShopIds.remove(shopId);
            dirtyShopIds.remove(shopId);
        }
        IScheduler.runAsync(plugin, () -> deleteRows(orphanIds));
    }

    private void deleteRows(List<Integer> shopIds) {
        DatabaseManager db = plugin.getDataManager().getDatabaseManager();
        // When the database is unavailable, the rows stay in storage even though memory is already
        // cleared, so loadAll brings them back.
        if (!db.isAvailable()) {
            return;
        }
        try (Connection conn = db.getConnection();
             PreparedStatement ps = conn.prepareStatement("DELETE FROM shop_activity WHERE shop_id=?")) {
            for (Integer shopId : shopIds) {
                ps.setInt(1, shopId);
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (SQLException e) {
            plugin.sendError("清理商店活跃记录失败: " + e.getMessage());
        }
    }
}
