// Stand-in for the server's dropped item (not the real thing): an entity carrying a stack.
package standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class StandInItem extends StandInEntity implements Item {
    private ItemStack stack;
    private int pickupDelay = 10;

    public StandInItem(Location location, ItemStack stack) {
        super(UUID.randomUUID(), EntityType.DROPPED_ITEM, location);
        this.stack = stack.clone();
    }

    /**
     * A copy is returned, unlike the server's live mirror, so changing it leaves the item
     * unchanged.
     */
    @Override public ItemStack getItemStack() { return stack.clone(); }
    @Override public void setItemStack(ItemStack s) { stack = s == null ? new ItemStack(org.bukkit.Material.AIR) : s.clone(); }
    @Override public int getPickupDelay() { return pickupDelay; }
    @Override public void setPickupDelay(int delay) { pickupDelay = Math.min(delay, Short.MAX_VALUE); }
}
