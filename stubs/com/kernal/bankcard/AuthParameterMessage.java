// Stand-in for the bank-card OCR SDK's AuthParameterMessage: the licence request's parameters.
package com.kernal.bankcard;

public class AuthParameterMessage {
    public String sn;
    public String datefile;
    public String devcode;
    public String authfile;
    public String versionfile;
    public String idtype;
    public String server;
}
