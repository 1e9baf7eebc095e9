// Stand-in for the Bukkit API (not the real library): only the members ChestShop calls.
package org.bukkit.entity;

import java.util.Set;
import org.bukkit.Material;
import org.bukkit.block.Block;

public interface LivingEntity extends Entity {
    Block getTargetBlock(Set<Material> transparent, int maxDistance);
}
