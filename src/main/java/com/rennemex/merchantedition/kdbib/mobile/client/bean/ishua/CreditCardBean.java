/*
 * Serializable holder for a credit card's tail number and its bank name.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua;

import java.io.Serializable;

public class CreditCardBean  implements Serializable {
    //信用卡尾号
    public String cardNo;
    //银行名称
    public String bankName;
}
