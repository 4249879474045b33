/*
 * Pairs key data bytes with their check-value bytes. There are no setters, and the constructor and
 * getters pass the array references through without copying.
 */
package com.newland.controller.common;

public class DataAndKCV{

    private byte[] data;
    private byte[] KCV;

    public DataAndKCV(byte[] data, byte[] kcv) {
        this.data = data;
        KCV = kcv;
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getKCV() {
        return KCV;
    }
}
