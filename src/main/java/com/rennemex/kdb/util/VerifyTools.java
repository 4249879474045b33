package com.rennemex.kdb.util;

import com.rennemex.merchantedition.kdbib.mobile.utils.VerifyIdCard;

/**
 * Checks of what a user types when recovering a password.
 */
public class VerifyTools {

	public static boolean isIDCard(String idCard) {
		// null gives false; otherwise VerifyIdCard decides.
		return idCard != null && VerifyIdCard.verify(idCard);
	}

	/**
	 * A login password: 6 to 20 letters and digits, with at least one of each.
	 */
	public static boolean isRealPwd(String pwd) {
		// The lookaheads need a digit and a letter somewhere: "abc123" passes, while "abcdef" and
		// "abc12" do not.
		return pwd != null && pwd.matches("^(?=.*[0-9])(?=.*[A-Za-z])[0-9A-Za-z]{6,20}$");
	}
}
