package com.caldato.chestshop;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

import java.io.File;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Runs the plug-in in the stand-in server, in-process, through its console words. */
class ChestShopServerTest {

    @TempDir
    File dir;
    StandInServer server;

    @BeforeEach
    void start() {
        server = StandInServer.startInProcess(dir, true);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void enablesAndShowsHelp() {
        assertTrue(new File(dir, "plugins/ChestShop/config.yml").isFile());
        assertTrue(new File(dir, "plugins/ChestShop/data.db").isFile());
        server.run("join Alex op");
        String help = server.run("as Alex cs help");
        assertTrue(help.contains("[Alex]"), help);
        assertFalse(help.contains("command.help"), help);
    }
}
