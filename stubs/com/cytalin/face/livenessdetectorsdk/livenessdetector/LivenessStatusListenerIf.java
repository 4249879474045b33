// Stand-in for the liveness SDK's LivenessStatusListenerIf: the callbacks of a liveness session.
package com.cytalin.face.livenessdetectorsdk.livenessdetector;

import com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectionFrames;

import java.util.ArrayList;

public interface LivenessStatusListenerIf {
    void onFrameDetected(int detectionType, int detectionStatus, int currentAction, int nextAction,
                         ArrayList<Integer> errorCodeList);

    void onActionChanged(int stepId, int stepCount, int nextStepId, int delayTime);

    void onLivenessSuccess(LivenessDetectionFrames result);

    void onLivenessFail(int result, LivenessDetectionFrames results);
}
