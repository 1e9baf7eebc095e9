// Stand-in for the Bukkit API (not the real library): only the members ChestShop calls.
package org.bukkit.command;

public interface TabExecutor extends TabCompleter, CommandExecutor {
}
