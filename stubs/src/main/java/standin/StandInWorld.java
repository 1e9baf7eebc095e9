// Stand-in for the server's world (not the real thing): blocks in a map (AIR until set), entities in a list, all chunks loaded.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class StandInWorld implements World {
    private record Pos(int x, int y, int z) { }
    private final String name;
    private final UUID uid;
    private final Map<Pos, StandInBlock> blocks = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    public StandInWorld(String name) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    /** Sets a block's type and its properties, e.g. "facing=north,type=left" (or null). */
    public void setBlock(int x, int y, int z, Material type, String data) {
        getBlockAt(x, y, z).setBlockData(new StandInBlockData(type, data));
    }
    public Entity getEntity(UUID id) {
        for (Entity e : entities) if (e.getUniqueId().equals(id)) return e;
        return null;
    }
    public void addEntity(Entity e) { if (!entities.contains(e)) entities.add(e); }
    public boolean removeEntity(Entity e) { return entities.remove(e); }

    @Override public String getName() { return name; }
    @Override public UUID getUID() { return uid; }
    @Override public StandInBlock getBlockAt(int x, int y, int z) { return blocks.computeIfAbsent(new Pos(x, y, z), p -> new StandInBlock(this, x, y, z)); }
    @Override public StandInBlock getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }
    @Override public Chunk getChunkAt(int x, int z) { return new StandInChunk(this, x, z); }
    /**
     * Every chunk counts as loaded in this stub, whereas Bukkit reports false for any chunk the
     * server has not loaded.
     */
    @Override public boolean isChunkLoaded(int x, int z) { return true; }
    @Override public List<Entity> getEntities() { return new ArrayList<>(entities); }
    /**
     * An entity matches here only if its location point lies in the box around l, while Bukkit
     * tests the entity's bounding box against that box.
     */
    @Override public Collection<Entity> getNearbyEntities(Location l, double dx, double dy, double dz) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            Location o = e.getLocation();
            if (o.getWorld() == this && Math.abs(o.getX() - l.getX()) <= dx && Math.abs(o.getY() - l.getY()) <= dy && Math.abs(o.getZ() - l.getZ()) <= dz) out.add(e);
        }
        return out;
    }

    /** Item frames hang in loc's block on the first side (south, west, north, east) that has a solid block behind it. */
    @Override public Entity spawnEntity(Location loc, EntityType type) {
        Block block = getBlockAt(loc);
        Location at = new Location(this, block.getX() + 0.5, block.getY() + 0.5, block.getZ() + 0.5);
        StandInEntity e;
        if (type == EntityType.ITEM_FRAME || type == EntityType.GLOW_ITEM_FRAME) {
            BlockFace facing = null;
            for (BlockFace f : new BlockFace[] {BlockFace.SOUTH, BlockFace.WEST, BlockFace.NORTH, BlockFace.EAST})
                if (block.getRelative(f.getOppositeFace()).getType().isSolid()) { facing = f; break; }
            if (facing == null) throw new IllegalArgumentException("Cannot spawn hanging entity");
            e = new StandInItemFrame(at, facing);
        } else if (type == EntityType.DROPPED_ITEM || type == EntityType.PLAYER) {
            throw new IllegalArgumentException("Cannot spawn an entity for " + type);
        } else {
            e = new StandInEntity(UUID.randomUUID(), type, loc) { };
        }
        entities.add(e);
        return e;
    }
    @Override public Item dropItem(Location loc, ItemStack item) {
        if (item == null || item.getType().isAir()) throw new IllegalArgumentException("Cannot drop air");
        StandInItem e = new StandInItem(loc, item);
        entities.add(e);
        return e;
    }
    /**
     * The item lands exactly at loc with no random offset in this stub, unlike Bukkit, which
     * scatters a naturally dropped item slightly around the location.
     */
    @Override public Item dropItemNaturally(Location loc, ItemStack item) { return dropItem(loc, item); }

    @Override public boolean equals(Object o) { return o instanceof World w && w.getUID().equals(uid); }
    @Override public int hashCode() { return uid.hashCode(); }
    @Override public String toString() { return "World{" + name + "}"; }
}
