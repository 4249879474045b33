package com.rennemex.kdbib.mobile.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dralero.mpos.bluetooth.BluetoothController;
import com.dralero.xysmpos.MPOSControllerCallback;
import com.rennemex.kdb.mobile.dialog.BindMachinesDialog;
import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.machine.BaseBlueTools;
import com.rennemex.kdbib.mobile.bbpos.BBTools;
import com.rennemex.kdbib.mobile.http.facade.WSError;
import com.rennemex.kdbib.mobile.qpos.QpsTools;
import com.rennemex.kdbib.mobile.ui.dl.DongLianTools;
import com.rennemex.kdbib.mobile.ui.dralero.CenterBtTools;
import com.rennemex.kdbib.mobile.ui.ic.IcTools;
import com.rennemex.kdbib.mobile.ui.landi.LandiTools;
import com.rennemex.kdbib.mobile.ui.mf.MFTools;
import com.rennemex.kdbib.mobile.ui.newland.NewLandTools;
import com.rennemex.kdbib.mobile.ui.ty.TyTools;
import com.rennemex.kdbib.mobile.utils.vo.DevizeInfo;
import com.rennemex.kdbib.mobile.utils.vo.DevizeMode;
import com.rennemex.kdbib.okhttp.responseBean.CreditCardListInfo;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.okhttp.responseBean.PerfectBillBean;
import com.rennemex.merchantedition.kdbib.mobile.utils.VerifyIdCard;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Helpers shared by the kdbib screens: amount and card-number formatting, input checks, toasts and
 * the progress dialog, network and GPS state, analytics counts, files and images.
 */
public class Tools {

	/** Seconds with two decimals, for the timing counts. */
	public static final DecimalFormat df = new DecimalFormat("0.00");

	/**
	 * Toasts and the progress dialog are posted here so the helpers can be called from reader and
	 * network threads.
	 */
	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	/**
	 * At most one of each dialog is held; showing a new one dismisses the one held here.
	 */
	private static Dialog progressDialog;
	private static Dialog locationDialog;

	/**
	 * Keys are upper case because getBankNameByCode upper-cases the code before the lookup; CGB
	 * and GDC both give the same bank.
	 */
	private static final Map<String, String> BANK_NAMES = new HashMap<String, String>();
	static {
		BANK_NAMES.put("ICBC", "工商银行");
		BANK_NAMES.put("ABC", "农业银行");
		BANK_NAMES.put("BOC", "中国银行");
		BANK_NAMES.put("CCB", "建设银行");
		BANK_NAMES.put("BCM", "交通银行");
		BANK_NAMES.put("CMB", "招商银行");
		BANK_NAMES.put("CMBC", "民生银行");
		BANK_NAMES.put("CIB", "兴业银行");
		BANK_NAMES.put("CEB", "光大银行");
		BANK_NAMES.put("CNCB", "中信银行");
		BANK_NAMES.put("CGB", "广发银行");
		BANK_NAMES.put("GDC", "广发银行");
		BANK_NAMES.put("HXB", "华夏银行");
		BANK_NAMES.put("PAB", "平安银行");
		BANK_NAMES.put("SPDB", "浦发银行");
		BANK_NAMES.put("PSBC", "邮政储蓄银行");
		BANK_NAMES.put("BOB", "北京银行");
		BANK_NAMES.put("SHB", "上海银行");
		BANK_NAMES.put("BSB", "包商银行");
	}

	// ---- amounts ----

