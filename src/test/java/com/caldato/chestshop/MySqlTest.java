/*
 * Runs only when the environment variable CHESTSHOP_MYSQL is 1. It checks that a shop, its stock
 * and its trade log are stored in MySQL and read back after a plain server restart.
 */
package com.caldato.chestshop;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;

import java.sql.DriverManager;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Needs the MariaDB that .ci/run starts on localhost (database and user "chestshop"). */
@EnabledIfEnvironmentVariable(named = "CHESTSHOP_MYSQL", matches = "1")
class MySqlTest extends ServerTestBase {

    @Test
    void shopAndTradeSurviveRestartOnMySql() throws Exception {
        // Dropping and recreating the database first removes any tables and rows left by an
        // earlier run, so the shop and its log start empty.
        try (var c = DriverManager.getConnection("jdbc:mysql://localhost:3306/chestshop", "chestshop", "chestshop")) {
            c.createStatement().execute("DROP DATABASE chestshop");
            c.createStatement().execute("CREATE DATABASE chestshop");
        }
        restart("Database.Type", "mysql", "Database.MySQL.Username", "chestshop", "Database.MySQL.Password", "chestshop");
        assertTrue(createShop("DIAMOND", 64, "10").contains("Shop created!"));
        assertTrue(run("click Sam left 0 64 0", "chat Sam 2").contains("Bought 2x Diamond"));
        // With no arguments, restart rewrites config.yml unchanged, so the MySQL settings written
        // above stay in force. Stock 64 - 2 = 62 must then come back from the database.
        restart();
        assertTrue(holo().contains("Stock: 62"), holo());
        assertTrue(run("as Alex cs log").contains("Sam bought 2x DIAMOND"));
    }
}
