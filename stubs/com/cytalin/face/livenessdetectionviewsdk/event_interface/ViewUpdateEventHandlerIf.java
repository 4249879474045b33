// Stand-in for the liveness view SDK's ViewUpdateEventHandlerIf: the screen's callbacks for the
// whole verification (engine start, pre-start check, and the liveness session's callbacks).
package com.cytalin.face.livenessdetectionviewsdk.event_interface;

import com.cytalin.face.livenessdetectorsdk.livenessdetector.LivenessStatusListenerIf;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectionFrames;
import com.cytalin.face.livenessdetectorsdk.prestartvalidator.datatype.PrestartDetectionFrame;

import java.util.ArrayList;

public interface ViewUpdateEventHandlerIf extends LivenessStatusListenerIf {
    void onInitializeSucc();

    void onInitializeFail(Throwable exp);

    void onPrestartFrameDetected(PrestartDetectionFrame result, int type, ArrayList<Integer> errorCodeList);

    void onPrestartSuccess(LivenessDetectionFrames result);

    void onPrestartFail(int result);
}
