/*
 * Finds the shop record for a block, a container holder or an open inventory, including when the
 * search starts from the unbound half of a double chest. Every lookup ends in asking the
 * DataManager for a shop at one world and block coordinate, mostly through exact. find tries
 * exact first and then connectedHalf, which checks the four horizontal neighbours. ofInventory
 * looks up by inventory location when the server provides one, otherwise it goes through holders.
 * placedJoinsShop reads a newly placed chest's block data to find its partner.
 */
package com.caldato.chestshop.util;

import com.caldato.chestshop.ChestShop;
import com.caldato.chestshop.config.DataManager;

import java.util.Arrays;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.DoubleChest;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * 方块/容器到商店的定位，含由双开大箱的另一半方块定位同一商店。
 */
public final class ShopBlocks {

    /**
     * Chest halves join only side by side, so up and down are not searched.
     */
    private static final BlockFace[] SIDES = {BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST};

    private ShopBlocks() {}

    /**
     * 商店的统一命中入口：先判绑定位置本身，未命中再找与之连成大箱的另一半。
     */
    public static DataManager.ShopData find(
            ChestShop plugin, Block block) {
        if (block == null) return null;
        DataManager.ShopData direct = exact(plugin, block);
        return direct != null ? direct : connectedHalf(plugin, block);
    }

