// Stand-in for the server's container states (not the real thing): chests, barrels, hoppers... over the block's live inventory.
package standin;

import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Double chests: a chest's "type" is seen from the chest itself, looking out of its front. A chest with
 * type=left has its other half on its right, i.e. clockwise from its facing (facing=north,type=left: other
 * half at x+1); type=right has it counter-clockwise (facing=north,type=right: at x-1). The pair needs the same
 * material and facing and the opposite type. The type=right half, on the left of someone facing the front,
 * is the left side (slots 0-26) of the double inventory.
 */
public class StandInContainerState extends StandInBlockState implements Chest {
    private StandInInventory snapshot;

    public StandInContainerState(StandInBlock block) { super(block); }

    private static BlockFace clockwise(BlockFace f) {
        return switch (f) { case NORTH -> BlockFace.EAST; case EAST -> BlockFace.SOUTH; case SOUTH -> BlockFace.WEST; case WEST -> BlockFace.NORTH; default -> f; };
    }

    /** The other half of this double chest as it is in the world now, or null. */
    public StandInBlock otherHalf() {
        StandInBlockData d = block.getBlockData();
        String type = d.get("type"), facing = d.get("facing");
        if (facing == null || !("left".equals(type) || "right".equals(type))) return null;
        if (d.getMaterial() != org.bukkit.Material.CHEST && d.getMaterial() != org.bukkit.Material.TRAPPED_CHEST) return null;
        BlockFace f;
        try { f = BlockFace.valueOf(facing.toUpperCase(java.util.Locale.ROOT)); } catch (IllegalArgumentException e) { return null; }
        StandInBlock other = block.getRelative("left".equals(type) ? clockwise(f) : clockwise(f).getOppositeFace());
        StandInBlockData o = other.getBlockData();
        return o.getMaterial() == d.getMaterial() && facing.equals(o.get("facing")) && ("left".equals(type) ? "right" : "left").equals(o.get("type")) ? other : null;
    }

    /** The live inventory: both halves for a double chest, else this block's own. */
    @Override public Inventory getInventory() {
        StandInInventory own = block.getContainerInventory();
        StandInBlock other = otherHalf();
        if (own == null || other == null) return own;
        boolean first = "right".equals(block.getBlockData().get("type"));
        StandInBlock a = first ? block : other, b = first ? other : block;
        synchronized (a) {
            StandInInventory l = a.getContainerInventory(), r = b.getContainerInventory();
            if (a.pair == null || a.pair.getLeftSide() != l || a.pair.getRightSide() != r) a.pair = new StandInDoubleChestInventory(l, r);
            return a.pair;
        }
    }
    @Override public Inventory getBlockInventory() { return block.getContainerInventory(); }
    @Override public Inventory getSnapshotInventory() {
        if (snapshot == null) {
            StandInInventory live = block.getContainerInventory();
            snapshot = new StandInInventory(this, live.getSize(), live.getTitle());
            for (int i = 0; i < live.getSize(); i++) snapshot.setItem(i, live.getItem(i) == null ? null : live.getItem(i).clone());
        }
        return snapshot;
    }
    /** Also writes the snapshot inventory back, if it was asked for. */
    @Override public boolean update(boolean force, boolean applyPhysics) {
        if (!super.update(force, applyPhysics)) return false;
        StandInInventory live = block.getContainerInventory();
        if (snapshot != null && live != null && live.getSize() == snapshot.getSize())
            for (int i = 0; i < live.getSize(); i++) live.setItem(i, snapshot.getItem(i) == null ? null : snapshot.getItem(i).clone());
        return true;
    }
}
