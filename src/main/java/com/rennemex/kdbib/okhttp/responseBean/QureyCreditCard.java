/*
 * Response carrying a list of card number and bank name pairs, initialised to an empty list so
 * toString can loop over it straight away.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class QureyCreditCard extends BaseResponseBean implements Serializable {

	public ArrayList<CreditCard> data = new ArrayList<>();

	public class CreditCard implements Serializable {

		public String cardNo;
		public String bankName;

	}

	@Override
	public String toString() {
		// Segments are appended with no separator; reason is added only when non-empty, and each
		// card adds its cardNo and bankName even when they are null.
		StringBuffer buffer = new StringBuffer();
		buffer.append("success : " + this.success);
		if (!TextUtils.isEmpty(this.reason)) {
			buffer.append("reason : " + this.reason);
		}

		for (CreditCard card : data) {
			buffer.append(" cardNo :  " + card.cardNo);
			buffer.append(" bankName  " + card.bankName);
		}

		return buffer.toString();
	}

}
