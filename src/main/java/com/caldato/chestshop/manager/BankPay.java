/*
 * Covers a buyer's shortfall from their deposits in a separate bank plugin, which is reached only
 * through reflection. methods() looks the plugin up on every call and resolves and caches its
 * method handles whenever the plugin instance changes. available and draw read the player's
 * permitted accounts through accounts(), sorted by ascending withdrawal fee. draw plans the whole
 * withdrawal first and only then writes balances one account at a time, returning already debited
 * takes if a write fails; refund can also be called later to return a Receipt's takes. The static
 * fee helpers convert between the net amount received and the amount taken from an account under
 * two fee models.
 */
package com.caldato.chestshop.manager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * 买家存款集成：买家余额不足时从 GardenBank 存款中补足差额
 * <p>
 * 通过反射调用 GardenBank 的 {@code DataManager.getPlayerBalance}/{@code setPlayerBalance}
 * 读写存款，从 {@code ConfigManager} 读取银行列表、名称、权限与取款手续费率。
 * 按手续费从低到高依次从各银行提款；任何反射异常都在本类内消化。
 */
public final class BankPay {

    /** 单个账户的单次扣款结果 */
    public static final class Draw {
        /**
         * bank is the id passed to the balance and config calls; name is its display name with '&'
         * color codes already translated.
         */
        public final String bank;
        public final String name;
        /** 实际从该账户划走（含提款手续费） */
        public final long take;
        /** 其中实际到手的净额 */
        public final long net;

        Draw(String bank, String name, long take, long net) {
            this.bank = bank;
            this.name = name;
            this.take = take;
            this.net = net;
        }

        /** 该账户的提款手续费 */
        public long fee() {
            // For example, a take of 1000 with a net of 980 gives a fee of 20.
            return take - net;
        }
    }

    /** 一次凑单的完整回执 */
    public static final class Receipt {
        public final List<Draw> draws;
        /** 从银行取出的净额之和 */
        public final long fromBank;

        Receipt(List<Draw> draws) {
            this.draws = Collections.unmodifiableList(draws);
            long sum = 0;
            // fromBank sums only the nets, so fees are excluded; draws netting 300 and 700 give
            // 1000.
            for (Draw d : draws) sum += d.net;
            this.fromBank = sum;
        }
    }

    private final Logger logger;
    /**
     * cachedPlugin and cachedMethods are replaced together in methods(); every reflective call
     * passes cachedPlugin, so methods() must run before them.
     */
    private Plugin cachedPlugin;
    private Methods cachedMethods;
    /**
     * Holds the time of the last logged warning, which warn uses to throttle repeats.
     */
    private long lastWarn;

    public BankPay(Logger logger) {
        this.logger = logger;
    }

    /** 银行可支付上限：各银行可得净额之和，无可用银行返回 0 */
    public long available(Player player) {
        Methods m = methods();
        // Returns 0 when the bank plugin is absent, disabled or unsupported; otherwise each
        // account adds its maxNet under the current fee model, and nothing is written.
        if (m == null) return 0;
        boolean fromBalance = m.feeFromBalance(cachedPlugin);
        long sum = 0;
        for (Account a : accounts(player, m)) {
            sum += maxNet(a.balance, a.rate, fromBalance);
        }
        return sum;
    }

