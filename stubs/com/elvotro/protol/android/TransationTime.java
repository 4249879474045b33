// Stand-in for the reader SDK's com.elvotro.protol.android.TransationTime: the transaction time
// (hhmmss, tag 9F21) as the card-reading command takes it.
package com.elvotro.protol.android;

public class TransationTime {

    String time;

    public void setTime(String time) {
        this.time = time;
    }
}
