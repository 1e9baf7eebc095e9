// Stand-in for the Bukkit API (not the real library): only the members ChestShop calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

public class EntityDamageByEntityEvent extends CancellableEvent {
    private final Entity damager, entity;
    public EntityDamageByEntityEvent(Entity damager, Entity entity) { this.damager = damager; this.entity = entity; }
    public Entity getDamager() { return damager; }
    public Entity getEntity() { return entity; }
}
