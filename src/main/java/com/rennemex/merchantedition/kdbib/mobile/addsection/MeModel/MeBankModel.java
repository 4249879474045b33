/*
 * Declares three constants, ZS, GS and JS, carrying no data.
 */
package com.rennemex.merchantedition.kdbib.mobile.addsection.MeModel;

public enum MeBankModel {
    ZS, GS, JS
}
