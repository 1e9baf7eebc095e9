/*
 * Turns a holder's granted permission nodes into a percentage bonus and applies that bonus to a
 * price. percentOf gathers the nodes whose value is true and passes them to computePercent.
 * computePercent keeps the highest number found under each name and adds those numbers across
 * names. apply then scales a price by the result. No state is kept between calls, so they can be
 * made in any order.
 */
package com.caldato.chestshop.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.permissions.Permissible;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * chestshop 加成的数学核心。
 *
 * 配方：
 *   1. 收集持有者「生效」(effectivePermissions 中值为 true) 的权限节点。
 *   2. 只保留形如 prefix + name + "." + 整数 的节点。
 *   3. 按 name 去重，保留该 name 下数值最大者（故同一 name 下只算最高一档，不累加）。
 *   4. 把保留下来的各档数值直接相加，作为最终百分比。
 */
public final class EconBonus {

    private EconBonus() {}

    /**
     * 从一组节点中按 prefix 聚合百分比。命中 prefix 的节点若形如 prefix+NAME+"."+非负整数，
     * 则按 NAME 取最大、再跨 NAME 求和。
     *
     * @param nodes  候选权限节点（通常为服务器侧生效节点）
     * @param prefix 节点前缀
     * @return 最终百分比（各档求和，上限钳到 Integer.MAX_VALUE-100 防溢出）；永不抛异常
     */
    public static int computePercent(Collection<String> nodes, String prefix) {
        // An empty prefix would let every node pass the startsWith test, so it yields 0 instead.
        if (nodes == null || prefix == null || prefix.isEmpty()) return 0;
        String pre = prefix.toLowerCase(Locale.ROOT);

        // 按 name(小写) 取最大数值
        Map<String, Integer> bestByName = new HashMap<>();
        for (String raw : nodes) {
            if (raw == null) continue;
            // Both node and prefix are lower-cased, so matching ignores case and names that differ
            // only in case fold into one entry.
            String node = raw.toLowerCase(Locale.ROOT);
            if (!node.startsWith(pre)) continue;

            String tail = node.substring(pre.length());
            // Example: with prefix "shop.bonus." the node "shop.bonus.vip.25" leaves tail
            // "vip.25", giving name "vip" and number "25". A tail "vip.x.25" leaves "x.25", which
            // parseNonNegative rejects, and a tail starting with a dot has no name.
            int firstDot = tail.indexOf('.');      // 第一个点之后即数值段
            if (firstDot <= 0) continue;           // 无 name 或无数值段

            String name = tail.substring(0, firstDot);
            String numStr = tail.substring(firstDot + 1);
            int value = parseNonNegative(numStr);
            if (value < 0) continue;              // 非法数值忽略（不抛）

            Integer prev = bestByName.get(name);
            // Example: the nodes vip.10, vip.25 and event.5 keep vip=25 and event=5, so the sum
            // below is 30.
            if (prev == null || value > prev) bestByName.put(name, value);
        }

        // Each value is at most 999,999,999, so adding them in a long keeps many names from
        // wrapping past the int range.
        long sum = 0L;
        for (int v : bestByName.values()) sum += v;
        return (int) Math.min(sum, Integer.MAX_VALUE - 100);
    }

    /**
     * 便捷方法：先收集 who.getEffectivePermissions() 中值为 true 的节点，再 computePercent。
     */
    public static int percentOf(Permissible who, String prefix) {
        if (who == null || prefix == null || prefix.isEmpty()) return 0;
        List<String> nodes = new ArrayList<>();
        for (PermissionAttachmentInfo pai : who.getEffectivePermissions()) {
            if (pai.getValue()) nodes.add(pai.getPermission());
        }
        return computePercent(nodes, prefix);
    }

    /**
     * 价格 * (100 + pct) / 100，DOWN 截断保留 2 位小数。
     * pct <= 0 原样返回。
     */
    public static double apply(double base, int pct) {
        // Example: base 19.99 with pct 30 gives 19.99 × 130 / 100 = 25.987, which DOWN cuts to
        // 25.98.
        if (pct <= 0) return base;
        return BigDecimal.valueOf(base)
            .multiply(BigDecimal.valueOf(100L + pct))
            .divide(BigDecimal.valueOf(100L), 2, RoundingMode.DOWN)
            .doubleValue();
    }

    /** 解析非负整数；非法/超长返回 -1，永不抛异常。只接受纯 ASCII 数字串 */
    private static int parseNonNegative(String s) {
        // Nine digits top out at 999,999,999, below Integer.MAX_VALUE. The loop below also rejects
        // a leading '+' or '-', which parseInt would accept.
        if (s.isEmpty() || s.length() > 9) return -1; // 最多 9 位，保证不溢出 int
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') return -1;
        }
        return Integer.parseInt(s);
    }
}
