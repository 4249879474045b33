// Stand-in for the reader SDK's com.elvotro.protol.android.TransationType: the transaction type (2
// digits, tag 9C) as the card-reading command takes it.
package com.elvotro.protol.android;

public class TransationType {

    String type;

    public void setType(String type) {
        this.type = type;
    }
}
