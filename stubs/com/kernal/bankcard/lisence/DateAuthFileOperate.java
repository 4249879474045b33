// Stand-in for the OCR SDK's licence check DateAuthFileOperate (date licence file). Licence checks
// stay in force and there is no key here: always refuses; a file is of the new kind when it exists
// and is not empty.
package com.kernal.bankcard.lisence;

import java.io.File;

import com.kernal.bankcard.ModeAuthFileResult;

public class DateAuthFileOperate {
    public static Boolean judgeDateAuthFileBoolean(String path) {
        File f = new File(path);
        return f.isFile() && f.length() > 0;
    }

    public int getDateAuth(String path, String devcode, String token, String deviceId) {
        return ModeAuthFileResult.REFUSED;
    }

    public int getOldDateAuth(String path, String devcode, String deviceId) {
        return ModeAuthFileResult.REFUSED;
    }

    public String getEndDateString() {
        return "";
    }
}
