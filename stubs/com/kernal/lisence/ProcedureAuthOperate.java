// Stand-in for the OCR SDK's licence check ProcedureAuthOperate (activation with the licence
// server). Licence checks stay in force and there is no key here: the licence server can not be
// had, so activation always refuses.
package com.kernal.lisence;

import android.content.Context;

public class ProcedureAuthOperate {
    public ProcedureAuthOperate(Context context) {
    }

    public int getDalbeliaAuth(String token, String sn, String authfile, String mcode, String deviceId,
                               String androidId, String simId, String server) {
        return ModeAuthFileResult.REFUSED;
    }
}
