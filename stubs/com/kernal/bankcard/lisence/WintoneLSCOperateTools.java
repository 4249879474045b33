// Stand-in for the OCR SDK's licence check WintoneLSCOperateTools (reads the licence file of a
// device). Licence checks stay in force and there is no key here: the sealed file can not be
// opened, so no device has a licence record.
package com.kernal.bankcard.lisence;

public class WintoneLSCOperateTools {
    public static WintoneLSCXMLInformation ReadAuthFile(String deviceId) {
        return null;
    }
}
