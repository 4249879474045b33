// Stand-in for the OCR SDK's licence check ModeAuthFileOperate (reads the mode licence file).
// Licence checks stay in force and there is no key here: the sealed file can not be opened, so
// every file reads as no licence.
package com.kernal.bankcard;

public class ModeAuthFileOperate {
    public ModeAuthFileResult ReadAuthFile(String content) {
        return new ModeAuthFileResult();
    }
}
