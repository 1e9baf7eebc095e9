/*
 * Caches shops, pending income, pending storage items, storage expiry counts and player statistics
 * in memory after loading them from the database, and writes most changes to both at once. Shop
 * inventories are the exception: updateShopInventory changes only the cached ShopData and records
 * a generation number in dirtyInventory. flushInventoryAsync later snapshots the dirty entries and
 * writes them on one background thread, clearing an entry only if its generation is unchanged.
 * initialize must run before loadData. close calls flushInventorySync, which drains that thread
 * and saves anything still dirty to a JSON file that the next loadData applies.
 */
package com.caldato.chestshop.config;

import com.caldato.chestshop.ChestShop;
import com.caldato.chestshop.database.DatabaseManager;
import com.caldato.chestshop.util.Sched;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import pers.tany.yukinoaapi.interfacepart.serializer.ISerializer;

public class DataManager {
    private final ChestShop plugin;
    private final DatabaseManager databaseManager;
    private final Gson gson;

    // 内存缓存
    private final Map<Integer, ShopData> shopById = Sched.map();
    /**
     * The key must match ShopData.getLocationKey and the strings built in getShopAt and
     * shopExistsAt, so changing the format in one place means changing it in all of them.
     */
    private final Map<String, Integer> locationIndex = Sched.map(); // "world:x:y:z" -> shopId
    // 区块索引："world:chunkX:chunkZ" -> 该区块内的商店
    private final Map<String, List<ShopData>> chunkIndex = Sched.map();
    /**
     * Filled only by removeMissingItems during loadData and emptied only by
     * drainRemovedMissingShops. It is a plain list that loadData does not clear.
     */
    private final java.util.List<ShopData> removedMissingShops = new java.util.ArrayList<>();
    /**
     * Copies the list and then clears it, so each removed shop is handed out once. A second call
     * returns an empty list until another load removes more shops.
     */
    public java.util.List<ShopData> drainRemovedMissingShops() {
        java.util.List<ShopData> out = new java.util.ArrayList<>(removedMissingShops);
        removedMissingShops.clear();
        return out;
    }
    /**
     * The map object is also the lock returned by pendingIncomeLock, and addPendingIncome
     * synchronizes on it.
     */
    private final Map<String, PendingIncome> pendingIncomeMap = Sched.map();
    /**
     * The map object is also the lock returned by pendingStorageLock. The storage methods hold it
     * while changing both this map and pendingStorageMeta.
     */
    private final Map<String, List<PendingStorageItem>> pendingStorageMap = Sched.map();
    // 每个玩家的暂存过期计数
    private final Map<String, Integer> pendingStorageMeta = Sched.map();
    /**
     * Cleared and refilled by loadData. addPlayerStats updates it without taking any lock.
     */
    private final Map<String, PlayerStats> statsMap = new ConcurrentHashMap<>();

    // 脏标记：仓库已改但还没写进数据库的商店 -> 改动版本号（每次改动递增）
    private final Map<Integer, Long> dirtyInventory = new ConcurrentHashMap<>();
    /**
     * One counter for all shops, so generation values never repeat. For example, if shop 7 is
     * marked at 12 and then at 15, only 15 is kept, and a writer holding a snapshot taken at 12
     * cannot clear it.
     */
    private final java.util.concurrent.atomic.AtomicLong inventoryGeneration = new java.util.concurrent.atomic.AtomicLong();
    // 仓库写库线程：只允许 1 个排队批次（写失败时脏标记本来就还在，下一轮自己挑，不用多排），
    // 线程卡住时，超过一定时间还没写完就在控制台报一下
    private final java.util.concurrent.atomic.AtomicBoolean inventoryWriteQueued = new java.util.concurrent.atomic.AtomicBoolean(false);
    /**
     * Set just before each batch is queued. The stuck warning in flushInventoryAsync measures
     * elapsed time from this value.
     */
    private volatile long inventoryWriteSince;
    /**
     * Starts at 0, so the first stuck warning can fire at once. After that, warnings are at least
     * 60 seconds apart.
     */
    private long lastInventoryStuckWarn;
    // 关服时补不进数据库的仓库，落到这个文件，下次启动自动补回
    private static final String UNSAVED_INVENTORY_FILE = "unsaved-inventory.json";
    /**
     * Null before initialize and after flushInventorySync. flushInventoryAsync checks for null and
     * returns without doing anything.
     */
    private java.util.concurrent.ExecutorService inventoryWriter;

    /**
     * Only creates the DatabaseManager and Gson instances. Nothing is opened or loaded until
     * initialize and loadData are called.
     */
    public DataManager(ChestShop plugin) {
        this.plugin = plugin;
        this.databaseManager = new DatabaseManager(plugin);
        this.gson = new Gson();
    }

    public void initialize() {
        databaseManager.initialize();
        // 单线程写库（关服前 flushInventorySync 会等它排空队列）
        inventoryWriter = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "ChestShop-InventoryWriter");
            // As a daemon, the thread does not keep the JVM running on its own. flushInventorySync
            // therefore waits for it explicitly, for up to 60 seconds.
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * The order matters. applyUnsavedInventory looks shops up in shopById, so loadShops must run
     * first. removeMissingItems scans pendingStorageMap and may add to it, so it runs after
     * loadPendingStorage. Dirty inventories are written first, and any the database refuses go
     * to the unsaved-inventory file that applyUnsavedInventory reads back.
     */
    public void loadData() {
        // 重新加载前先把只标了脏的仓库写进数据库（排在写库线程已有的批次之后），免得被库里的旧数据盖掉
        List<InventorySnapshot> unsaved = takeInventorySnapshot();
        if (!unsaved.isEmpty()) {
            try { inventoryWriter.submit(() -> writeInventoryWithRetry(unsaved)).get(); }
            catch (Exception e) { writeInventoryWithRetry(unsaved); }
            if (!dirtyInventory.isEmpty()) saveUnsavedInventory();
        }
        // 先清空所有缓存，重新加载时从数据库重新读取，而不是叠加到旧数据上
        shopById.clear();
        locationIndex.clear();
        chunkIndex.clear();
        pendingIncomeMap.clear();
        pendingStorageMap.clear();
        pendingStorageMeta.clear();
        statsMap.clear();

        loadShops();
        applyUnsavedInventory();
        loadPendingIncome();
        loadPendingStorage();
        loadStats();

        // 清除已移除模组的物品；YukinoaAPI 版本过低时没有相应方法，只提示不清理
        try {
            removeMissingItems();
        } catch (NoSuchMethodError ignored) {
            plugin.sendError("YukinoaAPI 版本低于 3.5.0，不会自动清理已移除模组的物品");
        }

        // The count is taken after removeMissingItems, so shops it deleted are not included.
        plugin.sendMessage(plugin.getLanguageManager().getMessage("system.loaded-shops",
            "count", String.valueOf(shopById.size())));
    }

