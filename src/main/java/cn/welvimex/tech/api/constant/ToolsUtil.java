/*
 * Static helpers for an Android app: random alphanumeric strings, setting the music stream volume,
 * writing text to a file, and reading CPU 0's maximum frequency. It also has converters that read
 * a string two hex digits at a time and pack each pair into one entry from 0 to 255. The
 * converters differ mainly in how they pad the input first: to 8 digits, to a multiple of 8, to 16
 * with a caller's fill, or to an even length. The only shared state is the constant tables allChar
 * and BToA.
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

public class ToolsUtil {

	/**
	 * Pool of 36 symbols, digits then uppercase letters, used by generateRandom.
	 */
	public static final String allChar = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/**
	 * Picks each of length characters uniformly from allChar; zero or a negative length gives an
	 * empty string.
	 */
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
		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		// Sets the music stream to index 100 with flags 0, so no volume UI is shown.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 100, 0);

	}

	/**
	 * 设置媒体音量为当前系统音量
	 */
	public static void setCurrentVOlume(Context context) {
		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		// Copies the system stream's current index onto the music stream.
		am.setStreamVolume(AudioManager.STREAM_MUSIC,
				am.getStreamVolume(AudioManager.STREAM_SYSTEM), 0);
	}

	/**
	 * 把数据写到sd卡
	 */
	public static void writeFileSdcard(String fileName, String message) {
		try {
			// Opens the file for writing, replacing any existing content.
			FileOutputStream fout = new FileOutputStream(fileName);
			// Encodes with the platform default charset; any exception is printed and swallowed,
			// so callers get no failure signal.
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
			// Runs cat on the sysfs file for CPU 0 and collects all of its output in 24-byte
			// chunks.
			String[] args = {"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
			InputStream in = new ProcessBuilder(args).start().getInputStream();
			byte[] re = new byte[24];
			int len;
			while ((len = in.read(re)) != -1) {
				result = result + new String(re, 0, len);
			}
			in.close();
			if (!"".equals(result)) {
				// The value is in kHz, so dividing by 1000 gives MHz, e.g. "1800000" becomes 1800.
				// Empty output or an IOException yields 0, while non-numeric output throws an
				// uncaught NumberFormatException.
				return Integer.parseInt(result.trim()) / 1000;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Lowercase hex digit for each nibble value 0 to 15, indexed by BCD2ASC.
	 */
	public static final char[] BToA = "0123456789abcdef".toCharArray();

	/**
	 * 两个short组合
	 */
	public static short[] connectArray(short[] src1, short[] src2) {
		// Result holds src1 followed by src2; a null argument throws.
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
			// Splits the low byte of each char into nibbles, writes them as hex digits and parses
			// them back, so each entry equals bytes[i] & 0xff; char 0x3A gives "3a", then 58.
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
			// Each hex pair becomes one byte, e.g. "7F80" gives {127, -128}; src must have even
			// length or the last substring throws.
			ret[i / 2] = (byte) (((int) Short.valueOf(src.substring(i, i + 2).toString(), 16)) & 0xff);

		} // end for
		return ret;
	} // end method convert
	/**
	 * convert
	 */
	public static short[] hexStr2ByteArr(String src) {
		short[] ret = new short[src.length() / 2];
		for (int i = 0; i < src.length(); i += 2) {
			// Same pairing, but values stay 0 to 255, e.g. "7F80" gives {127, 128}.
			ret[i / 2] =  Short.valueOf(src.substring(i, i + 2).toString(), 16);

		} // end for
		return ret;
	} // end method hexStr2ByteArr

	/**
	 * money2cBCD
	 */
	public static short[] money2cBCD(String amt) {
		// Returned as null when the amount exceeds 9 characters or holds a non-hex character.
		short[] cbcd = null;
		try {
			if (amt.length() <= 9) {
				StringBuffer cbcdbuf = new StringBuffer();
				String[] s = amt.split("\\.");
				// Normalizes to two decimals: "5" and "5." become "5.00", and "5.5" becomes
				// "5.50".
				if (!amt.contains(".")) {
					amt = amt + ".00";
				} else {
					if (s.length > 1) {
						if (s[1].length() == 0) {
							amt = amt + "00";
						} else if (s[1].length() == 1) {
							amt = amt + "0";
						} else if (s[1].length() > 2) {
							// With three decimals the last is dropped: "1.234" becomes "1.23".
							amt = amt.subSequence(0, amt.length() - 1).toString();
						}
					} else {
						amt = amt + "00";
					}
				}
				String newAmt = amt.replace(".", "");
				// Left-pads with zeros to 8 digits (or to an even count when longer), giving 4 packed
				// entries for short amounts; for example "12.50"
				// becomes "00001250", which yields {0x00, 0x00, 0x12, 0x50}.
				if (newAmt.length() < 8 || newAmt.length() % 2 != 0) {
					int lenDiff = newAmt.length() < 8 ? 8 - newAmt.length() : 1;
					for (int j = 0; j < lenDiff; j++) {
						cbcdbuf.append(0);
					}
				} // end if
				cbcdbuf.append(newAmt);
				// Digit pairs are parsed as hex, so decimal digits pass through as packed BCD:
				// "12" becomes 0x12 (18).
				cbcd = new short[cbcdbuf.toString().length() / 2];
				for (int i = 0; i < cbcdbuf.toString().length(); i += 2) {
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
	 * stringToBCD
	 */
	public static short[] stringToBCD(String str) {
		StringBuffer cbcdbuf = new StringBuffer();
		cbcdbuf.append(str);
		// An odd length gets a trailing "0", e.g. "123" gives {0x12, 0x30}; non-hex characters
		// throw uncaught.
		if (str.length() % 2 != 0)
			cbcdbuf.append("0");
		short[] bt = new short[cbcdbuf.toString().length() / 2];
		for (int i = 0; i < cbcdbuf.toString().length(); i += 2) {
			bt[i / 2] = (short) Integer.parseInt(cbcdbuf.toString().substring(i, i + 2), 16);
		}
		return bt;
	}

	/**
	 * orderInfo
	 */
	public static short[] orderInfo2cBCD(String str, String fillContext) {
		StringBuffer cbcdbuf = new StringBuffer();
		cbcdbuf.append(str);
		// Appends fillContext once per missing character up to 16, so "1234" with "F" gives {0x12,
		// 0x34} then six 0xFF entries; strings of 16 or more are not padded.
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
			// Pads with zeros to the next multiple of 8 digits. A length already divisible by 8
			// gains a full 8: "ABCDEF" gains 2 zeros (4 entries), while "12345678" gains 8 (8
			// entries).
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
		// Returns null if either array is null.
		if (bytes1 != null && bytes2 != null) {
			bytes = new short[bytes1.length + bytes2.length + 1];
			for (int i = 0; i < bytes1.length; i++) {
				bytes[i] = bytes1[i];
			}
			// 0x7C is ASCII '|', placed between the arrays, so the length is bytes1.length +
			// bytes2.length + 1.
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
		// Whole-string match of zero or more ASCII digits, so "" counts as numeric but signs or a
		// decimal point do not.
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);
		if (!isNum.matches()) {
			return false;
		}
		return true;
	}
}
