// Stand-in for the OCR SDK's licence check VersionAuthFileOperate (version licence file). Licence
// checks stay in force and there is no key here: always refuses.
package com.kernal.lisence;

public class VersionAuthFileOperate {
    public int getVersionAuthFile(String path, String devcode, String token, String idtype, String deviceId) {
        return ModeAuthFileResult.REFUSED;
    }
}
