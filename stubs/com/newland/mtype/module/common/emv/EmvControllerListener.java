// Stand-in for the card-reader SDK class com.newland.mtype.module.common.emv.EmvControllerListener (the receiver of the EMV kernel's steps); only the members the reader code calls.
package com.newland.mtype.module.common.emv;

public interface EmvControllerListener {

    void onError(EmvTransController controller, Exception e);

    void onRequestOnline(EmvTransController controller, EmvTransInfo info) throws Exception;

    void onRequestPinEntry(EmvTransController controller, EmvTransInfo info) throws Exception;

    void onRequestSelectApplication(EmvTransController controller, EmvTransInfo info) throws Exception;

    void onRequestTransferConfirm(EmvTransController controller, EmvTransInfo info) throws Exception;

    void onEmvFinished(boolean success, EmvTransInfo info) throws Exception;

    void onFallback(EmvTransInfo info) throws Exception;
}
