// Stand-in for the server's block state (not the real thing): a snapshot of a block's type and data, written back by update.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockState;

public class StandInBlockState implements BlockState {
    protected final StandInBlock block;
    private final Material taken;
    protected StandInBlockData data;

    public StandInBlockState(StandInBlock block) { this.block = block; this.data = block.getBlockData(); this.taken = data.getMaterial(); }

    @Override public StandInBlock getBlock() { return block; }
    @Override public Material getType() { return data.getMaterial(); }
    @Override public void setType(Material type) { if (type != getType()) data = new StandInBlockData(type, null); }
    @Override public StandInBlockData getBlockData() { return data.clone(); }
    @Override public World getWorld() { return block.getWorld(); }
    @Override public Location getLocation() { return block.getLocation(); }
    @Override public int getX() { return block.getX(); }
    @Override public int getY() { return block.getY(); }
    @Override public int getZ() { return block.getZ(); }
    @Override public boolean update() { return update(false, true); }
    @Override public boolean update(boolean force) { return update(force, true); }
    /** Writes this snapshot back; without force, fails when the block's type changed since the snapshot. */
    @Override public boolean update(boolean force, boolean applyPhysics) {
        if (!force && block.getType() != taken) return false;
        block.setBlockData(data);
        return true;
    }
    @Override public String toString() { return getClass().getSimpleName() + "{" + getLocation() + "," + data.getAsString() + "}"; }
}
