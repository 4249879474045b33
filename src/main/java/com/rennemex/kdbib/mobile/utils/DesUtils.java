/*
 * Triple-DES helpers plus a set of batch routines that mint, rewrap and export terminal keys.
 * des3En and des3De take hex strings, stretch a 16-byte key to the 24-byte K1 K2 K1 form and run
 * DESede in ECB mode without padding, returning null if the cipher step fails. The generate
 * routines draw random 32-hex-digit keys from the shared RANDOM, wrap them with des3En under a
 * transport key and pair each with a serial and a check value. Others read such lines back through
 * CSVUtils.importCsv, unwrap with des3De, rewrap under a second key and write SQL text through
 * CSVUtils.exportCsv.
 */
package com.rennemex.kdbib.mobile.utils;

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

/**
 * @description DES加解密工具类
 */
public class DesUtils {
	
	/**
	 * Cipher transformation shared by both directions. ECB encrypts each 8-byte block on its own,
	 * and NoPadding means the input must already be a whole number of blocks. A 16-byte key or a
	 * 24-byte track fits, while a 10-byte input makes doFinal throw and the method return null.
	 */
	private static final String Ades3 = "DESede/ECB/NoPadding";
	
	/**
	 * Single SecureRandom shared by every key generator. Each hex digit is RANDOM.nextInt(16) used
	 * as an index into a 0-9A-F table, so 32 draws give a 16-byte key.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	
	/**
	 * @description 测试用
	 */
	public static void main(String[] args) {
		// Only generateKey_0609 runs from the command line; running any other routine means
		// editing this line.
		generateKey_0609();
	}