    /**
     * 按手续费从低到高从各银行提款，凑够净额 {@code need}。
     * <p>逐个账户写入新存款；任一账户写入失败则退回已扣的部分。
     *
     * @return 回执；无法凑够或扣款失败返回 {@code null}
     */
    public Receipt draw(Player player, long need) {
        Methods m = methods();
        // A need of zero or less returns null rather than an empty receipt.
        if (m == null || need <= 0) return null;
        boolean fromBalance = m.feeFromBalance(cachedPlugin);

        // Accounts arrive cheapest first, so the plan takes the full net from cheaper banks before
        // it touches costlier ones.
        List<Account> accounts = accounts(player, m);
        List<Draw> plan = new ArrayList<>();
        List<Account> planned = new ArrayList<>();

        // 从低费率往高费率拿每家的净额，直到凑够 need
        long left = need;
        for (Account a : accounts) {
            if (left <= 0) break;
            long most = maxNet(a.balance, a.rate, fromBalance);
            long net = Math.min(left, most);
            if (net <= 0) continue;
            // When an account is drawn to its maximum net, fullTake is used so the whole balance
            // moves; for a partial draw, takeFor gives the smallest take that still yields net.
            long take = net == most ? fullTake(a.balance, a.rate, fromBalance, net)
                    : takeFor(net, a.rate, fromBalance);
            // The take is clamped to the balance recorded in the account snapshot.
            plan.add(new Draw(a.bank, a.name, Math.min(take, a.balance), net));
            planned.add(a);
            left -= net;
        }
        // If all accounts together fall short, nothing has been written yet, so returning null
        // needs no rollback.
        if (left > 0) return null;

        // 逐个扣款；失败即回滚已扣的银行
        List<Draw> done = new ArrayList<>();
        for (int i = 0; i < plan.size(); i++) {
            Draw d = plan.get(i);
            // Each write rereads the live balance and adds the negative take, so it works from the
            // current value rather than the snapshot.
            if (addBalance(m, player.getName(), d.bank, -d.take)) {
                done.add(d);
            } else {
                // Only the draws already written are returned; refund logs any that it cannot put
                // back.
                refund(player, new Receipt(done));
                return null;
            }
        }
        StringBuilder log = new StringBuilder();
        for (int i = 0; i < done.size(); i++) {
            Draw d = done.get(i);
            // planned and done share indexes because done is filled in plan order; the logged
            // before and after values come from the snapshot balances, not a reread.
            log.append(' ').append(d.bank).append(' ').append(planned.get(i).balance)
                    .append("->").append(planned.get(i).balance - d.take);
        }
        logger.info("银行补款 " + player.getName() + " " + need + "：" + log.toString().trim());
        // The nets in done sum exactly to need, because each net is capped at what was still
        // missing.
        return new Receipt(done);
    }

    /** 凑单后无法完成交易时退回银行扣款，尽力而为 */
    public void refund(Player player, Receipt receipt) {
        if (receipt == null) return;
        Methods m = methods();
        for (Draw d : receipt.draws) {
            // Each draw's take is returned with its fee included; a missing plugin or a failed
            // write does not stop the loop, and each unreturned draw is logged as severe with the
            // amount owed.
            if (m == null || !addBalance(m, player.getName(), d.bank, d.take)) {
                logger.severe("银行补款退回失败，需要手动补回："
                        + player.getName() + " " + d.bank + " +" + d.take);
            }
        }
    }

    /**
     * Reads the live balance, adds delta and writes the sum back through the setter.
     */
    private boolean addBalance(Methods m, String player, String bank, long delta) {
        try {
            Object dm = m.getDataManager.invoke(cachedPlugin);
            long balance = ((Number) m.getPlayerBalance.invoke(dm, player, bank)).longValue();
            long next = balance + delta;
            // The setter takes an int, so a result below 0 or above Integer.MAX_VALUE is refused
            // instead of being written or wrapped.
            if (next < 0 || next > Integer.MAX_VALUE) return false;
            m.setPlayerBalance.invoke(dm, player, bank, (int) next);
            return true;
        } catch (Throwable t) {
            warn("写入 GardenBank 存款失败", t);
            return false;
        }
    }

    private List<Account> accounts(Player player, Methods m) {
        List<Account> out = new ArrayList<>();
        try {
            Object dm = m.getDataManager.invoke(cachedPlugin);
            Object cm = m.getConfigManager.invoke(cachedPlugin);
            // Bank ids are visited in the order getBankTypes returns them.
            for (Object o : (List<?>) m.getBankTypes.invoke(cm)) {
                String bank = String.valueOf(o);
                // 按玩家持有的银行权限过滤
                String perm = m.getBankPermission != null
                        ? String.valueOf(m.getBankPermission.invoke(cm, bank))
                        : "gb." + bank.toLowerCase(Locale.ROOT);
                // Without a getBankPermission method, the permission checked is gb. followed by
                // the lower-cased bank id.
                if (!player.hasPermission(perm)) continue;
                int balance = ((Number) m.getPlayerBalance.invoke(dm, player.getName(), bank)).intValue();
                // Empty or negative balances are left out.
                if (balance <= 0) continue;
                double rate = parseRate(String.valueOf(m.getBankWithdrawalFee.invoke(cm, bank)));
                if (rate >= 1) continue; // 手续费 100% 及以上的银行跳过
                String name = ChatColor.translateAlternateColorCodes('&',
                        String.valueOf(m.getBankName.invoke(cm, bank)));
                out.add(new Account(bank, name, balance, rate));
            }
        } catch (Throwable t) {
            warn("读取 GardenBank 存款失败", t);
            // Any failure discards every account read so far, so callers see no bank at all rather
            // than a partial list.
            out.clear();
        }
        // 费率低的先取
        out.sort(Comparator.comparingDouble(a -> a.rate));
        // List.sort is stable, so banks with equal rates keep their configured order.
        return out;
    }

