// Stand-in for the Bukkit API (not the real library): only the members ChestShop calls.
package org.bukkit.command;

import java.util.*;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;
    public PluginCommand(String name, Plugin owner) { super(name); owningPlugin = owner; }
    @Override public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owningPlugin.isEnabled()) throw new CommandException("Cannot execute command '" + commandLabel + "' in plugin " + owningPlugin.getName() + " - plugin is disabled.");
        if (!testPermissionSilent(sender)) { sender.sendMessage("I'm sorry, but you do not have permission to perform this command."); return true; }
        CommandExecutor ex = executor != null ? executor : owningPlugin;
        boolean ok;
        try { ok = ex.onCommand(sender, this, commandLabel, args); }
        catch (Throwable t) { throw new CommandException("Unhandled exception executing command '" + commandLabel + "' in plugin " + owningPlugin.getName(), t); }
        if (!ok && !getUsage().isEmpty()) for (String line : getUsage().replace("<command>", commandLabel).split("\n")) sender.sendMessage(line);
        return ok;
    }
    /**
     * Asks one completer and turns null into an empty list, while Bukkit tries the executor when
     * the completer gives null, then falls back to player names, and wraps exceptions in
     * CommandException.
     */
    @Override public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter tc = completer != null ? completer : executor instanceof TabCompleter t ? t : owningPlugin;
        List<String> r = tc.onTabComplete(sender, this, alias, args);
        return r == null ? new ArrayList<>() : r;
    }
    public void setExecutor(CommandExecutor e) { executor = e; }
    public CommandExecutor getExecutor() { return executor != null ? executor : owningPlugin; }
    public void setTabCompleter(TabCompleter c) { completer = c; }
    public TabCompleter getTabCompleter() { return completer; }
    public Plugin getPlugin() { return owningPlugin; }
}
