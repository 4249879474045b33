// Stand-in for the reader SDK's com.elvotro.protol.android.CommunicationListener: the reader's
// prompts and errors while a command runs (see BLECommandController).
package com.elvotro.protol.android;

public interface CommunicationListener {

    void onTimeout();

    void onError(int code, String msg);

    void onQueryIcRecord(int recordNum, String msg);

    void onShowMessage(String message);

    void onWaitingOper();

    void onWaitingcard();

    void onWaitingPin();

    void onRemoveCard(int errorcode, String msg);

    void onUploadOfflineTradeRecord(int cycIndex, String message);

    void onNfcSwipingcard();

    void onICWaitingOper();
}
