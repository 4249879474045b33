/*
 * Bank branch record with code, name and clearingBankCode, plus a toString that prints all three.
 */
package com.rennemex.merchantedition.kdbib.mobile.addsection.DebitChange;

public class Subbranch {
    public String code;
    public String name;
    public String clearingBankCode;

    @Override
    public String toString() {
        return "Subbranch{" +
                "code='" + code + '\'' +
                ", name='" + name + '\'' +
                ", clearingBankCode='" + clearingBankCode + '\'' +
                '}';
    }
}
