/*
 * Encrypts data with single DES in ECB mode without padding, deriving the key from the bytes of a
 * password string.
 */
package com.rennemex.kdbib.mobile.utils;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DES {
	/*
	 * 加密
	 */
	public static byte[] encrypt(byte[] datasource, String password) {
		try {
			SecureRandom random = new SecureRandom();
			// Uses the platform default encoding, and only the first 8 bytes form the key. Fewer
			// than 8 bytes throws, which ends in a null return.
			DESKeySpec desKey = new DESKeySpec(password.getBytes());
			// 创建一个密匙工厂，然后用它把DESKeySpec转换成
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = keyFactory.generateSecret(desKey);

			//使用ENCRYPT_MODE模式，用秘密密钥初始化此 Cipher。
			// 实例化一个Cipher对象，它可以完成加密或解密操作
			Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");// 无补码形式
			cipher.init(Cipher.ENCRYPT_MODE, securekey, random);

			// Without padding the input length must be a multiple of 8 bytes, and any other length
			// throws and makes the method return null.
			return cipher.doFinal(datasource);
		} catch(Throwable e) {
			e.printStackTrace();
		}
		
		return null;
	}

}
