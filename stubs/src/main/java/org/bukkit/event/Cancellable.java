// Stand-in for the Bukkit API (not the real library): only the members ChestShop calls.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