	/**
	 * Encrypts the hex-decoded sourcehex under deshex and returns raw ciphertext of the same
	 * length. deshex must decode to at least 16 bytes, because the copies below read bytes 0–15; a
	 * shorter key throws ArrayIndexOutOfBoundsException before the try, whereas any failure inside
	 * the try is printed and yields null. Example: a 32-digit source is 16 bytes, two ECB blocks,
	 * and gives a 16-byte result.
	 */
	public static byte[] des3En(String sourcehex, String deshex) {
		byte[] source = ByteUtil.hexStringToByte(sourcehex);
		byte[] key = ByteUtil.hexStringToByte(deshex);
		byte[] keybyte = new byte[24];
		// 双倍长密钥扩展为三倍长：K1 K2 K1
		System.arraycopy(key, 0, keybyte, 0, 16);
		// Bytes 16–23 repeat bytes 0–7, so only the first 16 key bytes count; anything after them
		// in deshex is ignored.
		System.arraycopy(key, 0, keybyte, 16, 8);
		byte[] enbyte = null;
		Cipher cipher;
		try {
			DESedeKeySpec dks;

			// DESedeKeySpec reads 24 key bytes, which the expanded array always holds.
			dks = new DESedeKeySpec(keybyte);

			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
			SecretKey secretKey = keyFactory.generateSecret(dks);
			cipher = Cipher.getInstance(Ades3);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			// Under NoPadding, doFinal throws IllegalBlockSizeException when the source is not a
			// multiple of 8 bytes; the generic catch below absorbs it and enbyte stays null.
			enbyte = cipher.doFinal(source);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return enbyte;
	}

	/**
	 * Mirror of des3En in DECRYPT_MODE, with the same hex decoding, K1 K2 K1 expansion and
	 * null-on-failure result. For any whole-block x, decrypting the hex of des3En(x, k) under k
	 * gives x back.
	 */
	public static byte[] des3De(String sourcehex, String deshex) {
		byte[] source = ByteUtil.hexStringToByte(sourcehex);
		byte[] key = ByteUtil.hexStringToByte(deshex);
		byte[] keybyte = new byte[24];
		System.arraycopy(key, 0, keybyte, 0, 16);
		System.arraycopy(key, 0, keybyte, 16, 8);
		byte[] enbyte = null;
		Cipher cipher;
		try {
			DESedeKeySpec dks;
			dks = new DESedeKeySpec(keybyte);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
			SecretKey secretKey = keyFactory.generateSecret(dks);
			cipher = Cipher.getInstance(Ades3);
			cipher.init(Cipher.DECRYPT_MODE, secretKey);
			enbyte = cipher.doFinal(source);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return enbyte;
	}
	
	/**
	 * Derives a one-off 16-byte key from nData and nkey, then uses it to decrypt the track2 block
	 * and prints the hex result. The left half is nData encrypted under nkey; the right half is
	 * nData passed through ByteUtil.getXorbyte with eight FF bytes, then encrypted the same way.
	 */
	public static void decodetrack2 (){
		String nData = "ABF964A4298DDBA3";
		String nkey = "C466595BEFFD9F063CFAFB1FB8509F7A";
		String track2  ="7712BF098E43FF091694AA1431A0C32197B44B14338A8214";
		// Each des3En call gets one 8-byte block and returns 8 bytes, so the concatenation is 32
		// hex digits, the 16-byte key des3De expands below.
		String dec = ByteUtil.bytesToHexString(DesUtils.des3En(nData, nkey))+ByteUtil.bytesToHexString(DesUtils.des3En(ByteUtil.bytesToHexString(ByteUtil.getXorbyte(ByteUtil.hexStringToByte(nData), ByteUtil.hexStringToByte("FFFFFFFFFFFFFFFF"))), nkey));
		// track2 is 48 hex digits, three ECB blocks, so it decrypts without padding to 24 bytes.
		byte[] trachbyte = DesUtils.des3De(track2, dec);
		System.out.println("track2de=" + ByteUtil.bytesToHexString(trachbyte));
	}
	
	/**
	 * Mints one random 16-byte key and prints it three ways: in clear, wrapped under the fixed
	 * transport key, and as its check value, the encryption of 16 zero bytes under the key itself.
	 */
	public static void generateKey(){
		
		char[] arrays = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<32;i++){
			sb.append(arrays[RANDOM.nextInt(16)]);
		}
		String mk = sb.toString();
		System.out.println("mk=" + mk);
		String mkenc = ByteUtil.bytesToHexString(DesUtils.des3En(mk, "0D24E6ED0FDFA5085C27EE144B87F44B"));
		System.out.println("mkenc=" + mkenc);
		String plaintext = "00000000000000000000000000000000";
		String mkkcv = ByteUtil.bytesToHexString(DesUtils.des3En(plaintext, mk));
		System.out.println("mkkcv=" + mkkcv);
	}
	
	/**
	 * The only instance method. It writes three sample comma-separated rows to a fixed path and
	 * prints the boolean that CSVUtils.exportCsv returns.
	 */
	public void exportCsv(){
		List<String> dataList = new ArrayList<String>();
		dataList.add("1,张三,男");
		dataList.add("2,李四,男");
		dataList.add("3,小红,女");
		File file = new File("F:/test.csv");
		boolean isSucess = CSVUtils.exportCsv(file, dataList);
		System.out.println(isSucess);
	}

	/**
	 * Builds 3000 records of the form 9804 + eight-digit serial = wrapped key, followed by a space
	 * and the first 8 hex digits of the check value, and exports them as one file.
	 */
	public static void generateKey_pre(){
		List<String> dataList = new ArrayList<String>();
		
		for(int j=0;j<3000;j++){
			char[] arrays = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
			StringBuffer sb = new StringBuffer();
			for(int i=0;i<32;i++){
				sb.append(arrays[RANDOM.nextInt(16)]);
			}
			String mk = sb.toString();
			String mkenc = ByteUtil.bytesToHexString(DesUtils.des3En(mk, "0D24E6ED0FDFA5085C27EE144B87F44B"));
			String plaintext = "00000000000000000000000000000000";
			String mkkcv = ByteUtil.bytesToHexString(DesUtils.des3En(plaintext, mk));
			
			
			// %8d right-aligns the number in eight columns padded with spaces, and the replace
			// turns those spaces into zeros. For j = 0 this gives '       1', then '00000001', so
			// the first serial is 980400000001.
			String mxoke = String.format("%8d",j+1);
			mxoke = mxoke.replace(" ", "0");
			System.out.println(mxoke);
			// Only the first 4 bytes (8 hex digits) of the 16-byte check value are kept.
			dataList.add("9804"+mxoke+"="+mkenc+" "+mkkcv.substring(0, 8));
		}
		File file = new File("F:/data_0603.csv");
		boolean isSucess = CSVUtils.exportCsv(file, dataList);
		System.out.println(isSucess);
	}
	
	
	/**
	 * Reads lines of the form serial=wrappedKey, a space, then the check value. It unwraps each
	 * key under the first transport key, rewraps it under the second, and emits one UPDATE per
	 * line keyed by POS_SN.
	 */
	public static void generateKey_0608(){
		List<String> dataList = new ArrayList<String>();
		List<String> srcList = CSVUtils.importCsv(new File("F:\\TEMP\\miyao.csv"));
		for(int i=0;i<srcList.size();i++){
			String enc = srcList.get(i);
			// Only sections[0] is used. A line without '=' makes split("=")[1] throw
			// ArrayIndexOutOfBoundsException, which ends the run before any file is written.
			String[] sections = enc.split(" ");
			String mk = sections[0].split("=")[1];
			// des3De returns raw bytes, which are hex-encoded again because des3En takes hex
			// input.
			String mkdec = ByteUtil.bytesToHexString(DesUtils.des3De(mk, "0D24E6ED0FDFA5085C27EE144B87F44B"));
			String mkenc = ByteUtil.bytesToHexString(DesUtils.des3En(mkdec, "0D24E6ED0FDFA5085C27EE144B87F44F"));
			String sql = "UPDATE POSP_BOSS.BBPOS_MK SET MK = '"+mkenc+"' WHERE POS_SN = '"+sections[0].split("=")[0]+"';";
			System.out.println(sql);
			// Unlike the INSERT and DELETE generators, each statement here gets an explicit CRLF
			// appended before export.
			dataList.add(sql+"\r\n");
		}
		
		File file = new File("F:/TEMP/sql.csv");
		boolean isSucess = CSVUtils.exportCsv(file, dataList);
		System.out.println(isSucess);
	}
	
	/**
	 * The transport key is the XOR of two random components, mka and mkb. Both components are
	 * printed, so the combined key can be rebuilt after this run, as generateKey_0624_yihuo does.
	 */
	public static void generateKey_0609(){
		// 生成全面用的mka
		char[] arrays = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
		// Same draw as the other generators: 32 digits, each one of 16 values, for a 16-byte
		// component.
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<32;i++){
			sb.append(arrays[RANDOM.nextInt(16)]);
		}
		String mka = sb.toString();
		
		// 生成全面用的mkb
		sb = new StringBuffer();
		for(int i=0;i<32;i++){
			sb.append(arrays[RANDOM.nextInt(16)]);
		}
		String mkb = sb.toString();
		
		// The working transport key is what ByteUtil.getXorbyte_16 returns for the two components,
		// as 32 hex digits. Only mka and mkb are printed, never mkab.
		String mkab = ByteUtil.bytesToHexString(ByteUtil.getXorbyte_16(ByteUtil.hexStringToByte(mka), ByteUtil.hexStringToByte(mkb)));
		System.out.println("mka=" + mka + " mkb=" + mkb);
		List<String> dataList = new ArrayList<String>();
		// index is incremented before use and the serial takes index - 1, so the 5000 records
		// carry serials 3003 through 8002. generateKey_0624 then starts at 8003.
		int index = 3003;
		for(int j=0;j<5000;j++){
			char[] arrays1 = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
			StringBuffer sb1 = new StringBuffer();
			for(int i=0;i<32;i++){
				sb1.append(arrays1[RANDOM.nextInt(16)]);
			}
			String mk = sb1.toString();
			// Keys in this batch are wrapped under mkab rather than the fixed transport key, so
			// unwrapping these records needs mkab rebuilt from mka and mkb.
			String mkenc = ByteUtil.bytesToHexString(DesUtils.des3En(mk, mkab));
			String plaintext = "00000000000000000000000000000000";
			String mkkcv = ByteUtil.bytesToHexString(DesUtils.des3En(plaintext, mk));
			index++;
			
			// Prints index, which is one above the serial, then the padded serial on the same
			// line.
			System.out.print(index+"==========");
			
			String mxoke = String.format("%8d",(index-1));
			mxoke = mxoke.replace(" ", "0");
			System.out.println(mxoke);
			dataList.add("9804"+mxoke+"="+mkenc+" "+mkkcv.substring(0, 8)+"\r\n");
		}
		File file = new File("F:/data_0609.csv");
		boolean isSucess = CSVUtils.exportCsv(file, dataList);
		System.out.println(isSucess);
	}
	
