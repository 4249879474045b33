package com.rennemex.kdbib.mobile.bbpos;

/**
 * Reports the EMV card account number with RESULT_OK, or RESULT_ERROR and null when the reader
 * call throws.
 */
public abstract class onReturnEmvCardNumberBTcallback {
    public abstract void callback(int result, String accountNumber);
}
