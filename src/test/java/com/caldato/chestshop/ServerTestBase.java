package com.caldato.chestshop;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/** Runs the plug-in in the stand-in server, in-process, through its console words. */
abstract class ServerTestBase {

    @TempDir
    File dir;
    StandInServer server;

    @BeforeEach
    void start() {
        server = StandInServer.startInProcess(dir, true);
        run("join Alex op", "join Sam", "eco Alex 1000", "eco Sam 1000", "block 0 64 0 CHEST facing=north");
    }

    /** The holograms once their batch has run. */
    String holo() {
        return run("tick 20", "holo");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** Runs the lines in order and returns everything they printed. */
    String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(server.run(line)).append('\n');
        return out.toString();
    }

    /** Alex turns the chest at 0 64 0 into a shop of the given item at the given price. */
    String createShop(String item, int amount, String price) {
        return run("give Alex " + item + " " + amount, "click Alex left 0 64 0", "chat Alex " + price);
    }

    /** Stops the server, writes the config values (path, value, ...) and starts it again. */
    void restart(Object... config) throws Exception {
        server.stop();
        configure(config);
        start();
    }

    /** Writes the config values (path, value, ...) into config.yml. */
    void configure(Object... config) throws Exception {
        File file = new File(dir, "plugins/ChestShop/config.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        for (int i = 0; i < config.length; i += 2) yaml.set((String) config[i], config[i + 1]);
        yaml.save(file);
    }

    /** A connection to the plug-in's SQLite database. */
    Connection database() throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "plugins/ChestShop/data.db"));
    }
}
