// Stand-in for the OCR SDK's licence check Common (paths and licence-file sealing). Licence checks
// stay in force and there is no key here: licence files can not be opened or sealed.
package com.kernal.lisence;

import android.os.Environment;

import java.io.File;

public class Common {
    public String getSDPath() {
        File dir = Environment.getExternalStorageDirectory();
        return dir == null ? "" : dir.getPath();
    }

    public String getDesPassword(String content, String key) throws Exception {
        throw new IllegalStateException("licence files can not be opened or sealed");
    }
}
