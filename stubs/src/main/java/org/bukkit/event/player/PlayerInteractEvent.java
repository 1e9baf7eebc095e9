// Stand-in for the Bukkit API (not the real library): only the members ChestShop calls.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;

/**
 * Cancelling only sets a flag here, while Bukkit denies both the block use and the item use.
 */
public class PlayerInteractEvent extends PlayerEvent {
    private final Action action;
    private final ItemStack item;
    private final Block block;
    private final BlockFace face;
    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clicked, BlockFace face) { super(who); this.action = action; this.item = item; block = clicked; this.face = face; }
    public Action getAction() { return action; }
    public ItemStack getItem() { return item; }
    public boolean hasItem() { return item != null; }
    public Block getClickedBlock() { return block; }
    public boolean hasBlock() { return block != null; }
    public BlockFace getBlockFace() { return face; }
}
