/*
 * Integer result codes for field validation: distinct positive values per failure kind and a
 * negative SUCCESS.
 */
package com.rennemex.merchantedition.kdb.verify.util;

public class ErrorState {
    public static int NOT_NULL_ERROR = 0x1;
    public static int TYPE_ERROR = 0x2;
    public static int REG_EXP_ERROR = 0x3;
    public static int LENGTH_ERROR = 0x4;
    public static int CUSTOMER_ERROR = 0x5;
    public static int SUCCESS = -0x1;
}
