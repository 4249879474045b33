// Stand-in for the DormeNix live-body SDK's ServerClient. The face-check server can't be had: the
// answer is the verdict that a run or test sets through setSimulatedVerdict ("1" passed, "0"
// failed), with a new ticket and guid, as JSON; with no verdict set no server answers (empty text).
package com.dormenix.livebodylibrary.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class ServerClient {
    private static volatile String simulatedVerdict;

    public static void setSimulatedVerdict(String resultCode) {
        simulatedVerdict = resultCode;
    }

    public static String authenticate(String imagePath, String username, String password, String ticket) throws IOException {
        String verdict = simulatedVerdict;
        if (verdict == null) {
            return "";
        }
        if (!new File(imagePath).isFile()) {
            throw new IOException("no image at " + imagePath);
        }
        try {
            return new JSONObject()
                    .put("resultCode", verdict)
                    .put("ticket", UUID.randomUUID().toString())
                    .put("guid", UUID.randomUUID().toString())
                    .toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
