// Stand-in for the reader SDK's com.elvotro.protol.android.TransationCurrencyCode: the transaction
// currency code (4 digits, tag 5F2A) as the card-reading command takes it.
package com.elvotro.protol.android;

public class TransationCurrencyCode {

    String code;

    public void setCode(String code) {
        this.code = code;
    }
}
