// Stand-in for the OCR SDK's BankCardInfo: the card the bank-card scan read, handed back to the
// caller in the result intent ("bankCardInfo").
package com.jf.smartvision_in;

import java.io.Serializable;

public class BankCardInfo implements Serializable {
    private final String cardNo;

    public BankCardInfo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getCardNo() {
        return cardNo;
    }
}
