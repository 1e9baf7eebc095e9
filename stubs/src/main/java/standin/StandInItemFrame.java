// Stand-in for the server's item frame (not the real thing): an entity hanging on a block face, holding one item.
package standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemFrame;
import org.bukkit.inventory.ItemStack;

public class StandInItemFrame extends StandInEntity implements ItemFrame {
    private ItemStack item;
    private BlockFace facing;

    public StandInItemFrame(Location location, BlockFace facing) {
        super(UUID.randomUUID(), EntityType.ITEM_FRAME, location);
        this.facing = facing;
    }

    @Override public ItemStack getItem() { return item == null ? null : item.clone(); }
    @Override public void setItem(ItemStack stack) { setItem(stack, true); }
    /**
     * playSound is ignored here, whereas the server plays the frame's sound when it is true.
     */
    @Override public void setItem(ItemStack stack, boolean playSound) {
        if (stack == null || stack.getType().isAir() || stack.getAmount() <= 0) { item = null; return; }
        item = stack.clone();
        item.setAmount(1);
    }
    @Override public BlockFace getFacing() { return facing; }
    @Override public BlockFace getAttachedFace() { return facing.getOppositeFace(); }
    @Override public boolean setFacingDirection(BlockFace face) { return setFacingDirection(face, false); }
    @Override public boolean setFacingDirection(BlockFace face, boolean force) {
        if (!force && !getLocation().getBlock().getRelative(face.getOppositeFace()).getType().isSolid()) return false;
        facing = face;
        return true;
    }
}
