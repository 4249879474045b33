// Stand-in for the card-reader SDK class com.newland.mtype.module.common.emv.EmvCardInfo (the account read from a chip); only the members the reader code calls.
package com.newland.mtype.module.common.emv;

public class EmvCardInfo {

    private final String cardNo;

    public EmvCardInfo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getCardNo() {
        return cardNo;
    }
}
