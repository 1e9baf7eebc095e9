// Stand-in for the Bukkit API (not the real library): only the members ChestShop calls.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin extends TabExecutor {
    String getName();
    PluginDescriptionFile getDescription();
    File getDataFolder();
    Logger getLogger();
    Server getServer();
    boolean isEnabled();
    FileConfiguration getConfig();
    void saveDefaultConfig();
    void reloadConfig();
    void saveConfig();
    InputStream getResource(String filename);
    void saveResource(String resourcePath, boolean replace);
    void onLoad();
    void onEnable();
    void onDisable();
}