	/**
	 * Translates a single wrapped key: unwrap s under key1, rewrap the clear value under key2,
	 * print the result.
	 */
	public static void generateKey_0610(){
		
		String s= "73DE85BD83F90EA24500BB9A8CD9406E";
		String key1 = "0D24E6ED0FDFA5085C27EE144B87F44B";
		String key2 = "0D24E6ED0FDFA5085C27EE144B87F44F";
		String clear = ByteUtil.bytesToHexString(DesUtils.des3De(s, key1));
		String enc = ByteUtil.bytesToHexString(DesUtils.des3En(clear, key2));
		System.out.println(enc);
	}
	
	/**
	 * Same unwrap-and-rewrap pass as generateKey_0608, but each line becomes an INSERT. Its id
	 * comes from the sequence's nextval, followed by three fixed values, the rewrapped key and the
	 * serial.
	 */
	public static void generateKey_0610_1550(){
		
		List<String> dataList = new ArrayList<String>();
		List<String> srcList = CSVUtils.importCsv(new File("F:\\TEMP\\0610_yiyuanbao.csv"));
		for(int i=0;i<srcList.size();i++){
			String enc = srcList.get(i);
			String[] sections = enc.split(" ");
			String mk = sections[0].split("=")[1];
			String mkdec = ByteUtil.bytesToHexString(DesUtils.des3De(mk, "0D24E6ED0FDFA5085C27EE144B87F44B"));
			String mkenc = ByteUtil.bytesToHexString(DesUtils.des3En(mkdec, "0D24E6ED0FDFA5085C27EE144B87F44F"));
			// The INSERT names no columns, so the values are matched by position and must follow
			// the table's column order.
			String sql = "INSERT INTO POSP_BOSS.BBPOS_MK VALUES (POSP_BOSS.SEQ_POSMK_ID.nextval,'0','TRUE','','"
					+ mkenc
					+ "','"
					+ sections[0].split("=")[0]
					+ "');";
			System.out.println(sql);
			dataList.add(sql);
		}
		
		File file = new File("F:/TEMP/sql_0610_yiyuanbao.csv");
		boolean isSucess = CSVUtils.exportCsv(file, dataList);
		System.out.println(isSucess);
	}
	
