/*
 * Converts item stacks to and from strings through the YukinoaAPI serializer and builds item
 * comparisons and inventory checks on top of that. Deserialization shares one map from serialized
 * string to parsed stack. deserialize and getStackAmount read that map, cacheAndCopy fills it on a
 * miss, and clearCache empties it. sameItem falls back to comparing identityKey strings.
 * mergeIntoInventory rewrites a list of serialized stacks in place, and the canFit methods test
 * for room on a copy of a player's storage slots.
 */
package com.caldato.chestshop.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import pers.tany.yukinoaapi.interfacepart.item.IItem;
import pers.tany.yukinoaapi.interfacepart.serializer.ISerializer;

/**
 * 物品匹配与基础工具类
 */
public class ItemUtil {

    /** 反序列化缓存——键即原始序列化串。达到上限时整体清空。 */
    private static final Map<String, ItemStack> DESERIALIZE_CACHE = new ConcurrentHashMap<>();
    /**
     * Bounds the map: once its size reaches this value, the next miss clears every entry before
     * inserting.
     */
    private static final int DESERIALIZE_CACHE_LIMIT = 4096;

    /** 工具类不允许实例化 */
    private ItemUtil() {}

    /**
     * 清空反序列化缓存。
     */
    public static void clearCache() {
        DESERIALIZE_CACHE.clear();
    }

    /**
     * 取反序列化物品的数量——走缓存热路径，只读调用方无需克隆。
     * 串为 null/空或取不到物品返回0。
     */
    public static int getStackAmount(String serialized) {
        if (serialized == null || serialized.isEmpty()) return 0;
        ItemStack hit = DESERIALIZE_CACHE.get(serialized);
        // The cached stack is read without cloning because only its amount is taken and nothing on
        // it is changed.
        if (hit != null) return hit.getAmount();
        ItemStack parsed = cacheAndCopy(serialized);
        return parsed == null ? 0 : parsed.getAmount();
    }

    /**
     * 将物品序列化为字符串
     * 使用YukinoaAPI的ISerializer进行序列化
     * @param item 要序列化的物品
     * @return 序列化后的字符串，失败返回空字符串
     */
    public static String serialize(ItemStack item) {
        if (item == null) return "";
        try {
            return ISerializer.serializerItemStack(item);
        } catch (Exception e) {
            // Any serializer exception yields "", the same value as for null input.
            return "";
        }
    }

    /**
     * 从字符串反序列化为物品——带缓存：同一序列串只解析一次，命中直接返副本，
     * 调用方可安全修改返回的物品而不污染缓存。缓存达到上限（4096）时整体清空。
     * @param data 序列化字符串
     * @return 反序列化后的物品（副本），失败或空返回 null
     */
    public static ItemStack deserialize(String data) {
        if (data == null || data.isEmpty()) return null;
        ItemStack hit = DESERIALIZE_CACHE.get(data);
        // ItemStack is mutable, so a hit returns a clone; a caller that changes it leaves the
        // cached entry as it was.
        if (hit != null) return hit.clone();
        return cacheAndCopy(data);
    }

    /** 缓存未命中路径：真解析后把副本入缓存，返解析结果（空不入缓存、返 null） */
    private static ItemStack cacheAndCopy(String data) {
        ItemStack parsed;
        try {
            parsed = ISerializer.deserializeItemStack(data);
        } catch (Exception e) {
            return null;
        }
        // Failed or empty parses are not cached, so the same bad string is parsed again on every
        // call.
        if (IItem.isEmpty(parsed)) return null;
        if (DESERIALIZE_CACHE.size() >= DESERIALIZE_CACHE_LIMIT) DESERIALIZE_CACHE.clear();
        // The cache holds a clone and the caller gets the parsed original, so the two never share
        // one object.
        DESERIALIZE_CACHE.put(data, parsed.clone());
        return parsed;
    }

    /**
     * 匹配物品与模板
     * 根据匹配模式判断物品是否匹配
     *
     * - SAME_NBT：材质相同且 ItemStack.isSimilar 为真（不比较数量）。
     * - 其他模式：材质相同即可。
     *
     * @param item 待判定的物品
     * @param template 模板物品
     * @param matchMode 匹配模式 (SAME_TYPE/SAME_NBT)
     * @return 是否匹配
     */
    public static boolean matches(ItemStack item, ItemStack template, String matchMode) {
        // 基础类型检查
        if (item == null || template == null) return false;
        if (item.getType() != template.getType()) return false;

        // Any other matchMode, including null, accepts on material alone.
        if ("SAME_NBT".equals(matchMode)) {
            // 同NBT匹配：使用Bukkit原生isSimilar比较NBT
            return item.isSimilar(template);
        } else {
            // 其他模式：material相同即可
            return true;
        }
    }

