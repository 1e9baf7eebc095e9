// Stand-in for the Bukkit API (not the real library): only the members ChestShop calls.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.*;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
    UUID getUniqueId();
    EntityType getType();
    Location getLocation();
    World getWorld();
    void remove();
    boolean isDead();
    boolean isValid();
    boolean teleport(Location location);
}
