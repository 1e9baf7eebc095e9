// Stand-in for the Bukkit API (not the real library): only the members ChestShop calls.
package org.bukkit.command;

import java.util.*;

public abstract class Command {
    private final String name;
    private List<String> aliases = new ArrayList<>();
    private String description = "", usageMessage, permission;
    protected Command(String name) { this.name = name; usageMessage = "/" + name; }
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);
    /**
     * Always gives an empty list, while Bukkit's default completes the last argument with names of
     * online players the sender can see.
     */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) { return new ArrayList<>(); }
    public String getName() { return name; }
    public List<String> getAliases() { return aliases; }
    public Command setAliases(List<String> a) { aliases = new ArrayList<>(a); return this; }
    public String getDescription() { return description; }
    public Command setDescription(String d) { description = d == null ? "" : d; return this; }
    public String getUsage() { return usageMessage; }
    public Command setUsage(String u) { usageMessage = u == null ? "" : u; return this; }
    public String getPermission() { return permission; }
    public void setPermission(String p) { permission = p; }
    public boolean testPermissionSilent(CommandSender target) {
        if (permission == null || permission.isEmpty()) return true;
        for (String p : permission.split(";")) if (target.hasPermission(p)) return true;
        return false;
    }
}