	/**
	 * Emits one DELETE by POS_SN for each serial in the same input file that generateKey_0610_1550
	 * reads, removing the rows those INSERTs add.
	 */
	public static void generateKey_0610_1550_rollback(){
		
		List<String> dataList = new ArrayList<String>();
		List<String> srcList = CSVUtils.importCsv(new File("F:\\TEMP\\0610_yiyuanbao.csv"));
		for(int i=0;i<srcList.size();i++){
			String enc = srcList.get(i);
			String[] sections = enc.split(" ");
			String mk = sections[0].split("=")[1];
			String mkdec = ByteUtil.bytesToHexString(DesUtils.des3De(mk, "0D24E6ED0FDFA5085C27EE144B87F44B"));
			String mkenc = ByteUtil.bytesToHexString(DesUtils.des3En(mkdec, "0D24E6ED0FDFA5085C27EE144B87F44F"));
			String sql = "DELETE FROM POSP_BOSS.BBPOS_MK WHERE POS_SN='"+sections[0].split("=")[0]+"';";
			System.out.println(sql);
			dataList.add(sql);
		}
		
		File file = new File("F:/TEMP/sql_0610_yiyuanbao_rollback.csv");
		boolean isSucess = CSVUtils.exportCsv(file, dataList);
		System.out.println(isSucess);
	}
	/**
	 * Same as generateKey_0610_1550, reading and writing the yindian files instead.
	 */
	public static void generateKey_0610_1620(){
		
		List<String> dataList = new ArrayList<String>();
		List<String> srcList = CSVUtils.importCsv(new File("F:\\TEMP\\0610_yindian.csv"));
		for(int i=0;i<srcList.size();i++){
			String enc = srcList.get(i);
			String[] sections = enc.split(" ");
			String mk = sections[0].split("=")[1];
			String mkdec = ByteUtil.bytesToHexString(DesUtils.des3De(mk, "0D24E6ED0FDFA5085C27EE144B87F44B"));
			String mkenc = ByteUtil.bytesToHexString(DesUtils.des3En(mkdec, "0D24E6ED0FDFA5085C27EE144B87F44F"));
			String sql = "INSERT INTO POSP_BOSS.BBPOS_MK VALUES (POSP_BOSS.SEQ_POSMK_ID.nextval,'0','TRUE','','"
					+ mkenc
					+ "','"
					+ sections[0].split("=")[0]
					+ "');";
			System.out.println(sql);
			dataList.add(sql);
		}
		
		File file = new File("F:/TEMP/sql_0610_yindian.csv");
		boolean isSucess = CSVUtils.exportCsv(file, dataList);
		System.out.println(isSucess);
	}
	/**
	 * Counterpart of generateKey_0610_1620, deleting by the serials from the same input file.
	 */
	public static void generateKey_0610_1620_rollback(){
		
		List<String> dataList = new ArrayList<String>();
		List<String> srcList = CSVUtils.importCsv(new File("F:\\TEMP\\0610_yindian.csv"));
		for(int i=0;i<srcList.size();i++){
			String enc = srcList.get(i);
			String[] sections = enc.split(" ");
			String mk = sections[0].split("=")[1];
			String mkdec = ByteUtil.bytesToHexString(DesUtils.des3De(mk, "0D24E6ED0FDFA5085C27EE144B87F44B"));
			String mkenc = ByteUtil.bytesToHexString(DesUtils.des3En(mkdec, "0D24E6ED0FDFA5085C27EE144B87F44F"));
			String sql = "DELETE FROM POSP_BOSS.BBPOS_MK WHERE POS_SN='"+sections[0].split("=")[0]+"';";
			System.out.println(sql);
			dataList.add(sql);
		}
		
		File file = new File("F:/TEMP/sql_0610_yindian_rollback.csv");
		boolean isSucess = CSVUtils.exportCsv(file, dataList);
		System.out.println(isSucess);
	}
	