    // ================================================================
    // 手续费计算
    // ================================================================

    /** 单笔手续费：{@code floor(amount × 费率 + 1e-6)} */
    static long feeOf(long amount, double rate) {
        if (amount <= 0 || rate <= 0) return 0;
        // The 1e-6 term stops a product that should be whole, but lands just below it in floating
        // point, from being floored one short. For example, 1000 at 0.02 gives 20, and 99 at 0.02
        // gives floor(1.98) = 1.
        return (long) Math.floor(amount * rate + 1e-6);
    }

    /**
     * 某账户可得的最大净额。
     * {@code fromBalance} 时手续费另从余额扣除（净额 + 手续费 ≤ 余额）；
     * 否则手续费从取出的金额中扣除（净额 = 余额 − 手续费）。
     */
    static long maxNet(long balance, double rate, boolean fromBalance) {
        if (balance <= 0) return 0;
        // When the fee comes out of the withdrawal, the whole balance is taken, so 1000 at 2% nets
        // 1000 − 20 = 980.
        if (!fromBalance) return balance - feeOf(balance, rate);
        if (rate <= 0) return balance;
        // 净额 + feeOf(净额) ≤ balance：从估计值起逐步修正
        long net = (long) Math.floor(balance / (1 + rate));
        while (net + 1 + feeOf(net + 1, rate) <= balance) net++;
        while (net > 0 && net + feeOf(net, rate) > balance) net--;
        // Trace for a balance of 1000 at 2% with the fee on top: the estimate floor(1000 / 1.02) =
        // 980 climbs to 981, because 981 + floor(19.62) = 1000 fits and 982 + 19 = 1001 does not.
        return net;
    }

    /** 得到净额 {@code net} 所需从账户划走的最小金额 */
    static long takeFor(long net, double rate, boolean fromBalance) {
        // With the fee on top, the take is net plus its fee, so a net of 981 at 2% takes 1000.
        if (fromBalance) return net + feeOf(net, rate);
        // 取 W 使 W − feeOf(W) ≥ net：按 W ≈ net/(1−r) 起搜，±1 修正
        long take = rate <= 0 ? net : (long) Math.ceil(net / (1 - rate));
        while (take - feeOf(take, rate) < net) take++;
        while (take > net && take - 1 - feeOf(take - 1, rate) >= net) take--;
        // Stepping from the estimate finds the least take. At 2%, a net of 98 gives 99, because 99
        // − floor(1.98) = 98 while 98 − 1 = 97 falls short.
        return take;
    }

    /** 取到账户最大净额时的划转量 */
    private static long fullTake(long balance, double rate, boolean fromBalance, long net) {
        // With the fee on top, the whole balance moves. With the fee from the amount, at least the
        // whole balance moves: for 1000 at 2%, takeFor(980) is 999, but 1000 is returned, so the
        // leftover unit goes too and the Draw's fee shows 20.
        return fromBalance ? balance : Math.max(takeFor(net, rate, false), balance);
    }

