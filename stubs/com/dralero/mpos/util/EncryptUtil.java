// Stand-in for the reader vendor's util library class com.dralero.mpos.util.EncryptUtil:
// double-length triple DES encryption and the two ECB MACs of POS terminals.
package com.dralero.mpos.util;

public class EncryptUtil {

    /** Triple DES (encrypt-decrypt-encrypt) in ECB mode with a 16-byte key. */
    public static byte[] TDES_DOUBLE(byte[] src, byte[] key) {
        byte[] left = ByteUtil.cut(key, 0, 8);
        byte[] right = ByteUtil.cut(key, 8, 8);
        return DESUtil.encrypt(DESUtil.decrypt(DESUtil.encrypt(src, left), right), left);
    }

    /** The data, zero-filled to whole blocks, XORed block by block and encrypted: 8 bytes. */
    public static byte[] MAC_ECB(byte[] data, byte[] key) {
        return encrypt(xorBlocks(data), key);
    }

    /**
     * The POS-centre (UnionPay) ECB MAC: the XOR of all blocks as 16 hex digits; the first 8
     * encrypted, XORed with the last 8 and encrypted again; the first 8 hex digits of that, as
     * ASCII bytes.
     */
    public static byte[] MAC_UnionPay_ECB(byte[] data, byte[] key) {
        byte[] hex = HexUtil.toString(xorBlocks(data)).getBytes();
        byte[] e = encrypt(ByteUtil.cut(hex, 0, 8), key);
        for (int i = 0; i < 8; i++) {
            e[i] ^= hex[8 + i];
        }
        return HexUtil.toString(encrypt(e, key)).substring(0, 8).getBytes();
    }

    private static byte[] encrypt(byte[] block, byte[] key) {
        return key.length == 8 ? DESUtil.encrypt(block, key) : TDES_DOUBLE(block, key);
    }

    private static byte[] xorBlocks(byte[] data) {
        byte[] x = new byte[8];
        for (int i = 0; i < data.length; i++) {
            x[i % 8] ^= data[i];
        }
        return x;
    }
}