	/**
	 * INSERT generator for the 0612 yiyuanbao input; the body matches generateKey_0610_1550.
	 */
	public static void generateKey_0612(){
		
		List<String> dataList = new ArrayList<String>();
		List<String> srcList = CSVUtils.importCsv(new File("F:\\TEMP\\0612_yiyuanbao.csv"));
		for(int i=0;i<srcList.size();i++){
			String enc = srcList.get(i);
			String[] sections = enc.split(" ");
			String mk = sections[0].split("=")[1];
			String mkdec = ByteUtil.bytesToHexString(DesUtils.des3De(mk, "0D24E6ED0FDFA5085C27EE144B87F44B"));
			String mkenc = ByteUtil.bytesToHexString(DesUtils.des3En(mkdec, "0D24E6ED0FDFA5085C27EE144B87F44F"));
			String sql = "INSERT INTO POSP_BOSS.BBPOS_MK VALUES (POSP_BOSS.SEQ_POSMK_ID.nextval,'0','TRUE','','"
					+ mkenc
					+ "','"
					+ sections[0].split("=")[0]
					+ "');";
			System.out.println(sql);
			dataList.add(sql);
		}
		
		File file = new File("F:/TEMP/0612_sql_yiyuanbao.csv");
		boolean isSucess = CSVUtils.exportCsv(file, dataList);
		System.out.println(isSucess);
	}
	
