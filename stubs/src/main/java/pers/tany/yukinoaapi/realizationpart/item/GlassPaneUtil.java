// Stand-in for YukinoaAPI (not the real library): only the members ChestShop calls.
package pers.tany.yukinoaapi.realizationpart.item;

import org.bukkit.Material;
import pers.tany.yukinoaapi.interfacepart.builder.IItemBuilder;

public final class GlassPaneUtil {
    /** Indexed by the old dye colour number: 0 white, 1 orange, ... 7 gray, 8 light gray, ... 14 red, 15 black. */
    private static final Material[] PANES = {
        Material.WHITE_STAINED_GLASS_PANE, Material.ORANGE_STAINED_GLASS_PANE, Material.MAGENTA_STAINED_GLASS_PANE,
        Material.LIGHT_BLUE_STAINED_GLASS_PANE, Material.YELLOW_STAINED_GLASS_PANE, Material.LIME_STAINED_GLASS_PANE,
        Material.PINK_STAINED_GLASS_PANE, Material.GRAY_STAINED_GLASS_PANE, Material.LIGHT_GRAY_STAINED_GLASS_PANE,
        Material.CYAN_STAINED_GLASS_PANE, Material.PURPLE_STAINED_GLASS_PANE, Material.BLUE_STAINED_GLASS_PANE,
        Material.BROWN_STAINED_GLASS_PANE, Material.GREEN_STAINED_GLASS_PANE, Material.RED_STAINED_GLASS_PANE,
        Material.BLACK_STAINED_GLASS_PANE };
    private GlassPaneUtil() {}
    /** A builder of one stained glass pane of colour 0-15; other numbers throw IllegalArgumentException. */
    public static IItemBuilder getStainedGlass(int color) {
        if (color < 0 || color >= PANES.length) throw new IllegalArgumentException("Glass colour must be 0-15: " + color);
        return new IItemBuilder(PANES[color]);
    }
}