	/**
	 * A decimal string, 0 when it is empty or not a number.
	 */
	public static double parse(String value) {
		// Java's double syntax after trimming, so " 12.5 " gives 12.5 and "1e3" gives 1000; null,
		// blank or other text gives 0.
		if (value == null || value.trim().length() == 0) {
			return 0;
		}
		try {
			return Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Yuan ("12.34") to the 12-digit amount in fen that the readers and field 4 take
	 * ("000000001234").
	 */
	public static String formatAmount(String yuan) {
		// The double is printed with String.valueOf before it becomes a BigDecimal, so 0.29 stays
		// 29 fen; half a fen rounds up: "12.345" gives "000000001235". Unreadable text gives
		// twelve zeros.
		BigDecimal fen = new BigDecimal(String.valueOf(parse(yuan))).movePointRight(2)
				.setScale(0, BigDecimal.ROUND_HALF_UP);
		return String.format(Locale.US, "%012d", fen.longValue());
	}

	/**
	 * Yuan to fen with two decimals, which the callers cut off: 12.34 gives "1234.00".
	 */
	public static String changerY2F(double yuan) {
		// String.valueOf keeps the decimal as printed: 0.29 gives "29.00", 1.005 gives "100.50".
		return new BigDecimal(String.valueOf(yuan)).movePointRight(2)
				.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
	}

	/**
	 * An amount for display, grouped by thousands with two decimals: "12345.6" gives "12,345.60".
	 */
	public static String amountFormat(String amount) {
		// DecimalFormat uses the phone's locale symbols and rounds half-even: "0.125" gives
		// "0.12".
		return new DecimalFormat(",##0.00").format(parse(amount));
	}

	/**
	 * The 6-digit system trace number; after 999999 the count starts again at 000001.
	 */
	public static String formatSystemTrackingNo(int no) {
		// Zero, negatives and anything past 999999 restart at 1: 1000000 gives "000001".
		if (no <= 0 || no > 999999) {
			no = 1;
		}
		return String.format(Locale.US, "%06d", no);
	}

	/**
	 * Lets an amount field take at most two decimals.
	 */
	public static void setPricePoint(final EditText editText) {
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Changing s runs this listener again; that second pass finds at most two decimals
				// and leaves the text alone, so it does not loop.
				String text = s.toString();
				int point = text.indexOf('.');
				// "12.345" is cut to "12.34"; a leading point, ".5", becomes "0.5".
				if (point >= 0 && text.length() - point - 1 > 2) {
					s.delete(point + 3, s.length());
				} else if (point == 0) {
					s.insert(0, "0");
				}
			}
		});
	}

	// ---- card, phone and ID numbers ----

	/**
	 * Keeps the first six and the last four digits of a card number: "6222021234567890123" gives
	 * "622202*********0123". Ten characters or fewer are returned as they are.
	 */
	public static String hideCardNo(String cardNo) {
		// Eleven characters are the shortest that get masked, with one star between the kept
		// parts.
		if (cardNo == null || cardNo.length() <= 10) {
			return cardNo;
		}
		StringBuilder sb = new StringBuilder(cardNo.substring(0, 6));
		for (int i = 6; i < cardNo.length() - 4; i++) {
			sb.append('*');
		}
		return sb.append(cardNo.substring(cardNo.length() - 4)).toString();
	}

	/**
	 * The last four characters, or the whole text when it is shorter.
	 */
	public static String showLastFour(String no) {
		if (no == null || no.length() <= 4) {
			return no;
		}
		return no.substring(no.length() - 4);
	}

	/**
	 * Keeps the first three and the last four characters of an ID number, the rest as '*'.
	 */
	public static String encryptIdNo(String idNo) {
		// An 18-character ID keeps 3 and 4 characters with 11 stars in between.
		if (idNo == null || idNo.length() <= 7) {
			return idNo;
		}
		StringBuilder sb = new StringBuilder(idNo.substring(0, 3));
		for (int i = 3; i < idNo.length() - 4; i++) {
			sb.append('*');
		}
		return sb.append(idNo.substring(idNo.length() - 4)).toString();
	}

	/**
	 * "13812345678" gives "138****5678".
	 */
	public static String hidePhoneNo(String phone) {
		if (phone == null || phone.length() < 11) {
			return phone;
		}
		// Always four stars whatever the length, so a longer number loses the rest of its middle
		// too.
		return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
	}

	/**
	 * "13812345678" gives "138 \u00b7\u00b7\u00b7\u00b7 5678".
	 */
	public static String hidePhoneNoWithPodint(String phone) {
		if (phone == null || phone.length() < 11) {
			return phone;
		}
		return phone.substring(0, 3) + " \u00b7\u00b7\u00b7\u00b7 " + phone.substring(phone.length() - 4);
	}

	/**
	 * The first three characters, eleven middle dots and the last four.
	 */
	public static String hideIdNoWithPoint(String idNo) {
		if (idNo == null || idNo.length() <= 7) {
			return idNo;
		}
		return idNo.substring(0, 3) + " \u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7 "
				+ idNo.substring(idNo.length() - 4);
	}

	/**
	 * A mainland mobile number: 11 digits, starting with 13 to 19.
	 */
	public static boolean isMobileNo(String mobileNo) {
		// Unlike isPhone, the second digit must be 3 to 9, so a number starting 12 fails here.
		return mobileNo != null && mobileNo.matches("^1[3-9]\\d{9}$");
	}

	/**
	 * Any 11 digits starting with 1.
	 */
	public static boolean isPhone(String phone) {
		return phone != null && phone.matches("^1\\d{10}$");
	}

	public static boolean isIDCard(String idCard) {
		return idCard != null && VerifyIdCard.verify(idCard);
	}

	/**
	 * A card number of 13 to 19 digits that passes the Luhn check.
	 */
	public static boolean checkCreditCard(String cardNo) {
		// Only 13 to 19 plain digits are checked; spaces or dashes fail.
		if (cardNo == null || !cardNo.matches("^\\d{13,19}$")) {
			return false;
		}
		int sum = 0;
		boolean twice = false;
		// From the right, every second digit is doubled and a result over 9 loses 9 (8 gives 16,
		// counted as 7); "4111111111111111" sums to 30 and passes.
		for (int i = cardNo.length() - 1; i >= 0; i--) {
			int digit = cardNo.charAt(i) - '0';
			if (twice) {
				digit *= 2;
				if (digit > 9) {
					digit -= 9;
				}
			}
			sum += digit;
			twice = !twice;
		}
		return sum % 10 == 0;
	}

	/**
	 * Whether every bit of flag is set in state.
	 */
	public static boolean bitContains(int state, int flag) {
		// A zero flag is contained in every state.
		return (state & flag) == flag;
	}

	/**
	 * The city part of an address: "广东省深圳市南山区" gives "深圳市", "北京市朝阳区" gives "北京市".
	 */
	public static String lefuGetCify(String address) {
		if (TextUtils.isEmpty(address)) {
			return "";
		}
		// Without 省 the search starts at 0; without 市 after it, the rest of the text is returned.
		int start = address.indexOf("省") + 1;
		int end = address.indexOf("市", start);
		return end < 0 ? address.substring(start) : address.substring(start, end + 1);
	}

	public static String getBankNameByCode(String bankCode) {
		// The lookup ignores case; an unknown code, or null, comes back unchanged.
		String name = bankCode == null ? null : BANK_NAMES.get(bankCode.toUpperCase(Locale.US));
		return name == null ? bankCode : name;
	}

	/**
	 * Shows the bank's logo, the drawable named after the code ("icbc" for ICBC), if the app has
	 * one.
	 */
	public static void setBankType(ImageView imageView, String bankCode) {
		if (imageView == null || TextUtils.isEmpty(bankCode)) {
			return;
		}
		Context ctx = imageView.getContext();
		// getIdentifier gives 0 for a missing drawable, and the image is then left as it was.
		int id = ctx.getResources().getIdentifier(bankCode.toLowerCase(Locale.US), "drawable", ctx.getPackageName());
		if (id != 0) {
			imageView.setImageResource(id);
		}
	}

	/**
	 * Shows a credit card's bank logo ("icbc_trade" for ICBC) and the card background, if the app
	 * has them.
	 */
	public static void setBackAndLogo(ImageView logo, LinearLayout background, CreditCardListInfo.CardInfoBean card) {
		if (card == null || TextUtils.isEmpty(card.bankCode)) {
			return;
		}
		Context ctx = logo.getContext();
		int id = ctx.getResources().getIdentifier(card.bankCode.toLowerCase(Locale.US) + "_trade", "drawable", ctx.getPackageName());
		if (id != 0) {
			logo.setImageResource(id);
		}
		// The background is the same red card for every bank.
		int bg = ctx.getResources().getIdentifier("bg_round_card_red", "drawable", ctx.getPackageName());
		if (bg != 0) {
			background.setBackgroundResource(bg);
		}
	}

	/**
	 * The trimmed text of a field.
	 */
	public static String s(TextView view) {
		return view.getText().toString().trim();
	}

	// ---- bytes and hashes ----

	public static byte[] hexString2ByteArray(String hex) {
		if (hex == null) {
			return null;
		}
		// Two characters per byte, "3030" gives {0x30, 0x30}; an odd last character is left out,
		// and a non-hex pair throws NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// Pairs above 7F wrap to negative bytes: "FF" gives -1.
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	public static byte[] toByteArray(String hex) {
		return hexString2ByteArray(hex);
	}

	/**
	 * The ASCII bytes of a response code ("00").
	 */
	public static byte[] getBytes(String text) {
		// Uses the platform charset; for ASCII codes like "00" that is the bytes 0x30 0x30.
		return text == null ? null : text.getBytes();
	}

	/**
	 * Hex to the text it encodes: "3030" gives "00".
	 */
	public static String convertHexToString(String hex) {
		byte[] bytes = hexString2ByteArray(hex);
		return bytes == null ? null : new String(bytes);
	}

	public static String md5(String text) {
		// MD5.encrypt gives upper case; this gives the same digest in lower case, like getFileMd5.
		return MD5.encrypt(text).toLowerCase(Locale.US);
	}

	public static String getFileMd5(File file) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(file);
			try {
				// Read in 8 KB blocks so a large file is never held in memory whole.
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					digest.update(buffer, 0, len);
				}
			} finally {
				in.close();
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : digest.digest()) {
				sb.append(String.format(Locale.US, "%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public static String getFileMD5(File file) {
		return getFileMd5(file);
	}

	// ---- files and images ----

	public static String readData(InputStream in, String charset) throws IOException {
		return new String(readAll(in), charset);
	}

	public static byte[] readFileSdcard(String path) {
		try {
			// A missing or unreadable file gives null.
			return readAll(new FileInputStream(path));
		} catch (IOException e) {
			return null;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		// The stream is closed here whether the read succeeds or not, so callers cannot reuse it.
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	public static void deleteDir(File dir) {
		if (dir == null || !dir.exists()) {
			return;
		}
		// Children go first because a directory must be empty to be deleted; listFiles gives null
		// for a plain file, which is then deleted directly.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteDir(file);
			}
		}
		dir.delete();
	}

	public static String getqrPath(Context context, String fileName) {
		// Only builds the path in the app's files directory; no file is created.
		return new File(context.getFilesDir(), fileName).getAbsolutePath();
	}

	/**
	 * Decodes a picture scaled down to fit width x height.
	 */
	public static Bitmap compressImgResize(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// First pass reads only the size; no pixels are decoded.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Powers of two, doubled while half the picture still reaches the target on either side:
		// 4000x3000 to 800x600 gives 4, decoded as 1000x750.
		while (options.outWidth / (sample * 2) >= width || options.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Writes the bitmap as JPEG to path, lowering the quality until the file is at most maxKb
	 * (minKb is the size below which the quality is not lowered further).
	 */
	public static void compressBmpToFile(Bitmap bitmap, int minKb, int maxKb, String path) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int quality = 100;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		// Sizes count in whole kilobytes. Quality goes 100, 90, ... down to 10 and stops there
		// even if still above maxKb; it is not lowered once the size is at or below minKb.
		while (out.size() / 1024 > maxKb && out.size() / 1024 > minKb && quality > 10) {
			out.reset();
			quality -= 10;
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		try {
			FileOutputStream fos = new FileOutputStream(path);
			fos.write(out.toByteArray());
			fos.close();
		} catch (IOException e) {
			// A failed write is only logged; the caller is not told.
			A.e("compressBmpToFile", e);
		}
	}

	public static float dpToPx(Context context, float dp) {
		// At density 3.0, 10 dp gives 30 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	// ---- app and phone ----

	/** null without a context (InitializationN38 passes the P27 SDK's, unset until a P27 reader was set up). */
	private static PackageInfo packageInfo(Context context) {
		if (context == null) {
			return null;
		}
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static String getAppVersion(Context context) {
		PackageInfo info = packageInfo(context);
		return info == null ? "" : info.versionName;
	}

	public static String getUmengAppVersion(Context context) {
		return getAppVersion(context);
	}

	public static String getUmengAppCode(Context context) {
		PackageInfo info = packageInfo(context);
		return info == null ? "" : String.valueOf(info.versionCode);
	}

	/**
	 * Milliseconds since the app was first installed.
	 */
	public static long compareTime() {
		// Uses the application context; 0 when the package cannot be read.
		PackageInfo info = packageInfo(AppContext.appContext);
		return info == null ? 0 : System.currentTimeMillis() - info.firstInstallTime;
	}

	public static String getIMEI(Context context) {
		// A refused phone permission or any other failure gives "" rather than throwing.
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String id = tm.getDeviceId();
			return id == null ? "" : id;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getMacAddress(Context context) {
		try {
			// Any failure reading the Wi-Fi connection gives "".
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			String mac = wifi.getConnectionInfo().getMacAddress();
			return mac == null ? "" : mac;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getOperator(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null ? "" : tm.getSimOperatorName();
	}

	public static int getPhoneHeiht(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int getPhonewith(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Whether the hosts are to be taken from the new domain (set when the service moved to one).
	 */
	public static boolean checkTransfer() {
		return !TextUtils.isEmpty(AppContext.getNewDomain());
	}

	public static boolean isNetAvail(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean gpsIsOpen(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Either the GPS or the network provider being on counts as open.
		return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}

	/**
	 * Whether the reader of this type is connected: the audio-jack N38 when it was detected, the
	 * Bluetooth readers when their controller says so (the M188 when its callback reported the
	 * link).
	 */
	public static boolean checkBtLink(DevizeType type) {
		if (type == null) {
			return false;
		}
		switch (type) {
			case N38:
				return AppContext.posExist;
			case M35:
			case LD18:
				return AppContext.landiMPOS != null && AppContext.landiMPOS.isConnected();
			case C821:
				return AppContext.controller != null
						&& AppContext.controller.getState() == BluetoothController.STATE_CONNECTED;
			case ME30:
				return AppContext.newLandPos != null && AppContext.newLandPos.isConnected();
			case M188:
				return AppContext.btBbposConnectState;
			case IC:
				return AppContext.AcApi != null && AppContext.AcApi.acI21bIsConnected();
			case DL:
				return AppContext.dlController != null && AppContext.dlController.isConnected();
			case TY:
				return AppContext.lfMposApi != null && AppContext.lfMposApi.TYMposIsConnected();
			case MF:
				return AppContext.mfapi != null && AppContext.mfapi.MfisConnected();
			case Qpos:
				return AppContext.qpos != null && AppContext.qpos.isConnected();
			// Any other type counts as not connected.
			default:
				return false;
		}
	}

	/**
	 * Cancels what the reader of this type is doing (a card wait, a PIN entry); false when there
	 * is no such reader to cancel.
	 */
	public static boolean resetDevice(DevizeType type) {
		if (type == DevizeType.TY && AppContext.lfMposApi != null) {
			AppContext.lfMposApi.TYMposCancelTrade();
			return true;
		}
		if (type == DevizeType.C821 && AppContext.controller != null) {
			AppContext.controller.stop();
			return true;
		}
		if (type == DevizeType.M188 && AppContext.bTbbposCaller != null) {
			AppContext.bTbbposCaller.resetDevices();
			return true;
		}
		if (type == DevizeType.Qpos && AppContext.qpos != null) {
			AppContext.qpos.resetPosStatus();
			return true;
		}
		return false;
	}

	/**
	 * Shows two lines on the C821's display for time seconds.
	 */
	public static void c821Show(String top, String bottom, int time) {
		if (AppContext.controller == null) {
			return;
		}
		// With no C821 controller nothing is shown; errors from the reader are only logged.
		AppContext.controller.terminalShow(0, top, 0, bottom, 0, "", time, new MPOSControllerCallback() {
			@Override
			public void onError(int errNO, String description) {
				A.e("c821Show " + errNO + " " + description);
			}
		});
	}

	/**
	 * The setup of the reader of this device (search, connect, keys and sign-in) over this screen;
	 * null for the audio-jack N38 (set up by its own screen).
	 */
	private static BaseBlueTools readerTools(Activity activity, DevizeInfo info) {
		// The N38 falls to default and gets null, which the callers take as nothing to set up.
		switch (info.devizeType) {
			case M35:
			case LD18:
				return new LandiTools(activity, info);
			case C821:
				return new CenterBtTools(activity, info);
			case ME30:
				return new NewLandTools(activity, info);
			case M188:
				return new BBTools(activity, info);
			case TY:
				return new TyTools(activity, info);
			case MF:
				return new MFTools(activity, info);
			case Qpos:
				return new QpsTools(activity, info);
			case IC:
				return new IcTools(activity, info);
			case DL:
				return new DongLianTools(activity, info);
			default:
				return null;
		}
	}

	/**
	 * Whether the chosen reader is set up (keys loaded, signed in); if not, its setup starts over
	 * the screen (its result arrives as EventBus messages) and the action waits for it. False too
	 * when no reader is chosen.
	 */
	public static boolean IsInitialize(Activity activity, DevizeInfo info) {
		if (info == null) {
			showNotify(activity, activity.getString(R.string.bind_remind));
			return false;
		}
		if (AppContext.isInitSuccess()) {
			return true;
		}
		BaseBlueTools tools = readerTools(activity, info);
		// No tools means the N38, which is treated as ready here.
		if (tools == null) {
			return true;
		}
		tools.connect(true, 0);
		return false;
	}

	/**
	 * Whether the chosen reader is connected; if not, it is connected again (request 200: connect
	 * only) and the action waits for it.
	 */
	public static boolean IsCheck(Activity activity, DevizeInfo info) {
		// Unlike IsInitialize, a missing device gives false without a toast.
		if (info == null) {
			return false;
		}
		if (checkBtLink(info.devizeType)) {
			return true;
		}
		BaseBlueTools tools = readerTools(activity, info);
		if (tools == null) {
			return true;
		}
		tools.connect(true, 200);
		return false;
	}

	/**
	 * Connects the current reader again (request 200: connect only).
	 */
	public static void reConnect(Activity activity) {
		// Always takes the Bluetooth entry of the current type; no entry means nothing is done.
		DevizeInfo info = AppContext.getDevizeInfo(activity, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH);
		BaseBlueTools tools = info == null ? null : readerTools(activity, info);
		if (tools != null) {
			tools.connect(true, 200);
		}
	}

	/**
	 * Closes the link to the current reader (before another one is taken); the results are not
	 * waited for.
	 */
	public static void closeDevice() {
		DevizeType type = AppContext.getCurrDevizeType();
		// The close listeners are empty because the outcome is not waited for; only the current
		// type's link is closed.
		if ((type == DevizeType.M35 || type == DevizeType.LD18) && AppContext.landiMPOS != null) {
			AppContext.landiMPOS.closeDevice(new com.landicorp.mpos.reader.BasicReaderListeners.CloseDeviceListener() {
				@Override
				public void closeSucc() {
				}
			});
		} else if (type == DevizeType.IC && AppContext.AcApi != null) {
			AppContext.AcApi.acI21bCloseDevice(new com.dornenex.pos.listener.CloseDeviceListener() {
				@Override
				public void closeSucc() {
				}
			});
		} else if (type == DevizeType.DL && AppContext.dlController != null) {
			AppContext.dlController.closeDevice(new com.zaldalia.p27.lib.lefu.CloseDeviceListener() {
				@Override
				public void closeSucc() {
				}
			});
		} else if (type == DevizeType.ME30 && AppContext.newLandPos != null) {
			AppContext.newLandPos.closeDevice(new com.newland.controller.Listener.CloseDeviceListener() {
				@Override
				public void result(int errCode) {
				}
			});
		} else if ((type == DevizeType.TY && AppContext.lfMposApi != null) || (type == DevizeType.MF && AppContext.mfapi != null)) {
			// TY and MF share one listener type, so one empty listener serves both.
			com.cylalix.lfmposlib.listener.CloseDeviceListener ignore = new com.cylalix.lfmposlib.listener.CloseDeviceListener() {
				@Override
				public void closeSucc() {
				}

				@Override
				public void onError(int errorCode, String message) {
				}
			};
			if (type == DevizeType.TY) {
				AppContext.lfMposApi.TYMposCloseDevice(ignore);
			} else {
				AppContext.mfapi.MfcloseDevice(ignore);
			}
		} else if (type == DevizeType.Qpos && AppContext.qpos != null) {
			AppContext.qpos.disconnectBT();
		} else if (type == DevizeType.C821 && AppContext.controller != null) {
			AppContext.controller.closeBluetooth();
		} else if (type == DevizeType.M188 && AppContext.bTbbposCaller != null) {
			AppContext.bTbbposCaller.disconnectBTv2();
		}
	}

	public static boolean checkBluetooth() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A phone without Bluetooth has no adapter and counts as off.
		return adapter != null && adapter.isEnabled();
	}

	/**
	 * Whether the operator is a bound customer; a visitor is told to complete the merchant
	 * information first.
	 */
	public static boolean checkIsBindCustomer(Context context) {
		// A visitor, or an operator without a customer number, is refused.
		if ("VISITOR".equals(AppContext.getOperatorType()) || TextUtils.isEmpty(AppContext.getCustomerNo())) {
			showToast(context, "请先完善商户信息");
			return false;
		}
		return true;
	}

	/**
	 * After a trade, opens the perfect-bill page that the bill question answered with.
	 */
	public static void startTradingActivity(Activity activity, PerfectBillBean bill) {
		// Opened by class name with the bill's URL; the trade screen is finished so back does not
		// return to it.
		Intent intent = new Intent().setClassName(activity, "com.rennemex.kdbib.mobile.ui.UIWebShow");
		intent.putExtra("url", bill.getUrl());
		activity.startActivity(intent);
		activity.finish();
	}

	// ---- analytics ----

	public static void figureCount(Context context, String eventId) {
		MobclickAgent.onEvent(context, eventId);
	}

	public static void figureCount(Context context, String eventId, String key, String value) {
		dataCount(context, eventId, key, value);
	}

	public static void dataCount(Context context, String eventId, String key, String value) {
		// Each count carries one key and value.
		Map<String, String> map = new HashMap<String, String>();
		map.put(key, value);
		MobclickAgent.onEvent(context, eventId, map);
	}

	public static void UMengFigureCount(Context context, String eventId, String key, String value) {
		dataCount(context, eventId, key, value);
	}

	/**
	 * The order here is key, value, then the event ID, unlike the other count helpers.
	 */
	public static void UMengDataCount(Context context, String key, String value, String eventId) {
		dataCount(context, eventId, key, value);
	}

	// ---- toasts and dialogs ----

	public static void showToast(final Context context, final String msg) {
		// Posted to the main thread, so it may be called from any thread; a Toast needs a looper
		// thread.
		MAIN.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void showToastLong(final Context context, final String msg) {
		MAIN.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	public static void showNotify(Context context, String msg) {
		showToast(context, msg);
	}

	public static void showNotify(String msg) {
		// Uses the application context, for callers without an activity.
		showToast(AppContext.appContext, msg);
	}

	public static void toastNoNetWork(Context context) {
		showToast(context, "网络不可用，请检查网络设置");
	}

	public static void showNetUnavailable(Context context) {
		toastNoNetWork(context);
	}

	public static void toastNetTimeOut(Context context) {
		showToast(context, "网络连接超时，请稍后重试");
	}

	public static void toastDeviceNotInit(Context context) {
		showToast(context, "刷卡器未初始化，请先初始化");
	}

	/**
	 * Shows the toast for the errors that every request can end in (no network, server failure,
	 * timeout) and tells whether err was one of them.
	 */
	public static boolean showCommonErr(Context context, WSError err) {
		// No error, or any other code, gives false and no toast; the caller shows its own message.
		if (err == null) {
			return false;
		}
		switch (err.getErrCode()) {
			case A.NET_UNAVAILABLE:
				toastNoNetWork(context);
				return true;
			case A.SERVER_ERR:
			case A.FINAL_ERR:
				showToast(context, "服务器异常，请稍后重试");
				return true;
			default:
				return false;
		}
	}

	/**
	 * Shows the progress dialog (one at a time) over the activity.
	 */
	public static void showDialog(Context context) {
		showProgress(context, true);
	}

	public static void showDialogUnCancelable(Context context) {
		showProgress(context, false);
	}

	private static void showProgress(final Context context, final boolean cancelable) {
		// A progress dialog needs an activity window; other contexts and finishing activities get
		// none.
		if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
			return;
		}
		MAIN.post(new Runnable() {
			@Override
			public void run() {
				// The previous dialog is dismissed first, so only one is ever shown.
				dismiss(progressDialog);
				ProgressDialog dialog = new ProgressDialog(context);
				dialog.setMessage("请稍候...");
				dialog.setCancelable(cancelable);
				dialog.setCanceledOnTouchOutside(false);
				progressDialog = dialog;
				dialog.show();
			}
		});
	}

	/**
	 * Closes the progress dialog; may be called from any thread.
	 */
	public static void closeDialog() {
		// Posted like showProgress, so a show and a close from one thread run in that order.
		MAIN.post(new Runnable() {
			@Override
			public void run() {
				dismiss(progressDialog);
				progressDialog = null;
			}
		});
	}

	private static void dismiss(Dialog dialog) {
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception e) {
			A.e("dismiss", e);
		}
	}

	/**
	 * Tells that the location is needed to trade and offers its permission settings.
	 */
	public static void showLocationDialog(final Activity activity) {
		// Not posted, so call it on the main thread; the previous one is dismissed so only one is
		// shown.
		dismiss(locationDialog);
		locationDialog = new AlertDialog.Builder(activity).setMessage("交易需要获取您的位置信息，请开启定位权限")
				.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						// Opens this app's own details page, where its permissions are set.
						intent.setData(android.net.Uri.fromParts("package", activity.getPackageName(), null));
						activity.startActivity(intent);
					}
				}).setNegativeButton("取消", null).create();
		locationDialog.show();
	}

	public static void closeLocationDialog() {
		dismiss(locationDialog);
		locationDialog = null;
	}

	// ---- the dialog of a reader being connected and set up ----

	private static BindMachinesDialog bindMachinesDialog;

	/**
	 * The reader named devName is being connected and set up; no button, it stays until closed.
	 */
	public static void bindMachinesDialogConnecting(Activity activity, String devName) {
		showBindMachinesDialog(new BindMachinesDialog.Builder(activity).setTitle("正在连接设备")
				.setMessage(devName).setHint("请稍候..."));
	}

	/**
	 * The reader named devName is ready.
	 */
	public static void bindMachinesDialogSuc(Activity activity, String devName) {
		showBindMachinesDialog(closable(new BindMachinesDialog.Builder(activity).setTitle("设备连接成功")
				.setMessage(devName)));
	}

	/**
	 * Connecting or setting up the reader with serial number sn failed for reason.
	 */
	public static void bindMachinesDialogCut(Activity activity, String sn, String reason) {
		// An empty sn leaves out the SN line.
		showBindMachinesDialog(closable(new BindMachinesDialog.Builder(activity).setTitle("设备连接失败")
				.setMessage(reason).setHint(TextUtils.isEmpty(sn) ? null : "SN:" + sn)));
	}

	private static BindMachinesDialog.Builder closable(BindMachinesDialog.Builder builder) {
		DialogInterface.OnClickListener close = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				closeBindMachinesDialog();
			}
		};
		// Both the button and the close icon go through closeBindMachinesDialog, so the held
		// reference is cleared too.
		return builder.setPositiveButton("确定", close).setCloseButton(close);
	}

	private static void showBindMachinesDialog(BindMachinesDialog.Builder builder) {
		// At most one of these dialogs is held and shown.
		closeBindMachinesDialog();
		bindMachinesDialog = builder.create();
		bindMachinesDialog.show();
	}

	public static void closeBindMachinesDialog() {
		dismiss(bindMachinesDialog);
		bindMachinesDialog = null;
	}

	/** The current reader (AppContext.getDevName()) is being connected. */
	public static void showConnecting(Activity activity) {
		bindMachinesDialogConnecting(activity, AppContext.getDevName());
	}

	/** The current reader is connected and signed in. */
	public static void showSuc(Activity activity) {
		bindMachinesDialogSuc(activity, AppContext.getDevName());
	}

	/** The current reader (AppContext.getSn()) failed for reason. */
	public static void showFailed(Activity activity, String reason) {
		bindMachinesDialogCut(activity, AppContext.getSn(), reason);
	}

	/** One of the merchant's several readers failed: the reason is not told, only to try again. */
	public static void showFailedMultiple(Activity activity) {
		bindMachinesDialogCut(activity, null, "设备连接失败，请确认设备已开机并重试");
	}

	/**
	 * Asks to turn the location service on and opens its settings.
	 */
	public static void showOpenGPSDialog(final Activity activity) {
		// Not held in a field, so closeLocationDialog and the other close helpers do not reach it.
		new AlertDialog.Builder(activity).setMessage("请打开手机定位服务")
				.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				}).setNegativeButton("取消", null).show();
	}
}
