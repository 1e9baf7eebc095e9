/*
 * Wraps the Vault Economy provider found at initialize. Until that lookup succeeds, each money
 * operation returns false, 0.0 or a plain string. Besides wallet deposits and withdrawals for
 * online and offline players, pay and refund can combine the wallet with a BankPay helper when
 * bank pay is enabled in config. pay draws the shortfall from the bank first, then withdraws the
 * rest from the wallet. It returns a Receipt that refund needs in order to reverse both parts, and
 * that notifyBankPay reports to the player line by line.
 */
package com.caldato.chestshop.manager;

import com.caldato.chestshop.ChestShop;

import java.util.ArrayList;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * 经济管理器 - 封装 Vault 经济系统
 * 支持的经济类型：vault(默认)
 */
public class EconomyManager {
    private final ChestShop plugin;
    private Economy economy;
    /**
     * Becomes true only when a provider was found. Each method that calls economy checks this flag
     * first, so a null economy is never used.
     */
    private boolean available = false;

    /**
     * 银行代付的取款器。
     */
    private final BankPay bankPay;

    public EconomyManager(ChestShop plugin) {
        this.plugin = plugin;
        this.bankPay = new BankPay(plugin.getLogger());
    }

    /**
     * 初始化经济系统
     */
    public boolean initialize() {
        String type = plugin.getConfigManager().getEconomyType();
        
        // Every configured type, including unknown ones, goes to setupVault.
        switch (type) {
            case "vault":
            default:
                available = setupVault();
                break;
        }
        
        if (!available) {
            plugin.sendError(plugin.getLanguageManager().getMessage("system.economy-not-found"));
        }
        
        return available;
    }

    /**
     * 设置 Vault 经济
     */
    private boolean setupVault() {
        // Vault must be installed and some plugin must have registered an Economy service; if
        // either is missing, available stays false.
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
            return false;
        }

        RegisteredServiceProvider<Economy> rsp = Bukkit.getServicesManager()
                .getRegistration(Economy.class);
        
        if (rsp == null) {
            return false;
        }

