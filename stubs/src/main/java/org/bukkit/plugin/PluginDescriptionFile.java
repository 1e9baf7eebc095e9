// Stand-in for the Bukkit API (not the real library): only the members ChestShop calls.
package org.bukkit.plugin;

import java.util.List;
import java.util.Map;

/** What plugin.yml says: name, main class, version, dependencies and commands. */
public final class PluginDescriptionFile {
    private final Map<String, Object> yaml;
    public PluginDescriptionFile(Map<String, Object> yaml) { this.yaml = yaml; }
    public String getName() { return String.valueOf(yaml.get("name")); }
    public String getMain() { return String.valueOf(yaml.get("main")); }
    public String getVersion() { return String.valueOf(yaml.get("version")); }
    public List<String> getDepend() { return list("depend"); }
    public List<String> getSoftDepend() { return list("softdepend"); }
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() { return yaml.get("commands") instanceof Map<?, ?> m ? (Map<String, Map<String, Object>>) m : Map.of(); }
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getPermissions() { return yaml.get("permissions") instanceof Map<?, ?> m ? (Map<String, Map<String, Object>>) m : Map.of(); }
    private List<String> list(String key) { return yaml.get(key) instanceof List<?> l ? l.stream().map(String::valueOf).toList() : List.of(); }
}
