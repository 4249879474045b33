// Stand-in for the reader SDK's com.elvotro.android.lib.SecurityUtils: the key derivation and the
// triple DES CBC encryption with which the phone protects a PIN block on its way to the reader
// (BLECommandController.transPin undoes them).
package com.elvotro.android.lib;

import com.dralero.mpos.util.EncryptUtil;

public class SecurityUtils {

    /** The session key of a 16-byte key and an 8-byte random: the random and its complement, each encrypted. */
    public byte[] subKey(byte[] key, byte[] random) {
        byte[] complement = new byte[8];
        for (int i = 0; i < 8; i++) {
            complement[i] = (byte) ~random[i];
        }
        byte[] out = new byte[16];
        System.arraycopy(EncryptUtil.TDES_DOUBLE(random, key), 0, out, 0, 8);
        System.arraycopy(EncryptUtil.TDES_DOUBLE(complement, key), 0, out, 8, 8);
        return out;
    }

    /** Triple DES in CBC mode, zero start vector, over whole 8-byte blocks. */
    public byte[] encryptoCBCKey2(byte[] data, byte[] key) {
        byte[] out = new byte[data.length];
        byte[] chain = new byte[8];
        for (int off = 0; off < data.length; off += 8) {
            byte[] block = new byte[8];
            for (int i = 0; i < 8; i++) {
                block[i] = (byte) (data[off + i] ^ chain[i]);
            }
            chain = EncryptUtil.TDES_DOUBLE(block, key);
            System.arraycopy(chain, 0, out, off, 8);
        }
        return out;
    }
}
