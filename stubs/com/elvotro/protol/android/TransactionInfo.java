// Stand-in for the reader SDK's com.elvotro.protol.android.TransactionInfo: date, time, currency
// and type of the transaction the card-reading command starts.
package com.elvotro.protol.android;

public class TransactionInfo {

    TransactionDateTime dateTime;
    TransationTime time;
    TransationCurrencyCode currencyCode;
    TransationType type;

    public void setDateTime(TransactionDateTime dateTime) {
        this.dateTime = dateTime;
    }

    public void setTime(TransationTime time) {
        this.time = time;
    }

    public void setCurrencyCode(TransationCurrencyCode currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setType(TransationType type) {
        this.type = type;
    }
}
