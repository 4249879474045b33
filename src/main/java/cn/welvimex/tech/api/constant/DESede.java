/*
 * Wraps the JCE DES and triple-DES ciphers in ECB mode without padding, and builds hex strings
 * from their output. obtainEncryptedData picks a cipher by key length (8, 16 or 24 units) and
 * encrypts slices of key under keys taken from content. It then has getEncrypted_KVC write the
 * result as hex and append four more bytes, which obtainKvc gets by encrypting the shared block
 * data under the key string. With flag set, strings go through Utils.convertASCIIByte instead of
 * getBytes. Caught failures are printed and end as zero entries or an empty string instead of
 * being thrown.
 */
package cn.welvimex.tech.api.constant;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;

public class DESede {

	/**
	 * Eight-byte block that obtainKvc encrypts, reached through getEncrypted_KVC; Java zero-fills
	 * it, nothing in this class writes to it, and final fixes only the reference, not the
	 * contents.
	 */
	static final byte data []= new byte[8];

    /**
     * The first argument is the data given to doFinal and the second is the key material; with
     * NoPadding the data length must be a multiple of 8 or doFinal throws.
     */
    public static byte[] threeDecrypt(byte[] key,byte[] in) throws Exception {
        SecretKey secretKey = threeDesToKey(in);
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        return cipher.doFinal(key);
    }
    public static byte[] threeEncrypt(byte[] key,byte[] in) throws Exception {
        SecretKey secretKey = threeDesToKey(in);
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        return cipher.doFinal(key);
    }

    /**
     * DESedeKeySpec reads the first 24 bytes of in and throws InvalidKeyException when fewer are
     * given.
     */
    public static SecretKey threeDesToKey(byte[] in) throws Exception{
        DESedeKeySpec dks=new DESedeKeySpec(in);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
        return keyFactory.generateSecret(dks);
    }

    /**
     * As with the triple-DES pair, the first argument is the data and the second is the key.
     */
    public static byte[] desDecrypt(byte[] key,byte[] in) throws Exception {
        SecretKey secretKey = desToKey(in);
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        return cipher.doFinal(key);
    }
    public static byte[] desEncrypt(byte[] key,byte[] in) throws Exception {
        SecretKey secretKey = desToKey(in);
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        return cipher.doFinal(key);
    }

    /**
     * DESKeySpec uses the first 8 bytes of in and needs at least that many.
     */
    public static SecretKey desToKey(byte[] in) throws Exception{
        DESKeySpec dks=new DESKeySpec(in);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        return keyFactory.generateSecret(dks);
    }

