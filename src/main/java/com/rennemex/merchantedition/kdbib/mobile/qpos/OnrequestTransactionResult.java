/*
 * Callback type that receives an error code and a reader update-information result.
 */
package com.rennemex.merchantedition.kdbib.mobile.qpos;

import com.dspread.xpos.QPOSService;

public  abstract class OnrequestTransactionResult {
    public abstract void callback(int errorCode, QPOSService.UpdateInformationResult updateInformationResult);
}
