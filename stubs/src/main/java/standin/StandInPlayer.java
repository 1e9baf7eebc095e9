// Stand-in for the server's player (not the real thing): messages print as [NAME] text.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachmentInfo;

public class StandInPlayer extends StandInEntity implements Player {
    private final StandInServer server;
    private final String name;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    final Map<String, Boolean> perms = new LinkedHashMap<>();
    boolean op, online, sneaking, playedBefore;
    Block target;
    private ItemStack cursor;
    private InventoryView view;

    public StandInPlayer(StandInServer server, String name, Location location) {
        super(uuid(name), EntityType.PLAYER, location);
        this.server = server;
        this.name = name;
    }
    public static UUID uuid(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    @Override public String getName() { return name; }
    @Override public String getDisplayName() { return name; }
    @Override public void sendMessage(String message) { server.print("[" + name + "] " + ChatColor.stripColor(message)); }
    @Override public Player.Spigot spigot() {
        return new Player.Spigot() {
            @Override public void sendMessage(BaseComponent... components) {
                StandInPlayer.this.sendMessage(text(components));
            }
        };
    }
    /** A chat component's text, each clickable part followed by <click: /command>. */
    static String text(BaseComponent... components) {
        StringBuilder sb = new StringBuilder();
        for (BaseComponent c : components) sb.append(text(c));
        return sb.toString();
    }
    private static String text(BaseComponent c) {
        StringBuilder sb = new StringBuilder(c instanceof TextComponent t ? t.getText() : "");
        if (c.getClickEvent() != null) sb.append(" <click: ").append(c.getClickEvent().getValue()).append(">");
        if (c.getExtra() != null) for (BaseComponent e : c.getExtra()) sb.append(text(e));
        return sb.toString();
    }
    @Override public boolean isOp() { return op; }
    @Override public void setOp(boolean value) { op = value; }
    @Override public boolean isPermissionSet(String node) { return perms.containsKey(node.toLowerCase()); }
    @Override public boolean hasPermission(String node) {
        Boolean v = perms.get(node.toLowerCase());
        return v != null ? v : server.defaultPermission(node, op);
    }
    @Override public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> out = new HashSet<>();
        perms.forEach((k, v) -> out.add(new PermissionAttachmentInfo(this, k, null, v)));
        return out;
    }
    @Override public boolean isOnline() { return online; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public boolean isSneaking() { return sneaking; }
    @Override public void setSneaking(boolean sneak) { sneaking = sneak; }
    @Override public void updateInventory() {}
    /**
     * A message starting with / is still sent as chat here, unlike the server, which runs it as a
     * command.
     */
    @Override public void chat(String message) { server.chat(this, message); }
    @Override public boolean performCommand(String command) { return server.dispatch(this, command); }
    /**
     * transparent and maxDistance are ignored, and the result is the block last clicked, or else
     * the block at the player's feet.
     */
    @Override public Block getTargetBlock(Set<Material> transparent, int maxDistance) { return target != null ? target : getLocation().getBlock(); }

    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public InventoryView getOpenInventory() {
        // With no container open, each call builds a new crafting view with an empty five-slot
        // grid, so nothing put there persists, unlike the server's lasting view.
        return view != null ? view : new StandInView(new StandInInventory(this, 5, "Crafting"), inventory, this, "Crafting");
    }
    public boolean hasOpenView() { return view != null; }
    /**
     * No InventoryOpenEvent is fired, so handlers cannot cancel the opening as they can on the
     * server.
     */
    @Override public InventoryView openInventory(Inventory top) {
        if (view != null) closeInventory();
        String title = top instanceof StandInInventory s ? s.getTitle() : "Container";
        view = new StandInView(top, inventory, this, title);
        if (top instanceof StandInInventory s) s.viewers.add(this);
        return view;
    }
    @Override public void closeInventory() {
        if (view == null) return;
        InventoryView v = view;
        server.callEvent(new InventoryCloseEvent(v));
        if (v.getTopInventory() instanceof StandInInventory s) s.viewers.remove(this);
        if (view == v) view = null;
        if (cursor != null) { inventory.addItem(cursor); cursor = null; }
    }
    @Override public ItemStack getItemOnCursor() { return cursor == null ? new ItemStack(Material.AIR) : cursor; }
    @Override public void setItemOnCursor(ItemStack item) { cursor = item == null || item.getType().isAir() ? null : item; }
    @Override @Deprecated public ItemStack getItemInHand() { return inventory.getItemInMainHand(); }
    @Override @Deprecated public void setItemInHand(ItemStack item) { inventory.setItemInMainHand(item); }
}