    /**
     * 判断两件物品是否"同一件"：材质相同，且 isSimilar 或身份键相同。
     */
    public static boolean sameItem(ItemStack a, ItemStack b) {
        return sameItem(a, b, null);
    }

    /**
     * 同一性判定：targetKey 为预先算好的 b 的身份键，缺省时现算。
     */
    public static boolean sameItem(ItemStack a, ItemStack b, String targetKey) {
        if (a == null || b == null || a.getType() != b.getType()) return false;
        // isSimilar ignores amount, so stacks differing only in count already match here.
        if (a.isSimilar(b)) return true;
        // 慢路：同材质但 isSimilar 不成立——比较数量归一后的序列化串。
        // a 的键须非空，防序列化失败的物品以 "" 互相误判同一
        String sa = identityKey(a);
        if (sa.isEmpty()) return false;
        // A caller comparing many items against one b can pass b's key once rather than
        // serializing b on every call.
        String sb = (targetKey != null) ? targetKey : identityKey(b);
        return !sb.isEmpty() && sa.equals(sb);
    }

    /**
     * 身份键：把 amount 归一为 1 后序列化。
     */
    public static String identityKey(ItemStack item) {
        if (item == null) return "";
        ItemStack one = item.clone();
        // Setting the amount to 1 makes a stack of 5 and a stack of 32 of the same item give the
        // same key.
        one.setAmount(1);
        return serialize(one);
    }

    /**
     * 把 amount 件实物按 maxStackSize 合并进库存序列列表：
     * 先填已存的同类未满 stack，余量再拆成不超过 maxStackSize 的新 stack 追加。
     */
    public static void mergeIntoInventory(List<String> inv, ItemStack physical, int amount) {
        if (physical == null || amount <= 0) return;
        int maxStack = physical.getMaxStackSize();
        int remaining = amount;
        // 先填已存的同类 stack
        for (int i = 0; i < inv.size() && remaining > 0; i++) {
            ItemStack old = deserialize(inv.get(i));
            // Example with maxStack 64: a stored stack of 60 and amount 70 takes 4 here, leaving
            // 66, which the loop below adds as new stacks of 64 and 2. Each filled entry is
            // re-serialized and replaced in inv, so the list must be mutable.
            if (old == null || !old.isSimilar(physical) || old.getAmount() >= maxStack) continue;
            int canAdd = Math.min(maxStack - old.getAmount(), remaining);
            old.setAmount(old.getAmount() + canAdd);
            inv.set(i, serialize(old));
            remaining -= canAdd;
        }
        // 余量拆成 ≤maxStack 的新 stack 追加
        while (remaining > 0) {
            int add = Math.min(remaining, maxStack);
            ItemStack stack = physical.clone();
            stack.setAmount(add);
            inv.add(serialize(stack));
            remaining -= add;
        }
    }

    /**
     * 玩家主背包(36格)能否装下 item。
     *
     * 把主背包内容复制进独立的临时库存再 addItem 探测，只探测不修改真背包。
     */
    public static boolean canFitInPlayerInventory(Player player, ItemStack item) {
        if (player == null || item == null) return false;
        // Slots 0 to 35 of the player's inventory are copied into a holder-less inventory of the
        // same size; later slots are not part of the test.
        Inventory sim = Bukkit.createInventory(null, 36);
        for (int i = 0; i < 36; i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (s != null) sim.setItem(i, s.clone());
        }
        // addItem returns the leftovers that did not fit, so an empty map means the whole stack
        // fits.
        return sim.addItem(item.clone()).isEmpty();
    }

    /**
     * 玩家主背包(36 格)能否装下整批 items——在同一份快照上按序 addItem，
     * 任一件装不下即整批拒绝。探测方式与 canFitInPlayerInventory 相同。
     */
    public static boolean canFitAllInPlayerInventory(Player player, List<ItemStack> items) {
        if (player == null) return false;
        if (items == null || items.isEmpty()) return true;
        Inventory sim = Bukkit.createInventory(null, 36);
        for (int i = 0; i < 36; i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (s != null) sim.setItem(i, s.clone());
        }
        for (ItemStack item : items) {
            if (item == null) continue;
            // Each added item stays in sim, so items that fit one at a time can still fail
            // together; the first leftover ends the check.
            if (!sim.addItem(item.clone()).isEmpty()) return false;
        }
        return true;
    }
}
