// Stand-in for the OCR SDK's licence check ProcedureAuthOperate (activation with the licence
// server). Licence checks stay in force and there is no key here: the licence server can not be
// had, so activation always refuses.
package com.kernal.bankcard.lisence;

import android.content.Context;

import com.kernal.bankcard.ModeAuthFileResult;

public class ProcedureAuthOperate {
    public ProcedureAuthOperate(Context context) {
    }

    public int getDalbeliaAuth(String token, String sn, String authfile, String mcode, String deviceId,
                               String androidId, String simId, String server) {
        return ModeAuthFileResult.REFUSED;
    }

    /** Where the activation file of a product type would be kept. */
    public String getOriginalAuthFilePathByProjectType(String token) {
        return new Common().getSDPath() + "/AndroidWT/wt" + token + ".lsc";
    }

    /** The activation file is sealed and can not be opened here. */
    public String[] readOriginalAuthFileContent(String path) throws Exception {
        throw new IllegalStateException("licence files can not be opened: " + path);
    }
}