    /**
     * 清除模组被移除后遗留的物品：商品本身缺失的商店直接删除，剩下的库存退回主人的暂存仓库；
     * 商店库存和暂存仓库里缺失的物品逐个清理并记录。
     */
    private void removeMissingItems() {
        // Iterates over a copy because shops whose item template is missing are removed from
        // shopById inside the loop.
        for (ShopData shop : new java.util.ArrayList<>(shopById.values())) {
            String where = "玩家 " + shop.getOwnerName() + " 的商店 #" + shop.getShopId()
                    + "（" + shop.getWorld() + " " + shop.getX() + "," + shop.getY() + "," + shop.getZ()
                    + "，" + shop.getMode() + "，价格 " + shop.getPrice() + "）";
            boolean templateMissing = ISerializer.isMissingItem(shop.getItemData());

            java.util.List<String> inventory = shop.getInventoryData();
            java.util.List<String> kept = new java.util.ArrayList<>(inventory.size());
            // Counts from 1 for the log text, so the third inventory entry is reported as number
            // 3.
            int index = 0;
            for (String data : inventory) {
                index++;
                if (ISerializer.isMissingItem(data)) {
                    ISerializer.logRemovedItem(plugin,
                            where + "的第 " + index + " 个库存物品", data);
                } else {
                    kept.add(data);
                }
            }

            // With a missing template the whole shop goes. Surviving stock goes to the owner's
            // pending storage, the shop leaves all three indexes, and deleteShopAllData also
            // removes its statistics, daily records and logs.
            if (templateMissing) {
                ISerializer.logRemovedItem(plugin, where + "的商品", shop.getItemData());
                // 剩下的库存退回给主人的暂存仓库
                if (!kept.isEmpty()) {
                    addPendingStorageItems(shop.getOwnerUuid(), shop.getOwnerName(), kept);
                }
                // 从内存索引中摘掉并删除数据库记录
                shopById.remove(shop.getShopId());
                locationIndex.remove(shop.getLocationKey());
                unindexChunk(shop);
                deleteShopAllData(shop.getShopId());
                // 记下被删除的商店，供 drainRemovedMissingShops 取走
                removedMissingShops.add(shop);
                continue;
            }
            // Rewrites only when an entry was dropped. updateShopInventory just marks the shop
            // dirty, so the database changes on the next flush rather than here.
            if (kept.size() != inventory.size()) {
                updateShopInventory(shop.getShopId(), kept);
            }
        }

        // 暂存仓库里的缺失物品直接清理
        for (String uuid : new java.util.ArrayList<>(pendingStorageMap.keySet())) {
            for (PendingStorageItem item : new java.util.ArrayList<>(pendingStorageMap.get(uuid))) {
                if (ISerializer.isMissingItem(item.getItemData())) {
                    ISerializer.logRemovedItem(plugin,
                            "玩家 " + item.getPlayerName() + " 的暂存仓库物品 #" + item.getId(), item.getItemData());
                    removePendingStorageItem(item.getId());
                }
            }
        }
    }

    // region 加载数据

