// Stand-in for the server's entities (not the real thing): an id, a type and a place in a world.
package standin;

import java.util.Set;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.permissions.PermissionAttachmentInfo;

public abstract class StandInEntity implements Entity {
    private final UUID id;
    private final EntityType type;
    private Location location;
    private boolean dead;

    protected StandInEntity(UUID id, EntityType type, Location location) {
        this.id = id; this.type = type; this.location = location.clone();
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public EntityType getType() { return type; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public void remove() {
        dead = true;
        if (getWorld() instanceof StandInWorld w) w.removeEntity(this);
    }
    @Override public boolean isDead() { return dead; }
    /**
     * Only a removed entity is invalid here, whereas the server also reports false for an entity
     * that was never added to a world.
     */
    @Override public boolean isValid() { return !dead; }
    /**
     * No teleport event is fired, not even for players, whose teleports the server reports with
     * PlayerTeleportEvent.
     */
    @Override public boolean teleport(Location to) {
        if (dead || to == null || to.getWorld() == null) return false;
        World from = getWorld();
        location = to.clone();
        if (from != to.getWorld() && from instanceof StandInWorld a && a.removeEntity(this) && to.getWorld() instanceof StandInWorld b) b.addEntity(this);
        return true;
    }

    @Override public void sendMessage(String message) { }
    @Override public void sendMessage(String... messages) { for (String m : messages) sendMessage(m); }
    @Override public Server getServer() { return Bukkit.getServer(); }
    @Override public String getName() { return type.name(); }
    @Override public CommandSender.Spigot spigot() {
        return new CommandSender.Spigot() { @Override public void sendMessage(net.md_5.bungee.api.chat.BaseComponent... c) { } };
    }

    @Override public boolean isOp() { return false; }
    @Override public void setOp(boolean value) { throw new UnsupportedOperationException("Cannot change op value for an entity"); }
    @Override public boolean isPermissionSet(String name) { return false; }
    @Override public boolean hasPermission(String name) { return false; }
    @Override public Set<PermissionAttachmentInfo> getEffectivePermissions() { return Set.of(); }

    @Override public boolean equals(Object o) { return o instanceof Entity e && e.getUniqueId().equals(id); }
    @Override public int hashCode() { return id.hashCode(); }
    @Override public String toString() { return getClass().getSimpleName() + "{" + type + ", " + id + "}"; }
}
