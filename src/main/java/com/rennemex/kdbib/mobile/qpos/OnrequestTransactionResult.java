/*
 * Abstract callback receiving an integer and a firmware or key update result.
 */
package com.rennemex.kdbib.mobile.qpos;

import com.dspread.xpos.QPOSService;

public abstract class OnrequestTransactionResult {
   public abstract void callback(int intl, QPOSService.UpdateInformationResult updateInformationResult);
}
