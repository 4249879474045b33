// Stand-in for the card-reader SDK class com.newland.mtype.module.common.emv.CAPublicKey (a certification authority public key); only the members the reader code calls.
package com.newland.mtype.module.common.emv;

public class CAPublicKey {

    private final int index;

    /**
     * Keeps only index here; the SDK class keeps every argument.
     */
    public CAPublicKey(int index, int len, int expLen, byte[] modulus, byte[] exponent, byte[] checksum, String expiry) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
