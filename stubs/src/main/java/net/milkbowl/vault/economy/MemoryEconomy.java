// Stand-in for the Vault API (not the real library): only the members ChestShop calls.
package net.milkbowl.vault.economy;

import java.util.Map;
import java.util.UUID;
import java.util.HashMap;
import org.bukkit.OfflinePlayer;

/** In-memory economy keyed by player UUID, every access synchronized; the console sets balances through setBalance. */
public class MemoryEconomy implements Economy {
    private final Map<UUID, Double> balances = new HashMap<>();

    public synchronized void setBalance(UUID id, double amount) { balances.put(id, amount); }
    public synchronized double getBalance(UUID id) { return balances.getOrDefault(id, 0.0); }

    @Override public double getBalance(OfflinePlayer player) { return getBalance(player.getUniqueId()); }

    @Override public boolean has(OfflinePlayer player, double amount) {
        return getBalance(player.getUniqueId()) >= amount;
    }

    @Override public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        UUID id = player.getUniqueId();
        double now = getBalance(id);
        if (amount < 0 || Double.isNaN(amount))
            return new EconomyResponse(0, now, EconomyResponse.ResponseType.FAILURE, "Cannot withdraw negative funds");
        if (now < amount)
            return new EconomyResponse(0, now, EconomyResponse.ResponseType.FAILURE, "Insufficient funds");
        balances.put(id, now - amount);
        return new EconomyResponse(amount, now - amount, EconomyResponse.ResponseType.SUCCESS, null);
    }

    @Override public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        UUID id = player.getUniqueId();
        double now = getBalance(id);
        if (amount < 0 || Double.isNaN(amount))
            return new EconomyResponse(0, now, EconomyResponse.ResponseType.FAILURE, "Cannot deposit negative funds");
        balances.put(id, now + amount);
        return new EconomyResponse(amount, now + amount, EconomyResponse.ResponseType.SUCCESS, null);
    }

    @Override public String format(double amount) { return String.format(java.util.Locale.ROOT, "%.2f", amount); }
}
