// Stand-in for the host, a Minecraft server (not the real thing): loads the plug-in, ticks, fires events,
// and turns console lines into what players do (see README).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.MemoryEconomy;
import org.bukkit.*;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.command.*;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.*;
import org.bukkit.event.*;
import org.bukkit.event.block.*;
import org.bukkit.event.entity.*;
import org.bukkit.event.inventory.*;
import org.bukkit.event.player.*;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.*;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;
import standin.gardenbank.GardenBankPlugin;

public class StandInServer implements Server, PluginManager, ServicesManager {
    private final File dir;
    private final StandInWorld world = new StandInWorld("world");
    private final StandInScheduler scheduler = new StandInScheduler();
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Object> permissionDefaults = new HashMap<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final MemoryEconomy economy = new MemoryEconomy();
    private final Logger logger = Logger.getLogger("Server");
    private final ConcurrentLinkedQueue<String> lines = new ConcurrentLinkedQueue<>();
    private final StringBuilder captured = new StringBuilder();
    private final ConsoleCommandSender console = new Console();
    private Thread mainThread;
    private volatile boolean running = true;

    private record Handler(Listener listener, Method method, Class<?> type, EventPriority priority, boolean ignoreCancelled, Plugin plugin) {}

    private StandInServer(File dir) {
        this.dir = dir;
        logger.setUseParentHandlers(false);
        Handler0.install(logger, this);
    }

    /** Prints one line to standard output (and into the captured output of an in-process run). */
    public void print(String line) {
        synchronized (captured) {
            System.out.println(line);
            captured.append(line).append('\n');
        }
    }

