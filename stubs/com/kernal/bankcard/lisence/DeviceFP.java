// Stand-in for the OCR SDK's DeviceFP: the device id a licence was issued for (none known).
package com.kernal.bankcard.lisence;

public class DeviceFP {
    public String deviceid;
}