    /** 只认精确绑定位置 */
    public static DataManager.ShopData exact(
            ChestShop plugin, Block block) {
        return plugin.getDataManager().getShopAt(
            block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
    }

    /** 容器 holder → 商店 */
    public static DataManager.ShopData ofHolder(
            ChestShop plugin, InventoryHolder holder) {
        if (holder instanceof BlockState) {
            return exact(plugin, ((BlockState) holder).getBlock());
        }
        // 大箱：左右两半逐一查
        if (holder instanceof DoubleChest) {
            DoubleChest chest = (DoubleChest) holder;
            // Either half may carry the binding, so the left half is tried first and then the
            // right.
            DataManager.ShopData left = ofHolder(plugin, chest.getLeftSide());
            return left != null ? left : ofHolder(plugin, chest.getRightSide());
        }
        return null;
    }

    /**
     * 容器 Inventory → 商店。优先用 Inventory.getLocation 查表；
     * 该方法不存在时记下并改走 holder 路线。
     */
    private static volatile boolean hasInventoryLocation = true;

    public static DataManager.ShopData ofInventory(
            ChestShop plugin, Inventory inv) {
        if (inv == null) return null;
        // The flag is volatile so a switch made on one thread is seen by the others; once false it
        // stays false.
        if (hasInventoryLocation) {
            Location loc;
            try {
                loc = inv.getLocation();
            } catch (NoSuchMethodError e) {
                // 无 getLocation：记下后立即改走 holder 路
                hasInventoryLocation = false;
                // With the flag now false, the recursive call goes straight to the holder path, so
                // it recurses only once.
                return ofInventory(plugin, inv);
            } catch (RuntimeException e) {
                return null;
            }
            if (loc == null || loc.getWorld() == null) return null;
            String world = loc.getWorld().getName();
            int y = loc.getBlockY();
            // 大箱的位置可能落在两格之间，穷举相邻整数坐标查表
            for (int x : span(loc.getX())) for (int z : span(loc.getZ())) {
                DataManager.ShopData data =
                    plugin.getDataManager().getShopAt(world, x, y, z);
                if (data != null) return data;
            }
            return null;
        }
        try {
            return ofHolder(plugin, inv.getHolder());
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /** 坐标穷举跨度：恰为整数时取一格，否则取向下与向上取整两格 */
    private static int[] span(double v) {
        int lo = (int) Math.floor(v), hi = (int) Math.ceil(v);
        return lo == hi ? new int[]{lo} : new int[]{lo, hi};
    }

    /**
     * 刚放下的箱子是否与已绑定商店的邻箱连成了双开：
     * 由方块数据的 type+facing 推出另一半位置再查绑定。
     */
    public static DataManager.ShopData placedJoinsShop(
            ChestShop plugin, Block block) {
        if (!isChestLike(block.getType().name())) return null;
        // 无 BlockData API 时退回按邻格连接判定
        String data;
        try {
            data = block.getBlockData().getAsString();
        } catch (NoSuchMethodError e) {
            return connectedHalf(plugin, block);
        }
        String type = property(data, "type");
        BlockFace facing = face(property(data, "facing"));
        // Only chests whose type is left or right are halves of a double chest; single chests
        // return null here.
        if (facing == null || !("left".equals(type) || "right".equals(type))) return null;
        // 在顺时针序中，left 的另一半在 facing 顺时针 90°，right 的在逆时针 90°
        int i = Arrays.asList(CLOCKWISE).indexOf(facing);
        // Example: facing NORTH (index 0) with type left gives index 1, EAST; with type right it
        // gives index 3, WEST.
        BlockFace partner = CLOCKWISE[(i + (("left".equals(type)) ? 1 : 3)) % 4];
        Block other = block.getRelative(partner);
        if (!isChestLike(other.getType().name())) return null;
        return exact(plugin, other);
    }

    private static final BlockFace[] CLOCKWISE =
        {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST};

    private static BlockFace face(String name) {
        if (name == null) return null;
        for (BlockFace f : CLOCKWISE) if (f.name().equalsIgnoreCase(name)) return f;
        return null;
    }

    /**
     * 取方块数据串中 key= 之后的连续字母值；找不到 key 返回 null。
     */
    private static String property(String data, String key) {
        // For data such as "minecraft:chest[facing=north,type=left,waterlogged=false]", key "type"
        // yields "left", because reading stops at the first non-letter, here the comma.
        int i = data.indexOf(key + "=");
        if (i < 0) return null;
        i += key.length() + 1;
        int j = i;
        while (j < data.length() && Character.isLetter(data.charAt(j))) j++;
        return data.substring(i, j);
    }

    private static boolean isChestLike(String type) {
        // Accepts CHEST and TRAPPED_CHEST but leaves out the ender chest.
        return type.endsWith("CHEST") && !type.equals("ENDER_CHEST");
    }

    /** 邻格箱子绑定了商店且与本方块连成同一大箱，才算另一半 */
    private static DataManager.ShopData connectedHalf(
            ChestShop plugin, Block block) {
        if (!isChestLike(block.getType().name())) return null;
        for (BlockFace face : SIDES) {
            Block near = block.getRelative(face);
            if (!isChestLike(near.getType().name())) continue;
            DataManager.ShopData data = exact(plugin, near);
            // Adjacency alone is not enough, since two neighbouring chests can both be single;
            // isConnected checks for a shared double-chest holder.
            if (data != null && isConnected(block, near)) return data;
        }
        return null;
    }

    private static boolean isConnected(Block a, Block b) {
        // 读取方块状态出错时按已连接处理
        try {
            BlockState state = a.getState();
            if (!(state instanceof InventoryHolder)) return false;
            InventoryHolder holder =
                ((InventoryHolder) state).getInventory().getHolder();
            if (!(holder instanceof DoubleChest)) return false;
            DoubleChest chest = (DoubleChest) holder;
            // The neighbour counts as connected when it is at the position of either half of this
            // block's double chest.
            return sameBlock(chest.getLeftSide(), b) || sameBlock(chest.getRightSide(), b);
        }
        catch (RuntimeException e) {
            return true;
        }
    }

    /** holder 是否为位于 block 坐标上的方块状态 */
    private static boolean sameBlock(InventoryHolder holder, Block block) {
        if (!(holder instanceof BlockState)) return false;
        Location loc = ((BlockState) holder).getLocation();
        return loc.getBlockX() == block.getX() && loc.getBlockY() == block.getY()
            && loc.getBlockZ() == block.getZ();
    }
}