    public static void main(String[] args) throws Exception {
        List<String> a = new ArrayList<>(Arrays.asList(args));
        boolean gardenBank = !a.remove("--no-gardenbank");
        if (a.isEmpty()) { System.err.println("usage: java -jar stubs-1.0-server.jar [--no-gardenbank] ChestShop.jar"); System.exit(2); }
        File jar = new File(a.get(0)).getAbsoluteFile();
        StandInServer s = new StandInServer(new File(".").getAbsoluteFile());
        s.start(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()), gardenBank);
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) s.lines.add(l);
            } catch (Exception ignored) {}
            s.lines.add("stop");
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        while (s.running) {
            String l = s.lines.poll();
            if (l != null) s.line(l);
            s.scheduler.tick();
            if (l != null) s.settle();
            Thread.sleep(50);
        }
        s.shutdown();
        System.exit(0);
    }

    /** Starts the server in this thread's process, in the folder given, with the plug-in from the class path. */
    public static StandInServer startInProcess(File dir, boolean gardenBank) {
        StandInServer s = new StandInServer(dir);
        s.start(Thread.currentThread().getContextClassLoader(), gardenBank);
        s.settle();
        return s;
    }
    /** Runs one console line and the ticks its work needs; returns what was printed meanwhile. */
    public synchronized String run(String line) {
        synchronized (captured) { captured.setLength(0); }
        line(line);
        settle();
        synchronized (captured) { return captured.toString(); }
    }
    public void stop() { shutdown(); }
    private void settle() {
        for (int i = 0; i < 200; i++) {
            scheduler.tick();
            if (!scheduler.busy()) { if (i > 2) break; }
            else try { Thread.sleep(5); } catch (InterruptedException e) { break; }
        }
    }

    private void start(ClassLoader loader, boolean gardenBank) {
        mainThread = Thread.currentThread();
        Bukkit.setServer(this);
        try {
            File bstats = new File(dir, "plugins/bStats/config.yml");
            bstats.getParentFile().mkdirs();
            Files.writeString(bstats.toPath(), "enabled: false\n");
            JavaPlugin vault = new JavaPlugin() {};
            vault.init(this, new PluginDescriptionFile(Map.of("name", "Vault", "version", "1.7")), new File(dir, "plugins/Vault"), loader);
            plugins.put("Vault", vault);
            register(Economy.class, economy, vault, ServicePriority.Normal);
            JavaPlugin yukinoa = new JavaPlugin() {};
            yukinoa.init(this, new PluginDescriptionFile(Map.of("name", "YukinoaAPI", "version", "1.0")), new File(dir, "plugins/YukinoaAPI"), loader);
            plugins.put("YukinoaAPI", yukinoa);
            if (gardenBank) {
                GardenBankPlugin gb = new GardenBankPlugin();
                gb.init(this, new PluginDescriptionFile(Map.of("name", "GardenBank", "version", "1.0")), new File(dir, "plugins/GardenBank"), loader);
                plugins.put("GardenBank", gb);
            }
            Map<String, Object> yml;
            try (InputStream in = loader.getResourceAsStream("plugin.yml")) { yml = new Yaml().load(in); }
            PluginDescriptionFile desc = new PluginDescriptionFile(yml);
            JavaPlugin plugin = (JavaPlugin) Class.forName(desc.getMain(), true, loader).getDeclaredConstructor().newInstance();
            plugin.init(this, desc, new File(dir, "plugins/" + desc.getName()), loader);
            plugins.put(desc.getName(), plugin);
            desc.getCommands().forEach((name, c) -> {
                PluginCommand cmd = new PluginCommand(name, plugin);
                if (c != null && c.get("aliases") instanceof List<?> l) cmd.setAliases(l.stream().map(String::valueOf).toList());
                if (c != null && c.get("permission") != null) cmd.setPermission(String.valueOf(c.get("permission")));
                if (c != null && c.get("usage") != null) cmd.setUsage(String.valueOf(c.get("usage")));
                commands.put(name.toLowerCase(Locale.ROOT), cmd);
                cmd.getAliases().forEach(al -> commands.putIfAbsent(al.toLowerCase(Locale.ROOT), cmd));
            });
            desc.getPermissions().forEach((node, p) -> permissionDefaults.put(node.toLowerCase(Locale.ROOT), p == null ? "op" : p.getOrDefault("default", "op")));
            for (JavaPlugin p : plugins.values()) p.onLoad();
            // No PluginEnableEvent is fired, and plug-ins are enabled in the fixed order above
            // rather than sorted by their declared dependencies as on the server.
            for (JavaPlugin p : plugins.values()) p.setEnabled(true);
            callEvent(new ChunkLoadEvent(world.getChunkAt(0, 0), false));
        } catch (Exception e) { throw new IllegalStateException("Cannot start the stand-in server", e); }
    }
    private void shutdown() {
        if (!running && plugins.isEmpty()) return;
        running = false;
        List<JavaPlugin> ps = new ArrayList<>(plugins.values());
        Collections.reverse(ps);
        for (JavaPlugin p : ps) disablePlugin(p);
        plugins.clear();
        scheduler.shutdown();
    }

    boolean defaultPermission(String node, boolean op) {
        Object d = permissionDefaults.get(node.toLowerCase(Locale.ROOT));
        if (d == null) return op;
        // Only true, false, "not op" and "!op" are read, and every other value, including notop or
        // !operator, counts as op, unlike the server, which accepts more spellings.
        return switch (String.valueOf(d).toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op" -> !op;
            default -> op;
        };
    }
    boolean dispatch(CommandSender sender, String line) {
        // Arguments are split on runs of whitespace after trimming, so extra spaces never give
        // empty arguments, unlike the server, which splits on single spaces.
        String[] parts = line.trim().split("\\s+");
        if (parts[0].startsWith("/")) parts[0] = parts[0].substring(1);
        PluginCommand cmd = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (cmd == null) { sender.sendMessage("Unknown command. Type \"/help\" for help."); return false; }
        // A CommandException is only logged, whereas the server also tells the sender that an
        // internal error occurred.
        try { return cmd.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length)); }
        catch (CommandException e) { logger.log(Level.SEVERE, e.getMessage(), e.getCause()); return false; }
    }
    /** Prints on one line what the command's tab completion offers for the last word (empty after a trailing space). */
    private void tab(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        if (parts[0].startsWith("/")) parts[0] = parts[0].substring(1);
        if (parts.length == 1) { print("tab: " + String.join(" ", commands.keySet().stream().filter(n -> n.startsWith(parts[0])).sorted().toList())); return; }
        PluginCommand cmd = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (cmd == null) throw new IllegalArgumentException("Unknown command " + parts[0]);
        print("tab: " + String.join(" ", cmd.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length))));
    }
    void chat(StandInPlayer p, String message) {
        Thread t = new Thread(() -> {
            AsyncPlayerChatEvent e = new AsyncPlayerChatEvent(true, p, message);
            callEvent(e);
            // The chat format and recipients set by handlers are ignored, and the line always
            // prints as <name> message.
            if (!e.isCancelled()) print("<" + p.getName() + "> " + e.getMessage());
        }, "Chat");
        t.start();
        try { t.join(); } catch (InterruptedException ignored) {}
    }

    // ---- console ----
    private StandInPlayer player(String name) {
        StandInPlayer p = players.get(name.toLowerCase(Locale.ROOT));
        if (p == null || !p.online) throw new IllegalArgumentException("No online player " + name);
        return p;
    }
    private static int i(String s) { return Integer.parseInt(s); }
    private Block block(String[] a, int from) { return world.getBlockAt(i(a[from]), i(a[from + 1]), i(a[from + 2])); }

    private void line(String raw) {
        String l = raw.trim();
        if (l.isEmpty() || l.startsWith("#")) return;
        String[] a = l.split("\\s+");
        try {
            switch (a[0]) {
                case "join" -> join(a[1], a.length > 2 && a[2].equals("op"));
                case "quit" -> { StandInPlayer p = player(a[1]); p.closeInventory(); callEvent(new PlayerQuitEvent(p)); p.online = false; world.removeEntity(p); }
                case "perm" -> {
                    StandInPlayer p = players.get(a[1].toLowerCase(Locale.ROOT));
                    p.perms.put(a[2].toLowerCase(Locale.ROOT), a.length < 4 || Boolean.parseBoolean(a[3]));
                }
                case "eco" -> economy.setBalance(StandInPlayer.uuid(a[1]), Double.parseDouble(a[2]));
                case "bal" -> print(a[1] + ": " + economy.format(economy.getBalance(StandInPlayer.uuid(a[1]))));
                case "bank" -> {
                    if (!(plugins.get("GardenBank") instanceof GardenBankPlugin gb)) throw new IllegalArgumentException("GardenBank is not loaded");
                    gb.getDataManager().setPlayerBalance(a[1], a[2], i(a[3]));
                }
                case "give" -> give(player(a[1]), a);
                case "hand" -> player(a[1]).getInventory().setHeldItemSlot(i(a[2]));
                case "sneak" -> player(a[1]).sneaking = a[2].equals("on");
                case "block" -> world.setBlock(i(a[1]), i(a[2]), i(a[3]), material(a[4]), a.length > 5 ? a[5] : null);
                case "put" -> {
                    if (!(block(a, 1).getState() instanceof Container c)) throw new IllegalArgumentException("Not a container");
                    print("left over: " + c.getInventory().addItem(new ItemStack(material(a[4]), i(a[5]))).values());
                }
                case "chest" -> {
                    if (!(block(a, 1).getState() instanceof Container c)) throw new IllegalArgumentException("Not a container");
                    print(describe(c.getInventory()));
                }
                case "click" -> click(player(a[1]), a[2].equals("right"), block(a, 3));
                case "frame" -> frame(player(a[1]), a[2].equals("right"), block(a, 3));
                case "chat" -> chat(player(a[1]), l.substring(l.indexOf(a[1]) + a[1].length()).trim());
                case "as" -> dispatch(player(a[1]), l.substring(l.indexOf(a[1]) + a[1].length()).trim());
                case "tab" -> tab(player(a[1]), raw.substring(raw.indexOf(a[1]) + a[1].length()).stripLeading());
                case "slot" -> slot(player(a[1]), i(a[2]), a.length > 3 ? a[3] : "left");
                case "drag" -> drag(player(a[1]), Arrays.stream(a, 2, a.length).map(Integer::valueOf).toList());
                case "close" -> player(a[1]).closeInventory();
                case "inv" -> inv(player(a[1]));
                case "break" -> {
                    StandInPlayer p = player(a[1]);
                    Block b = block(a, 2);
                    BlockBreakEvent e = new BlockBreakEvent(b, p);
                    callEvent(e);
                    // Only the container's contents drop, not the block itself, and the event's
                    // drop-items setting is ignored.
                    if (!e.isCancelled()) { dropContents(b); b.setType(Material.AIR); print("broken"); } else print("cancelled");
                }
                case "place" -> {
                    StandInPlayer p = player(a[1]);
                    Block b = block(a, 2);
                    BlockState before = b.getState();
                    // The material comes from the console line and none of the player's items are
                    // used up, unlike a server placement, which consumes the held item.
                    world.setBlock(b.getX(), b.getY(), b.getZ(), material(a[5]), a.length > 6 ? a[6] : null);
                    BlockPlaceEvent e = new BlockPlaceEvent(b, b.getRelative(BlockFace.DOWN), p);
                    callEvent(e);
                    if (e.isCancelled()) { before.update(true, false); print("cancelled"); } else print("placed");
                }
                case "explode" -> explode(block(a, 1), i(a[4]), a.length > 5 && a[5].equals("block"));
                case "hopper" -> hopper(block(a, 1));
                case "pickup" -> pickup(player(a[1]));
                case "entities" -> world.getEntities().forEach(e -> {
                    if (e instanceof ItemFrame f) print("frame " + xyz(f.getLocation()) + " " + f.getFacing() + " " + describe(f.getItem()));
                    else if (e instanceof Item it) print("item " + xyz(it.getLocation()) + " " + describe(it.getItemStack()));
                });
                case "holo" -> pers.tany.yukinoaapi.hologram.HologramManager.getInstance().getHolograms().forEach(h ->
                    print("hologram " + xyz(h.getLocation()) + " " + h.getLines().stream().map(ChatColor::stripColor).toList()));
                case "tick" -> { for (int n = i(a[1]); n > 0; n--) scheduler.tick(); }
                case "stop" -> running = false;
                default -> dispatch(console, l);
            }
        } catch (RuntimeException e) {
            print("error: " + e);
            if (!(e instanceof IllegalArgumentException || e instanceof ArrayIndexOutOfBoundsException)) e.printStackTrace(System.out);
        }
    }
    private static Material material(String s) {
        Material m = Material.matchMaterial(s);
        if (m == null) throw new IllegalArgumentException("Unknown material " + s);
        return m;
    }
    private static String xyz(Location l) { return l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ(); }
    static String describe(ItemStack s) {
        if (s == null || s.getType().isAir()) return "-";
        StringBuilder sb = new StringBuilder(s.getType() + " x" + s.getAmount());
        if (s.hasItemMeta()) {
            ItemMeta m = s.getItemMeta();
            if (m.hasDisplayName()) sb.append(" name=").append(ChatColor.stripColor(m.getDisplayName()));
            m.getEnchants().forEach((k, v) -> sb.append(" ench=").append(k.getKey().getKey()).append(':').append(v));
            if (m instanceof org.bukkit.inventory.meta.EnchantmentStorageMeta b) b.getStoredEnchants().forEach((k, v) -> sb.append(" stored=").append(k.getKey().getKey()).append(':').append(v));
            if (m.hasLore()) sb.append(" lore=").append(m.getLore().stream().map(ChatColor::stripColor).toList());
        }
        return sb.toString();
    }
    private static String describe(Inventory inv) {
        StringBuilder sb = new StringBuilder();
        for (int n = 0; n < inv.getSize(); n++) if (inv.getItem(n) != null) sb.append(sb.length() == 0 ? "" : ", ").append(n).append(": ").append(describe(inv.getItem(n)));
        return sb.length() == 0 ? "(empty)" : sb.toString();
    }

    private void join(String name, boolean op) {
        StandInPlayer p = players.get(name.toLowerCase(Locale.ROOT));
        if (p == null) players.put(name.toLowerCase(Locale.ROOT), p = new StandInPlayer(this, name, new Location(world, 0.5, 64, 0.5)));
        else p.playedBefore = true;
        if (op) p.op = true;
        p.online = true;
        world.addEntity(p);
        callEvent(new PlayerJoinEvent(p));
    }
    private void give(StandInPlayer p, String[] a) {
        ItemStack s = new ItemStack(material(a[2]), a.length > 3 && a[3].matches("\\d+") ? i(a[3]) : 1);
        ItemMeta m = s.getItemMeta();
        for (String x : a) {
            if (x.startsWith("name=")) m.setDisplayName(ChatColor.translateAlternateColorCodes('&', x.substring(5).replace('_', ' ')));
            if (x.startsWith("ench=")) {
                String[] kv = x.substring(5).split(":");
                Enchantment e = Enchantment.getByKey(NamespacedKey.fromString(kv[0]));
                if (e == null) throw new IllegalArgumentException("Unknown enchantment " + kv[0]);
                if (m instanceof org.bukkit.inventory.meta.EnchantmentStorageMeta b) b.addStoredEnchant(e, i(kv[1]), true);
                else m.addEnchant(e, i(kv[1]), true);
            }
        }
        s.setItemMeta(m);
        print("left over: " + p.getInventory().addItem(s).values());
    }
    private void click(StandInPlayer p, boolean right, Block b) {
        p.target = b;
        ItemStack hand = p.getInventory().getItemInMainHand();
        // The interaction always reports the top face, whichever side of the block is meant.
        PlayerInteractEvent e = new PlayerInteractEvent(p, right ? Action.RIGHT_CLICK_BLOCK : Action.LEFT_CLICK_BLOCK, hand.getType().isAir() ? null : hand, b, BlockFace.UP);
        callEvent(e);
        // Sneaking always prevents opening here, whereas the server only skips opening when the
        // sneaking player holds an item.
        if (!e.isCancelled() && right && !p.isSneaking() && b.getState() instanceof Container c) p.openInventory(c.getInventory());
    }
    private void frame(StandInPlayer p, boolean right, Block b) {
        for (Entity en : world.getEntities()) {
            if (!(en instanceof ItemFrame f) || !f.getLocation().getBlock().equals(b)) continue;
            Cancellable e = right ? new PlayerInteractEntityEvent(p, f) : new EntityDamageByEntityEvent(p, f);
            callEvent((Event) e);
            print(e.isCancelled() ? "cancelled" : "done");
            // A right click only fires the event, and nothing is put into or turned in the frame
            // as it would be on the server.
            if (right || e.isCancelled()) return;
            // A hit pops the held item out of the frame, or breaks an empty frame.
            ItemStack held = f.getItem();
            // An empty frame is removed without a HangingBreakByEntityEvent and drops nothing,
            // unlike the server, which fires that event and drops the frame as an item.
            if (held != null && !held.getType().isAir()) { world.dropItem(f.getLocation(), held); f.setItem(null); }
            else f.remove();
            return;
        }
        throw new IllegalArgumentException("No item frame there");
    }
    private void slot(StandInPlayer p, int raw, String kind) {
        InventoryView v = p.getOpenInventory();
        InventoryClickEvent e = new InventoryClickEvent(v, raw, kind.equals("right"), kind.equals("shift"));
        callEvent(e);
        if (e.isCancelled() || raw < 0 || raw >= v.countSlots()) return;
        ItemStack cur = v.getItem(raw), cursor = p.getItemOnCursor().getType().isAir() ? null : p.getItemOnCursor();
        if (kind.equals("shift")) {
            if (cur == null) return;
            Inventory other = raw < v.getTopInventory().getSize() ? v.getBottomInventory() : v.getTopInventory();
            Map<Integer, ItemStack> left = other.addItem(cur.clone());
            v.setItem(raw, left.isEmpty() ? null : left.get(0));
        } else if (cursor != null && cur != null && cursor.isSimilar(cur)) {
            int move = Math.min(kind.equals("right") ? 1 : cursor.getAmount(), cur.getMaxStackSize() - cur.getAmount());
            cur.setAmount(cur.getAmount() + move);
            cursor.setAmount(cursor.getAmount() - move);
            p.setItemOnCursor(cursor.getAmount() > 0 ? cursor : null);
        } else if (kind.equals("right") && cursor == null && cur != null) {
            ItemStack half = cur.clone();
            half.setAmount((cur.getAmount() + 1) / 2);
            cur.setAmount(cur.getAmount() - half.getAmount());
            if (cur.getAmount() <= 0) v.setItem(raw, null);
            p.setItemOnCursor(half);
        } else if (kind.equals("right") && cursor != null && cur == null) {
            ItemStack one = cursor.clone();
            one.setAmount(1);
            v.setItem(raw, one);
            cursor.setAmount(cursor.getAmount() - 1);
            p.setItemOnCursor(cursor.getAmount() > 0 ? cursor : null);
        } else { v.setItem(raw, cursor); p.setItemOnCursor(cur); }
    }
    private void drag(StandInPlayer p, List<Integer> slots) {
        InventoryView v = p.getOpenInventory();
        ItemStack cursor = p.getItemOnCursor();
        InventoryDragEvent e = new InventoryDragEvent(v, new LinkedHashSet<>(slots));
        callEvent(e);
        if (e.isCancelled() || cursor.getType().isAir()) return;
        int each = cursor.getAmount() / slots.size(), left = cursor.getAmount();
        for (int s : slots) if (v.getItem(s) == null && each > 0) { ItemStack c = cursor.clone(); c.setAmount(each); v.setItem(s, c); left -= each; }
        cursor.setAmount(left);
        p.setItemOnCursor(left > 0 ? cursor : null);
    }
    private void inv(StandInPlayer p) {
        if (p.hasOpenView()) {
            InventoryView v = p.getOpenInventory();
            print("view: " + ChatColor.stripColor(v.getTitle()) + " | " + describe(v.getTopInventory()));
        } else print("view: none");
        print("inventory: " + describe(p.getInventory()));
        print("cursor: " + describe(p.getItemOnCursor()));
    }
    private void dropContents(Block b) {
        Inventory inv = b.getState() instanceof org.bukkit.block.Chest c ? c.getBlockInventory() : b.getState() instanceof Container c ? c.getInventory() : null;
        if (inv != null) for (ItemStack s : inv.getContents()) if (s != null) world.dropItem(b.getLocation(), s);
    }
    private void explode(Block center, int r, boolean fromBlock) {
        List<Block> hit = new ArrayList<>();
        // Every non-air block in the cube of radius r is hit, with no blast resistance or chance,
        // unlike a server explosion.
        for (int x = -r; x <= r; x++) for (int y = -r; y <= r; y++) for (int z = -r; z <= r; z++) {
            Block b = world.getBlockAt(center.getX() + x, center.getY() + y, center.getZ() + z);
            if (!b.getType().isAir()) hit.add(b);
        }
        // EntityExplodeEvent gets no entity here, where the server always names the exploding
        // entity.
        Cancellable e = fromBlock ? new BlockExplodeEvent(center, hit) : new EntityExplodeEvent(null, center.getLocation(), hit);
        callEvent((Event) e);
        if (e.isCancelled()) { print("cancelled"); return; }
        for (Block b : hit) { dropContents(b); b.setType(Material.AIR); }
        print("destroyed " + hit.size() + " blocks");
    }
    private void hopper(Block b) {
        if (!(b.getState() instanceof Container c)) throw new IllegalArgumentException("Not a container");
        Inventory hopper = new StandInInventory(null, 5, "Hopper");
        for (int n = 0; n < c.getInventory().getSize(); n++) {
            ItemStack s = c.getInventory().getItem(n);
            if (s == null) continue;
            // The whole stack moves in one event, while a server hopper moves one item per
            // transfer.
            InventoryMoveItemEvent e = new InventoryMoveItemEvent(c.getInventory(), s.clone(), hopper, false);
            callEvent(e);
            if (e.isCancelled()) { print("cancelled"); return; }
            c.getInventory().setItem(n, null);
            print("hopper took " + describe(s));
            return;
        }
        print("nothing to take");
    }
    private void pickup(StandInPlayer p) {
        for (Entity en : world.getEntities()) {
            if (!(en instanceof Item it)) continue;
            PlayerPickupItemEvent e1 = new PlayerPickupItemEvent(p, it);
            callEvent(e1);
            EntityPickupItemEvent e2 = new EntityPickupItemEvent(p, it);
            if (e1.isCancelled()) e2.setCancelled(true);
            callEvent(e2);
            if (e2.isCancelled()) { print("cancelled " + describe(it.getItemStack())); continue; }
            // The pickup delay is ignored, and the item is removed even if the inventory could not
            // take it all, whereas the server leaves what does not fit on the ground.
            p.getInventory().addItem(it.getItemStack());
            it.remove();
            print("picked up " + describe(it.getItemStack()));
        }
    }

    // ---- PluginManager ----
    @Override public Plugin getPlugin(String name) { return plugins.get(name); }
    @Override public Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }
    @Override public boolean isPluginEnabled(String name) { Plugin p = plugins.get(name); return p != null && p.isEnabled(); }
    @Override public boolean isPluginEnabled(Plugin plugin) { return plugin != null && plugin.isEnabled(); }
    @Override public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin jp) || !jp.isEnabled()) return;
        // No PluginDisableEvent is fired, where the server fires one after the plug-in is
        // disabled.
        try { jp.setEnabled(false); } catch (Throwable t) { logger.log(Level.SEVERE, "Error disabling " + jp.getName(), t); }
        scheduler.cancelTasks(jp);
        synchronized (handlers) { handlers.removeIf(h -> h.plugin == jp); }
        services.values().removeIf(r -> r.getPlugin() == jp);
    }
    @Override public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, so a private or protected @EventHandler is never
        // registered, unlike the server, which also scans declared methods.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            synchronized (handlers) { handlers.add(new Handler(listener, m, m.getParameterTypes()[0], eh.priority(), eh.ignoreCancelled(), plugin)); }
        }
    }
    /**
     * No thread check is made, whereas the server throws when a synchronous event is fired off the
     * main thread or an asynchronous one is fired on it.
     */
    @Override public void callEvent(Event event) {
        List<Handler> hs;
        synchronized (handlers) { hs = new ArrayList<>(handlers); }
        hs.sort(Comparator.comparing(Handler::priority));
        for (Handler h : hs) {
            if (!h.type.isInstance(event) || !h.plugin.isEnabled()) continue;
            if (h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try { h.method.invoke(h.listener, event); }
            catch (Exception e) { logger.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.plugin.getName(), e.getCause() != null ? e.getCause() : e); }
        }
    }

    // ---- ServicesManager ----
    @Override public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) { services.put(service, new RegisteredServiceProvider<>(service, provider, priority, plugin)); }
    /**
     * One provider is kept per service, and a later register replaces it whatever its priority,
     * unlike the server, which keeps every provider and returns the highest-priority one.
     */
    @SuppressWarnings("unchecked")
    @Override public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) { return (RegisteredServiceProvider<T>) services.get(service); }
    @Override public <T> T load(Class<T> service) { RegisteredServiceProvider<T> r = getRegistration(service); return r == null ? null : r.getProvider(); }

    // ---- Server ----
    @Override public String getName() { return "StandIn"; }
    @Override public String getVersion() { return "StandIn (MC: 1.20.4)"; }
    @Override public String getBukkitVersion() { return "1.20.4-R0.1-SNAPSHOT"; }
    @Override public boolean getOnlineMode() { return false; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return players.values().stream().filter(p -> p.online).toList(); }
    @Override public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    @Override public World getWorld(UUID uid) { return world.getUID().equals(uid) ? world : null; }
    @Override public List<World> getWorlds() { return List.of(world); }
    @Override public Player getPlayer(UUID id) { return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null); }
    /**
     * The result is the first online player, in join order, whose name starts with the text, where
     * the server prefers an exact match and then the closest-length name.
     */
    @Override public Player getPlayer(String name) { return getOnlinePlayers().stream().filter(p -> p.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))).findFirst().orElse(null); }
    @Override public Player getPlayerExact(String name) { return getOnlinePlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null); }
    @Override public OfflinePlayer getOfflinePlayer(UUID id) {
        for (StandInPlayer p : players.values()) if (p.getUniqueId().equals(id)) return p;
        return new Offline(id, null);
    }
    @Override public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer p = players.get(name.toLowerCase(Locale.ROOT));
        return p != null ? p : new Offline(StandInPlayer.uuid(name), name);
    }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public ServicesManager getServicesManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    /**
     * Any size is accepted, where the server demands a multiple of 9 from 9 to 54.
     */
    @Override public Inventory createInventory(InventoryHolder owner, int size, String title) { return new StandInInventory(owner, size, title); }
    @Override public Inventory createInventory(InventoryHolder owner, int size) { return new StandInInventory(owner, size, "Chest"); }
    @Override public Entity getEntity(UUID id) { return world.getEntity(id); }
    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public Logger getLogger() { return logger; }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    /** A player never seen on this server. */
    private record Offline(UUID getUniqueId, String getName) implements OfflinePlayer {
        @Override public boolean isOnline() { return false; }
        @Override public Player getPlayer() { return null; }
        @Override public boolean hasPlayedBefore() { return false; }
        @Override public boolean isOp() { return false; }
    }
    private final class Console implements ConsoleCommandSender {
        @Override public void sendMessage(String message) { print(ChatColor.stripColor(message)); }
        @Override public void sendMessage(String... messages) { for (String m : messages) sendMessage(m); }
        @Override public Server getServer() { return StandInServer.this; }
        @Override public String getName() { return "CONSOLE"; }
        @Override public CommandSender.Spigot spigot() { return new CommandSender.Spigot() { @Override public void sendMessage(net.md_5.bungee.api.chat.BaseComponent... c) { Console.this.sendMessage(StandInPlayer.text(c)); } }; }
        @Override public boolean isOp() { return true; }
        @Override public void setOp(boolean value) { throw new UnsupportedOperationException("Cannot change operator status of server console"); }
        @Override public boolean isPermissionSet(String name) { return true; }
        /**
         * Every permission reads as granted to the console, even one whose default is false, which
         * the server's console, an operator, is refused.
         */
        @Override public boolean hasPermission(String name) { return true; }
        @Override public Set<PermissionAttachmentInfo> getEffectivePermissions() { return Set.of(); }
    }
    /** Prints log records as "[LEVEL] message", colour codes stripped. */
    private static final class Handler0 extends java.util.logging.Handler {
        private final StandInServer server;
        private Handler0(StandInServer s) { server = s; }
        static void install(Logger l, StandInServer s) { l.addHandler(new Handler0(s)); }
        @Override public void publish(LogRecord r) {
            // The raw message is printed with no formatter applied, so parameterized records show
            // their {0}-style placeholders instead of values.
            server.print("[" + r.getLevel() + "] " + ChatColor.stripColor(r.getMessage()));
            if (r.getThrown() != null) r.getThrown().printStackTrace(System.out);
        }
        @Override public void flush() {}
        @Override public void close() {}
    }
}