    /**
     * Encrypts input under the bytes of key and keeps the first four result bytes as values 0 to
     * 255; the key's byte length picks the cipher, and any other length or a caught failure leaves
     * unfilled slots at zero.
     */
    public static short[] obtainKvc(String key, byte[] input, boolean flag) {
        short[] kvc = new short[4];
        byte[] in = key.getBytes();
        if (flag) {
            in = Utils.convertASCIIByte(key);
        }

        // A 24-byte key goes straight to triple DES; with an 8-byte input, data.length-4 is 4, so
        // exactly the four kvc slots are filled.
        if (in.length==24) {
            try {
                byte[] data = threeEncrypt(input, in);
                for (int i = 0; i < data.length-4; i++) {
                    kvc[i] = (short) (data[i] & 0xFF);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (in.length==16) {
            // Sixteen bytes are split into two 8-byte halves for two-key encrypt-decrypt-encrypt.
            try {
                byte[] key1 = new byte[8];
                byte[] key2 = new byte[8];
                for (int i = 0; i < 8; i++) {
                    key1[i] = in[i];
                }
                for (int i = 0, j = 8; j < 16; i++, j++) {
                    key2[i]= in[j];
                }
                try {
                    byte[] result = ede_Des(input, key1, key2);
                    for (int i = 0; i < result.length -4; i++) {
                        kvc[i] = (short) (result[i] & 0xFF);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (in.length == 8) {
            byte[] key1 = new byte[8];
            for (int i = 0; i < 8; i++) {
                key1[i]= in[i];
            }
            try {
                byte[] result = ede_Des(input, key1, key1);
                for (int i = 0; i < result.length -4; i++) {
                    kvc[i] = (short) (result[i] & 0xFF);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return kvc;
    }

	/**
	 * Encrypts with k1, decrypts with k2 and encrypts with k1 again; input is the data and k1 and
	 * k2 are DES keys, so each step keeps the length a multiple of 8.
	 */
	private static byte[] ede_Des(byte[] input, byte[] k1, byte[] k2) throws Exception {
        byte c[] = desEncrypt(input, k1);
        byte e[] = desDecrypt(c, k2);
        c = desEncrypt(e, k1);
        return c;
    }

    /**
     * The bytes of content act as key material, while slices of key are the blocks that get
     * encrypted. len is the key length in characters, or half of it when flag is set, since each
     * 8-byte part then comes from a 16-character slice. The result is the hex of every encrypted
     * byte plus 8 hex digits from obtainKvc, so len 16 gives 32 + 8 = 40 characters.
     */
    public static String obtainEncryptedData(String key, String content, boolean flag) {
        byte[] in = content.getBytes();
        StringBuffer sb = new StringBuffer();

        int len =  key.length();
        if (flag) {
            len = key.length()/2;
            in = Utils.convertASCIIByte(content);
        }
        // Three 8-byte parts are each encrypted by triple DES keyed with in, which needs at least
        // 24 bytes.
        if (len == 24) {
            short[] kvc = new short[24];
            try {
                byte[] key1 = key.substring(0, 8).getBytes();
                byte[] key2 = key.substring(8, 16).getBytes();
                byte[] key3 = key.substring(16, 24).getBytes();
                if (flag) {
                    key1 = Utils.convertASCIIByte(key.substring(0, 16));
                    key2 = Utils.convertASCIIByte(key.substring(16, 32));
                    key3 = Utils.convertASCIIByte(key.substring(32, 48));
                }
                if (len == 24) {
                    byte[] data = threeEncrypt(key1, in);
                    byte[] data2 = threeEncrypt(key2, in);
                    byte[] data3 = threeEncrypt(key3, in);
                    int i = 0;
                    for ( ; i <data.length; i++) {
                        kvc[i]   = (short) (data[i] & 0xFF);
                    }
                    int j = 0;
                    for ( ; j <data2.length; j++) {
                        // i is 8 after the first loop, so data2 fills slots 8 to 15 and data3
                        // fills slots 16 to 23.
                        kvc[i+j] = (short) (data2[j] & 0xFF);
                    }
                    int z = 0;
                    for ( ; z <data3.length; z++) {
                        kvc[i+j+z] = (short) (data3[z] & 0xFF);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
            getEncrypted_KVC(key, sb, kvc, flag);

        } else if (len == 16) {
            short[] kvc = new short[16];
            try {
                byte[] key1 = key.substring(0, 8).getBytes();
                byte[] key2 = key.substring(8, 16).getBytes();
                if (flag) {
                    key1 = Utils.convertASCIIByte(key.substring(0, 16));
                    key2 = Utils.convertASCIIByte(key.substring(16, 32));
                }

                // The first and second 8 bytes of in become the two DES keys; content shorter than
                // 16 bytes throws here and returns an empty string.
                byte[] date1 = new byte[8];
                byte[] date2 = new byte[8];
                for (int i = 0; i < 8; i++) {
                    date1[i] = in[i];
                }
                for(int i = 0, j = 8; j < 16; i++, j++) {
                    date2[i] = in[j];
                }
                if (len == 16) {
                    byte[] d1 = ede_Des(key1, date1, date2);
                    byte[] d2 = ede_Des(key2, date1, date2);
                    int i = 0;
                    for ( ; i <d1.length; i++) {
                        kvc[i]   = (short) (d1[i] & 0xFF);
                    }
                    int j = 0;
                    for ( ; j <d2.length; j++) {
                        kvc[i+j] = (short) (d2[j] & 0xFF);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
            getEncrypted_KVC(key, sb, kvc, flag);

        } else if (len == 8) {
            try {
                short[] kvc = new short[8];
                byte[] key1 = key.getBytes();
                if (flag) {
                    key1 = Utils.convertASCIIByte(key.substring(0, 16));
                }
                // Both keys are in, so this is single DES of key1 under in.
                byte[] data3 = ede_Des(key1, in, in);
                for (int i = 0; i <data3.length; i++) {
                    kvc[i] = (short) (data3[i] & 0xFF);
                }
                getEncrypted_KVC(key, sb, kvc, flag);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Appends two lowercase hex digits per entry (10 gives "a", padded to "0a"), then the four
     * obtainKvc bytes for the same key and flag, so 16 entries add 40 characters.
     */
    private static void getEncrypted_KVC(String key, StringBuffer sb, short[] kvC, boolean flag) {
        for(int i=0;i<kvC.length;i++){
            int z = kvC[i] & 0xff;
            String hex = Integer.toHexString(z);
            if(z<=0xF) {
                hex = "0" + hex;
            }
            sb.append(hex);
        }
        short[] kvc = obtainKvc(key, data, flag);
        for(int i=0;i<kvc.length;i++){
            int z = kvc[i] & 0xff;
            String hex = Integer.toHexString(z);
            if(z<=0xF) {
                hex = "0" + hex;
            }
            sb.append(hex);
        }
    }
}
