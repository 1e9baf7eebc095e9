// Stand-in for the Bukkit API (not the real library): only the members ChestShop calls.
package org.bukkit.event;

/** Stand-in helper: the cancelled flag that every cancellable event carries. */
public abstract class CancellableEvent extends Event implements Cancellable {
    private boolean cancelled;
    protected CancellableEvent() {}
    protected CancellableEvent(boolean isAsync) { super(isAsync); }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
