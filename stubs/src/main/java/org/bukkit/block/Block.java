// Stand-in for the Bukkit API (not the real library): only the members ChestShop calls.
package org.bukkit.block;

import org.bukkit.*;
import org.bukkit.block.data.BlockData;

public interface Block {
    Material getType();
    void setType(Material type);
    BlockData getBlockData();
    void setBlockData(BlockData data);
    BlockState getState();
    Block getRelative(BlockFace face);
    World getWorld();
    Chunk getChunk();
    Location getLocation();
    int getX();
    int getY();
    int getZ();
    boolean isEmpty();
}
