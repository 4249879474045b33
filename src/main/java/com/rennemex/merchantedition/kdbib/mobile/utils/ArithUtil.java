package com.rennemex.merchantedition.kdbib.mobile.utils;

import java.math.BigDecimal;

/**
 * Exact decimal arithmetic for amounts and fees (doubles are added and multiplied through their
 * decimal text, so 0.1 + 0.2 gives 0.3).
 */
public class ArithUtil {

    public static double add(double v1, double v2) {
        return new BigDecimal(Double.toString(v1)).add(new BigDecimal(Double.toString(v2))).doubleValue();
    }

    public static double mul(double v1, double v2) {
        return new BigDecimal(Double.toString(v1)).multiply(new BigDecimal(Double.toString(v2))).doubleValue();
    }

    /**
     * Rounds half up to the given number of decimals.
     */
    public static double round(double v, int scale) {
        if (scale < 0) {
            throw new IllegalArgumentException("The scale must be a positive integer or zero");
        }
        return new BigDecimal(Double.toString(v)).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }
}
