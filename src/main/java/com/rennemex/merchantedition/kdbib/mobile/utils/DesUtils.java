/*
 * Generates and converts two-key triple-DES keys held as hex strings, and writes batches of them,
 * or SQL built from them, to CSV files. des3En and des3De hex-decode their inputs, stretch a
 * 16-byte key to the 24-byte K1-K2-K1 form and run DESede in ECB mode with no padding; most other
 * methods are standalone jobs built on them. Generator jobs draw 32 random hex digits per key,
 * encrypt that key under another key, and compute a check value by encrypting zeros under the new
 * key, writing rows of the form serial=encryptedKey checkValue. Conversion jobs read such rows
 * back, decrypt each key, re-encrypt it under a second key and emit INSERT or UPDATE statements,
 * while rollback jobs emit matching DELETE statements by serial.
 */
package com.rennemex.merchantedition.kdbib.mobile.utils;

import com.rennemex.kdbib.mobile.utils.ByteUtil;
import com.rennemex.kdbib.mobile.utils.CSVUtils;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class DesUtils {

	/**
	 * ECB encrypts each 8-byte block on its own and NoPadding adds nothing, so data must be a
	 * whole number of 8-byte blocks; a 32-hex-digit key (16 bytes) is exactly two blocks and
	 * round-trips unchanged.
	 */
	private static final String CIPHER_TRANSFORMATION = "DESede/ECB/NoPadding";

	/**
	 * Shared by every generator; each nextInt(16) call yields one hex digit.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Runs only generateKey_0609; change this call to run another job.
	 */
	public static void main(String[] args) {
		generateKey_0609();
	}

	/**
	 * Returns the ciphertext, or prints the stack trace and returns null when the key spec, cipher
	 * setup or doFinal throws; a key shorter than 16 bytes fails earlier at the arraycopy, outside
	 * the try, so that exception propagates to the caller.
	 */
	public static byte[] des3En(String clearData, String clearKey) {
		byte[] data = ByteUtil.hexStringToByte(clearData);
		byte clearKeyByte[] = ByteUtil.hexStringToByte(clearKey);
		byte desKeyBuf[] = new byte[24];
		// Builds K1 K2 K1: bytes 0-15 take the whole 16-byte key and bytes 16-23 repeat its first
		// 8 bytes, so with key halves A and B the cipher runs encrypt-A, decrypt-B, encrypt-A; any
		// key bytes past the 16th are ignored.
		System.arraycopy(clearKeyByte, 0, desKeyBuf, 0, 16);
		System.arraycopy(clearKeyByte, 0, desKeyBuf, 16, 8);
		DESedeKeySpec desKeySpec;
		try {
			desKeySpec = new DESedeKeySpec(desKeyBuf);
			Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
			SecretKey key = keyFactory.generateSecret(desKeySpec);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			
			// Data whose length is not a multiple of 8 bytes makes doFinal throw, which the last
			// catch turns into a null return; 16 bytes of input give 16 bytes of output.
			return cipher.doFinal(data);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		
		} catch (NoSuchPaddingException e) {
			
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Inverse of des3En with the same key expansion and failure handling, so decrypting des3En
	 * output under the same key returns the original bytes.
	 */
	public static byte[] des3De(String desData, String clearKey) {
		byte[] data = ByteUtil.hexStringToByte(desData);
		byte clearKeyByte[] = ByteUtil.hexStringToByte(clearKey);
		byte desKeyBuf[] = new byte[24];
		System.arraycopy(clearKeyByte, 0, desKeyBuf, 0, 16);
		System.arraycopy(clearKeyByte, 0, desKeyBuf, 16, 8);
		DESedeKeySpec desKeySpec;
		try {
			desKeySpec = new DESedeKeySpec(desKeyBuf);
			Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
			SecretKey key = keyFactory.generateSecret(desKeySpec);
			cipher.init(Cipher.DECRYPT_MODE, key);
			return cipher.doFinal(data);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}  catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static void decodetrack2(){
		// the key is built from two encrypted halves, the second from the data XORed with all-ones
		String keyLeft = ByteUtil.bytesToHexString(des3En("", ""));
		String keyRight = ByteUtil.bytesToHexString(des3En(ByteUtil.bytesToHexString(
				ByteUtil.getXorbyte(
						ByteUtil.hexStringToByte(""),
						ByteUtil.hexStringToByte("FFFFFFFFFFFFFFFF")
					)), ""));
			
			// The joined halves must give at least 32 hex digits for des3De, which reads only the
			// first 16 bytes of its key.
			String key = ByteUtil.bytesToHexString(des3De("", keyLeft + keyRight));
			
			System.out.println(""+key);
	}
	
	/**
	 * Makes one random 128-bit key as 32 hex digits, then prints it, its encrypted form and its
	 * check value.
	 */
	public static void generateKey(){
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'A', 'B', 'C', 'D', 'E', 'F' };
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 32; i++) {
			sb.append(hexDigits[ RANDOM.nextInt(16) ]);
		}
		String key = sb.toString();
		System.out.println(""+key);
		String mkenc = ByteUtil.bytesToHexString(des3En(key, ""));
		System.out.println("mkenc="+mkenc);
		// Check value: 32 zero digits are two identical all-zero blocks, and in ECB mode both
		// encrypt to the same 8 bytes, so the first half of cv already carries the whole result.
		String cv = ByteUtil.bytesToHexString(des3En("00000000000000000000000000000000", key));
		System.out.println(""+cv);
	}
	
	/**
	 * Instance method, unlike the rest; writes three list entries and prints the boolean that
	 * CSVUtils.exportCsv returns.
	 */
	public void exportCsv(){
		List<String> list = new ArrayList<String>();
		list.add("");
		list.add("");
		list.add("");
		
		boolean flag = CSVUtils.exportCsv(new File("F:/test.csv"), list);
		System.out.println(flag);
		
	}
	
	/**
	 * Writes 3000 generated keys, one row each, with the counter ii numbering rows from 1.
	 */
	public static void generateKey_pre(){
		List<String> list = new ArrayList<String>();
		int ii = 1;
		for (int i = 0; i < 3000; i++) {
			char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
	                'A', 'B', 'C', 'D', 'E', 'F' };
			StringBuffer sb = new StringBuffer();
			for (int j = 0; j < 32; j++) {
				sb.append(hexDigits[ RANDOM.nextInt(16) ]);
			}
			String key = sb.toString();
			String mkenc = ByteUtil.bytesToHexString(des3En(key, ""));
			String cv = ByteUtil.bytesToHexString(des3En("00000000000000000000000000000000", key));
			
			// The counter is formatted and spaces become zeros, so space padding turns into zero
			// padding; ii++ hands the current value to format and then advances it.
			String ss = String.format("", ii++).replace(" ", "0");
			System.out.println(ss);
			// Row layout is serial=mkenc cv8, where cv8 is the first eight hex digits of the check
			// value; conversion jobs split on the first space and then on '=' to read it back. No
			// line separator is appended here.
			list.add("9804"+ss+"="+mkenc+" "+cv.substring(0, 8));
		}
		
		boolean flag = CSVUtils.exportCsv(new File("F:/data_0603.csv"), list);
		System.out.println(flag);
		
	}
	
	/**
	 * Re-encrypts each imported key under a new key and emits one UPDATE per serial.
	 */
	public static void generateKey_0608(){
		List<String> list = new ArrayList<String>();
		List<String> strings = CSVUtils.importCsv(new File(""));
		for (int i = 0; i < strings.size(); i++) {
			// Worked split: for the row "S=K C", split(" ")[0] gives "S=K", then split("=") gives
			// [S, K], so [1] is the encrypted key and [0] the serial; the check value and any
			// trailing line break after the space are dropped.
			String mkdec = ByteUtil.bytesToHexString(des3De(strings.get(i).split(" ")[0].split("=")[1], ""));
			String mkenc = ByteUtil.bytesToHexString(des3En(mkdec, ""));
			// Serial and key are pasted into the statement text as read, and each statement gets a
			// CRLF appended before export.
			String sql = "UPDATE POSP_BOSS.BBPOS_MK SET MK = '"+mkenc+"' WHERE POS_SN = '"+strings.get(i).split(" ")[0].split("=")[0]+"';";
			System.out.println(sql);
			list.add(sql+"\r\n");
		}
		boolean flag = CSVUtils.exportCsv(new File("F:/TEMP/sql.csv"), list);
		System.out.println(flag);
		
	}
	
	/**
	 * Builds a key-encryption key from two random components and wraps 5000 new keys under it,
	 * numbering serials from 3003.
	 */
	public static void generateKey_0609(){
		char hexDigits1[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9','A', 'B', 'C', 'D', 'E', 'F' };
		StringBuffer sb1= new StringBuffer();
		for (int j = 0; j < 32; j++) {
			sb1.append(hexDigits1[ RANDOM.nextInt(16) ]);
		}
		String key1 = sb1.toString();
		
		StringBuffer sb2= new StringBuffer();
		for (int j = 0; j < 32; j++) {
			sb2.append(hexDigits1[ RANDOM.nextInt(16) ]);
		}
		String key2 = sb2.toString();
		// key3 is the byte-wise XOR of the two 16-byte components, so it can be rebuilt only from
		// both values printed below; key3 itself is never printed.
		String key3 = ByteUtil.bytesToHexString(ByteUtil.getXorbyte_16(ByteUtil.hexStringToByte(key1), ByteUtil.hexStringToByte(key2)));
		System.out.println("key1="+key1+" key2="+key2);
		
		List<String> list = new ArrayList<String>();
		int ii = 3003;
		for (int i = 0; i < 5000; i++) {
			char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
	                'A', 'B', 'C', 'D', 'E', 'F' };
			StringBuffer sb = new StringBuffer();
			for (int j = 0; j < 32; j++) {
				sb.append(hexDigits[ RANDOM.nextInt(16) ]);
			}
			String key = sb.toString();
			String mkenc = ByteUtil.bytesToHexString(des3En(key, key3));
			String cv = ByteUtil.bytesToHexString(des3En("00000000000000000000000000000000", key));
			// Printed before the increment on the next line, so each row prints one more than the
			// number it formats: the first prints 3004 and formats 3003.
			System.out.print((ii + 1)+"==========");
			String ss = String.format("", ii++).replace(" ", "0");
			System.out.println(ss);
			// Same row layout as generateKey_pre, with a CRLF appended to each row.
			list.add("9804"+ss+"="+mkenc+" "+cv.substring(0, 8)+"\r\n");
		}
		
		boolean flag = CSVUtils.exportCsv(new File("F:/data_0609.csv"), list);
		System.out.println(flag);
	}
	
	/**
	 * Decrypts one value and re-encrypts the recovered plaintext under a second key, printing the
	 * result.
	 */
	public static void generateKey_0610(){
		String s = ByteUtil.bytesToHexString(des3En(ByteUtil.bytesToHexString(des3De("", "")), ""));
		System.out.println(s);
		
	}
	
	/**
	 * Reads serial=key rows, rewraps each key and emits an INSERT whose next-to-last column is the
	 * rewrapped key and last column the serial; the row id comes from a database sequence.
	 */
	public static void generateKey_0610_1550(){
		List<String> list = new ArrayList<String>();
		List<String> strings = CSVUtils.importCsv(new File(""));
		for (int i = 0; i < strings.size(); i++) {
			String mkdec = ByteUtil.bytesToHexString(des3De(strings.get(i).split(" ")[0].split("=")[1], ""));
			String mkenc = ByteUtil.bytesToHexString(des3En(mkdec, ""));
			String sql = "INSERT INTO POSP_BOSS.BBPOS_MK VALUES (POSP_BOSS.SEQ_POSMK_ID.nextval,'0','TRUE','','"+mkenc+"','"+strings.get(i).split(" ")[0].split("=")[0]+"');";
			System.out.println(sql);
			list.add(sql);
		}
		boolean flag = CSVUtils.exportCsv(new File(""), list);
		System.out.println(flag);
		
	}
	
	/**
	 * Emits a DELETE by serial for each input row, undoing the INSERTs made from the same rows;
	 * the statement uses only the serial.
	 */
	public static void generateKey_0610_1550_rollback(){
		List<String> list = new ArrayList<String>();
		List<String> strings = CSVUtils.importCsv(new File(""));
		for (int i = 0; i < strings.size(); i++) {
			String mkdec = ByteUtil.bytesToHexString(des3De(strings.get(i).split(" ")[0].split("=")[1], ""));
			String mkenc = ByteUtil.bytesToHexString(des3En(mkdec, ""));
			String sql = "DELETE FROM POSP_BOSS.BBPOS_MK WHERE POS_SN='"+strings.get(i).split(" ")[0].split("=")[0]+"';";
			System.out.println(sql);
			list.add(sql);
		}
		boolean flag = CSVUtils.exportCsv(new File("F:/TEMP/sql_0610_yiyuanbao_rollback.csv"), list);
		System.out.println(flag);
		
	}
	
	/**
	 * Same INSERT conversion as generateKey_0610_1550, with fixed input and output paths.
	 */
	public static void generateKey_0610_1620(){
		List<String> list = new ArrayList<String>();
		List<String> strings = CSVUtils.importCsv(new File("F:\\TEMP\\0610_yindian.csv"));
		for (int i = 0; i < strings.size(); i++) {
			String mkdec = ByteUtil.bytesToHexString(des3De(strings.get(i).split(" ")[0].split("=")[1], ""));
			String mkenc = ByteUtil.bytesToHexString(des3En(mkdec, ""));
			String sql = "INSERT INTO POSP_BOSS.BBPOS_MK VALUES (POSP_BOSS.SEQ_POSMK_ID.nextval,'0','TRUE','','"+mkenc+"','"+strings.get(i).split(" ")[0].split("=")[0]+"');";
			System.out.println(sql);
			list.add(sql);
		}
		boolean flag = CSVUtils.exportCsv(new File("F:/TEMP/sql_0610_yindian.csv"), list);
		System.out.println(flag);
		
	}
	
	/**
	 * DELETE counterpart of generateKey_0610_1620, reading the same input file.
	 */
	public static void generateKey_0610_1620_rollback(){
		List<String> list = new ArrayList<String>();
		List<String> strings = CSVUtils.importCsv(new File("F:\\TEMP\\0610_yindian.csv"));
		for (int i = 0; i < strings.size(); i++) {
			String mkdec = ByteUtil.bytesToHexString(des3De(strings.get(i).split(" ")[0].split("=")[1], ""));
			String mkenc = ByteUtil.bytesToHexString(des3En(mkdec, ""));
			String sql = "DELETE FROM POSP_BOSS.BBPOS_MK WHERE POS_SN='"+strings.get(i).split(" ")[0].split("=")[0]+"';";
			System.out.println(sql);
			list.add(sql);
		}
		boolean flag = CSVUtils.exportCsv(new File("F:/TEMP/sql_0610_yindian_rollback.csv"), list);
		System.out.println(flag);
		
	}
	
	/**
	 * Same INSERT conversion as generateKey_0610_1550.
	 */
	public static void generateKey_0612(){
		List<String> list = new ArrayList<String>();
		List<String> strings = CSVUtils.importCsv(new File(""));
		for (int i = 0; i < strings.size(); i++) {
			String mkdec = ByteUtil.bytesToHexString(des3De(strings.get(i).split(" ")[0].split("=")[1], ""));
			String mkenc = ByteUtil.bytesToHexString(des3En(mkdec, ""));
			String sql = "INSERT INTO POSP_BOSS.BBPOS_MK VALUES (POSP_BOSS.SEQ_POSMK_ID.nextval,'0','TRUE','','"+mkenc+"','"+strings.get(i).split(" ")[0].split("=")[0]+"');";
			System.out.println(sql);
			list.add(sql);
		}
		boolean flag = CSVUtils.exportCsv(new File(""), list);
		System.out.println(flag);
		
	}
	
	/**
	 * DELETE counterpart of generateKey_0612.
	 */
	public static void generateKey_0612_rollback(){
		List<String> list = new ArrayList<String>();
		List<String> strings = CSVUtils.importCsv(new File(""));
		for (int i = 0; i < strings.size(); i++) {
			String mkdec = ByteUtil.bytesToHexString(des3De(strings.get(i).split(" ")[0].split("=")[1], ""));
			String mkenc = ByteUtil.bytesToHexString(des3En(mkdec, ""));
			String sql = "DELETE FROM POSP_BOSS.BBPOS_MK WHERE POS_SN='"+strings.get(i).split(" ")[0].split("=")[0]+"';";
			System.out.println(sql);
			list.add(sql);
		}
		boolean flag = CSVUtils.exportCsv(new File("F:/TEMP/0612_sql_yiyuanbao_rollback.csv"), list);
		System.out.println(flag);
		
	}
	
	/**
	 * Same INSERT conversion, reading from the data.csv path.
	 */
	public static void generateKey_0623(){
		List<String> list = new ArrayList<String>();
		List<String> strings = CSVUtils.importCsv(new File("F:\\TEMP\\data.csv"));
		for (int i = 0; i < strings.size(); i++) {
			String mkdec = ByteUtil.bytesToHexString(des3De(strings.get(i).split(" ")[0].split("=")[1], ""));
			String mkenc = ByteUtil.bytesToHexString(des3En(mkdec, ""));
			String sql = "INSERT INTO POSP_BOSS.BBPOS_MK VALUES (POSP_BOSS.SEQ_POSMK_ID.nextval,'0','TRUE','','"+mkenc+"','"+strings.get(i).split(" ")[0].split("=")[0]+"');";
			System.out.println(sql);
			list.add(sql);
		}
		boolean flag = CSVUtils.exportCsv(new File("F:/TEMP/0623_sql.csv"), list);
		System.out.println(flag);
		
	}
	
	/**
	 * DELETE counterpart of generateKey_0623, reading the same input file.
	 */
	public static void generateKey_0623_rollback(){
		List<String> list = new ArrayList<String>();
		List<String> strings = CSVUtils.importCsv(new File("F:\\TEMP\\data.csv"));
		for (int i = 0; i < strings.size(); i++) {
			String mkdec = ByteUtil.bytesToHexString(des3De(strings.get(i).split(" ")[0].split("=")[1], ""));
			String mkenc = ByteUtil.bytesToHexString(des3En(mkdec, ""));
			String sql = "DELETE FROM POSP_BOSS.BBPOS_MK WHERE POS_SN='"+strings.get(i).split(" ")[0].split("=")[0]+"';";
			System.out.println(sql);
			list.add(sql);
		}
		boolean flag = CSVUtils.exportCsv(new File("F:/TEMP/sql_0623_rollback.csv"), list);
		System.out.println(flag);
		
	}
	
	/**
	 * Generates 1002 keys with the serial counter starting at 8003, in the generateKey_pre row
	 * layout without line separators; generateKey_0630 reads this method's output file.
	 */
	public static void generateKey_0624(){
		List<String> list = new ArrayList<String>();
		int ii = 8003;
		for (int i = 0; i < 1002; i++) {
			char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
	                'A', 'B', 'C', 'D', 'E', 'F' };
			StringBuffer sb = new StringBuffer();
			for (int j = 0; j < 32; j++) {
				sb.append(hexDigits[ RANDOM.nextInt(16) ]);
			}
			String key = sb.toString();
			String mkenc = ByteUtil.bytesToHexString(des3En(key, ""));
			String cv = ByteUtil.bytesToHexString(des3En("00000000000000000000000000000000", key));
			String ss = String.format("", (ii++)).replace(" ", "0");
			System.out.println(ss);
			list.add("9804"+ss+"="+mkenc+" "+cv.substring(0, 8));
		}
		
		boolean flag = CSVUtils.exportCsv(new File("F:/TEMP/data_0624.csv"), list);
		System.out.println(flag);
		
	}
	
	/**
	 * Prints the byte-wise XOR of two hex components, the same combination generateKey_0609 uses
	 * to form key3.
	 */
	public static void generateKey_0624_yihuo(){
		String key3 = ByteUtil.bytesToHexString(ByteUtil.getXorbyte_16(ByteUtil.hexStringToByte(""), ByteUtil.hexStringToByte("")));
		System.out.println(""+key3);
	}
	
	/**
	 * Converts the rows written by generateKey_0624 into INSERT statements.
	 */
	public static void generateKey_0630(){
		List<String> list = new ArrayList<String>();
		List<String> strings = CSVUtils.importCsv(new File("F:\\TEMP\\data_0624.csv"));
		for (int i = 0; i < strings.size(); i++) {
			String mkdec = ByteUtil.bytesToHexString(des3De(strings.get(i).split(" ")[0].split("=")[1], ""));
			String mkenc = ByteUtil.bytesToHexString(des3En(mkdec, ""));
			String sql = "INSERT INTO POSP_BOSS.BBPOS_MK VALUES (POSP_BOSS.SEQ_POSMK_ID.nextval,'0','TRUE','','"+mkenc+"','"+strings.get(i).split(" ")[0].split("=")[0]+"');";
			System.out.println(sql);
			list.add(sql);
		}
		boolean flag = CSVUtils.exportCsv(new File("F:/TEMP/0630/06300630_sql.csv"), list);
		System.out.println(flag);
		
	}
	
	/**
	 * Deletes by serial only, so unlike the other rollback jobs it does no decryption and needs no
	 * keys.
	 */
	public static void generateKey_0630_rollback(){
		List<String> list = new ArrayList<String>();
		List<String> strings = CSVUtils.importCsv(new File("F:\\TEMP\\data_0624.csv"));
		for (int i = 0; i < strings.size(); i++) {
			String sql = "DELETE FROM POSP_BOSS.BBPOS_MK WHERE POS_SN='"+strings.get(i).split(" ")[0].split("=")[0]+"';";
			System.out.println(sql);
			list.add(sql);
		}
		boolean flag = CSVUtils.exportCsv(new File("F:/TEMP/0630/sql_0630_rollback.csv"), list);
		System.out.println(flag);
		
	}
	
}
