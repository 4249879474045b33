// Stand-in for the OCR SDK's licence-file record: activation code, serial and device id.
package com.kernal.bankcard.lisence;

public class WintoneLSCXMLInformation {
    public String anoString;
    public String snoString;
    public String deviceIdString;
}