	/**
	 * Deletes by the serials from the same file that generateKey_0612 reads.
	 */
	public static void generateKey_0612_rollback(){
		
		List<String> dataList = new ArrayList<String>();
		List<String> srcList = CSVUtils.importCsv(new File("F:\\TEMP\\0612_yiyuanbao.csv"));
		for(int i=0;i<srcList.size();i++){
			String enc = srcList.get(i);
			String[] sections = enc.split(" ");
			String mk = sections[0].split("=")[1];
			String mkdec = ByteUtil.bytesToHexString(DesUtils.des3De(mk, "0D24E6ED0FDFA5085C27EE144B87F44B"));
			String mkenc = ByteUtil.bytesToHexString(DesUtils.des3En(mkdec, "0D24E6ED0FDFA5085C27EE144B87F44F"));
			String sql = "DELETE FROM POSP_BOSS.BBPOS_MK WHERE POS_SN='"+sections[0].split("=")[0]+"';";
			System.out.println(sql);
			dataList.add(sql);
		}
		
		File file = new File("F:/TEMP/0612_sql_yiyuanbao_rollback.csv");
		boolean isSucess = CSVUtils.exportCsv(file, dataList);
		System.out.println(isSucess);
	}
	
	/**
	 * INSERT generator over data.csv, using the same unwrap-and-rewrap pass.
	 */
	public static void generateKey_0623(){
		
		List<String> dataList = new ArrayList<String>();
		List<String> srcList = CSVUtils.importCsv(new File("F:\\TEMP\\data.csv"));
		for(int i=0;i<srcList.size();i++){
			String enc = srcList.get(i);
			String[] sections = enc.split(" ");
			String mk = sections[0].split("=")[1];
			String mkdec = ByteUtil.bytesToHexString(DesUtils.des3De(mk, "0D24E6ED0FDFA5085C27EE144B87F44B"));
			String mkenc = ByteUtil.bytesToHexString(DesUtils.des3En(mkdec, "0D24E6ED0FDFA5085C27EE144B87F44F"));
			String sql = "INSERT INTO POSP_BOSS.BBPOS_MK VALUES (POSP_BOSS.SEQ_POSMK_ID.nextval,'0','TRUE','','"
					+ mkenc
					+ "','"
					+ sections[0].split("=")[0]
					+ "');";
			System.out.println(sql);
			dataList.add(sql);
		}
		
		File file = new File("F:/TEMP/0623_sql.csv");
		boolean isSucess = CSVUtils.exportCsv(file, dataList);
		System.out.println(isSucess);
	}
	
	
	/**
	 * Deletes by the serials from the data.csv that generateKey_0623 reads.
	 */
	public static void generateKey_0623_rollback(){
		
		List<String> dataList = new ArrayList<String>();
		List<String> srcList = CSVUtils.importCsv(new File("F:\\TEMP\\data.csv"));
		for(int i=0;i<srcList.size();i++){
			String enc = srcList.get(i);
			String[] sections = enc.split(" ");
			String mk = sections[0].split("=")[1];
			String mkdec = ByteUtil.bytesToHexString(DesUtils.des3De(mk, "0D24E6ED0FDFA5085C27EE144B87F44B"));
			String mkenc = ByteUtil.bytesToHexString(DesUtils.des3En(mkdec, "0D24E6ED0FDFA5085C27EE144B87F44F"));
			String sql = "DELETE FROM POSP_BOSS.BBPOS_MK WHERE POS_SN='"+sections[0].split("=")[0]+"';";
			System.out.println(sql);
			dataList.add(sql);
		}
		
		File file = new File("F:/TEMP/sql_0623_rollback.csv");
		boolean isSucess = CSVUtils.exportCsv(file, dataList);
		System.out.println(isSucess);
	}
	
