// Stand-in for the ID-card captor SDK's IDCardCaptor: holds the engine session (through the SDK's
// captor wrapper), the frame buffer, the listener and the handler its worker posts to.
package com.cytalin.face.idcardcaptorsdk.captor;

import android.os.Handler;

import com.cytalin.face.idcardcaptorsdk.captor.datatype.FrameBuffer;
import com.cytalin.face.idcardcaptorsdk.nativecode.session_manager.IDCardCaptorAndroidWrapper;

public class IDCardCaptor {
    private final IDCardCaptorAndroidWrapper captor = new IDCardCaptorAndroidWrapper();
    private final FrameBuffer frameBuffer = new FrameBuffer(10);
    private final IDCardCaptureEventHandlerIf eventHandler;
    private final Handler handler;

    public IDCardCaptor(IDCardCaptureEventHandlerIf eventHandler, Handler handler) {
        this.eventHandler = eventHandler;
        this.handler = handler;
    }

    public IDCardCaptorAndroidWrapper getCaptorSync() {
        return captor;
    }

    public Handler getHandler() {
        return handler;
    }

    public IDCardCaptureEventHandlerIf getEventHandler() {
        return eventHandler;
    }

    public FrameBuffer getFrameBuffer() {
        return frameBuffer;
    }
}
