// Stand-in for YukinoaAPI (not the real library): only the members ChestShop calls.
package pers.tany.yukinoaapi.interfacepart.other;

import org.bukkit.ChatColor;

public final class IString {
    private IString() {}
    /** Translates & colour codes; null gives "" so callers can send or display the result. */
    public static String color(String s) { return s == null ? "" : ChatColor.translateAlternateColorCodes('&', s); }
}