	/**
	 * Generates 1002 records in the generateKey_pre format, wrapped under the fixed transport key.
	 * Serials are j + 8003, so they run from 8003 to 9004.
	 */
	public static void generateKey_0624(){
		List<String> dataList = new ArrayList<String>();
		int index = 8003;
		for(int j=0;j<1002;j++){
			char[] arrays = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
			StringBuffer sb = new StringBuffer();
			for(int i=0;i<32;i++){
				sb.append(arrays[RANDOM.nextInt(16)]);
			}
			String mk = sb.toString();
			String mkenc = ByteUtil.bytesToHexString(DesUtils.des3En(mk, "0D24E6ED0FDFA5085C27EE144B87F44B"));
			String plaintext = "00000000000000000000000000000000";
			String mkkcv = ByteUtil.bytesToHexString(DesUtils.des3En(plaintext, mk));
			
			
			String mxoke = String.format("%8d",j+index);
			mxoke = mxoke.replace(" ", "0");
			System.out.println(mxoke);
			dataList.add("9804"+mxoke+"="+mkenc+" "+mkkcv.substring(0, 8));
		}
		File file = new File("F:/TEMP/data_0624.csv");
		boolean isSucess = CSVUtils.exportCsv(file, dataList);
		System.out.println(isSucess);
	}

	
	/**
	 * Prints ByteUtil.getXorbyte_16 over two fixed 16-byte hex values, the same combination
	 * generateKey_0609 applies to mka and mkb.
	 */
	public static void generateKey_0624_yihuo(){
		
		String s = "8A74CB599CB3ECE2D22426F42588EB7E";
		String k = "87502DB4936C49EA8E03C8E06E0F1F35";
		String resut = ByteUtil.bytesToHexString(ByteUtil.getXorbyte_16(ByteUtil.hexStringToByte(s), ByteUtil.hexStringToByte(k)));
		System.out.println(resut);
	}
	
	/**
	 * Turns the records written by generateKey_0624 into INSERT statements, rewrapping each key
	 * from the first transport key to the second.
	 */
	public static void generateKey_0630(){
		
		List<String> dataList = new ArrayList<String>();
		List<String> srcList = CSVUtils.importCsv(new File("F:\\TEMP\\data_0624.csv"));
		for(int i=0;i<srcList.size();i++){
			String enc = srcList.get(i);
			String[] sections = enc.split(" ");
			String mk = sections[0].split("=")[1];
			String mkdec = ByteUtil.bytesToHexString(DesUtils.des3De(mk, "0D24E6ED0FDFA5085C27EE144B87F44B"));
			String mkenc = ByteUtil.bytesToHexString(DesUtils.des3En(mkdec, "0D24E6ED0FDFA5085C27EE144B87F44F"));
			String sql = "INSERT INTO POSP_BOSS.BBPOS_MK VALUES (POSP_BOSS.SEQ_POSMK_ID.nextval,'0','TRUE','','"
					+ mkenc
					+ "','"
					+ sections[0].split("=")[0]
					+ "');";
			System.out.println(sql);
			dataList.add(sql);
		}
		
		File file = new File("F:/TEMP/0630/06300630_sql.csv");
		boolean isSucess = CSVUtils.exportCsv(file, dataList);
		System.out.println(isSucess);
	
	}
	
	/**
	 * Needs only the serial before '=', so it performs no decryption before building each DELETE.
	 */
	public static void generateKey_0630_rollback(){
		
		List<String> dataList = new ArrayList<String>();
		List<String> srcList = CSVUtils.importCsv(new File("F:\\TEMP\\data_0624.csv"));
		for(int i=0;i<srcList.size();i++){
			String enc = srcList.get(i);
			String[] sections = enc.split(" ");
			String sql = "DELETE FROM POSP_BOSS.BBPOS_MK WHERE POS_SN='"+sections[0].split("=")[0]+"';";
			System.out.println(sql);
			dataList.add(sql);
		}
		
		File file = new File("F:/TEMP/0630/sql_0630_rollback.csv");
		boolean isSucess = CSVUtils.exportCsv(file, dataList);
		System.out.println(isSucess);
	}
	
	
	

}
