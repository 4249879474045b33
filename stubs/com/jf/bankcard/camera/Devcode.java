// Stand-in for the OCR SDK's Devcode: the developer code the app hands the recognisers with each
// request; the app sets it, no code is built in here.
package com.jf.bankcard.camera;

public class Devcode {
    public static String devCode = "";

    public static void setDevCode(String code) {
        devCode = code;
    }
}