        economy = rsp.getProvider();
        return economy != null;
    }

    /**
     * 获取玩家余额
     */
    public double getBalance(Player player) {
        return available ? economy.getBalance(player) : 0.0;
    }

    /**
     * 检查玩家是否有足够余额
     */
    public boolean has(Player player, double amount) {
        return available && economy.has(player, amount);
    }

    /**
     * 扣除玩家余额
     */
    public boolean withdraw(Player player, double amount) {
        if (!available) {
            return false;
        }
        
        return economy.withdrawPlayer(player, amount).transactionSuccess();
    }

    /**
     * 给予玩家余额
     */
    public boolean deposit(Player player, double amount) {
        if (!available) {
            return false;
        }
        
        return economy.depositPlayer(player, amount).transactionSuccess();
    }

    /**
     * 给离线玩家存款（无需对方在线）
     */
    @SuppressWarnings("deprecation")
    public boolean depositOffline(UUID uuid, String name, double amount) {
        if (!available) {
            return false;
        }
        try {
            // Any exception from the provider counts as a failed deposit.
            return economy.depositPlayer(Bukkit.getOfflinePlayer(uuid), amount).transactionSuccess();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 从离线玩家扣款（无需对方在线）
     */
    @SuppressWarnings("deprecation")
    public boolean withdrawOffline(UUID uuid, String name, double amount) {
        if (!available) {
            return false;
        }
        try {
            // Provider exceptions are reported as a failed withdrawal rather than thrown.
            return economy.withdrawPlayer(Bukkit.getOfflinePlayer(uuid), amount).transactionSuccess();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 查询离线玩家余额（无需对方在线）
     */
    @SuppressWarnings("deprecation")
    public double getBalance(UUID uuid, String name) {
        if (!available) {
            return 0.0;
        }
        return economy.getBalance(Bukkit.getOfflinePlayer(uuid));
    }

    /**
     * 银行代付是否生效：经济可用且配置中启用了银行代付。
     */
    private boolean bankPayUsable() {
        return available && plugin.getConfigManager().isBankPayEnabled();
    }

    /**
     * 玩家可用于交易的金额：启用银行代付时为钱包（不低于 0）加银行可用额，
     * 否则等同于钱包余额。
     */
    public double getSpendable(Player player) {
        double wallet = getBalance(player);
        // A negative wallet counts as 0 here, so wallet -5 with bank 20 gives 20. Without bank
        // pay, the raw (possibly negative) wallet is returned.
        return bankPayUsable() ? Math.max(0, wallet) + bankPay.available(player) : wallet;
    }

    /**
     * 扣款：钱包足够或未启用银行代付时只扣钱包；否则先从银行取出差额，再扣钱包剩余部分，
     * 扣钱包失败时退回银行取款。
     * @return 扣款记录（未动用银行时为空记录）；资金不足或扣款失败返回 {@code null}
     */
    public BankPay.Receipt pay(Player player, double amount) {
        // An empty receipt stands for "no bank draws".
        BankPay.Receipt none = new BankPay.Receipt(new ArrayList<>());
        // A zero or negative amount moves no money and succeeds with the empty receipt.
        if (amount <= 0) return none;
        double wallet = Math.max(0, getBalance(player));
        // If the wallet covers the amount or bank pay is off, only the wallet is charged, and a
        // failed withdraw yields null.
        if (!bankPayUsable() || wallet >= amount) {
            // 无需银行代付：只扣钱包
            return withdraw(player, amount) ? none : null;
        }
        // 先从银行取出差额，失败直接拒单，不碰钱包
        long need = (long) Math.ceil(amount - wallet - 1e-9);
        BankPay.Receipt receipt = bankPay.draw(player, need);
        if (receipt == null) {
            return null;
        }
        // The bank part may exceed the exact shortfall because of rounding up. The wallet pays the
        // rest: 10.5 minus 8 from the bank leaves 2.5.
        double fromWallet = Math.max(0, amount - receipt.fromBank);
        // 再扣钱包；失败则退回银行取款、拒单
        if (fromWallet > 0 && !withdraw(player, fromWallet)) {
            // Reversing the bank draw means a failed payment leaves both balances as they were.
            bankPay.refund(player, receipt);
            return null;
        }
        return receipt;
    }

    /**
     * 按记录退款：先退回银行部分，再给钱包存回剩余额。
     * @param player 付款人
     * @param amount 本次交易总额
     * @param receipt {@link #pay} 返回的记录
     * @return 钱包部分无需退还或存款成功时返回 true
     */
    public boolean refund(Player player, double amount, BankPay.Receipt receipt) {
        // Returns the bank part first, then deposits the total minus fromBank to the wallet; 10.5
        // with 8 from the bank deposits 2.5. The result reflects only the wallet deposit.
        bankPay.refund(player, receipt);
        double toWallet = Math.max(0, amount - receipt.fromBank);
        return toWallet <= 0 || deposit(player, toWallet);
    }

    /** 向付款人逐条提示银行代付的取款。 */
    public void notifyBankPay(Player player, BankPay.Receipt receipt) {
        // A null receipt from a failed pay is ignored; an empty receipt sends nothing.
        if (receipt == null) return;
        for (BankPay.Draw d : receipt.draws) {
            player.sendMessage(plugin.getLanguageManager().getMessage(
                    "trade.bank-pay", "bank", d.name,
                    "amount", String.valueOf(d.net),
                    "take", String.valueOf(d.take),
                    "fee", String.valueOf(d.fee())));
        }
    }

    /**
     * 格式化金额显示
     */
    public String format(double amount) {
        // Without a provider, the amount is shown as a raw double.
        return available ? economy.format(amount) : String.valueOf(amount);
    }

    /**
     * 检查经济系统是否可用
     */
    public boolean isAvailable() {
        return available;
    }

    /**
     * 获取玩家余额（按类型），当前仅支持 vault
     */
    public double getBalance(Player player, String economyType) {
        // economyType is ignored; all typed variants route to the Vault methods.
        return getBalance(player);
    }

    /**
     * 扣除玩家余额（按类型），当前仅支持 vault
     */
    public boolean withdraw(Player player, double amount, String economyType) {
        return withdraw(player, amount);
    }

    /**
     * 给予玩家余额（按类型），当前仅支持 vault
     */
    public boolean deposit(Player player, double amount, String economyType) {
        return deposit(player, amount);
    }

    /**
     * 是否为支持的经济类型
     */
    public boolean isSupportedEconomyType(String type) {
        if (type == null) return false;
        // The match ignores case, and only "default" and "vault" are accepted.
        switch (type.toLowerCase()) {
            case "default":
            case "vault":
                return true;
            default:
                return false;
        }
    }
}
