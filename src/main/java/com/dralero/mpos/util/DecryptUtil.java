/*
 * Two-key triple DES decryption built from DESUtil: decrypt with the key's first half, encrypt
 * with the second half, then decrypt with the first half again.
 */
package com.dralero.mpos.util;

/**
 * 解密工具类
 */

public class DecryptUtil {
    /**
     * 3次DES算法，密钥为16字节
     */
    public static byte[] TDES_DOUBLE(byte[] src,byte[] key){
        byte[] decryptKeyLeft = DecryptUtil.getLeftKey(key);
        byte[] decryptKeyRight = DecryptUtil.getRightKey(key);
        byte[] temp = DESUtil.decrypt(src, decryptKeyLeft);
        temp = DESUtil.encrypt(temp, decryptKeyRight);
        return DESUtil.decrypt(temp, decryptKeyLeft);
    }

    private static byte[] getLeftKey(byte[] key){
        // The halves use key.length / 2; a 16-byte key gives bytes 0–7 and 8–15, and with an odd
        // length the last byte is dropped.
        byte[] leftKey = new byte[key.length/2];
        for (int i=0;i<key.length/2;i++){
            leftKey[i] = key[i];
        }
        return leftKey;
    }

    private static byte[] getRightKey(byte[] key){
        byte[] rightKey = new byte[key.length/2];
        for (int i=0;i<key.length/2;i++){
            rightKey[i] = key[key.length/2+i];
        }
        return rightKey;
    }
}
