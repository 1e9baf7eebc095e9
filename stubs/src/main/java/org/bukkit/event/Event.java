// Stand-in for the Bukkit API (not the real library): only the members ChestShop calls.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;
    protected Event() { this(false); }
    protected Event(boolean isAsync) { async = isAsync; }
    public final boolean isAsynchronous() { return async; }
    public String getEventName() { return getClass().getSimpleName(); }
}
