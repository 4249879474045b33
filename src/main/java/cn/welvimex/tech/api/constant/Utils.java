/*
 * Static helpers: random alphanumeric strings, Android music-volume control, writing text to a
 * file, and reading CPU 0's maximum frequency. It also has hex-pair converters that turn digit
 * strings into arrays of values from 0 to 255 after padding them in method-specific ways. The
 * money and order converters produce fixed-width packed BCD fields, and connectArray and
 * connectBySignal join two such arrays. Nothing is shared but the constant tables allChar and
 * BToA.
 */
package cn.welvimex.tech.api.constant;

import android.content.Context;
import android.media.AudioManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

	/**
	 * 36 symbols, digits then uppercase letters, that generateRandom draws from uniformly.
	 */
	public final static String allChar = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	public static String generateRandom(int length) {
		StringBuffer sb = new StringBuffer();
		Random random = new Random();
		for (int i = 0; i < length; i++) {
			sb.append(allChar.charAt(random.nextInt(allChar.length())));
		}
		return sb.toString();
	}

	/**
	 * 设置媒体音量为最大
	 */
	public static void setMaxVolume(Context context) {
		AudioManager am =  (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		// Index 100 with flags 0 changes the music stream without showing volume UI.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 100, 0);

	}

	/**
	 * 设置媒体音量为当前系统音量
	 */
	public static void setCurrentVOlume(Context context) {
		AudioManager am =  (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		// Music stream takes the system stream's current index.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamVolume(AudioManager.STREAM_SYSTEM), 0);
	}

	/**
	 * 把数据写到sd卡
	 */
	public static void writeFileSdcard(String fileName, String message) {
		try {
			// Truncates an existing file; failures are only printed.
			FileOutputStream fout = new FileOutputStream(fileName);
			byte[] bytes = message.getBytes();
			fout.write(bytes);
			fout.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * 获取CPU最长频率
	 *
	 * @return 最大频率
	 */
	public static int getMaxCpuFreq() {
		String result = "";
		try {
			// Reads the kHz value for CPU 0 through cat, accumulating 24-byte chunks.
			String[] args = {"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
			InputStream in = new ProcessBuilder(args).start().getInputStream();
			byte[] re = new byte[24];
			int len;
			while ((len = in.read(re)) != -1) {
				result = result + new String(re, 0, len);
			}
			in.close();
			if (!"".equals(result)) {
				// Converts kHz to MHz, e.g. 2016000 becomes 2016. Empty output or an IOException
				// returns 0; an unparsable value throws an uncaught NumberFormatException.
				return Integer.parseInt(result.trim()) / 1000;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

    /**
     * Maps a nibble 0 to 15 to its lowercase hex digit.
     */
    public static final char[] BToA = "0123456789abcdef".toCharArray();
	/**
	 * 两个short组合
	 */
	public static short[] connectArray(short[] src1, short[] src2) {
		short[] src = new short[src1.length + src2.length];
		for (int i = 0; i < src1.length; i++) {
			src[i] = src1[i];
		}
		for (int i = 0; i < src2.length; i++) {
			src[src1.length + i] = src2[i];
		}
		return src;
	}

	/**
	 * BCD2ASC
	 */
	public static short[] BCD2ASC(char[] bytes) {
		short[] result = new short[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			StringBuffer sb;
			sb = new StringBuffer();
            // Each entry ends up as the char's low 8 bits, e.g. char 0x41 becomes "41", then 65.
            int high = ((bytes[i] & 0xf0) >>> 4);
            int low = (bytes[i] & 0x0f);
            result[i] =  Short.valueOf((sb.append(BToA[high]).append(BToA[low])).toString(), 16);
		}
		return result;
	}
	
	/**
	 * convert
	 */
	public static byte[] convertASCIIByte(String src) {
		byte[] ret = new byte[src.length() / 2];
		for (int i = 0; i < src.length(); i += 2) {
            // Two hex digits per byte, so "FF01" gives {-1, 1}; an odd length makes the final
            // substring throw.
            ret[i / 2] = (byte) (((int) Short.valueOf(src.substring(i, i + 2).toString(), 16)) & 0xff);
		} // end for
		return ret;
	} // end method convert
	
	/**
	 * convert
	 */
	public static short[] convertASCII(String src) {
		short[] ret;
		ret = new short[src.length() / 2];
		for (int i = 0; i < src.length(); i += 2) {
			// Like convertASCIIByte, but values are kept unsigned in shorts: "FF01" gives {255,
			// 1}.
			ret[i / 2] =  Short.valueOf(src.substring(i, i + 2).toString(), 16);

		} // end for
		return ret;
	} // end method convert

	/**
	 * money2cBCD
	 */
	public static short[] money2cBCD(String amt) {
		short[] cbcd = null;
		try {
			// Longer amounts print a message and return null.
			if (amt.length() <= 9) {
				StringBuffer cbcdbuf = new StringBuffer();
				String[] s = amt.split("\\.");
				// Ensures exactly two decimal digits, e.g. "8" becomes "8.00" and "8.1" becomes
				// "8.10".
				if (!amt.contains(".")) {
					amt = amt + ".00";
				} else {
					if (s.length > 1) {
						if (s[1].length() == 0) {
							amt = amt + "00";
						} else if (s[1].length() == 1) {
							amt = amt + "0";
						} else if (s[1].length() > 2) {
							amt = amt.subSequence(0, amt.length() - 1).toString();
						}
					} else {
						amt = amt + "00";
					}
				}
				String newAmt = amt.replace(".", "");
				// Short amounts are left-padded to 8 digits: "5" becomes "500", then "00000500",
				// giving {0x00, 0x00, 0x05, 0x00}.
				if (newAmt.length() < 8) {
					int lenDiff = 8 - newAmt.length();
					for (int j = 0; j < lenDiff; j++) {
						cbcdbuf.append(0);
					}
				} // end if
				// An odd total gets one more leading zero. For example, "1234567.8" becomes
				// "123456780" (9 digits) and then "0123456780", giving 5 entries.
				if ((cbcdbuf.length() + newAmt.length()) % 2 != 0) {
					cbcdbuf.append(0);
				}
				cbcdbuf.append(newAmt);
				cbcd = new short[cbcdbuf.toString().length() / 2];
				for (int i = 0; i < cbcdbuf.toString().length(); i += 2) {
					// Parsing pairs as hex keeps decimal digits as packed BCD, so "50" becomes
					// 0x50 (80).
					cbcd[i / 2] = (short) Integer.parseInt(cbcdbuf.toString().substring(i, i + 2), 16);
				}
			} else {
				System.out.println("input exception !");
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return cbcd;
	} // end method money2cBCD

	/**
	 * orderInfo
	 */
	public static short[] orderInfo2cBCD(String str, String fillContext) {
		StringBuffer cbcdbuf = new StringBuffer();
		cbcdbuf.append(str);
		// Right-pads with fillContext, once per missing character up to 16. With a one-character
		// fill, "AB" and "0" give eight entries {0xAB, 0x00, ...}.
		if (str.length() < 16) {
			int lenDiff = (16)-str.length();
			for (int j = 0; j < lenDiff; j++) {
				cbcdbuf.append(fillContext);
			}
		}
		short[] bt = new short[cbcdbuf.toString().length() / 2];
		for (int i = 0; i < cbcdbuf.toString().length(); i += 2) {
			bt[i / 2] = (short) Integer.parseInt(cbcdbuf.toString().substring(i, i + 2), 16);
		}
		return bt;
	}
	
	/**
	 * encryptSources
	 */
	public static short[] encryptSources(String str) {
		StringBuffer cbcdbuf = new StringBuffer();
		cbcdbuf.append(str);
		try {
			// Zero-pads to the next multiple of 8. An exact multiple still gains 8 zeros, so
			// "1234" gives {0x12, 0x34, 0x00, 0x00} and "12345678" gives 8 entries.
			int lenDiff = str.length()%8;
			lenDiff = 8-lenDiff;
			for (int j = 0; j < lenDiff; j++) {
				cbcdbuf.append("0");
			}
			short[] bt = new short[cbcdbuf.toString().length() / 2];
			for (int i = 0; i < cbcdbuf.toString().length(); i += 2) {
				bt[i / 2] = Short.valueOf(cbcdbuf.toString().substring(i, i + 2).toString(), 16);
			}
			return bt;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 两个short组合(加竖线)
	 */
	public static short[] connectBySignal(short[] bytes1, short[] bytes2) {
		short[] bytes = null;
		// Either input null gives a null result.
		if (bytes1 != null && bytes2 != null) {
			bytes = new short[bytes1.length + bytes2.length + 1];
			for (int i = 0; i < bytes1.length; i++) {
				bytes[i] = bytes1[i];
			}
			// ASCII '|' separates the two arrays in the output.
			byte b = 0x7C;
			bytes[bytes1.length] = b;
			for (int i = 0; i < bytes2.length; i++) {
				bytes[bytes1.length + 1 + i] = bytes2[i];
			}

		}
		return bytes;
	}

	/**
	 * 判断是否为数字
	 */
	public static boolean isNumeric(String str) {
		// Matches zero or more digits over the whole string, so the empty string returns true.
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);
		if (!isNum.matches()) {
			return false;
		}
		return true;
	}
}
