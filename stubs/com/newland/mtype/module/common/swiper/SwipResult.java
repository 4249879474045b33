// Stand-in for the card-reader SDK class com.newland.mtype.module.common.swiper.SwipResult (the tracks read from a swiped card); only the members the reader code calls.
package com.newland.mtype.module.common.swiper;

public class SwipResult {

    public static class Account {

        private final String acctNo;

        public Account(String acctNo) {
            this.acctNo = acctNo;
        }

        public String getAcctNo() {
            return acctNo;
        }
    }

    private final SwipResultType type;
    private final byte[] second;
    private final byte[] third;
    private final Account account;

    public SwipResult(SwipResultType type, byte[] second, byte[] third, String acctNo) {
        this.type = type;
        this.second = second;
        this.third = third;
        this.account = new Account(acctNo);
    }

    public SwipResultType getRsltType() {
        return type;
    }

    public byte[] getSecondTrackData() {
        return second;
    }

    public byte[] getThirdTrackData() {
        return third;
    }

    public Account getAccount() {
        return account;
    }
}
