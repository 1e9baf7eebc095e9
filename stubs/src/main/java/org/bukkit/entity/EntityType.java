// Stand-in for the Bukkit API (not the real library): only the members ChestShop calls.
package org.bukkit.entity;

public enum EntityType {
    DROPPED_ITEM, ITEM_FRAME, GLOW_ITEM_FRAME, ARMOR_STAND, PLAYER, CREEPER, PRIMED_TNT, UNKNOWN
}
