// Stand-in for the liveness SDK's LivenessDetectorConfig: the actions a session asks for and its
// time limit, handed to the engine as JSON. Predefined config 6 (the one the app uses) is a single
// eye-close action within 10 seconds.
package com.cytalin.face.livenessdetectorsdk.livenessdetector.datatype;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LivenessDetectorConfig {
    public static final int ACTION_EYE_CLOSE = 1;

    private int[] actions = {};
    private long timeoutMs;

    public void usePredefinedConfig(int id) {
        if (id != 6) {
            throw new IllegalArgumentException("no predefined config " + id);
        }
        actions = new int[] {ACTION_EYE_CLOSE};
        timeoutMs = 10000;
    }

    public void validate() {
        if (actions.length == 0 || timeoutMs <= 0) {
            throw new IllegalStateException("a liveness config needs at least one action and a time limit");
        }
    }

    public String toJson() {
        try {
            JSONArray a = new JSONArray();
            for (int action : actions) {
                a.put(action);
            }
            return new JSONObject().put("actions", a).put("timeoutMs", timeoutMs).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
