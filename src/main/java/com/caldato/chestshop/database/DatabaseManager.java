/*
 * Builds a HikariCP pool for either MySQL or a SQLite file, chosen once from "Database.Type", and
 * prepares the plugin's schema. After construction, initialize must run: it creates the pool, sets
 * the SQLite journal mode, creates tables and indexes using backend-specific column types, then
 * adds newer columns to older databases. Other code borrows connections through getConnection,
 * which throws until the pool exists and after close. initialize logs failures instead of
 * throwing, so callers use isAvailable to learn whether a pool exists.
 */
package com.caldato.chestshop.database;

import com.caldato.chestshop.ChestShop;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Database Manager - HikariCP connection pool, supports SQLite and MySQL.
 */
public class DatabaseManager {
    
    private final ChestShop plugin;
    /**
     * Null until the pool is built. close leaves it closed rather than null, so getConnection,
     * isAvailable and close all test both conditions.
     */
    private HikariDataSource dataSource;
    /**
     * Any value other than "mysql" (any case) selects SQLite.
     */
    private final boolean mysql;
    
    public DatabaseManager(ChestShop plugin) {
        this.plugin = plugin;
        this.mysql = plugin.getConfig().getString("Database.Type", "sqlite").equalsIgnoreCase("mysql");
    }
    
