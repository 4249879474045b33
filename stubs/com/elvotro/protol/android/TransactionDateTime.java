// Stand-in for the reader SDK's com.elvotro.protol.android.TransactionDateTime: the transaction
// date (YYMMDD, tag 9A) as the card-reading command takes it.
package com.elvotro.protol.android;

public class TransactionDateTime {

    String dateTime;

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }
}
