/*
 * Settles one trade between an owner and a customer as a fixed sequence: withdraw the total from
 * the payer, take the goods, put the goods, deposit total minus tax to the payee, then pay the
 * tax. Money and Goods are callbacks supplied by the caller. settle drives them in that order and,
 * when a later step fails, undoes the earlier steps in reverse and refunds the payer through
 * credit. credit turns a failed refund deposit into a pending balance. planTake is a separate
 * helper that builds a slot-by-slot removal plan without touching any inventory.
 */
package com.caldato.chestshop.manager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

/**
 * 购/售共用的结算原语：有序执行"扣款→取货→放货→发款→税"，失败时按段回滚。
 *
 * <p>只管资金与货物的先后顺序，不管材料校验、日志、广播等流程细节。{@link Money} 是按 payer/payee
 * 解析出的资金通道；发款失败时若允许等待则记入 pending，否则整笔回滚。
 */
final class TradeSettlement {

    private TradeSettlement() {
    }

    /** 资金通道，按 payer/payee 解析。 */
    interface Money {
        /**
         * Returns false or throws when the payer cannot cover the amount; tryWithdraw treats both
         * as a refusal.
         */
        boolean withdraw(Party who, double amount);

        /** 向 who 入账；返回是否成功。 */
        boolean deposit(Party who, double amount);

        /** 把 amount 记入 who 的待领取金额。 */
        void addPending(Party who, double amount);

        /** 缴税。 */
        void payTax(double amount);
    }

    enum Party {OWNER, CUSTOMER}

    enum Result {
        OK,
        /** 付款方扣款失败——什么都没动。 */
        PAYER_REFUSED,
        /** 发款失败且不允许等待——已整笔回滚。 */
        ROLLED_BACK
    }

    /** 把"从源取货、向目标放货"包成可撤销的两段。 */
    interface Goods {
        void take();

        void undoTake();

        void put();

        void undoPut();
    }

    /** 有序结算：扣款→取货→放货→(发款|整笔回滚)→税。 */
    static Result settle(Money money, Goods goods,
                         Party payer, Party payee, boolean payeeMayWait,
                         double total, double tax) {
        // 1. 扣款：失败则什么都没动，直接拒绝。
        if (!tryWithdraw(money, payer, total)) {
            // Nothing has changed yet, so no undo is needed.
            return Result.PAYER_REFUSED;
        }
        // 2. 取货：失败则撤取货并退款后重抛。
        try {
            goods.take();
        } catch (RuntimeException e) {
            // The finally refunds the payer even if undoTake throws; the original exception is
            // rethrown only when undoTake completes normally.
            try {
                goods.undoTake();
            } finally {
                credit(money, payer, total);
            }
            throw e;
        }
        // 3. 放货：失败则撤放货、撤取货并退款后重抛。
        try {
            goods.put();
        } catch (RuntimeException e) {
            rollBack(money, goods, payer, total);
            throw e;
        }
        // 4. 发款：入账失败时，不允许等待则整笔回滚，否则记入收款方的待领取金额。
        double income = total - tax;
        // Income is total minus tax, so a total of 100 with a tax of 5 deposits 95; an income of
        // zero or less counts as delivered without calling deposit.
        if (!tryDeposit(money, payee, income)) {
            // When waiting is not allowed, the goods are moved back and the payer is refunded
            // before any tax is charged.
            if (!payeeMayWait) {
                rollBack(money, goods, payer, total);
                return Result.ROLLED_BACK;
            }
            // The trade still succeeds, and the payee's share is owed later instead.
            money.addPending(payee, income);
        }
        // 5. 税：失败不影响交易结果。
        try {
            // Tax goes last, so a tax failure can never undo a completed trade.
            money.payTax(tax);
        } catch (RuntimeException ignored) {
        }
        return Result.OK;
    }

    /**
     * 跨槽累积扣减方案：从 {@code slots} 中只挑 {@code accept} 通过的槽，按 {@code amountOf} 累积到
     * {@code want} 为止。返回 {@code [slotIndex, take]} 列表（升序）；凑不足 want 或 want 不为正时返回
     * {@code null}，不做部分成交。
     */
    static <T> List<int[]> planTake(List<T> slots, Predicate<T> accept, ToIntFunction<T> amountOf, int want) {
        List<int[]> plan = new ArrayList<>();
        int remaining = want;
        // The loop stops as soon as want is covered, so later slots are never examined.
        for (int i = 0; i < slots.size() && remaining > 0; i++) {
            T slot = slots.get(i);
            if (slot == null || !accept.test(slot)) {
                continue;
            }
            // Each slot gives at most what is still needed, so want 10 over slots 0 and 1 holding
            // 6 and 8 yields the plan [0,6], [1,4].
            int take = Math.min(amountOf.applyAsInt(slot), remaining);
            // A slot that reports zero or a negative amount is skipped rather than recorded.
            if (take > 0) {
                plan.add(new int[]{i, take});
                remaining -= take;
            }
        }
        // When want is zero or less the loop never runs and remaining stays equal to want, so the
        // second test catches that case.
        if (remaining != 0 || want <= 0) {
            return null;
        }
        return plan;
    }

    /** 整笔回滚：撤放货、撤取货，并向付款方退款。 */
    private static void rollBack(Money money, Goods goods, Party payer, double total) {
        // The undos run in the reverse order of the forward steps, and the nested finally blocks
        // make each later undo and the refund run even if an earlier undo throws.
        try {
            goods.undoPut();
        } finally {
            try {
                goods.undoTake();
            } finally {
                credit(money, payer, total);
            }
        }
    }

    private static boolean tryWithdraw(Money money, Party who, double amount) {
        try {
            return money.withdraw(who, amount);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static boolean tryDeposit(Money money, Party who, double amount) {
        // Zero or negative amounts succeed without calling deposit, so a fully taxed sale or a
        // zero refund never touches the money channel.
        if (amount <= 0) {
            return true;
        }
        try {
            return money.deposit(who, amount);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** 退款兜底：入账失败就记入待领取金额。 */
    private static void credit(Money money, Party who, double amount) {
        // When deposit is refused or throws, the refund is recorded as a pending amount for that
        // party.
        if (!tryDeposit(money, who, amount)) {
            money.addPending(who, amount);
        }
    }
}
