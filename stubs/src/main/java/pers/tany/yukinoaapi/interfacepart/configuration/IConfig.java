// Stand-in for YukinoaAPI (not the real library): only the members ChestShop calls.
package pers.tany.yukinoaapi.interfacepart.configuration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public final class IConfig {
    private IConfig() {}
    /** Path under the data folder; dir "" means the data folder itself. */
    private static String path(String dir, String name) { return dir == null || dir.isEmpty() ? name : dir + "/" + name; }

    /** Makes the folder dir (e.g. "lang") under the plug-in's data folder. */
    public static void createDir(Plugin plugin, String dir) { new File(plugin.getDataFolder(), path(dir, "")).mkdirs(); }

    /** Copies the jar resource dir/fileName to the same path in the data folder, when absent or when overwrite is set. */
    public static void createResource(Plugin plugin, String dir, String fileName, boolean overwrite) {
        String path = path(dir, fileName);
        File target = new File(plugin.getDataFolder(), path);
        if (target.exists() && !overwrite) return;
        try (InputStream in = plugin.getResource(path)) {
            if (in == null) { plugin.getLogger().warning("Resource not found in jar: " + path); return; }
            target.getParentFile().mkdirs();
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Could not write " + target, e);
        }
    }

    /** Loads dir/name.yml from the data folder (".yml" added when missing); null when the file does not exist. */
    public static YamlConfiguration loadConfig(Plugin plugin, String dir, String name) {
        File file = new File(plugin.getDataFolder(), path(dir, name.endsWith(".yml") ? name : name + ".yml"));
        return file.isFile() ? YamlConfiguration.loadConfiguration(file) : null;
    }
}
