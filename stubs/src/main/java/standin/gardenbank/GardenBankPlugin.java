// Stand-in for the GardenBank plug-in (not the real library): only the members ChestShop calls.
package standin.gardenbank;

import java.io.File;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Banks: "bronze" (fee 5%, permission gb.bronze) and "silver" (fee 2%, permission gb.silver).
 * Balances are keyed by player name and bank id, held in memory; the console's `bank` word sets them
 * through getDataManager().setPlayerBalance. WithdrawalFeeFromBalance in plugins/GardenBank/config.yml
 * (false when absent) charges the fee to the deposit on top of what is paid out.
 */
public class GardenBankPlugin extends JavaPlugin {
    private final DataManager dataManager = new DataManager();
    private final ConfigManager configManager = new ConfigManager();

    public DataManager getDataManager() { return dataManager; }
    public ConfigManager getConfigManager() { return configManager; }

    public static class DataManager {
        private final Map<String, Integer> balances = new ConcurrentHashMap<>();
        private static String key(String player, String bank) { return player + "\u0000" + bank; }
        public int getPlayerBalance(String player, String bank) { return balances.getOrDefault(key(player, bank), 0); }
        public void setPlayerBalance(String player, String bank, int amount) { balances.put(key(player, bank), amount); }
    }

    public class ConfigManager {
        private final List<String> types = List.of("bronze", "silver");
        private final Map<String, String> names = Map.of("bronze", "&6Bronze Bank", "silver", "&7Silver Bank");
        private final Map<String, String> fees = Map.of("bronze", "5%", "silver", "2%");
        private final Map<String, String> perms = Map.of("bronze", "gb.bronze", "silver", "gb.silver");

        public List<String> getBankTypes() { return types; }
        public String getBankName(String bank) { return names.getOrDefault(bank, bank); }
        public String getBankWithdrawalFee(String bank) { return fees.getOrDefault(bank, "0%"); }
        public String getBankPermission(String bank) { return perms.getOrDefault(bank, "gb." + bank.toLowerCase(Locale.ROOT)); }
        public boolean isWithdrawalFeeFromBalance() {
            return YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml")).getBoolean("WithdrawalFeeFromBalance");
        }
    }
}
