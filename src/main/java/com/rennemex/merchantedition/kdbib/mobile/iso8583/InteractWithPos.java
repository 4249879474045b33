/*
 * Adds a method to the shared POS interaction interface that generates a MAC for the given data
 * string.
 */
package com.rennemex.merchantedition.kdbib.mobile.iso8583;

/**
 * 与Pos交互
 */
public interface InteractWithPos extends com.rennemex.kdbib.mobile.iso8583.InteractWithPos {

    public String generateMacWithPos(String data);
}
