package com.rennemex.kdbib.mobile.utils;

import com.rennemex.merchantedition.kdbib.mobile.utils.ArithUtil;

import java.math.BigDecimal;

/**
 * Exact decimal arithmetic for amounts and fees: the merchant edition's ArithUtil (add, mul,
 * round) and subtraction.
 */
public class AmountUtil extends ArithUtil {

	/**
	 * Going through Double.toString subtracts the printed decimals, not the binary values: 0.3
	 * minus 0.1 gives 0.2, not 0.19999999999999998.
	 */
	public static double sub(double v1, double v2) {
		return new BigDecimal(Double.toString(v1)).subtract(new BigDecimal(Double.toString(v2))).doubleValue();
	}
}
