// Stand-in for the Bukkit API (not the real library): only the members ChestShop calls.
package org.bukkit.entity;

import org.bukkit.block.BlockFace;
import org.bukkit.inventory.ItemStack;

public interface ItemFrame extends Entity {
    ItemStack getItem();
    void setItem(ItemStack item);
    void setItem(ItemStack item, boolean playSound);
    BlockFace getFacing();
    BlockFace getAttachedFace();
    boolean setFacingDirection(BlockFace face);
    boolean setFacingDirection(BlockFace face, boolean force);
}
