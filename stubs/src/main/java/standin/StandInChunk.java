// Stand-in for the server's chunk (not the real thing): a 16x16 column of a world, always loaded.
package standin;

import java.util.Objects;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;

public class StandInChunk implements Chunk {
    private final World world;
    private final int x, z;

    public StandInChunk(World world, int x, int z) { this.world = world; this.x = x; this.z = z; }

    @Override public int getX() { return x; }
    @Override public int getZ() { return z; }
    @Override public World getWorld() { return world; }
    @Override public Entity[] getEntities() {
        return world.getEntities().stream().filter(e -> {
            Location l = e.getLocation();
            return l.getBlockX() >> 4 == x && l.getBlockZ() >> 4 == z;
        }).toArray(Entity[]::new);
    }
    /**
     * This is always true here, while a server chunk reports false once it is unloaded.
     */
    @Override public boolean isLoaded() { return true; }
    @Override public boolean equals(Object o) { return o instanceof StandInChunk c && c.world.equals(world) && c.x == x && c.z == z; }
    @Override public int hashCode() { return Objects.hash(world.getName(), x, z); }
    @Override public String toString() { return "Chunk{" + world.getName() + "," + x + "," + z + "}"; }
}
