/*
 * Rounds prices to two decimals for display and parses typed text into positive prices, with -1
 * marking any rejected input.
 */
package com.caldato.chestshop.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 价格工具类
 */
public class PriceUtil {

    /** 工具类不允许实例化 */
    private PriceUtil() {}

    /**
     * 格式化价格
     * 四舍五入到 2 位小数，去除末尾的 .0 和 .00，只保留必要的小数位
     * 例如：100.0 -> 100, 100.50 -> 100.5, 100.55 -> 100.55
     * @param price 原始价格
     * @return 格式化后的字符串
     */
    public static String format(double price) {
        double rounded = BigDecimal.valueOf(price).setScale(2, RoundingMode.HALF_UP).doubleValue();
        long intPart = (long) rounded;
        // Example: 100.555 rounds HALF_UP to 100.56, giving intPart 100 and decimal 56, printed
        // "100.56". For 100.5, decimal is 50, which is a multiple of 10, so it prints "100.5".
        int decimal = (int) Math.round((rounded - intPart) * 100);
        if (decimal == 0) {
            return String.valueOf(intPart);
        } else if (decimal % 10 == 0) {
            return intPart + "." + (decimal / 10);
        } else {
            return intPart + "." + String.format("%02d", decimal);
        }
    }

    /**
     * 解析价格字符串
     * 支持多种格式：100, 100.0, 100.5, 100.55
     * @param input 输入的文本
     * @return 解析后的价格，解析失败、不大于 0 或为无穷大时返回 -1
     */
    public static double parse(String input) {
        if (input == null || input.trim().isEmpty()) return -1;
        try {
            double val = Double.parseDouble(input.trim());
            // Zero, negatives, infinity, NaN and any text that Double.parseDouble rejects all
            // return -1, so callers test for a negative result.
            return val > 0 && !Double.isInfinite(val) ? val : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
