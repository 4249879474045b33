// Stand-in for the OCR SDK's licence check Common (paths, bytes and licence-file opening). Licence
// checks stay in force and there is no key here: licence files can not be opened.
package com.kernal.bankcard.lisence;

import android.os.Environment;

import java.io.File;

public class Common {
    public String getSDPath() {
        File dir = Environment.getExternalStorageDirectory();
        return dir == null ? "" : dir.getPath();
    }

    /** The int as four bytes, high byte first. */
    public byte[] intToByte(int n) {
        return new byte[] {(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n};
    }

    public String getSrcPassword(String content, String key) throws Exception {
        throw new IllegalStateException("licence files can not be opened");
    }
}