    /** 将手续费字符串（如 "2%"）按百分数解析为小数；无法解析或非正数返回 0 */
    static double parseRate(String raw) {
        try {
            // "2%" and "2" both parse to 0.02, because the percent sign is optional.
            double v = Double.parseDouble(raw.replace("%", "").trim()) / 100.0;
            // NaN, infinity, zero, negative values and unparsable text all give 0, meaning no fee.
            return Double.isNaN(v) || Double.isInfinite(v) || v <= 0 ? 0 : v;
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    // ================================================================
    // 反射集成：集中一处，方法签名变更只改这里
    // ================================================================

    private Methods methods() {
        // The plugin is looked up on every call, so a disabled or removed bank plugin stops bank
        // payment at once.
        Plugin plugin = Bukkit.getPluginManager().getPlugin("GardenBank");
        if (plugin == null || !plugin.isEnabled()) return null;
        // Handles are re-resolved only when the plugin instance changes; an unsupported version
        // warns once per instance and keeps null cached.
        if (plugin != cachedPlugin) {
            cachedPlugin = plugin;
            cachedMethods = Methods.resolve(plugin);
            if (cachedMethods == null) {
                logger.warning("GardenBank " + plugin.getDescription().getVersion()
                        + " is not supported (2.x required); bank payment is disabled.");
            }
        }
        return cachedMethods;
    }

    private void warn(String what, Throwable t) {
        long now = System.currentTimeMillis();
        // At most one warning is logged per 60 seconds; later ones inside that window are dropped,
        // not queued.
        if (now - lastWarn < 60_000) return;
        lastWarn = now;
        // Reflective calls wrap the bank plugin's own exception in InvocationTargetException, so
        // its cause is logged instead.
        Throwable cause = t instanceof InvocationTargetException && t.getCause() != null
                ? t.getCause() : t;
        logger.log(Level.WARNING, what, cause);
    }

    /** 一个银行账户的快照 */
    private static final class Account {
        final String bank;
        final String name;
        /**
         * balance is the int read when the account list was built; draw plans from it and logs it
         * as the before value.
         */
        final int balance;
        final double rate;

        Account(String bank, String name, int balance, double rate) {
            this.bank = bank;
            this.name = name;
            this.balance = balance;
            this.rate = rate;
        }
    }

    /** GardenBank 接入句柄集合。任一核心方法解析失败则 resolve 返回 null（支持降级） */
    private static final class Methods {
        /**
         * All seven non-optional handles must resolve for resolve to return an instance.
         */
        final Method getDataManager;
        final Method getConfigManager;
        final Method getPlayerBalance;
        final Method setPlayerBalance;
        final Method getBankTypes;
        final Method getBankName;
        final Method getBankWithdrawalFee;
        /** 可选；缺失时按 gb.&lt;银行&gt; 权限判断 */
        final Method getBankPermission;
        /** 可选；缺失时视为手续费不从余额另扣 */
        final Method isFeeFromBalance;

        private Methods(Method getDataManager, Method getConfigManager, Method getPlayerBalance,
                        Method setPlayerBalance, Method getBankTypes, Method getBankName,
                        Method getBankWithdrawalFee, Method getBankPermission,
                        Method isFeeFromBalance) {
            this.getDataManager = getDataManager;
            this.getConfigManager = getConfigManager;
            this.getPlayerBalance = getPlayerBalance;
            this.setPlayerBalance = setPlayerBalance;
            this.getBankTypes = getBankTypes;
            this.getBankName = getBankName;
            this.getBankWithdrawalFee = getBankWithdrawalFee;
            this.getBankPermission = getBankPermission;
            this.isFeeFromBalance = isFeeFromBalance;
        }

        /** 手续费是否从余额另扣；方法缺失或调用失败时返回 false */
        boolean feeFromBalance(Plugin plugin) {
            if (isFeeFromBalance == null) return false;
            try {
                // The cast unboxes the result; any failure, including a non-Boolean result, yields
                // false.
                return (boolean) isFeeFromBalance.invoke(getConfigManager.invoke(plugin));
            } catch (Throwable t) {
                return false;
            }
        }

        static Methods resolve(Plugin plugin) {
            try {
                // getMethod finds only public methods, looked up on the plugin's runtime class and
                // on the declared return types of its two getters.
                Method getDataManager = plugin.getClass().getMethod("getDataManager");
                Method getConfigManager = plugin.getClass().getMethod("getConfigManager");
                Class<?> dm = getDataManager.getReturnType();
                Class<?> cm = getConfigManager.getReturnType();
                Method getPlayerBalance = dm.getMethod("getPlayerBalance", String.class, String.class);
                Method setPlayerBalance = dm.getMethod("setPlayerBalance", String.class, String.class, int.class);
                // 只支持余额为 int 的版本
                if (getPlayerBalance.getReturnType() != int.class) return null;

                // Optional handles become null when absent; any other reflection failure above
                // makes resolve return null.
                return new Methods(
                        getDataManager, getConfigManager, getPlayerBalance, setPlayerBalance,
                        cm.getMethod("getBankTypes"),
                        cm.getMethod("getBankName", String.class),
                        cm.getMethod("getBankWithdrawalFee", String.class),
                        optional(cm, "getBankPermission", String.class),
                        optional(cm, "isWithdrawalFeeFromBalance"));
            } catch (Throwable t) {
                return null;
            }
        }

        private static Method optional(Class<?> c, String name, Class<?>... args) {
            try {
                return c.getMethod(name, args);
            } catch (NoSuchMethodException e) {
                // Only NoSuchMethodException becomes null; any other exception propagates to
                // resolve's catch.
                return null;
            }
        }
    }
}
