// Stand-in for the server's block (not the real thing): a type, its block data and, for containers, the live inventory.
package standin;

import java.util.Objects;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

public class StandInBlock implements Block {
    private final StandInWorld world;
    private final int x, y, z;
    private StandInBlockData data = new StandInBlockData(Material.AIR, null);
    private StandInInventory inventory;
    /** The double chest inventory this block is the first half of, kept while the pair stays the same. */
    StandInDoubleChestInventory pair;

    public StandInBlock(StandInWorld world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    /** Slots of a container of this type, 0 for a block that holds no items. */
    public static int containerSize(Material m) {
        if (m.name().endsWith("SHULKER_BOX")) return 27;
        return switch (m) { case CHEST, TRAPPED_CHEST, BARREL -> 27; case HOPPER -> 5; case DISPENSER, DROPPER -> 9; case FURNACE -> 3; default -> 0; };
    }
    private static String title(Material m) {
        return switch (m) { case CHEST, TRAPPED_CHEST -> "Chest"; case HOPPER -> "Item Hopper"; case BARREL -> "Barrel"; case DISPENSER -> "Dispenser";
            case DROPPER -> "Dropper"; case FURNACE -> "Furnace"; default -> "Shulker Box"; };
    }

    /** The live inventory of this container block, null for other blocks. */
    public synchronized StandInInventory getContainerInventory() {
        int size = containerSize(getType());
        if (size == 0) return null;
        if (inventory == null) inventory = new StandInInventory(size, title(getType()), () -> getState() instanceof StandInContainerState c ? c : null);
        return inventory;
    }

    @Override public Material getType() { return data.getMaterial(); }
    @Override public void setType(Material type) { setBlockData(new StandInBlockData(type, null)); }
    @Override public StandInBlockData getBlockData() { return data.clone(); }
    /** Sets type and data; when the type changes the old container's items are gone. */
    @Override public synchronized void setBlockData(BlockData d) {
        Material old = getType();
        data = d instanceof StandInBlockData s ? s.clone() : new StandInBlockData(d.getMaterial(), null);
        if (old != getType() && inventory != null) { inventory.clear(); inventory = null; pair = null; }
    }
    @Override public BlockState getState() { return containerSize(getType()) > 0 ? new StandInContainerState(this) : new StandInBlockState(this); }
    @Override public StandInBlock getRelative(BlockFace f) { return world.getBlockAt(x + f.getModX(), y + f.getModY(), z + f.getModZ()); }
    @Override public World getWorld() { return world; }
    @Override public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public boolean isEmpty() { return getType().isAir(); }

    @Override public boolean equals(Object o) { return o instanceof StandInBlock b && b.world.equals(world) && b.x == x && b.y == y && b.z == z; }
    @Override public int hashCode() { return Objects.hash(world.getName(), x, y, z); }
    @Override public String toString() { return "Block{" + world.getName() + "," + x + "," + y + "," + z + "," + data.getAsString() + "}"; }
}
