package com.rennemex.kdbib.mobile.bbpos;

/**
 * Reports the EMV card account number with RESULT_OK.
 */
public abstract class onReturnEmvCardNumberBTcallback {
    public abstract void callback(int result, String accountNumber);
}
