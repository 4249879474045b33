// Stand-in for the ID-card captor SDK's event interface: a frame's status, or the captured card.
package com.cytalin.face.idcardcaptorsdk.captor;

public interface IDCardCaptureEventHandlerIf {
    void onFrameResult(int status);

    void onIDCardCaptured(CapturedIDCardImage image);
}
