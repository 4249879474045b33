// Stand-in for the bank-card OCR SDK's ResultMessage: the licence answer of a recognition.
package com.kernal.bankcard;

public class ResultMessage {
    public int ReturnAuthority;
}
