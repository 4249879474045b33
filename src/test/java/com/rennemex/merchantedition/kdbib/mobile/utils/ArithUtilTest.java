package com.rennemex.merchantedition.kdbib.mobile.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The fee arithmetic of the consume screens: amount times rate, rounded half up to the fen.
 */
public class ArithUtilTest {

    @Test
    public void feesAreExactDecimalsRoundedHalfUp() {
        // With a delta of 0, each result must be the exact decimal.
        assertEquals(0.3, ArithUtil.add(0.1, 0.2), 0);
        // 1234.56 × 0.0038 = 4.691328, which rounds to 4.69.
        assertEquals(4.69, ArithUtil.round(ArithUtil.mul(1234.56, 0.0038), 2), 0);
        assertEquals(2.35, ArithUtil.round(2.345, 2), 0);
        assertEquals(60.0, ArithUtil.mul(0.6, 100), 0);
    }
}
