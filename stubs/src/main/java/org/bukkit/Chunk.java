// Stand-in for the Bukkit API (not the real library): only the members ChestShop calls.
package org.bukkit;

import org.bukkit.entity.Entity;

public interface Chunk {
    int getX();
    int getZ();
    World getWorld();
    Entity[] getEntities();
    boolean isLoaded();
}
