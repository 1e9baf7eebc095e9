/*
 * Seals a shop's direction, price and issue time into a string for a trade button, and later
 * judges those fields against the shop's current state as OK, CHANGED or EXPIRED. Missing,
 * malformed or expired input is ruled on before any comparison, so EXPIRED wins over CHANGED.
 */
package com.caldato.chestshop.manager;

/**
 * 交易按钮上封存的交易条款。
 *
 * 按钮生成时把店铺当时的「方向 + 价格 + 签发时间」编码进按钮；触发按钮时，
 * 与店铺当前的方向和价格比对，并检查是否超出有效期。
 */
public final class TradeButtonTerms {

    /** 判定结果。 */
    public enum Verdict {
        /** 方向与价格都与按钮上封存的一致 */
        OK,
        /** 方向或价格已改 */
        CHANGED,
        /** 已过期 / 字段缺失 / 格式无效 */
        EXPIRED
    }

    private TradeButtonTerms() {
    }

    /**
     * 封进按钮：「方向 价格 签发时间」，Double.toString 保证 round-trip 无损。
     */
    public static String encode(boolean sell, double price, long issuedAt) {
        // For example, encode(true, 12.5, 1000) yields "S 12.5 1000". check receives the three
        // fields as separate strings.
        return (sell ? "S" : "B") + ' ' + Double.toString(price) + ' ' + issuedAt;
    }

    /**
     * 校验按钮条款。字段缺失、格式无效或超出有效期判过期；方向或价格不一致判已改。
     *
     * @param dir         按钮封存的方向标记，S 表示卖，B 表示买，其他值一律按过期处理
     * @param price       按钮封存的价格串
     * @param issuedAt    按钮封存的签发时间戳串
     * @param shopSell    店现在的买卖方向
     * @param shopPrice   店现在的价
     * @param now         校验时刻
     * @param ttlMs       有效期上限（毫秒）
     */
    public static Verdict check(String dir, String price, String issuedAt, boolean shopSell, double shopPrice, long now, long ttlMs) {
        if (dir == null || price == null || issuedAt == null) {
            return Verdict.EXPIRED;
        }
        long at;
        double buttonPrice;
        try {
            // Both numbers are parsed before any comparison, so a price of "abc" gives EXPIRED.
            at = Long.parseLong(issuedAt);
            buttonPrice = Double.parseDouble(price);
        }
        catch (NumberFormatException e) {
            // 解析失败按过期处理。
            return Verdict.EXPIRED;
        }
        // 签发时间晚于当前时刻或超出有效期都视为过期。
        if (now < at || now - at > ttlMs) {
            return Verdict.EXPIRED;
        }
        // 方向对不上也视为已改。
        boolean buttonSell;
        if (dir.equalsIgnoreCase("S")) {
            buttonSell = true;
        }
        else if (dir.equalsIgnoreCase("B")) {
            buttonSell = false;
        }
        else {
            return Verdict.EXPIRED;
        }
        // Double.compare is exact, so 12.5 against 12.50000001 gives CHANGED. It also treats 0.0
        // and -0.0 as different and NaN as equal to NaN.
        if (buttonSell != shopSell || Double.compare(buttonPrice, shopPrice) != 0) {
            return Verdict.CHANGED;
        }
        return Verdict.OK;
    }
}
