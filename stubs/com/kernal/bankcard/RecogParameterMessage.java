// Stand-in for the bank-card OCR SDK's RecogParameterMessage: the recognition request's parameters.
package com.kernal.bankcard;

public class RecogParameterMessage {
    public boolean isCheckDevType;
    public String devcode;
}
