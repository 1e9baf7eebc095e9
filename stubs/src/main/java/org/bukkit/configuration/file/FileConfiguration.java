// Stand-in for the Bukkit API (not the real library): only the members ChestShop calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {
    private FileConfiguration defaults;
    @Override protected ConfigurationSection rootDefaults() { return defaults; }
    /**
     * Accepts null, which clears the defaults, while Bukkit rejects null with
     * IllegalArgumentException.
     */
    public void setDefaults(FileConfiguration defaults) { this.defaults = defaults; }
    public FileConfiguration getDefaults() { return defaults; }
    @Override public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new YamlConfiguration();
        defaults.set(path, value);
    }
    public abstract String saveToString();
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
    public void save(File file) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
    public void load(File file) throws IOException, InvalidConfigurationException { loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8)); }
}
