/*
 * Serializable holder for a credit card's bank name and card number.
 */
package com.rennemex.kdbib.mobile.client.bean.ishua;

import java.io.Serializable;

public class CreditCardBean implements Serializable{

	public String bankName;

	public String cardNo;

	
}
