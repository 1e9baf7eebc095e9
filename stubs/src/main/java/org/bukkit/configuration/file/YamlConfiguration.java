// Stand-in for the Bukkit API (not the real library): only the members ChestShop calls.
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/** YAML read and written by SnakeYAML. */
public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();
    public YamlConfigurationOptions options() { return options; }

    private static Yaml yaml() {
        DumperOptions d = new DumperOptions();
        d.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        d.setIndent(2);
        d.setWidth(Integer.MAX_VALUE);
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(d), d);
    }
    @Override public String saveToString() {
        if (options.copyDefaults() && getDefaults() != null) copy(getDefaults().toMap(), "");
        String header = options.header() == null ? "" : "# " + options.header().replace("\n", "\n# ") + "\n";
        Map<String, Object> m = toMap();
        return header + (m.isEmpty() ? "" : yaml().dump(m));
    }
    private void copy(Map<String, Object> from, String prefix) {
        from.forEach((k, v) -> {
            if (v instanceof Map<?, ?> sub) { @SuppressWarnings("unchecked") Map<String, Object> s = (Map<String, Object>) sub; copy(s, prefix + k + "."); }
            else if (!isSet(prefix + k)) set(prefix + k, v);
        });
    }
    @Override public void loadFromString(String contents) throws InvalidConfigurationException {
        Object root;
        try { root = yaml().load(contents); } catch (RuntimeException e) { throw new InvalidConfigurationException("Invalid YAML", e); }
        map.clear();
        // A leading comment block is not read back into options().header() here, while Bukkit
        // restores the header when it parses the text.
        if (root instanceof Map<?, ?> m) m.forEach((k, v) -> set(String.valueOf(k), v));
        else if (root != null) throw new InvalidConfigurationException("Top level is not a map", null);
    }
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        try { if (file.exists()) c.load(file); }
        catch (IOException | InvalidConfigurationException e) { Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, e); }
        return c;
    }
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try (BufferedReader r = new BufferedReader(reader)) {
            StringBuilder sb = new StringBuilder();
            for (String line; (line = r.readLine()) != null; ) sb.append(line).append('\n');
            c.loadFromString(sb.toString());
        } catch (IOException | InvalidConfigurationException e) { Bukkit.getLogger().log(Level.SEVERE, "Cannot load configuration from stream", e); }
        return c;
    }
}
