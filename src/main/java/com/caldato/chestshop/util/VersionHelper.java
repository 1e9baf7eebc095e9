/*
 * Reads the server's Bukkit version once, when the class loads, and records whether two event
 * classes exist, so callers can pick version-dependent code. isAtLeast compares the parsed minor
 * number against a requested one. The event checks return flags that hasClass set at load time.
 */
package com.caldato.chestshop.util;

import org.bukkit.Bukkit;

/**
 * 服务端版本判定。
 *
 * 取值来自 {@link Bukkit#getBukkitVersion()}。
 */
public final class VersionHelper {

    /** 次版本号（1.7.10 → 7；1.12.2 → 12；1.20.1 → 20）。解析失败默认 7；主版本大于 1 时为 Integer.MAX_VALUE */
    private static final int MINOR = parseMinor(safeBukkitVersion());

    /** EntityPickupItemEvent 类是否存在 */
    private static final boolean ENTITY_PICKUP_ITEM_EVENT = hasClass("org.bukkit.event.entity.EntityPickupItemEvent");
    /** BlockExplodeEvent 类是否存在 */
    private static final boolean BLOCK_EXPLODE_EVENT = hasClass("org.bukkit.event.block.BlockExplodeEvent");

    private VersionHelper() {}

    /** 取服务端版本串；出错返回空串 */
    private static String safeBukkitVersion() {
        try {
            return Bukkit.getBukkitVersion();
        } catch (Throwable t) {
            return "";
        }
    }

    /** 版本串解析出次版本号 */
    static int parseMinor(String bukkitVersion) {
        try {
            // 版本串如 "1.7.10-R0.1-SNAPSHOT" / "1.20.1-R0.1-SNAPSHOT"；先截 '-' 取首段
            String head = bukkitVersion.split("-", 2)[0];
            String[] p = head.split("\\.");
            int major = Integer.parseInt(p[0]);
            // 主版本大于 1 时视为高于任何 1.x
            if (major > 1) return Integer.MAX_VALUE;
            // Example: "1.20.1-R0.1-SNAPSHOT" gives head "1.20.1" and parts 1, 20, 1, so the
            // result is 20. An empty string fails in parseInt and falls back to 7.
            return Integer.parseInt(p[1]);
        } catch (Exception e) {
            return 7; // 解析失败保守落回 1.7
        }
    }

    /** 次版本 ≥ {@code minorVersion} */
    public static boolean isAtLeast(int minorVersion) {
        // Example: isAtLeast(13) is false on 1.12.2, true on 1.20.1, and true for any major
        // version above 1, since MINOR is then Integer.MAX_VALUE.
        return MINOR >= minorVersion;
    }

    /** EntityPickupItemEvent 是否存在 */
    public static boolean hasEntityPickupItemEvent() {
        return ENTITY_PICKUP_ITEM_EVENT;
    }

    /** BlockExplodeEvent 是否存在 */
    public static boolean hasBlockExplodeEvent() {
        return BLOCK_EXPLODE_EVENT;
    }

    /** 类是否在服务端可加载。initialize=false 只加载不触发初始化 */
    private static boolean hasClass(String fqcn) {
        try {
            Class.forName(fqcn, false, VersionHelper.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
