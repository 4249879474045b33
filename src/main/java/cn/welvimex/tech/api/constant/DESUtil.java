/*
 * Wraps the JDK's DES and triple-DES ciphers, all in ECB mode with no padding, so every input must
 * be a whole number of 8-byte blocks. The public encrypt and decrypt methods build a key through
 * threeDesToKey or desToKey and run one Cipher pass, while ede_Des chains three single-DES passes
 * (encrypt, decrypt, encrypt) with two keys. obtainKvc, obtainEncryptedData and
 * obtainEncryptedDataByMtek pick a scheme from the length of their input and work in 8-byte
 * blocks. The last two return each output byte as an unsigned value from 0 to 255 in a short
 * array.
 */
package cn.welvimex.tech.api.constant;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;

/**
 * Holds only static methods and no fields, so calls need no setup and no particular order.
 */
public class DESUtil {

    /**
     * 三重des解密
     *
     * @param encryptData 待解密数据
     * @param key         密钥
     * @return 解密后的数据
     * @throws Exception 抛异常
     */
    public static byte[] threeDecrypt(byte[] encryptData, byte[] key) throws Exception {
        SecretKey k = threeDesToKey(key);
        // With NoPadding the length of encryptData must be a multiple of 8 or doFinal throws, and
        // the output has the same length as the input.
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, k);
        return cipher.doFinal(encryptData);
    }

    /**
     * 三重des加密
     *
     * @param data 待加密数据
     * @param key  密钥
     * @return 加密后的数据
     * @throws Exception 抛异常
     */
    public static byte[] threeEncrypt(byte[] data, byte[] key) throws Exception {
        // The same rules as for decryption apply: the key needs at least 24 bytes and the data
        // length must be a multiple of 8.
        SecretKey k = threeDesToKey(key);
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, k);
        return cipher.doFinal(data);
    }

    /**
     * 获取三重des的key
     *
     * @param key 密钥
     * @return SecretKey key
     * @throws Exception 抛异常
     */
    private static SecretKey threeDesToKey(byte[] key) throws Exception {
        // DESedeKeySpec uses only the first 24 bytes of key and throws InvalidKeyException if
        // fewer are given.
        DESedeKeySpec dks = new DESedeKeySpec(key);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
        return keyFactory.generateSecret(dks);
    }

    /**
     * DES解密
     *
     * @param encryptData 待解密数据
     * @param key         密钥
     * @return 解密后的数据
     * @throws Exception 抛异常
     */
    public static byte[] desDecrypt(byte[] encryptData, byte[] key) throws Exception {
        SecretKey k = desToKey(key);
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, k);
        return cipher.doFinal(encryptData);
    }

    /**
     * DES加密
     *
     * @param data 待加密数据
     * @param key  密钥
     * @return 加密后的数据
     * @throws Exception 抛异常
     */
    public static byte[] desEncrypt(byte[] data, byte[] key) throws Exception {
        SecretKey k = desToKey(key);
        // DES/ECB/NoPadding also needs input in whole 8-byte blocks, and each block is encrypted
        // on its own.
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, k);
        return cipher.doFinal(data);
    }

    /**
     * 获取DES的key
     *
     * @param key 密钥
     * @return SecretKey key
     * @throws Exception 抛异常
     */
    public static SecretKey desToKey(byte[] key) throws Exception {
        // DESKeySpec reads only the first 8 bytes of key and throws if fewer than 8 are given.
        DESKeySpec dks = new DESKeySpec(key);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        return keyFactory.generateSecret(dks);
    }

    /**
     * 取KVC
     *
     * @param mita 密钥字符串
     * @param key  待计算数据
     * @return short[] KVC
     */
    public static short[] obtainKvc(String mita, byte[] key) {
        // Stays all zeros when mita has a length other than 24, 16 or 8, or when a cipher call
        // throws before any byte is copied.
        short[] mi = new short[4];
        // The length tests below count characters, but the key bytes come from the platform
        // default charset, so the two agree only when each character encodes to one byte.
        byte[] data = mita.getBytes();
        byte[] result;
        if (mita.length() == 24) {
            try {
                // The arguments are swapped against the parameter names: key is the block being
                // encrypted, and the bytes of mita form the triple-DES key.
                result = DESUtil.threeEncrypt(key, data);
                // With an 8-byte key the result is 8 bytes, so the bound 8 - 4 copies only the
                // first 4 bytes as unsigned values; for example, a result byte of -1 (0xFF)
                // becomes 255.
                for (int i = 0; i < result.length - 4; i++) {
                    mi[i] = (short) (result[i] & 0xff);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (mita.length() == 16) {
            try {
                byte[] key1;
                byte[] key2;
                key1 = new byte[8];
                key2 = new byte[8];
                // The first 8 bytes of mita become key1 and bytes 8 to 15 become key2, which gives
                // a two-key encrypt-decrypt-encrypt.
                for (int i = 0; i < 8; i++) {
                    key1[i] = data[i];
                }
                int x = 0;
                int y = 8;
                while (y < 16) {
                    key2[x++] = data[y++];
                }
                try {
                    result = DESUtil.ede_Des(key, key1, key2);
                    for (int i = 0; i < result.length - 4; i++) {
                        mi[i] = (short) (result[i] & 0xff);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (mita.length() == 8) {
            byte[] keyISO;
            keyISO = new byte[8];
            for (int i = 0; i < 8; i++)
                keyISO[i] = data[i];
            try {
                // Passing the same key twice makes the decrypt pass undo the first encrypt, so the
                // result equals one DES encryption under keyISO.
                result = DESUtil.ede_Des(key, keyISO, keyISO);
                for (int i = 0; i < result.length - 4; i++) {
                    mi[i] = (short) (result[i] & 0xff);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mi;
    }

    /**
     * EDE-DES算法封装
     *
     * @param Data       原始数据
     * @param DESProKey  下装key - byte[]{:模式密钥}
     * @param DESWorkKey 下装key - byte[]{:数据密钥}
     * @return byte[] 密文
     * @throws Exception 抛异常
     */
    private static byte[] ede_Des(byte[] Data, byte[] DESProKey, byte[] DESWorkKey) throws Exception {
        // Encrypts with DESProKey, decrypts with DESWorkKey, then encrypts again with DESProKey,
        // and each pass needs Data in whole 8-byte blocks.
        return desEncrypt(desDecrypt(desEncrypt(Data, DESProKey), DESWorkKey), DESProKey);
    }

    /**
     * 取密文数据
     *
     * @param data 明文
     * @param key  byte[]{: 密钥}
     * @return short[] 密文数据
     */
    public static short[] obtainEncryptedData(String data, byte[] key) {
        // Stays null for input lengths other than 24, 16 or 8, and is set back to null on any
        // exception, including one caused by a null data string.
        short[] mi = null;
        try {
            if (data.length() == 24) {
                mi = new short[24];
                // Each 8-character slice is decrypted as one cipher block, and key must hold at
                // least 24 bytes for threeDecrypt.
                byte[] o = data.substring(0, 8).getBytes();
                byte[] p = data.substring(8, 16).getBytes();
                byte[] q = data.substring(16, 24).getBytes();

                byte[] aMi = threeDecrypt(o, key);
                byte[] bMi = threeDecrypt(p, key);
                byte[] cMi = threeDecrypt(q, key);
                // i ends at 8 and j ends at 8, so the three decrypted blocks land at offsets 0, 8
                // and 16.
                int i = 0;
                for (; i < aMi.length; i++) {
                    mi[i] = (short) (aMi[i] & 0xff);
                }
                int j = 0;
                for (; j < bMi.length; j++) {
                    mi[i + j] = (short) (bMi[j] & 0xff);
                }
                for (int k = 0; k < cMi.length; k++) {
                    mi[i + j + k] = (short) (cMi[k] & 0xff);
                }
            } else if (data.length() == 16) {
                mi = new short[16];
                byte[] o = data.substring(0, 8).getBytes();
                byte[] p = data.substring(8, 16).getBytes();
                byte[] mKey = new byte[8];//modeKey
                byte[] wKey = new byte[8];//workKey
                if (data.length() == 16) {
                    // Bytes 0 to 7 of key become the mode key and bytes 8 to 15 the work key, so
                    // key needs at least 16 bytes here.
                    for (int i = 0; i < 8; i++) {
                        mKey[i] = key[i];
                    }
                    int x = 0;
                    int y = 8;
                    while (y < 16) {
                        wKey[x++] = key[y++];
                    }
                    byte[] aMi = ede_Des(o, mKey, wKey);
                    byte[] bMi = ede_Des(p, mKey, wKey);
                    int i = 0;
                    for (; i < aMi.length; i++) {
                        mi[i] = (short) (aMi[i] & 0xff);
                    }
                    int k = 0;
                    for (; k < bMi.length; k++) {
                        mi[i + k] = (short) (bMi[k] & 0xff);
                    }
                }
            } else if (data.length() == 8) {
                mi = new short[8];
                // Using the same key for all three passes reduces this to a single DES encryption
                // under the first 8 bytes of key.
                byte[] aMi = ede_Des(data.getBytes(), key, key);
                for (int i = 0; i < aMi.length; i++) {
                    mi[i] = (short) (aMi[i] & 0xff);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            mi = null;
        }
        return mi;
    }

    /**
     * 算法封装接口
     *
     * @param dat_    待处理数据，长度为16/24/32，按8字节分组处理
     * @param pinKey_ 密钥字符串
     * @return 处理后的数据，长度不符时为null
     */
    public static short[] obtainEncryptedDataByMtek(short[] dat_, String pinKey_) {
        // Stays null for array lengths other than 32, 24 or 16, and is set back to null on any
        // exception, including one caused by a null dat_.
        short[] mi = null;
        // This runs outside the try, so a null pinKey_ throws to the caller instead of returning
        // null.
        byte[] pinKey = pinKey_.getBytes();

        try {
            // Each length takes its own scheme: 32 uses triple-DES decryption, 24 uses two-key
            // encrypt-decrypt-encrypt, and 16 uses the same pinKey for both keys.
            if (dat_.length == 32) {
                mi = new short[32];
                byte DESeppinblock_IC[] = new byte[8];
                byte Ccard_IC[] = new byte[8];//数据密钥
                byte DESWorkKey_IC[] = new byte[8];
                byte DESProKey_IC[] = new byte[8];
                // Each short is cut down to its low 8 bits when copied; for example, 0x1AB becomes
                // the byte 0xAB, so values above 255 lose their high bits.
                int x = 0;
                for (int i = 0; i < 8; i++) {
                    DESProKey_IC[x++] = (byte) dat_[i];
                }
                x = 0;
                for (int i = 8; i < 16; i++) {
                    DESeppinblock_IC[x++] = (byte) dat_[i];
                }
                x = 0;
                for (int i = 16; i < 24; i++) {
                    Ccard_IC[x++] = (byte) dat_[i];
                }
                x = 0;
                for (int i = 24; i < 32; i++) {
                    DESWorkKey_IC[x++] = (byte) dat_[i];
                }
                // Each of the four blocks is decrypted on its own under the first 24 bytes of
                // pinKey and written back in input order at offsets 0, 8, 16 and 24.
                byte[] aMi = threeDecrypt(DESProKey_IC, pinKey);
                byte[] bMi = threeDecrypt(DESeppinblock_IC, pinKey);
                byte[] cMi = threeDecrypt(Ccard_IC, pinKey);
                byte[] dMi = threeDecrypt(DESWorkKey_IC, pinKey);
                int i = 0;
                for (; i < aMi.length; i++) {
                    mi[i] = (short) (aMi[i] & 0xff);
                }
                int j = 0;
                for (; j < bMi.length; j++) {
                    mi[i + j] = (short) (bMi[j] & 0xff);
                }
                int k = 0;
                for (; k < cMi.length; k++) {
                    mi[i + j + k] = (short) (cMi[k] & 0xff);
                }
                for (int x_ = 0; x_ < dMi.length; x_++) {
                    mi[i + j + k + x_] = (short) (dMi[x_] & 0xff);
                }
            } else if (dat_.length == 24) {
                mi = new short[24];
                byte DESeppinblock_IC[] = new byte[8];
                byte Ccard_IC[] = new byte[8];//数据密钥
                byte DESWorkKey_IC[] = new byte[8];
                int x = 0;
                for (int i = 0; i < 8; i++) {
                    DESeppinblock_IC[x++] = (byte) dat_[i];
                }
                x = 0;
                for (int i = 8; i < 16; i++) {
                    Ccard_IC[x++] = (byte) dat_[i];
                }
                x = 0;
                for (int i = 16; i < 24; i++) {
                    DESWorkKey_IC[x++] = (byte) dat_[i];
                }

                // Bytes 0 to 7 and 8 to 15 of pinKey become the two keys, so pinKey must encode to
                // at least 16 bytes.
                byte[] mKey = new byte[8];//modeKey
                byte[] wKey = new byte[8];//workKey
                for (int i = 0; i < 8; i++) {
                    mKey[i] = pinKey[i];
                }
                int y = 8;
                x = 0;
                while (y < 16) {
                    wKey[x++] = pinKey[y++];
                }
                byte[] aMi = ede_Des(DESeppinblock_IC, mKey, wKey);
                byte[] bMi = ede_Des(Ccard_IC, mKey, wKey);
                byte[] cMi = ede_Des(DESWorkKey_IC, mKey, wKey);
                // i and k each end at 8, so the three results fill offsets 0, 8 and 16 of the
                // 24-entry array.
                int i = 0;
                for (; i < aMi.length; i++) {
                    mi[i] = (short) (aMi[i] & 0xff);
                }
                int k = 0;
                for (; k < bMi.length; k++) {
                    mi[i + k] = (short) (bMi[k] & 0xff);
                }
                int c = 0;
                for (; c < cMi.length; c++) {
                    mi[i + k + c] = (short) (cMi[c] & 0xff);
                }
            } else if (dat_.length == 16) {
                mi = new short[16];
                byte DESeppinblock_IC[] = new byte[8];
                byte Ccard_IC[] = new byte[8];//数据密钥

                int x = 0;
                for (int i = 0; i < 8; i++) {
                    DESeppinblock_IC[x++] = (byte) dat_[i];
                }

                x = 0;
                for (int i = 8; i < 16; i++) {
                    Ccard_IC[x++] = (byte) dat_[i];
                }
                // Passing pinKey as both keys gives plain DES under its first 8 bytes, so pinKey
                // needs at least 8 bytes.
                byte[] aMi = ede_Des(DESeppinblock_IC, pinKey, pinKey);
                byte[] bMi = ede_Des(Ccard_IC, pinKey, pinKey);
                int i = 0;
                for (; i < aMi.length; i++) {
                    mi[i] = (short) (aMi[i] & 0xff);
                }
                int j = 0;
                for (; j < bMi.length; j++) {
                    mi[i + j] = (short) (bMi[j] & 0xff);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            mi = null;
        }
        return mi;
    }

}