    /** Initialize connection pool and create tables. */
    public void initialize() {
        try {
            // The SQLite file lives in the data folder, which must exist before the first
            // connection opens it.
            if (!plugin.getDataFolder().exists()) {
                plugin.getDataFolder().mkdirs();
            }
            
            HikariConfig config = new HikariConfig();
            
            if (mysql) {
                String host = plugin.getConfig().getString("Database.MySQL.Host", "localhost");
                int port = plugin.getConfig().getInt("Database.MySQL.Port", 3306);
                String database = plugin.getConfig().getString("Database.MySQL.Database", "chestshop");
                String user = plugin.getConfig().getString("Database.MySQL.Username", "root");
                String pass = plugin.getConfig().getString("Database.MySQL.Password", "");
                boolean ssl = plugin.getConfig().getBoolean("Database.MySQL.UseSSL", false);
                int poolSize = plugin.getConfig().getInt("Database.MySQL.MaxPoolSize", 10);
                
                config.setJdbcUrl("jdbc:mysql://" + host + ":" + port + "/" + database +
                                 "?useSSL=" + ssl + "&characterEncoding=utf8&serverTimezone=UTC");
                config.setUsername(user);
                config.setPassword(pass);
                config.setDriverClassName("com.mysql.cj.jdbc.Driver");
                config.setMaximumPoolSize(poolSize);
                
            } else {
                String fileName = plugin.getConfig().getString("Database.SQLite.FileName", "data.db");
                File dbFile = new File(plugin.getDataFolder(), fileName);
                // The absolute path makes the file resolve under the data folder whatever the
                // working directory is.
                config.setJdbcUrl("jdbc:sqlite:" + dbFile.getAbsolutePath());
                config.setDriverClassName("org.sqlite.JDBC");
                // The SQLite pool size is fixed here, while MaxPoolSize applies only to MySQL.
                config.setMaximumPoolSize(5);
                // synchronous 是按连接生效的设置，所以作为每个新连接的初始化 SQL 执行
                if (sqliteWal()) {
                    // Set only when WAL is enabled; in DELETE mode connections keep SQLite's
                    // default synchronous level.
                    config.setConnectionInitSql("PRAGMA synchronous=NORMAL");
                }
            }
            
            // Shared by both backends. Values are milliseconds: 30 s to wait for a connection, 10
            // min idle and 30 min maximum lifetime.
            config.setMinimumIdle(2);
            config.setConnectionTimeout(30000);
            config.setIdleTimeout(600000);
            config.setMaxLifetime(1800000);
            config.setConnectionTestQuery("SELECT 1");
            config.setPoolName("ChestShop-Pool");
            
            dataSource = new HikariDataSource(config);
            
            // SQLite 按配置切换日志模式（WAL 或 DELETE）
            if (!mysql) {
                // Must follow pool creation because it borrows a connection, and it runs before
                // createTables so that all later writes use the chosen mode.
                applySqliteJournalMode();
            }
            
            createTables();
            // Runs after createTables. On a new database the columns already exist and the ALTERs
            // fail quietly. On an older shops table they are added.
            migrateSchema();
            // Reached even when createTables or migrateSchema has logged an error, since both
            // catch their own exceptions.
            plugin.sendMessage("§7[§bChestShop§7] §a数据库初始化成功（" + (mysql ? "MySQL" : "SQLite") + "）");
            
        } catch (Exception e) {
            plugin.sendError("数据库初始化失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Read from config on each call, defaulting to true. Pool setup, the journal switch and the
     * log text all use it.
     */
    private boolean sqliteWal() {
        return plugin.getConfig().getBoolean("Database.SQLite.WAL", true);
    }

    /** 切 SQLite 日志模式：WAL 需一次性写入 DB header，后续新连接自动继承。 */
    private void applySqliteJournalMode() {
        String want = sqliteWal() ? "WAL" : "DELETE";
        try (Connection conn = getConnection();
             java.sql.Statement stmt = conn.createStatement();
             java.sql.ResultSet rs = stmt.executeQuery("PRAGMA journal_mode=" + want)) {
            String mode = rs.next() ? rs.getString(1) : "?";
            if (!want.equalsIgnoreCase(mode)) {
                plugin.sendError("SQLite 日志模式没切成 " + want + "，当前为 " + mode);
            } else {
                plugin.sendMessage("§7[§bChestShop§7] §7SQLite 日志模式 " + mode
                    + (sqliteWal() ? "（synchronous=NORMAL）" : ""));
            }
        } catch (SQLException e) {
            plugin.sendError("设置 SQLite 日志模式失败: " + e.getMessage());
        }
    }
    
    private void createTables() {
        // SQLite declares the primary key inline. The MySQL form needs a separate PRIMARY KEY
        // clause, appended through pkAutoEnd or idPkEnd, which are empty for SQLite.
        String pkAuto = mysql ? "INT NOT NULL AUTO_INCREMENT" : "INTEGER PRIMARY KEY AUTOINCREMENT";
        String pkAutoEnd = mysql ? ", PRIMARY KEY (shop_id)" : "";
        String idPk = mysql ? "INT NOT NULL AUTO_INCREMENT" : "INTEGER PRIMARY KEY AUTOINCREMENT";
        String idPkEnd = mysql ? ", PRIMARY KEY (id)" : "";
        // Type names are chosen per backend so the same CREATE text serves both. SQLite gets TEXT,
        // REAL and INTEGER for long text, doubles, longs and booleans.
        String longText = mysql ? "LONGTEXT" : "TEXT";
        String dbl = mysql ? "DOUBLE" : "REAL";
        String bigint = mysql ? "BIGINT" : "INTEGER";
        String bool = mysql ? "TINYINT(1)" : "INTEGER";
        String engine = mysql ? " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4" : "";
        // MySQL cannot key or index a TEXT column without a length, nor give it a literal default,
        // so keyed text columns and those with a default are VARCHAR there, 191 characters like
        // enchant_key, within utf8mb4's 767-byte key limit. LONGTEXT gets no default on MySQL.
        String keyText = mysql ? "VARCHAR(191)" : "TEXT";
        
        // One row per shop block. The later unique index on (world,x,y,z) keeps one shop per
        // location. inventory_data defaults to '[]' on SQLite; saveNewShop always sets it.
        String shops = "CREATE TABLE IF NOT EXISTS shops (" +
            "shop_id " + pkAuto + "," +
            "owner_uuid " + keyText + " NOT NULL," +
            "owner_name TEXT NOT NULL," +
            "world " + keyText + " NOT NULL," +
            "x INTEGER NOT NULL," +
            "y INTEGER NOT NULL," +
            "z INTEGER NOT NULL," +
            "face TEXT NOT NULL," +
            "item_data " + longText + " NOT NULL," +
            "mode " + keyText + " NOT NULL DEFAULT 'SELL'," +
            "price " + dbl + " NOT NULL," +
            "is_unlimited " + bool + " NOT NULL DEFAULT 0," +
            "is_hopper_enabled " + bool + " NOT NULL DEFAULT 1," +
            "frame_entity_uuid TEXT," +
            "inventory_data " + longText + " NOT NULL" + (mysql ? "" : " DEFAULT '[]'") + "," +
            "economy_type " + keyText + " NOT NULL DEFAULT 'default'," +
            "daily_limit INTEGER NOT NULL DEFAULT 0," +
            "created_at " + bigint + " NOT NULL" +
            pkAutoEnd +
            ")" + engine;

        // One row per player (player_uuid is the key) holding a single amount.
        String pendingIncome = "CREATE TABLE IF NOT EXISTS pending_income (" +
            "player_uuid " + keyText + " NOT NULL PRIMARY KEY," +
            "player_name TEXT NOT NULL," +
            "amount " + dbl + " NOT NULL DEFAULT 0" +
            ")" + engine;

        // Unlike pending_income, many rows per player are allowed, each holding one item_data
        // value under its own auto id.
        String pendingStorage = "CREATE TABLE IF NOT EXISTS pending_storage (" +
            "id " + idPk + "," +
            "player_uuid " + keyText + " NOT NULL," +
            "player_name TEXT NOT NULL," +
            "item_data " + longText + " NOT NULL" +
            idPkEnd +
            ")" + engine;

        String pendingMeta = "CREATE TABLE IF NOT EXISTS pending_storage_meta (" +
            "player_uuid " + keyText + " NOT NULL PRIMARY KEY," +
            "expire_count INTEGER NOT NULL DEFAULT 0" +
            ")" + engine;

        String playerStats = "CREATE TABLE IF NOT EXISTS player_stats (" +
            "player_uuid " + keyText + " NOT NULL PRIMARY KEY," +
            "player_name TEXT NOT NULL," +
            "total_earned " + dbl + " NOT NULL DEFAULT 0," +
            "total_items_sold " + bigint + " NOT NULL DEFAULT 0" +
            ")" + engine;

        // Keyed by shop_id with no foreign key, so its rows are not removed along with a shop by
        // the database.
        String shopStatistics = "CREATE TABLE IF NOT EXISTS shop_statistics (" +
            "shop_id INTEGER NOT NULL PRIMARY KEY," +
            "total_earned " + dbl + " NOT NULL DEFAULT 0," +
            "total_spent " + dbl + " NOT NULL DEFAULT 0," +
            "total_transactions " + bigint + " NOT NULL DEFAULT 0" +
            ")" + engine;

        // The unique index idx_daily_trade allows one row per shop, player and trade_date.
        String dailyTrade = "CREATE TABLE IF NOT EXISTS daily_trade_records (" +
            "id " + idPk + "," +
            "shop_id INTEGER NOT NULL," +
            "player_uuid " + keyText + " NOT NULL," +
            "trade_date " + keyText + " NOT NULL," +
            "amount INTEGER NOT NULL DEFAULT 0" +
            idPkEnd +
            ")" + engine;

        // 交易日志
        String transactionLogs = "CREATE TABLE IF NOT EXISTS transaction_logs (" +
            "id " + idPk + "," +
            "log_timestamp " + bigint + " NOT NULL," +
            "shop_id INTEGER NOT NULL," +
            "shop_owner_uuid TEXT NOT NULL," +
            "shop_owner_name TEXT NOT NULL," +
            "player_uuid " + keyText + " NOT NULL," +
            "player_name TEXT NOT NULL," +
            "mode TEXT NOT NULL," +
            "item_type TEXT NOT NULL," +
            "amount INTEGER NOT NULL," +
            "unit_price " + dbl + " NOT NULL," +
            "total_cost " + dbl + " NOT NULL," +
            "tax_amount " + dbl + " NOT NULL," +
            "net_income " + dbl + " NOT NULL," +
            "world TEXT NOT NULL," +
            "x INTEGER NOT NULL," +
            "y INTEGER NOT NULL," +
            "z INTEGER NOT NULL," +
            "admin_bypass " + bool + " NOT NULL DEFAULT 0" +
            idPkEnd +
            ")" + engine;

        // Each index is attempted separately and its failure is ignored, so one bad index does not
        // stop the rest. A failing CREATE TABLE, by contrast, aborts the remaining statements and
        // is logged.
        String[] indices = {
            "CREATE UNIQUE INDEX IF NOT EXISTS idx_shop_location ON shops(world,x,y,z)",
            "CREATE INDEX IF NOT EXISTS idx_shop_owner ON shops(owner_uuid)",
            "CREATE INDEX IF NOT EXISTS idx_pending_storage_uuid ON pending_storage(player_uuid)",
            "CREATE INDEX IF NOT EXISTS idx_stats_earned ON player_stats(total_earned)",
            "CREATE UNIQUE INDEX IF NOT EXISTS idx_daily_trade ON daily_trade_records(shop_id,player_uuid,trade_date)",
            "CREATE INDEX IF NOT EXISTS idx_log_timestamp ON transaction_logs(log_timestamp)",
            "CREATE INDEX IF NOT EXISTS idx_log_shop ON transaction_logs(shop_id)",
            "CREATE INDEX IF NOT EXISTS idx_log_player ON transaction_logs(player_uuid)"
        };
        
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement()) {
            // Tables are created before the indexes that refer to them.
            stmt.execute(shops);
            stmt.execute(pendingIncome);
            stmt.execute(pendingStorage);
            stmt.execute(pendingMeta);
            stmt.execute(playerStats);
            stmt.execute(shopStatistics);
            stmt.execute(dailyTrade);
            stmt.execute(transactionLogs);
            for (String idx : indices) {
                try {
                    // MySQL has no CREATE INDEX IF NOT EXISTS; an index that exists fails and is ignored
                    stmt.execute(mysql ? idx.replace("IF NOT EXISTS ", "") : idx);
                } catch (SQLException e) {
                    // 索引创建失败，忽略
                }
            }
            plugin.sendMessage("§7[§bChestShop§7] §7数据库表结构创建/验证完成");
        } catch (SQLException e) {
            plugin.sendError("创建数据库表失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /** Schema migration - add new columns to existing databases. */
    private void migrateSchema() {
        // Each ALTER runs on its own, so a failure, which is expected when the column exists, does
        // not block the next one. The columns match the last two shops columns added in
        // createTables.
        String[] alters = {
            "ALTER TABLE shops ADD COLUMN economy_type " + (mysql ? "VARCHAR(191)" : "TEXT") + " NOT NULL DEFAULT 'default'",
            "ALTER TABLE shops ADD COLUMN daily_limit INTEGER NOT NULL DEFAULT 0"
        };
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement()) {
            for (String sql : alters) {
                try {
                    stmt.execute(sql);
                } catch (SQLException e) {
                    // 列已存在，忽略
                }
            }
        } catch (SQLException e) {
            plugin.sendError("数据库结构迁移失败: " + e.getMessage());
        }
    }
    
    /**
     * Callers must close the returned connection, as this class does with try-with-resources, so
     * it goes back to the pool.
     */
    public Connection getConnection() throws SQLException {
        if (dataSource == null || dataSource.isClosed()) {
            throw new SQLException("数据库连接池未初始化");
        }
        return dataSource.getConnection();
    }
    
    public boolean isMySql() {
        return mysql;
    }
    
    /**
     * Reports only that a pool exists, so it is true even if table creation failed.
     */
    public boolean isAvailable() {
        return dataSource != null && !dataSource.isClosed();
    }
    
    /**
     * A second call does nothing because the pool is already closed. After this, getConnection
     * throws.
     */
    public void close() {
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
            plugin.sendMessage("§7[§bChestShop§7] §7数据库连接池已关闭");
        }
    }
}
