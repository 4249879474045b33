/*
 * PIN entry input: public card number and amount, package-private timeout.
 */
package com.zaldalia.p27.lib.lefu;

public class InputPinParameter {
	long timeout;
	public String cardNO;
	public String amount;
}