    private void loadShops() {
        // Errors are logged and not rethrown. A failure partway through the rows leaves the shops
        // read so far in the caches.
        String sql = "SELECT * FROM shops";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                ShopData data = parseShopRow(rs);
                shopById.put(data.getShopId(), data);
                locationIndex.put(data.getLocationKey(), data.getShopId());
                indexChunk(data);
            }
        } catch (SQLException e) {
            plugin.sendError("加载商店数据失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * One cache entry per player UUID; if a UUID appears on more than one row, the later row
     * overwrites the earlier one.
     */
    private void loadPendingIncome() {
        String sql = "SELECT * FROM pending_income";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                String uuid = rs.getString("player_uuid");
                pendingIncomeMap.put(uuid, new PendingIncome(uuid, rs.getString("player_name"), rs.getDouble("amount")));
            }
        } catch (SQLException e) {
            plugin.sendError("加载待入账收入失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The two queries use separate try blocks, so a failure reading items still lets the expiry
     * counts load, and the reverse.
     */
    private void loadPendingStorage() {
        String storageSql = "SELECT * FROM pending_storage";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(storageSql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                String uuid = rs.getString("player_uuid");
                // Items are grouped per player in the order the database returns them.
                pendingStorageMap.computeIfAbsent(uuid, k -> new ArrayList<>())
                    .add(new PendingStorageItem(rs.getInt("id"), uuid, rs.getString("player_name"), rs.getString("item_data")));
            }
        } catch (SQLException e) {
            plugin.sendError("加载暂存物品失败: " + e.getMessage());
            e.printStackTrace();
        }

        String metaSql = "SELECT * FROM pending_storage_meta";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(metaSql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                pendingStorageMeta.put(rs.getString("player_uuid"), rs.getInt("expire_count"));
            }
        } catch (SQLException e) {
            plugin.sendError("加载暂存过期计数失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void loadStats() {
        String sql = "SELECT * FROM player_stats";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                String uuid = rs.getString("player_uuid");
                statsMap.put(uuid, new PlayerStats(uuid, rs.getString("player_name"), rs.getDouble("total_earned"), rs.getLong("total_items_sold")));
            }
        } catch (SQLException e) {
            plugin.sendError("加载玩家统计失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * A NULL or empty inventory_data column parses to null and becomes an empty list. economy_type
     * and daily_limit are read inside their own try blocks, so if reading a column fails the
     * defaults "default" and 0 are kept; a NULL economy_type also becomes "default" in ShopData.
     */
    private ShopData parseShopRow(ResultSet rs) throws SQLException {
        Type listType = new TypeToken<List<String>>() {}.getType();
        List<String> inventory = gson.fromJson(rs.getString("inventory_data"), listType);
        if (inventory == null) inventory = new ArrayList<>();

        String economyType = "default";
        int dailyLimit = 0;
        try { economyType = rs.getString("economy_type"); } catch (SQLException ignored) {}
        try { dailyLimit  = rs.getInt("daily_limit"); } catch (SQLException ignored) {}

        return new ShopData(
            rs.getInt("shop_id"), rs.getString("owner_uuid"), rs.getString("owner_name"),
            rs.getString("world"), rs.getInt("x"), rs.getInt("y"), rs.getInt("z"),
            rs.getString("face"), rs.getString("item_data"), rs.getString("mode"),
            rs.getDouble("price"), rs.getInt("is_unlimited") == 1, rs.getInt("is_hopper_enabled") == 1,
            rs.getString("frame_entity_uuid"), inventory, rs.getLong("created_at"),
            economyType, dailyLimit
        );
    }
    // endregion

    // region 商店查询
    public ShopData getShop(int shopId)                             { return shopById.get(shopId); }
    // 供外部在读写待入账收入/暂存仓库时与本类的写操作互斥
    public Object pendingIncomeLock()                               { return pendingIncomeMap; }
    /**
     * The same lock also guards pendingStorageMeta inside this class.
     */
    public Object pendingStorageLock()                              { return pendingStorageMap; }
    // 按坐标判断该位置是否已有商店
    public boolean shopExistsAt(String w, int x, int y, int z)     { return locationIndex.containsKey(w + ":" + x + ":" + y + ":" + z); }
    /**
     * The list is a new one, but its ShopData objects are the live cached instances.
     */
    public Collection<ShopData> getAllShops()                       { return new ArrayList<>(shopById.values()); }

    /**
     * Scans every cached shop each time and returns the live ShopData objects.
     */
    public List<ShopData> getShopsByOwner(String uuid) {
        return shopById.values().stream().filter(s -> s.getOwnerUuid().equals(uuid)).collect(Collectors.toList());
    }

    public int getShopCount(String uuid) {
        return (int) shopById.values().stream().filter(s -> s.getOwnerUuid().equals(uuid)).count();
    }

    /**
     * A full scan like getShopsByOwner, filtered on the hopper flag.
     */
    public List<ShopData> getShopsWithHopper() {
        return shopById.values().stream().filter(ShopData::isHopperEnabled).collect(Collectors.toList());
    }

    /** 某区块内的商店（返回副本） */
    public List<ShopData> getShopsInChunk(String world, int chunkX, int chunkZ) {
        List<ShopData> list = chunkIndex.get(chunkKey(world, chunkX, chunkZ));
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /** 该区块有没有商店（不建列表） */
    public boolean hasShopsInChunk(String world, int chunkX, int chunkZ) {
        // Relies on unindexChunk removing empty lists, so a present key means the chunk holds a
        // shop.
        return chunkIndex.containsKey(chunkKey(world, chunkX, chunkZ));
    }

    private static String chunkKey(String world, int chunkX, int chunkZ) {
        return world + ":" + chunkX + ":" + chunkZ;
    }
    /**
     * Chunk coordinates use an arithmetic shift, which rounds toward negative infinity: x 15 maps
     * to 0, x 16 to 1, and x -1 to -1. Nothing checks for duplicates, so indexing the same object
     * twice lists it twice.
     */
    private void indexChunk(ShopData data) {
        chunkIndex.computeIfAbsent(
            chunkKey(data.getWorld(), data.getX() >> 4, data.getZ() >> 4),
            k -> new ArrayList<>(2)
        ).add(data);
    }
    /**
     * Recomputes the key from the same coordinates as indexChunk. Those coordinates are final in
     * ShopData, so the key always matches the one used when the shop was indexed.
     */
    private void unindexChunk(ShopData data) {
        String key = chunkKey(data.getWorld(), data.getX() >> 4, data.getZ() >> 4);
        List<ShopData> list = chunkIndex.get(key);
        if (list == null) return;
        list.removeIf(s -> s == data);  // 用身份比较，防同属性不同对象误删
        if (list.isEmpty()) chunkIndex.remove(key);
    }

    /**
     * Returns null when no shop is at the location or the index points to an id no longer cached.
     */
    public ShopData getShopAt(String world, int x, int y, int z) {
        Integer id = locationIndex.get(world + ":" + x + ":" + y + ":" + z);
        return id != null ? shopById.get(id) : null;
    }
    // endregion

    // region 商店保存
    public int saveNewShop(ShopData data) {
        // The shop is cached only after the database returns its generated id. The method returns
        // -1 on an SQL error, and also when no key comes back, in which case nothing is cached.
        String sql = "INSERT INTO shops (owner_uuid,owner_name,world,x,y,z,face,item_data,mode,price,is_unlimited,is_hopper_enabled,frame_entity_uuid,inventory_data,economy_type,daily_limit,created_at) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            stmt.setString(1, data.getOwnerUuid());
            stmt.setString(2, data.getOwnerName());
            stmt.setString(3, data.getWorld());
            stmt.setInt(4, data.getX());
            stmt.setInt(5, data.getY());
            stmt.setInt(6, data.getZ());
            stmt.setString(7, data.getFace());
            stmt.setString(8, data.getItemData());
            stmt.setString(9, data.getMode());
            stmt.setDouble(10, data.getPrice());
            stmt.setInt(11, data.isUnlimited() ? 1 : 0);
            stmt.setInt(12, data.isHopperEnabled() ? 1 : 0);
            stmt.setString(13, data.getFrameEntityUuid());
            // The inventory is stored as a JSON array of serialized item strings; parseShopRow
            // reads the same form back.
            stmt.setString(14, gson.toJson(data.getInventoryData()));
            stmt.setString(15, data.getEconomyType());
            stmt.setInt(16, data.getDailyLimit());
            stmt.setLong(17, data.getCreatedAt());
            stmt.executeUpdate();

            try (ResultSet keys = stmt.getGeneratedKeys()) {
                if (keys.next()) {
                    int shopId = keys.getInt(1);
                    data.setShopId(shopId);
                    shopById.put(shopId, data);
                    locationIndex.put(data.getLocationKey(), shopId);
                    indexChunk(data);
                    return shopId;
                }
            }
        } catch (SQLException e) {
            plugin.sendError("保存商店失败: " + e.getMessage());
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 删除商店及其所有关联数据（商店统计、每日交易记录、交易日志），在这里显式清理。
     */
    public void deleteShop(int shopId) {
        // Clearing the dirty entry keeps the shop out of later snapshots. takeInventorySnapshot
        // would also drop it, because the shop is no longer in shopById.
        ShopData data = shopById.remove(shopId);
        if (data != null) {
            locationIndex.remove(data.getLocationKey());
            unindexChunk(data);
        }
        // 待写的仓库改动作废
        dirtyInventory.remove(shopId);
        deleteShopAllData(shopId);
    }

    /**
     * 删掉商店行和关联数据，供 {@link #deleteShop} 和 removeMissingItems 复用；
     * 每条语句单独报错，一条失败不影响其余几条。
     */
    private void deleteShopAllData(int shopId) {
        // Each statement runs on the same connection without a transaction. The shop row is
        // deleted first, and a failed statement does not stop the others.
        String[] sqls = {
            "DELETE FROM shops WHERE shop_id=?",
            "DELETE FROM shop_statistics WHERE shop_id=?",
            "DELETE FROM daily_trade_records WHERE shop_id=?",
            "DELETE FROM transaction_logs WHERE shop_id=?"
        };
        // The outer catch fires only when no connection could be obtained, in which case nothing
        // is deleted.
        try (Connection conn = databaseManager.getConnection()) {
            for (String sql : sqls) {
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setInt(1, shopId);
                    stmt.executeUpdate();
                } catch (SQLException e) {
                    plugin.sendError("清理商店关联数据失败（sql=" + sql + "）: " + e.getMessage());
                }
            }
        } catch (SQLException e) {
            plugin.sendError("删除商店数据失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The setters below all follow the same pattern: update the cached object if it exists, then
     * write the column. The database write happens even when the shop is not cached.
     */
    public void updateShopMode(int shopId, String mode) {
        ShopData d = shopById.get(shopId); if (d != null) d.setMode(mode);
        updateShopField(shopId, "mode", mode);
    }

    public void updateShopPrice(int shopId, double price) {
        ShopData d = shopById.get(shopId); if (d != null) d.setPrice(price);
        // Price is a double, which neither updateShopField overload accepts, so it has its own
        // statement.
        String sql = "UPDATE shops SET price=? WHERE shop_id=?";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setDouble(1, price); stmt.setInt(2, shopId); stmt.executeUpdate();
        } catch (SQLException e) { plugin.sendError("更新商店价格失败: " + e.getMessage()); e.printStackTrace(); }
    }

    public void updateShopUnlimited(int shopId, boolean v) {
        ShopData d = shopById.get(shopId); if (d != null) d.setUnlimited(v);
        updateShopField(shopId, "is_unlimited", v ? 1 : 0);
    }

    public void updateShopHopper(int shopId, boolean v) {
        ShopData d = shopById.get(shopId); if (d != null) d.setHopperEnabled(v);
        updateShopField(shopId, "is_hopper_enabled", v ? 1 : 0);
    }

    public void updateShopFrameUuid(int shopId, String uuid) {
        ShopData d = shopById.get(shopId); if (d != null) d.setFrameEntityUuid(uuid);
        updateShopField(shopId, "frame_entity_uuid", uuid);
    }

    public void updateShopEconomyType(int shopId, String type) {
        ShopData d = shopById.get(shopId); if (d != null) d.setEconomyType(type);
        updateShopField(shopId, "economy_type", type);
    }

    public void updateShopDailyLimit(int shopId, int limit) {
        ShopData d = shopById.get(shopId); if (d != null) d.setDailyLimit(limit);
        updateShopField(shopId, "daily_limit", limit);
    }

    /**
     * 更新商店库存：内存即时生效，数据库由 flushInventoryAsync 在后台线程批量写入；
     * 商店已不在内存时直接同步写库。
     */
    public void updateShopInventory(int shopId, List<String> inventory) {
        ShopData d = shopById.get(shopId);
        if (d == null) {
            // 商店不在内存：直接同步写库
            writeInventoryNow(shopId, inventory);
            return;
        }
        d.setInventoryData(inventory);
        // Replaces any older generation for this shop, so only the latest change has to be written
        // for the entry to clear.
        dirtyInventory.put(shopId, inventoryGeneration.incrementAndGet());
    }

    /** 同步写一家店的仓库 */
    private void writeInventoryNow(int shopId, List<String> inventory) {
        // Used for shops that are not cached. The write happens on the calling thread and leaves
        // no dirty entry behind.
        String sql = "UPDATE shops SET inventory_data=? WHERE shop_id=?";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, gson.toJson(inventory)); stmt.setInt(2, shopId); stmt.executeUpdate();
        } catch (SQLException e) { plugin.sendError("更新仓库数据失败: " + e.getMessage()); e.printStackTrace(); }
    }

    /** 把脏标记里的仓库异步写入数据库 */
    public void flushInventoryAsync() {
        // Returns when nothing is dirty, or when the writer is null (before initialize or after
        // flushInventorySync).
        if (dirtyInventory.isEmpty() || inventoryWriter == null) return;
        // 上一批还没写完时跳过，脏标记留到下一轮再写
        if (!inventoryWriteQueued.compareAndSet(false, true)) {
            // 写库线程超过 30 秒没写完时警告，最多每 60 秒一次
            long now = System.currentTimeMillis();
            // For example, if a batch was queued at 0 seconds and no warning has been given, a
            // call at 45 seconds reports 45 and records that time. The next warning can come only
            // after 105 seconds.
            if (now - inventoryWriteSince > 30_000 && now - lastInventoryStuckWarn > 60_000) {
                lastInventoryStuckWarn = now;
                plugin.sendWarning("仓库写库线程已经 " + ((now - inventoryWriteSince) / 1000) + " 秒没写完上一批，"
                        + dirtyInventory.size() + " 家商店的仓库还没写进数据库");
            }
            return;
        }
        // Timestamp taken before the snapshot, so the stuck-time measurement includes the time
        // spent snapshotting.
        inventoryWriteSince = System.currentTimeMillis();
        List<InventorySnapshot> batch = takeInventorySnapshot();
        // A batch can be empty when every dirty shop has been deleted. The flag must be released
        // here, or no later batch could start.
        if (batch.isEmpty()) { inventoryWriteQueued.set(false); return; }
        try {
            inventoryWriter.execute(() -> {
                // The finally block releases the flag even if the write throws, so a failed batch
                // never blocks the next one.
                try { writeInventoryBatch(batch); } finally { inventoryWriteQueued.set(false); }
            });
        } catch (java.util.concurrent.RejectedExecutionException ignored) {
            inventoryWriteQueued.set(false);  // 线程池已关闭：放弃这一批，脏标记仍在
        }
    }

    /**
     * 停服时同步刷盘仓库数据：末批交给写库线程（带重试），最多等 60 秒；
     * 仍没写进数据库的仓库存到本地文件，下次启动自动补回。
     */
    public void flushInventorySync() {
        java.util.concurrent.ExecutorService writer = inventoryWriter;
        // 先拿走引用：之后再进来的 flushInventoryAsync 看到 null 直接退出
        inventoryWriter = null;
        List<InventorySnapshot> batch = takeInventorySnapshot();
        // A null writer means initialize never ran or a flush already took it. The batch is then
        // written with retries on the calling thread.
        if (writer == null) {
            if (!batch.isEmpty()) writeInventoryWithRetry(batch);
        } else {
            // The writer has one thread, so this task runs after any batch already queued.
            // shutdown still lets queued tasks finish, and awaitTermination bounds the wait.
            if (!batch.isEmpty()) writer.execute(() -> writeInventoryWithRetry(batch));
            writer.shutdown();
            try {
                if (!writer.awaitTermination(60, java.util.concurrent.TimeUnit.SECONDS)) {
                    plugin.sendError("仓库写库线程 60 秒内没有写完");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Anything still dirty, including entries the writer did not finish within 60 seconds,
        // goes to the local file.
        if (!dirtyInventory.isEmpty()) saveUnsavedInventory();
    }

    /** 停服刷盘与 loadData 用：最多尝试 3 次，每次间隔 1 秒，只重试期间没被再次改动的条目 */
    private void writeInventoryWithRetry(List<InventorySnapshot> batch) {
        for (int attempt = 1; !writeInventoryBatch(batch); attempt++) {
            if (attempt >= 3) return;
            List<InventorySnapshot> left = new ArrayList<>();
            for (InventorySnapshot s : batch) {
                // A missing dirty entry makes the comparison false, so already-written or deleted
                // shops are not retried.
                if (Long.valueOf(s.generation).equals(dirtyInventory.get(s.shopId))) left.add(s);
            }
            batch = left;
            try { Thread.sleep(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
    }

    /** 关服刷盘或 loadData 补不进数据库时，把没落进去的仓库存到本地文件，下次启动自动补回 */
    private void saveUnsavedInventory() {
        // Takes each shop's current cached inventory rather than a snapshot, so the file holds the
        // latest state. Shops no longer cached are skipped, and an existing file is overwritten.
        Map<Integer, List<String>> unsaved = new java.util.LinkedHashMap<>();
        for (Integer shopId : dirtyInventory.keySet()) {
            ShopData d = shopById.get(shopId);
            if (d != null) unsaved.put(shopId, d.getInventoryData());
        }
        if (unsaved.isEmpty()) return;
        java.io.File file = new java.io.File(plugin.getDataFolder(), UNSAVED_INVENTORY_FILE);
        try {
            java.nio.file.Files.write(file.toPath(),
                gson.toJson(unsaved).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            plugin.sendError(unsaved.size() + " 家商店的仓库没能写进数据库，已存到 " + file.getPath()
                + "，下次启动自动补回；补回之前别手动改数据库里这几家商店的仓库");
        } catch (java.io.IOException e) {
            plugin.sendError(unsaved.size() + " 家商店的仓库没能写进数据库，也没能存到 " + file.getPath()
                + "（" + e.getMessage() + "），这些商店的仓库会回到上次写成功时的样子，商店 ID：" + unsaved.keySet());
        }
    }

    /** 启动时补回上次关服没写进数据库的仓库；文件先改名再读取，避免重复补回 */
    private void applyUnsavedInventory() {
        // The file is renamed before it is read, so a crash after applying it cannot apply it
        // twice; the renamed copy is kept. If the rename fails, the file stays and the next start
        // tries again.
        java.io.File file = new java.io.File(plugin.getDataFolder(), UNSAVED_INVENTORY_FILE);
        if (!file.exists()) return;
        java.io.File applied = new java.io.File(plugin.getDataFolder(),
                "unsaved-inventory-applied-" + System.currentTimeMillis() + ".json");
        if (!file.renameTo(applied)) {
            plugin.sendError(file.getPath() + " 改名失败，没有补回其中的仓库；处理好文件权限后重启即可补回");
            return;
        }
        try {
            // Gson turns the JSON object keys back into Integer shop ids.
            Map<Integer, List<String>> unsaved = gson.fromJson(
                new String(java.nio.file.Files.readAllBytes(applied.toPath()), java.nio.charset.StandardCharsets.UTF_8),
                new TypeToken<Map<Integer, List<String>>>() {}.getType());
            int count = 0;
            if (unsaved != null) {
                for (Map.Entry<Integer, List<String>> e : unsaved.entrySet()) {
                    ShopData d = shopById.get(e.getKey());
                    // Entries for shops that no longer exist, or with null lists, are skipped and
                    // not counted. Applied entries are only marked dirty and reach the database on
                    // the next flush.
                    if (d != null && e.getValue() != null) {
                        d.setInventoryData(new ArrayList<>(e.getValue()));
                        // 标脏，下一轮批次写进数据库
                        dirtyInventory.put(e.getKey(), inventoryGeneration.incrementAndGet());
                        count++;
                    }
                }
            }
            plugin.sendWarning("已补回上次卸载时没写进数据库的 " + count + " 家商店仓库（原文件改名为 " + applied.getName() + "）");
        } catch (java.io.IOException | RuntimeException e) {
            plugin.sendError("读取 " + applied.getPath() + " 失败，没有补回其中的仓库: " + e.getMessage());
        }
    }

    /** 某家商店脏标记时仓库数据的快照——写库期间的后续改动靠 generation 比对识别 */
    private static final class InventorySnapshot {
        final int shopId;
        final long generation;
        final List<String> inventory;
        InventorySnapshot(int shopId, long generation, List<String> inventory) {
            this.shopId = shopId;
            this.generation = generation;
            this.inventory = inventory;
        }
    }

    /** 在调用线程上把脏表快照成待写批次，已删除的商店顺手从脏表摘掉 */
    private List<InventorySnapshot> takeInventorySnapshot() {
        // Iterating a ConcurrentHashMap tolerates removals during the loop. remove(key, value)
        // drops an entry only if its generation has not changed since it was read.
        List<InventorySnapshot> batch = new ArrayList<>(dirtyInventory.size());
        for (Map.Entry<Integer, Long> e : dirtyInventory.entrySet()) {
            ShopData d = shopById.get(e.getKey());
            if (d == null) {
                dirtyInventory.remove(e.getKey(), e.getValue());
                continue;
            }
            batch.add(new InventorySnapshot(e.getKey(), e.getValue(), new ArrayList<>(d.getInventoryData())));
        }
        return batch;
    }

    /** 把 takeInventorySnapshot 取到的批次写进数据库，写成功后只摘掉快照那一刻的版本，写的途中又被改过的条目还是脏的，下一轮继续写 */
    private boolean writeInventoryBatch(List<InventorySnapshot> batch) {
        // 数据库不可用时直接返回，脏标记留给下一轮
        if (!databaseManager.isAvailable()) return false;
        String sql = "UPDATE shops SET inventory_data=? WHERE shop_id=?";
        String[] json = new String[batch.size()];
        // JSON is built once, before any connection is opened, and reused by the per-shop
        // fallback.
        for (int i = 0; i < json.length; i++) json[i] = gson.toJson(batch.get(i).inventory);
        try (Connection conn = databaseManager.getConnection()) {
            // 批量写在一个事务里，写完恢复连接原来的自动提交设置
            boolean autoCommit = conn.getAutoCommit();
            conn.setAutoCommit(false);
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                for (int i = 0; i < json.length; i++) {
                    stmt.setString(1, json[i]); stmt.setInt(2, batch.get(i).shopId);
                    stmt.addBatch();
                }
                // On failure the transaction is rolled back and the exception rethrown to the
                // outer catch, which starts the per-shop fallback. The finally block restores
                // auto-commit either way.
                stmt.executeBatch();
                conn.commit();
            } catch (SQLException e) { conn.rollback(); throw e; }
            finally { conn.setAutoCommit(autoCommit); }

            // Clears only the snapshotted generation. A shop changed during the write keeps its
            // newer entry for the next round.
            for (InventorySnapshot s : batch) {
                dirtyInventory.remove(s.shopId, s.generation);
            }
            return true;
        } catch (SQLException e) {
            // 批量失败时逐家重写，写不进去的那几家留到下一轮
            if (batch.size() == 1) {
                plugin.sendError("写入商店 #" + batch.get(0).shopId + " 的仓库数据失败（下一轮重试）: " + e.getMessage());
                return false;
            }
            plugin.sendError("批量写入仓库数据失败，改为逐家写入: " + e.getMessage());
            boolean allWritten = true;
            // Each shop gets its own connection. For example, in a batch of five where one shop
            // fails, four entries are cleared and the method returns false.
            for (int i = 0; i < json.length; i++) {
                InventorySnapshot s = batch.get(i);
                try (Connection conn = databaseManager.getConnection();
                     PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, json[i]); stmt.setInt(2, s.shopId); stmt.executeUpdate();
                    dirtyInventory.remove(s.shopId, s.generation);
                } catch (SQLException e2) {
                    allWritten = false;
                    plugin.sendError("写入商店 #" + s.shopId + " 的仓库数据失败（下一轮重试）: " + e2.getMessage());
                }
            }
            return allWritten;
        }
    }

    /**
     * The column name is put into the SQL text while the value is bound as a parameter; every
     * caller in this class passes a literal column name. Failures are reported without a stack
     * trace.
     */
    private void updateShopField(int shopId, String col, String val) {
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement("UPDATE shops SET " + col + "=? WHERE shop_id=?")) {
            stmt.setString(1, val); stmt.setInt(2, shopId); stmt.executeUpdate();
        } catch (SQLException e) { plugin.sendError("更新字段[" + col + "]失败: " + e.getMessage()); }
    }

    /**
     * Used for booleans stored as 1 or 0, and for daily_limit.
     */
    private void updateShopField(int shopId, String col, int val) {
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement("UPDATE shops SET " + col + "=? WHERE shop_id=?")) {
            stmt.setInt(1, val); stmt.setInt(2, shopId); stmt.executeUpdate();
        } catch (SQLException e) { plugin.sendError("更新字段[" + col + "]失败: " + e.getMessage()); }
    }
    // endregion

    // region 待入账收入
    public double getPendingIncome(String uuid) {
        // Returns 0 when the player has no pending income. The read takes no lock.
        PendingIncome pi = pendingIncomeMap.get(uuid);
        return pi != null ? pi.getAmount() : 0;
    }

    /**
     * The cache and the database both add delta. For example, with 10 cached and a delta of 5, the
     * cache becomes 15 and the statement runs amount=amount+5. If the database write fails, the
     * cache keeps the new amount.
     */
    public void addPendingIncome(String uuid, String name, double delta) {
        // 读缓存→改缓存→写库在同一把锁里完成
        synchronized (pendingIncomeMap) {
            boolean exists = pendingIncomeMap.containsKey(uuid);
            if (exists) {
                PendingIncome pi = pendingIncomeMap.get(uuid);
                pi.setPlayerName(name);
                pi.setAmount(pi.getAmount() + delta);
            } else {
                pendingIncomeMap.put(uuid, new PendingIncome(uuid, name, delta));
            }

            String sql = exists
                ? "UPDATE pending_income SET player_name=?,amount=amount+? WHERE player_uuid=?"
                : "INSERT INTO pending_income(player_uuid,player_name,amount) VALUES(?,?,?)";
            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                if (exists) {
                    stmt.setString(1, name); stmt.setDouble(2, delta); stmt.setString(3, uuid);
                } else {
                    stmt.setString(1, uuid); stmt.setString(2, name); stmt.setDouble(3, delta);
                }
                stmt.executeUpdate();
            } catch (SQLException e) { plugin.sendError("写入待入账收入失败: " + e.getMessage()); }
        }
    }

    /**
     * Removes the cache entry first, then the row. Unlike addPendingIncome, it takes no lock
     * itself.
     */
    public void clearPendingIncome(String uuid) {
        pendingIncomeMap.remove(uuid);
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement("DELETE FROM pending_income WHERE player_uuid=?")) {
            stmt.setString(1, uuid); stmt.executeUpdate();
        } catch (SQLException e) { plugin.sendError("清除待入账收入失败: " + e.getMessage()); }
    }
    // endregion

    // region 暂存仓库
    public List<PendingStorageItem> getPendingStorageItems(String uuid) {
        // Returns a copy taken under the lock, so callers can iterate it without holding the lock.
        synchronized (pendingStorageMap) {
            List<PendingStorageItem> l = pendingStorageMap.get(uuid);
            return l != null ? new ArrayList<>(l) : new ArrayList<>();
        }
    }

    /**
     * Runs one INSERT per item and caches an item only when its generated id comes back. If an SQL
     * error hits partway through, earlier items stay both cached and stored, and the rest are
     * skipped.
     */
    public void addPendingStorageItems(String uuid, String name, List<String> items) {
        // 缓存和数据库里的 id 在同一把锁里配对登记
        synchronized (pendingStorageMap) {
            List<PendingStorageItem> cached = pendingStorageMap.computeIfAbsent(uuid, k -> new ArrayList<>());
            String sql = "INSERT INTO pending_storage(player_uuid,player_name,item_data) VALUES(?,?,?)";
            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                for (String itemData : items) {
                    stmt.setString(1, uuid); stmt.setString(2, name); stmt.setString(3, itemData);
                    stmt.executeUpdate();
                    try (ResultSet keys = stmt.getGeneratedKeys()) {
                        if (keys.next()) {
                            cached.add(new PendingStorageItem(keys.getInt(1), uuid, name, itemData));
                        }
                    }
                }
            } catch (SQLException e) { plugin.sendError("添加暂存物品失败: " + e.getMessage()); }
            // 只兜底建计数行，不覆盖已有计数
            pendingStorageMeta.putIfAbsent(uuid, 0);
            // On the database side, inserts a zero-count row only if none exists, matching the
            // putIfAbsent above.
            ensurePendingMeta(uuid);
        }
    }

    /**
     * Scans every player's list because only the id is known. A list left empty stays in the map,
     * so its UUID is still returned by getAllPendingStorageUuids.
     */
    public void removePendingStorageItem(int id) {
        synchronized (pendingStorageMap) {
            pendingStorageMap.values().forEach(l -> l.removeIf(i -> i.getId() == id));
            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement("DELETE FROM pending_storage WHERE id=?")) {
                stmt.setInt(1, id); stmt.executeUpdate();
            } catch (SQLException e) { plugin.sendError("删除暂存物品失败: " + e.getMessage()); }
        }
    }

    /**
     * 0 when the player has no count row cached.
     */
    public int getPendingStorageExpireCount(String uuid) {
        return pendingStorageMeta.getOrDefault(uuid, 0);
    }

    /**
     * Writes the new absolute value, not an increment. For example, a cached 2 becomes 3, and the
     * UPDATE sets expire_count to 3.
     */
    public void incrementPendingStorageExpire(String uuid) {
        // 同 addPendingIncome：缓存 +1 和落库在同一把锁里完成
        synchronized (pendingStorageMap) {
            boolean exists = pendingStorageMeta.containsKey(uuid);
            int next = pendingStorageMeta.getOrDefault(uuid, 0) + 1;
            pendingStorageMeta.put(uuid, next);

            String sql = exists
                ? "UPDATE pending_storage_meta SET expire_count=? WHERE player_uuid=?"
                : "INSERT INTO pending_storage_meta(player_uuid,expire_count) VALUES(?,?)";
            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                if (exists) { stmt.setInt(1, next); stmt.setString(2, uuid); }
                else        { stmt.setString(1, uuid); stmt.setInt(2, next); }
                stmt.executeUpdate();
            } catch (SQLException e) { plugin.sendError("更新暂存过期计数失败: " + e.getMessage()); }
        }
    }

    /**
     * Both deletes share one connection. If the first fails, the second is skipped, although both
     * caches were already cleared.
     */
    public void clearPendingStorage(String uuid) {
        synchronized (pendingStorageMap) {
            pendingStorageMap.remove(uuid);
            pendingStorageMeta.remove(uuid);
            try (Connection conn = databaseManager.getConnection()) {
                try (PreparedStatement s = conn.prepareStatement("DELETE FROM pending_storage WHERE player_uuid=?")) {
                    s.setString(1, uuid); s.executeUpdate();
                }
                try (PreparedStatement s = conn.prepareStatement("DELETE FROM pending_storage_meta WHERE player_uuid=?")) {
                    s.setString(1, uuid); s.executeUpdate();
                }
            } catch (SQLException e) { plugin.sendError("清空暂存仓库失败: " + e.getMessage()); }
        }
    }

    /**
     * isMySql selects the INSERT IGNORE form; otherwise INSERT OR IGNORE is used. Either way, an
     * existing row is left untouched.
     */
    private void ensurePendingMeta(String uuid) {
        String sql = databaseManager.isMySql()
            ? "INSERT IGNORE INTO pending_storage_meta(player_uuid,expire_count) VALUES(?,0)"
            : "INSERT OR IGNORE INTO pending_storage_meta(player_uuid,expire_count) VALUES(?,0)";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, uuid); stmt.executeUpdate();
        } catch (SQLException e) { plugin.sendError("初始化暂存meta失败: " + e.getMessage()); }
    }

    public List<String> getAllPendingStorageUuids() {
        // 拷成独立列表，调用方遍历时不受并发修改影响
        return new ArrayList<>(pendingStorageMap.keySet());
    }
    // endregion

    // region 玩家统计
    public PlayerStats getPlayerStats(String uuid) {
        // The default object for an unknown player is not stored. Known players get their live
        // cached object.
        return statsMap.getOrDefault(uuid, new PlayerStats(uuid, "", 0, 0));
    }

    /**
     * Same cache-then-database pattern as addPendingIncome: an existing row gets relative
     * increments, and a new one gets the full values. Unlike addPendingIncome, this takes no lock.
     */
    public void addPlayerStats(String uuid, String name, double earned, long items) {
        boolean exists = statsMap.containsKey(uuid);
        if (exists) {
            PlayerStats s = statsMap.get(uuid);
            s.setPlayerName(name);
            s.setTotalEarned(s.getTotalEarned() + earned);
            s.setTotalItemsSold(s.getTotalItemsSold() + items);
        } else {
            statsMap.put(uuid, new PlayerStats(uuid, name, earned, items));
        }

        String sql = exists
            ? "UPDATE player_stats SET player_name=?,total_earned=total_earned+?,total_items_sold=total_items_sold+? WHERE player_uuid=?"
            : "INSERT INTO player_stats(player_uuid,player_name,total_earned,total_items_sold) VALUES(?,?,?,?)";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            if (exists) {
                stmt.setString(1, name); stmt.setDouble(2, earned); stmt.setLong(3, items); stmt.setString(4, uuid);
            } else {
                stmt.setString(1, uuid); stmt.setString(2, name); stmt.setDouble(3, earned); stmt.setLong(4, items);
            }
            stmt.executeUpdate();
        } catch (SQLException e) { plugin.sendError("更新玩家统计失败: " + e.getMessage()); }
    }

    /**
     * Sorts a copy of all statistics by total earned, highest first, then keeps the first limit
     * entries.
     */
    public List<PlayerStats> getTopStats(int limit) {
        return new ArrayList<>(statsMap.values()).stream()
            .sorted((a, b) -> Double.compare(b.getTotalEarned(), a.getTotalEarned()))
            .limit(limit).collect(Collectors.toList());
    }

    /** 返回 -1 表示该玩家没有统计记录 */
    public int getPlayerStatsRank(String uuid) {
        // Sorts every player on each call. The rank counts from 1, so the player at index 0 is
        // rank 1.
        List<PlayerStats> sorted = getTopStats(Integer.MAX_VALUE);
        for (int i = 0; i < sorted.size(); i++) {
            if (sorted.get(i).getPlayerUuid().equals(uuid)) return i + 1;
        }
        return -1;
    }
    // endregion

    // region 商店统计
    /** 加载全部商店统计到传入的缓存 */
    public void loadShopStatistics(java.util.Map<Integer, ShopStatistics> cache) {
        String sql = "SELECT * FROM shop_statistics";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                int id = rs.getInt("shop_id");
                cache.put(id, new ShopStatistics(id, rs.getDouble("total_earned"), rs.getDouble("total_spent"), rs.getLong("total_transactions")));
            }
        } catch (SQLException e) { plugin.sendError("加载商店统计失败: " + e.getMessage()); }
    }

    /** 覆写商店统计 */
    public void upsertShopStatistics(int shopId, ShopStatistics stats) {
        // The MySQL form binds seven parameters and the replace form binds four. Both the SQL text
        // and the extra bindings depend on isMySql, so the two calls must agree.
        String sql = databaseManager.isMySql()
            ? "INSERT INTO shop_statistics(shop_id,total_earned,total_spent,total_transactions) VALUES(?,?,?,?) ON DUPLICATE KEY UPDATE total_earned=?,total_spent=?,total_transactions=?"
            : "INSERT OR REPLACE INTO shop_statistics(shop_id,total_earned,total_spent,total_transactions) VALUES(?,?,?,?)";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, shopId); stmt.setDouble(2, stats.totalEarned); stmt.setDouble(3, stats.totalSpent); stmt.setLong(4, stats.totalTransactions);
            if (databaseManager.isMySql()) { stmt.setDouble(5, stats.totalEarned); stmt.setDouble(6, stats.totalSpent); stmt.setLong(7, stats.totalTransactions); }
            stmt.executeUpdate();
        } catch (SQLException e) { plugin.sendError("更新商店统计失败: " + e.getMessage()); }
    }
    // endregion

    // region 每日交易记录
    /** 加载指定日期的交易记录到传入的缓存 */
    public void loadDailyTradeRecords(String date, java.util.Map<String, Integer> cache) {
        String sql = "SELECT shop_id,player_uuid,amount FROM daily_trade_records WHERE trade_date=?";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, date);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // Cache keys have the form shopId:playerUuid:date, built from the queried date
                    // rather than the stored column.
                    String key = rs.getInt("shop_id") + ":" + rs.getString("player_uuid") + ":" + date;
                    cache.put(key, rs.getInt("amount"));
                }
            }
        } catch (SQLException e) { plugin.sendError("加载每日交易记录失败: " + e.getMessage()); }
    }

    /** 写入/覆盖指定日期的交易量 */
    public void upsertDailyTrade(int shopId, String playerUuid, String date, int amount) {
        // Same dialect split as upsertShopStatistics: MySQL binds amount a second time for the
        // update clause.
        String sql = databaseManager.isMySql()
            ? "INSERT INTO daily_trade_records(shop_id,player_uuid,trade_date,amount) VALUES(?,?,?,?) ON DUPLICATE KEY UPDATE amount=?"
            : "INSERT OR REPLACE INTO daily_trade_records(shop_id,player_uuid,trade_date,amount) VALUES(?,?,?,?)";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, shopId); stmt.setString(2, playerUuid); stmt.setString(3, date); stmt.setInt(4, amount);
            if (databaseManager.isMySql()) stmt.setInt(5, amount);
            stmt.executeUpdate();
        } catch (SQLException e) { plugin.sendError("更新每日交易记录失败: " + e.getMessage()); }
    }

    /** 清理指定日期之前的交易记录，返回删除的行数 */
    public int cleanOldDailyRecords(String beforeDate) {
        // Compares trade_date as text against the argument. Returns 0 both on failure and when no
        // rows match.
        String sql = "DELETE FROM daily_trade_records WHERE trade_date<?";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, beforeDate);
            return stmt.executeUpdate();
        } catch (SQLException e) { plugin.sendError("清理每日交易记录失败: " + e.getMessage()); }
        return 0;
    }
    // endregion

    // region 交易日志
    public void insertTransactionLog(int shopId, String ownerUuid, String ownerName,
            String playerUuid, String playerName, String mode, String itemType, int amount,
            double unitPrice, double totalCost, double taxAmount, double netIncome,
            String world, int x, int y, int z, boolean adminBypass) {
        // The timestamp is taken when the row is inserted, not passed in, and adminBypass is
        // stored as 1 or 0.
        String sql = "INSERT INTO transaction_logs(log_timestamp,shop_id,shop_owner_uuid,shop_owner_name,player_uuid,player_name,mode,item_type,amount,unit_price,total_cost,tax_amount,net_income,world,x,y,z,admin_bypass) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, System.currentTimeMillis()); stmt.setInt(2, shopId);
            stmt.setString(3, ownerUuid); stmt.setString(4, ownerName);
            stmt.setString(5, playerUuid); stmt.setString(6, playerName);
            stmt.setString(7, mode); stmt.setString(8, itemType); stmt.setInt(9, amount);
            stmt.setDouble(10, unitPrice); stmt.setDouble(11, totalCost);
            stmt.setDouble(12, taxAmount); stmt.setDouble(13, netIncome);
            stmt.setString(14, world); stmt.setInt(15, x); stmt.setInt(16, y); stmt.setInt(17, z);
            stmt.setInt(18, adminBypass ? 1 : 0);
            stmt.executeUpdate();
        } catch (SQLException e) { plugin.sendError("插入交易日志失败: " + e.getMessage()); }
    }

    public List<TransactionLogEntry> queryTransactionLogs(int shopId, int page, int pageSize) {
        String sql = "SELECT * FROM transaction_logs WHERE shop_id=? ORDER BY log_timestamp DESC LIMIT ? OFFSET ?";
        // The offset is (page-1)*pageSize: page 1 starts at 0, and page 3 with size 10 starts at
        // 20.
        return executeLogQuery(sql, stmt -> { stmt.setInt(1, shopId); stmt.setInt(2, pageSize); stmt.setInt(3, (page-1)*pageSize); });
    }

    public List<TransactionLogEntry> queryAllTransactionLogs(int page, int pageSize) {
        String sql = "SELECT * FROM transaction_logs ORDER BY log_timestamp DESC LIMIT ? OFFSET ?";
        return executeLogQuery(sql, stmt -> { stmt.setInt(1, pageSize); stmt.setInt(2, (page-1)*pageSize); });
    }

    // region 聚合查询
    public List<PlayerTradeInfo> queryTopBuyersForShop(int shopId, int limit) {
        // Sums amount and total_cost over all of this shop's logs. Rows are grouped by UUID and
        // name together, so one UUID logged under two names gives two rows.
        String sql = "SELECT player_uuid,player_name," +
                     "SUM(amount) AS total_amount," +
                     "SUM(total_cost) AS total_value " +
                     "FROM transaction_logs WHERE shop_id=? " +
                     "GROUP BY player_uuid,player_name " +
                     "ORDER BY total_amount DESC LIMIT ?";
        List<PlayerTradeInfo> result = new ArrayList<>();
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, shopId); stmt.setInt(2, limit);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    result.add(new PlayerTradeInfo(
                        rs.getString("player_uuid"), rs.getString("player_name"),
                        rs.getLong("total_amount"), rs.getDouble("total_value")));
                }
            }
        } catch (SQLException e) { plugin.sendError("查询买家排行失败: " + e.getMessage()); }
        return result;
    }

    public List<ItemTradeInfo> queryTopTradedItems(int limit) {
        String sql = "SELECT item_type," +
                     "SUM(amount) AS total_amount," +
                     "SUM(total_cost) AS total_value " +
                     "FROM transaction_logs " +
                     "GROUP BY item_type " +
                     "ORDER BY total_amount DESC LIMIT ?";
        List<ItemTradeInfo> result = new ArrayList<>();
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, limit);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    result.add(new ItemTradeInfo(
                        rs.getString("item_type"), rs.getLong("total_amount"),
                        rs.getDouble("total_value")));
                }
            }
        } catch (SQLException e) { plugin.sendError("查询物品排行失败: " + e.getMessage()); }
        return result;
    }

    public PlayerTradeSummary queryPlayerTradeSummary(String playerUuid) {
        // SELL rows count as items the player bought, valued by total_cost; BUY rows count as
        // items sold, valued by net_income. Only the first grouped row is read, and a zero summary
        // is returned when there are no rows or on error.
        String sql = "SELECT player_name," +
                     "SUM(CASE WHEN mode='SELL' THEN amount ELSE 0 END) AS bought_items," +
                     "SUM(CASE WHEN mode='BUY'  THEN amount ELSE 0 END) AS sold_items," +
                     "SUM(CASE WHEN mode='SELL' THEN total_cost ELSE 0 END) AS bought_value," +
                     "SUM(CASE WHEN mode='BUY'  THEN net_income ELSE 0 END) AS sold_value " +
                     "FROM transaction_logs WHERE player_uuid=? " +
                     "GROUP BY player_name";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, playerUuid);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return new PlayerTradeSummary(playerUuid, rs.getString("player_name"),
                        rs.getLong("bought_items"), rs.getLong("sold_items"),
                        rs.getDouble("bought_value"), rs.getDouble("sold_value"));
                }
            }
        } catch (SQLException e) { plugin.sendError("查询玩家交易汇总失败: " + e.getMessage()); }
        return new PlayerTradeSummary(playerUuid, "", 0, 0, 0.0, 0.0);
    }
    // endregion

    public int cleanOldTransactionLogs(long beforeMs) {
        // Returns the number of deleted rows, or 0 on failure.
        String sql = "DELETE FROM transaction_logs WHERE log_timestamp<?";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, beforeMs);
            return stmt.executeUpdate();
        } catch (SQLException e) { plugin.sendError("清理交易日志失败: " + e.getMessage()); }
        return 0;
    }

    /**
     * The binder fills the statement's parameters. An error yields whatever was read so far, or an
     * empty list.
     */
    private List<TransactionLogEntry> executeLogQuery(String sql, StmtBinder binder) {
        List<TransactionLogEntry> result = new ArrayList<>();
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            binder.bind(stmt);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    result.add(new TransactionLogEntry(
                        rs.getLong("log_timestamp"), rs.getInt("shop_id"),
                        rs.getString("shop_owner_name"), rs.getString("player_name"),
                        rs.getString("mode"), rs.getString("item_type"), rs.getInt("amount"),
                        rs.getDouble("unit_price"), rs.getDouble("total_cost"),
                        rs.getDouble("tax_amount"), rs.getDouble("net_income"),
                        rs.getString("world"), rs.getInt("x"), rs.getInt("y"), rs.getInt("z"),
                        rs.getInt("admin_bypass") == 1));
                }
            }
        } catch (SQLException e) { plugin.sendError("查询交易日志失败: " + e.getMessage()); }
        return result;
    }
    // endregion

    public void close() {
        // 关连接池前把还没写进数据库的仓库改动刷盘
        flushInventorySync();
        databaseManager.close();
    }

    public DatabaseManager getDatabaseManager() { return databaseManager; }

    // region 数据类
    public static class ShopData {
        /**
         * Location fields are final, so getLocationKey and the chunk key stay fixed for the
         * object's lifetime.
         */
        private int shopId; private final String ownerUuid; private String ownerName;
        private final String world; private final int x, y, z; private final String face;
        private final String itemData; private String mode; private double price;
        private boolean unlimited; private boolean hopperEnabled; private String frameEntityUuid;
        private List<String> inventoryData; private final long createdAt;
        private String economyType;
        private int dailyLimit;

        public ShopData(int shopId, String ownerUuid, String ownerName, String world, int x, int y, int z,
                        String face, String itemData, String mode, double price, boolean unlimited,
                        boolean hopperEnabled, String frameEntityUuid, List<String> inventoryData, long createdAt,
                        String economyType, int dailyLimit) {
            this.shopId = shopId; this.ownerUuid = ownerUuid; this.ownerName = ownerName;
            this.world = world; this.x = x; this.y = y; this.z = z; this.face = face;
            this.itemData = itemData; this.mode = mode; this.price = price;
            this.unlimited = unlimited; this.hopperEnabled = hopperEnabled;
            // A null inventory becomes an empty list, and a null economy type becomes "default".
            this.frameEntityUuid = frameEntityUuid; this.inventoryData = inventoryData != null ? inventoryData : new ArrayList<>();
            this.createdAt = createdAt;
            this.economyType = economyType != null ? economyType : "default";
            this.dailyLimit = dailyLimit;
        }

        public String getLocationKey() { return world + ":" + x + ":" + y + ":" + z; }
        public int getInventorySlotCount() { return inventoryData.size(); }

        public int getShopId()              { return shopId; }
        public String getOwnerUuid()        { return ownerUuid; }
        public String getOwnerName()        { return ownerName; }
        public String getWorld()            { return world; }
        public int getX()                   { return x; }
        public int getY()                   { return y; }
        public int getZ()                   { return z; }
        public String getFace()             { return face; }
        public String getItemData()         { return itemData; }
        public String getMode()             { return mode; }
        public double getPrice()            { return price; }
        public boolean isUnlimited()        { return unlimited; }
        public boolean isHopperEnabled()    { return hopperEnabled; }
        public String getFrameEntityUuid()  { return frameEntityUuid; }
        /**
         * Returns the live list, not a copy.
         */
        public List<String> getInventoryData() { return inventoryData; }
        public long getCreatedAt()          { return createdAt; }
        public String getEconomyType()      { return economyType; }
        public int getDailyLimit()          { return dailyLimit; }

        public void setShopId(int v)                        { this.shopId = v; }
        public void setOwnerName(String v)                  { this.ownerName = v; }
        public void setMode(String v)                       { this.mode = v; }
        public void setPrice(double v)                      { this.price = v; }
        public void setUnlimited(boolean v)                 { this.unlimited = v; }
        public void setHopperEnabled(boolean v)             { this.hopperEnabled = v; }
        public void setFrameEntityUuid(String v)            { this.frameEntityUuid = v; }
        /**
         * Only replaces the field. It neither marks the shop dirty nor writes to the database;
         * updateShopInventory does both.
         */
        public void setInventoryData(List<String> v)        { this.inventoryData = v; }
        public void setEconomyType(String v)                { this.economyType = v; }
        public void setDailyLimit(int v)                    { this.dailyLimit = v; }
    }

    public static class PendingIncome {
        private final String playerUuid; private String playerName; private double amount;
        public PendingIncome(String u, String n, double a) { this.playerUuid=u; this.playerName=n; this.amount=a; }
        public String getPlayerUuid() { return playerUuid; }
        public String getPlayerName() { return playerName; }
        public double getAmount()     { return amount; }
        public void setPlayerName(String v)  { playerName=v; }
        public void setAmount(double v)      { amount=v; }
    }

    public static class PendingStorageItem {
        private final int id; private final String playerUuid; private String playerName; private final String itemData;
        public PendingStorageItem(int id, String u, String n, String d) { this.id=id; this.playerUuid=u; this.playerName=n; this.itemData=d; }
        public int    getId()         { return id; }
        public String getPlayerUuid() { return playerUuid; }
        public String getPlayerName() { return playerName; }
        public String getItemData()   { return itemData; }
        public void setPlayerName(String v) { playerName=v; }
    }

    public static class PlayerStats {
        private final String playerUuid; private String playerName;
        private double totalEarned; private long totalItemsSold;
        public PlayerStats(String u, String n, double e, long i) { this.playerUuid=u; this.playerName=n; this.totalEarned=e; this.totalItemsSold=i; }
        public String getPlayerUuid()          { return playerUuid; }
        public String getPlayerName()          { return playerName; }
        public double getTotalEarned()         { return totalEarned; }
        public long   getTotalItemsSold()      { return totalItemsSold; }
        public void setPlayerName(String v)    { playerName=v; }
        public void setTotalEarned(double v)   { totalEarned=v; }
        public void setTotalItemsSold(long v)  { totalItemsSold=v; }
    }

    public static class ShopStatistics {
        public final int shopId;
        public double totalEarned; public double totalSpent; public long totalTransactions;
        /**
         * This constructor leaves all totals at zero.
         */
        public ShopStatistics(int shopId)                                  { this.shopId = shopId; }
        public ShopStatistics(int shopId, double earned, double spent, long tx) {
            this.shopId=shopId; this.totalEarned=earned; this.totalSpent=spent; this.totalTransactions=tx;
        }
    }

    // 日志查询返回的结构化数据类
    public static class TransactionLogEntry {
        public final long timestamp;
        public final int shopId;
        public final String shopOwnerName;
        public final String playerName;
        public final String mode;
        public final String itemType;
        public final int amount;
        public final double unitPrice;
        public final double totalCost;
        public final double taxAmount;
        public final double netIncome;
        public final String world;
        public final int x, y, z;
        public final boolean adminBypass;

        public TransactionLogEntry(long timestamp, int shopId, String shopOwnerName, String playerName, String mode,
                                 String itemType, int amount, double unitPrice, double totalCost, double taxAmount, double netIncome,
                                 String world, int x, int y, int z, boolean adminBypass) {
            this.timestamp    = timestamp;
            this.shopId       = shopId;
            this.shopOwnerName = shopOwnerName;
            this.playerName   = playerName;
            this.mode         = mode;
            this.itemType     = itemType;
            this.amount       = amount;
            this.unitPrice    = unitPrice;
            this.totalCost    = totalCost;
            this.taxAmount    = taxAmount;
            this.netIncome    = netIncome;
            this.world        = world;
            this.x            = x;
            this.y            = y;
            this.z            = z;
            this.adminBypass  = adminBypass;
        }
    }

    // 买家排行数据
    public static class PlayerTradeInfo {
        public final String playerUuid;
        public final String playerName;
        public final long totalAmount;
        public final double totalValue;
        public PlayerTradeInfo(String u, String n, long a, double v) {
            this.playerUuid=u; this.playerName=n; this.totalAmount=a; this.totalValue=v;
        }
    }

    // 物品排行数据
    public static class ItemTradeInfo {
        public final String itemType;
        public final long totalAmount;
        public final double totalValue;
        public ItemTradeInfo(String t, long a, double v) {
            this.itemType=t; this.totalAmount=a; this.totalValue=v;
        }
    }

    // 玩家交易汇总
    public static class PlayerTradeSummary {
        public final String playerUuid;
        public final String playerName;
        public final long totalBoughtItems;
        public final long totalSoldItems;
        public final double totalBoughtValue;
        public final double totalSoldValue;
        public PlayerTradeSummary(String u, String n, long bi, long si, double bv, double sv) {
            this.playerUuid=u; this.playerName=n;
            this.totalBoughtItems=bi; this.totalSoldItems=si;
            this.totalBoughtValue=bv; this.totalSoldValue=sv;
        }
    }

    /**
     * Lets executeLogQuery take lambdas that throw SQLException, which java.util.function.Consumer
     * does not allow.
     */
    @FunctionalInterface
    private interface StmtBinder { void bind(PreparedStatement stmt) throws SQLException; }
    // endregion
}
