// Stand-in for the Bukkit API (not the real library): only the members ChestShop calls.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;

public interface Player extends HumanEntity, OfflinePlayer {
    @Override String getName();
    String getDisplayName();
    boolean isSneaking();
    void setSneaking(boolean sneak);
    void updateInventory();
    void chat(String message);
    boolean performCommand(String command);
    @Override Spigot spigot();
    class Spigot extends org.bukkit.command.CommandSender.Spigot {}
}
