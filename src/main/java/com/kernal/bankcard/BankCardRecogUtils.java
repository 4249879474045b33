/*
 * Wraps a native bank card recognizer and releases its output only after a license check passes.
 * The constructor gathers device identifiers and starts a background time service once per
 * process. getRecogResult and getBankInfo both pick a license text: an external-storage copy when
 * it still agrees with the bundled asset, otherwise the asset. They then verify it either as a
 * project-mode license tied to this app's package name, label and company_name resource, or as a
 * device-bound activation record. startAuthService reports its result asynchronously through the
 * shared static ReturnAuthority, and the device-bound failure paths return that value.
 * intiCopyrightLogo renders a text banner and may record a decoded developer code that intiDevCode
 * later hands back.
 */
package com.kernal.bankcard;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.kernal.bankcard.lisence.CDKey;
import com.kernal.bankcard.lisence.Common;
import com.kernal.bankcard.lisence.DeviceFP;
import com.kernal.bankcard.lisence.ProcedureAuthOperate;
import com.kernal.bankcard.lisence.SqliteHelperUtils;
import com.kernal.bankcard.lisence.TimeService;
import com.kernal.bankcard.lisence.WintoneLSCOperateTools;
import com.kernal.bankcard.lisence.WintoneLSCXMLInformation;
import com.dalbelia.cipher.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import kernal.bankcard.android.BankCardAPI;

public class BankCardRecogUtils {
	private Context context;
	private BankCardAPI api;
	private ResultMessage resultMessage;
	/**
	 * mafr holds the parsed license that is finally chosen, while mafr1 holds the parsed bundled
	 * asset that an external copy is compared against.
	 */
	private ModeAuthFileResult mafr;
	private ModeAuthFileResult mafr1;
	private RecogParameterMessage rpm;
	/**
	 * This is static, so every instance shares it. It starts at -10012 and only the auth service
	 * callback overwrites it. Device-bound failures report it in result[2] or append it to the
	 * message.
	 */
	private static int ReturnAuthority = -10012;
	/**
	 * Each identifier starts as an empty string and is appended with +=, so a null from the system
	 * APIs becomes the text "null" rather than a null reference.
	 */
	private String simId = "", androId = "", deviceId = "";
	/**
	 * Because this intent is static, TimeService is started only by the first instance constructed
	 * while the class stays loaded.
	 */
	private static Intent service = null;
	/**
	 * When true, an external license copy is checked against the bundled asset before use. When
	 * false, an existing external copy is parsed as is.
	 */
	public static boolean isUpdateLSC = true;
	/**
	 * Reads the first stored row of old_lsc. It is the fallback when the original auth file is
	 * absent.
	 */
	private static String query_old_lsc = "select * from old_lsc where _id=1";

	public BankCardRecogUtils(Context context) {
		this.context = context;
		api = new BankCardAPI();
		resultMessage = new ResultMessage();
		mafr = new ModeAuthFileResult();
		mafr1 = new ModeAuthFileResult();
		rpm = new RecogParameterMessage();

		// The device ID and SIM serial calls need the phone-state permission at runtime.
		TelephonyManager telManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		deviceId += telManager.getDeviceId();
		androId += Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		simId += telManager.getSimSerialNumber();
		if (service == null) {
			service = new Intent(context, TimeService.class);
			context.startService(service);
		}
	}

	/**
	 * Returns four slots: [0] the recognizer's return code, [1] and [3] the two 30-character
	 * buffers filled by the recognizer, and [2] an error code. Slots left unset stay null.
	 */
	public String[] getRecogResult(byte[] data, int width, int height,
			int rectTop[], int rectLeft[], int rectRight[], String devcode) {
		char[] numRet = new char[30];
		char[] codeRet = new char[30];
		String[] result = new String[4];
		// Recognition runs before any license work, so result[0] is always filled even when
		// authorization later fails.
		result[0] = String.valueOf(api.RecognizeNV21(data, width, height,
				rectTop, numRet, 30, rectLeft, rectRight, codeRet));

		String licFileStr = readSDCardFile();
		ModeAuthFileOperate modeleFileOperate = new ModeAuthFileOperate();
		// An external copy is re-validated only when it exists and isUpdateLSC is set.
		if (licFileStr != null && isUpdateLSC) {
			mafr = modeleFileOperate.ReadAuthFile(licFileStr);

			mafr1 = modeleFileOperate.ReadAuthFile(readAssetFile(context.getAssets(),
					"ocr/authmode.lsc"));
			// If the bundled asset is project-mode, a difference in closing date, app name,
			// company name, package name, version or devcode deletes the external copy so the
			// asset is used. If the asset is not project-mode, its text replaces the external copy
			// outright.
			if (mafr1.isCheckPRJMode("14")) {
				if (!mafr.prjmode_closingdate[0]
						.equals(mafr1.prjmode_closingdate[0])
						|| !mafr.prjmode_app_name[0]
								.equals(mafr1.prjmode_app_name[0])
						|| !mafr.prjmode_company_name[0]
								.equals(mafr1.prjmode_company_name[0])
						|| !mafr.prjmode_packagename[0]
								.equals(mafr1.prjmode_packagename[0])
						|| !mafr.prjmode_version[0]
								.equals(mafr1.prjmode_version[0])
						|| !mafr.devcode.equals(mafr1.devcode)) {
					File authModeFile = new File(bankCardPath + "authmode.lsc");
					if (authModeFile.exists()) {
						authModeFile.delete();
						licFileStr = null;
						System.out.println("删除项目授权文件");
					}
				}
			} else {
				licFileStr = readAssetFile(context.getAssets(),
						"ocr/authmode.lsc");
			}
		}
		// If the asset is also missing, readAssetFile returns null, and the final else branch
		// reports -10401.
		if (licFileStr == null)
			licFileStr = readAssetFile(context.getAssets(),
					"ocr/authmode.lsc");
		mafr = modeleFileOperate.ReadAuthFile(licFileStr);
		// devTypeAndCodeRet stays 0 unless the license or rpm asks for a device-type check. A
		// nonzero value blocks copying the text but leaves result[2] null.
		int devTypeAndCodeRet = 0;
		if (mafr.isCheckDevType("14")||rpm.isCheckDevType){
			devTypeAndCodeRet = mafr.isAllowDevTypeAndDevCode("14",rpm.devcode);
		}
		// Project-mode authorization compares the license against this app's own package name,
		// label and company name.
		if (licFileStr != null && mafr.isCheckPRJMode("14")) {
			String ProjectString = context.getPackageName();
			PackageManager packMag = context.getPackageManager();
			PackageInfo packinfo = null;
			try {
				packinfo = packMag.getPackageInfo(context.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
			}
			String app_name = packinfo.applicationInfo
					.loadLabel(packMag).toString();

			int companyStr = 0;
			String companyString = "";
			try {
				// getIdentifier returns 0 when no company_name resource exists, and getString(0)
				// then throws NotFoundException. That exception is caught so a built-in fallback
				// name is used instead.
				companyStr = context
						.getResources()
						.getIdentifier(
								"company_name","string",context.getPackageName());
				companyString = context.getResources().getString(companyStr);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
				companyString = "示例公司";
			}
			if (app_name != null && companyString != null) {
				// A return of 0 means the project check passed. Any other value is stored and
				// reported in result[2].
				resultMessage.ReturnAuthority = mafr.isCheckPRJOK("14", devcode,
						ProjectString, app_name, companyString);
				if (resultMessage.ReturnAuthority == 0 && devTypeAndCodeRet == 0) {
					// All 30 slots are joined, including unused ones. trim then strips trailing
					// NUL padding because it removes every char up to U+0020. For example, 16
					// digits followed by 14 '\0' yield the 16-digit string.
					for (int i = 0; i < 30; i++) {
						if (i == 0) {
							result[1] = String.valueOf(numRet[i]);
							result[3] = String.valueOf(codeRet[i]);
						} else {
							result[1] = result[1] + numRet[i];
							result[3] = result[3] + codeRet[i];
						}
					}
					result[1] = result[1].trim();
					result[3] = result[3].trim();
				}
				if(resultMessage.ReturnAuthority!=0)
					result[2] = String.valueOf(resultMessage.ReturnAuthority);

			}
		} else if (licFileStr != null && !licFileStr.equals("")) {
			String localString = new MachineCode().MachineNO("1.0", deviceId,
					androId, simId);
			Common commonCls = new Common();
			String[] str = new String[] { "", "", "", "" };
			String[] str_old_lsc = { "", "", "", "" };
			DeviceFP deviceCls = new DeviceFP();
			TelephonyManager localTelephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			ProcedureAuthOperate po = new ProcedureAuthOperate(context);
			String fileString = po.getOriginalAuthFilePathByProjectType("14");
			String license = commonCls.getSDPath() + "/AndroidWT/bankcard.lsc";
			File file = new File(fileString);
			File licensefile = new File(license);
			boolean bool = false;
			CDKey cdk = new CDKey();
			if (!file.exists() && !licensefile.exists()
					&& licensefile.exists()) {
				bool = false;
			} else if (file.exists()) {
				try {
					str = po.readOriginalAuthFileContent(fileString);
				} catch (Exception e) {
					e.printStackTrace();
				}
				bool = cdk.checkjhm(str[2], localString, str[1]);

				if (deviceCls.deviceid == null
						|| deviceCls.deviceid.equals(" ")
						|| deviceCls.deviceid.equals("null")) {
					if (deviceId.equals(str[3])) {
						deviceCls.deviceid = str[3];
					} else {
						bool = false;
					}
				}
				// If the first pair fails, fields 7 and 8 are tried as a second pair, with field 9
				// as its device ID.
				if (!bool && str.length >= 8) {
					if (str[8] != null && str[7] != null) {
						bool = cdk.checkjhm(str[8], localString,
								str[7]);

					}
					if (deviceCls.deviceid == null
							|| deviceCls.deviceid.equals(" ")
							|| deviceCls.deviceid.equals("null")) {
						if (deviceId.equals(str[9])) {
							deviceCls.deviceid = str[9];
						} else {
							bool = false;
						}
					}
				}
			} else {
				// Without the original auth file, the code looks in the wt.db database. If no
				// old_lsc row is found, it reads a license keyed by the telephony device ID, or by
				// ANDROID_ID when there is none.
				SqliteHelperUtils dbHelperUtils = new SqliteHelperUtils(
						context, "wt.db", 2);
				String lscStr = dbHelperUtils.queryData(query_old_lsc, null);
				if(lscStr==null||lscStr.equals("")){
					System.out.println("读取授权文件");
					TelephonyManager localTelephonyManager1 = (TelephonyManager) context
							.getSystemService(Context.TELEPHONY_SERVICE);

					WintoneLSCXMLInformation wtsi;
					if(localTelephonyManager1.getDeviceId()!=null&&
							!localTelephonyManager1.getDeviceId().equals("")) {
						wtsi = WintoneLSCOperateTools
								.ReadAuthFile(localTelephonyManager1.getDeviceId());
					}else{
						wtsi =
								WintoneLSCOperateTools.ReadAuthFile(Settings.Secure.getString(context.getContentResolver(),
										android.provider.Settings.Secure.ANDROID_ID));
					}
					// A null result leaves bool false, so the call fails with ReturnAuthority.
					if (wtsi != null) {
						boolean bole = cdk.checkjhm(wtsi.anoString,
								localString, wtsi.snoString);
						bool = bole;
						if (deviceCls.deviceid == null
								|| deviceCls.deviceid.equals(" ")
								|| deviceCls.deviceid.equals("null")) {
							deviceCls.deviceid = wtsi.deviceIdString;
						}
					}
				}else{
					try {
						// The stored row is decoded with a fixed key and split on commas. Fields 1
						// and 2 are checked against the machine code. Fewer than three fields
						// throws, and the catch below leaves bool as it stood.
						String lscs = new Common().getSrcPassword(lscStr, "wtversion5_5");
						String[] ss = lscs.split(",");
						str_old_lsc[0] = ss[0];
						str_old_lsc[1] = ss[1];
						str_old_lsc[2] = ss[2];
						bool = cdk.checkjhm(str_old_lsc[2], localString,
								str_old_lsc[1]);
						if (deviceCls.deviceid == null
								|| deviceCls.deviceid.equals(" ")
								|| deviceCls.deviceid.equals("null")) {
							if (deviceId.equals(str[3])) {
								deviceCls.deviceid = str[3];
							} else {
								bool = false;
							}
						}
						if (!bool && str.length >= 8) {
							if (str[8] != null && str[7] != null) {
								bool = cdk.checkjhm(str[8], localString,
										str[7]);
								}
							if (deviceCls.deviceid == null
									|| deviceCls.deviceid.equals(" ")
									|| deviceCls.deviceid.equals("null")) {
								if (deviceId.equals(str[9])) {
									deviceCls.deviceid = str[9];
								} else {
									bool = false;
								}
							}
						}
						// The stored row text is written to the original auth file path, so later
						// calls find that file and take the file-exists branch.
						File dir = new File(Environment
								.getExternalStorageDirectory().toString()
								+ "/dalbelia/");
						if (!dir.exists()) {
							dir.mkdirs();
						}
						FileOutputStream fos = new FileOutputStream(fileString);
						fos.write(lscStr.getBytes());
						fos.close();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
			// In this branch the joined strings are not trimmed, so each keeps all 30 characters.
			if (bool) {
				for (int i = 0; i < 30; i++) {
					if (i == 0) {
						result[1] = String.valueOf(numRet[i]);
						result[3] = String.valueOf(codeRet[i]);
					} else {
						result[1] = result[1] + numRet[i];
						result[3] = result[3] + codeRet[i];
					}
				}
				
				return result;
			} else {
				result[2] = String.valueOf(ReturnAuthority);
			}
		} else {
			// -10401 marks that no license text was found at all, either null or empty.
			result[2] = String.valueOf(-10401);
		}
		return result;
	}

	/**
	 * Sizes the buffer from available() and reads once. The bytes are decoded with the platform
	 * default charset. Any exception, such as a missing asset, yields null.
	 */
	public String readAssetFile(AssetManager assetsManager, String FileName) {
		String Result = null;
		try {
			InputStream is = assetsManager.open(FileName);
			int length = is.available();
			byte[] buf = new byte[length];
			is.read(buf);
			is.close();
			Result = new String(buf);

		} catch (Exception e) {
		}
		return Result;
	}

	private String sn1 = "";
	/**
	 * sn is kept in a field because the check runs later in authConn, once the binding connects.
	 */
	public void startAuthService(String sn) {
		this.sn1 = sn;
		Intent authService = new Intent(context,
				AuthService.class);
        context.bindService(authService, authConn, Context.BIND_AUTO_CREATE);
	}

	private AuthService.authBinder authBinder;
	/**
	 * Each bind is one-shot. onServiceConnected runs the serial check, shows the code in a toast,
	 * and unbinds in finally. The binder cast requires AuthService to run in the same process.
	 */
	public ServiceConnection authConn = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			authBinder = null;
		}
		public void onServiceConnected(ComponentName name, IBinder service) {
			authBinder = (AuthService.authBinder) service;	
			try {
				AuthParameterMessage auth = new AuthParameterMessage();
				auth.sn = sn1;
				// Writing the static field changes the code that later failures of getRecogResult
				// and getBankInfo report, across all instances.
				ReturnAuthority =authBinder.getIDCardAuth(auth);
				if(ReturnAuthority!=0){
					Toast.makeText(context, "ReturnAuthority:"+ReturnAuthority, Toast.LENGTH_SHORT).show();;
				}else{
					Toast.makeText(context, "success", Toast.LENGTH_SHORT).show();;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if (authBinder != null) {
					context.unbindService(authConn);
				}
			}
		}
	};

	/**
	 * Set only when the Base64-decoded devCode passes the project check in intiCopyrightLogo.
	 * intiDevCode reads it.
	 */
	private String decode_devCode = null;
	/**
	 * co is the text baseline in pixels: 51 by default and 43 for English. The bitmap is 846 by 57
	 * with a transparent background. Only the bundled asset license is consulted here.
	 */
	public ImageView intiCopyrightLogo(String devCode,String showString) {
		ImageView imageView = new ImageView(context);
		int wd = 846, hig = 57;
		int co = 51;
		if(showString==null||showString.equals("")) {
			String langage = context.getResources().getConfiguration().locale
					.getLanguage();
			Log.i("TAG", langage);
			if (langage.equals("zh")) {
				showString = "银行卡识别技术由 示例公司 提供";
			} else if (langage.equals("en")) {
				showString = "Copyright © 2015 by Example Corp";
				co = 43;
			} else {
				showString = "Copyright © 2015 by Example Corp";
				
			}
		}
		Bitmap logoBitmap = Bitmap.createBitmap(wd, hig, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(logoBitmap);
		Paint paint = new Paint();
		canvas.drawColor(Color.TRANSPARENT);
		paint.setColor(Color.WHITE);
		paint.setTextSize(57);
		paint.setAntiAlias(true);
		canvas.drawText(showString, 0, co, paint);
		imageView.setImageBitmap(logoBitmap);
		
		ModeAuthFileResult mafr = new ModeAuthFileResult();
		String licFileStr = readAssetFile(context.getAssets(), "ocr/authmode.lsc");
		ModeAuthFileOperate modeleFileOperate = new ModeAuthFileOperate();
		mafr = modeleFileOperate.ReadAuthFile(licFileStr);
		
		if(licFileStr!=null&&mafr.isCheckPRJMode("14")){
			String ProjectString = context.getPackageName();
			PackageManager packMag = context.getPackageManager();
			PackageInfo packinfo = null;
			try {
				packinfo = packMag.getPackageInfo(context.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e1) {
			}
			String app_name = packinfo.applicationInfo.loadLabel(packMag).toString();
			if(app_name==null){
				app_name = "";
			}
			int companyStr = 0;
			String companyString = null;
			try {
				companyStr = context.getResources().getIdentifier("company_name", "string", context.getPackageName());
				companyString = context.getResources().getString(companyStr);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
			
			if(companyString==null){
				companyString = "";
			}
			
			// The raw code passing makes the view VISIBLE. A raw result of -10601 with a passing
			// decoded code makes it INVISIBLE. Any other outcome leaves the ImageView's default
			// visibility.
			if(devCode !=null){
				if(mafr.isCheckPRJOK("14",devCode , ProjectString, app_name, companyString)==0){
					imageView.setVisibility(View.VISIBLE);
				}else if (mafr.isCheckPRJOK("14",devCode , ProjectString, app_name, companyString)==-10601) {
					Base64 base64 = new Base64();
					try {
						decode_devCode = base64.decodeStrFromStr(devCode);
						if(mafr.isCheckPRJOK("14",decode_devCode , ProjectString, app_name, companyString)==0){
							imageView.setVisibility(View.INVISIBLE);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
			}
		}
	
		return imageView;
	}
	
	/**
	 * Returns the decoded code once intiCopyrightLogo has matched it, and otherwise the code
	 * passed in.
	 */
	public String intiDevCode(String devCode) {
		if(decode_devCode!=null){
			return decode_devCode;
		}
		return devCode;
	}
	
	/**
	 * Uses the same license selection and checks as getRecogResult. On success it returns the four
	 * parsed fields. On failure result[0] is "-1" and result[1] is the toast_code text followed by
	 * the error code.
	 */
	public String[] getBankInfo(String devCode,String info) {
		ModeAuthFileResult mafr = new ModeAuthFileResult();
		String licFileStr = readSDCardFile();
		ModeAuthFileOperate modeleFileOperate = new ModeAuthFileOperate();
		if(licFileStr!=null&&isUpdateLSC){
			mafr = modeleFileOperate.ReadAuthFile(licFileStr);
			
			mafr1 = modeleFileOperate.ReadAuthFile(readAssetFile(context.getAssets(), "ocr/authmode.lsc"));
			if(mafr1.isCheckPRJMode("14")){
				if(!mafr.prjmode_closingdate[0].equals(mafr1.prjmode_closingdate[0])||!mafr.prjmode_app_name[0].equals(mafr1.prjmode_app_name[0])||!mafr.prjmode_company_name[0].equals(mafr1.prjmode_company_name[0])||!mafr.prjmode_packagename[0].equals(mafr1.prjmode_packagename[0])||!mafr.prjmode_version[0].equals(mafr1.prjmode_version[0])||!mafr.devcode.equals(mafr1.devcode)){
					File authModeFile = new File(bankCardPath+"authmode.lsc");
					if(authModeFile.exists()){
						authModeFile.delete();
						licFileStr = null;
						System.out.println("删除项目授权文件");
					}
				}
			}else{
				licFileStr = readAssetFile(context.getAssets(), "ocr/authmode.lsc");
			}
		}
		if(licFileStr==null)
			licFileStr = readAssetFile(context.getAssets(), "ocr/authmode.lsc");
		mafr = modeleFileOperate.ReadAuthFile(licFileStr);
		String[] result = new String[4];
		
		if(licFileStr!=null&&mafr.isCheckPRJMode("14")){
			String ProjectString = context.getPackageName();
			PackageManager packMag = context.getPackageManager();
			PackageInfo packinfo = null;
			try {
				packinfo = packMag.getPackageInfo(context.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e1) {
			}
			String app_name = packinfo.applicationInfo.loadLabel(packMag).toString();
			if(app_name==null){
				app_name = "";
			}
			int companyStr = 0;
			String companyString = "";
			try {
				companyStr = context.getResources().getIdentifier("company_name", "string", context.getPackageName());
				companyString = context.getResources().getString(companyStr);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
			// A null devCode or an empty info leaves all four slots null in project mode.
			if(devCode !=null && info!=null&&!info.equals("")){
				int retprj = mafr.isCheckPRJOK("14",devCode , ProjectString, app_name, companyString);
				if(retprj==0){
					result = getString(info);
				}else if (retprj==-10601) {
					Base64 base64 = new Base64();
					try {
						String decodedDevCode = base64.decodeStrFromStr(devCode);
						if(mafr.isCheckPRJOK("14",decodedDevCode , ProjectString, app_name, companyString)==0){
							result = getString(info);
						}else{
							result[0] = "-1";
							// The appended number is retprj, which is always -10601 here, not the
							// decoded check's result.
							result[1] = context.getResources().getString(context.getResources().getIdentifier("toast_code", "string", context.getPackageName()))+retprj;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}else {
					result[0] = "-1";
					result[1] = context.getResources().getString(context.getResources().getIdentifier("toast_code", "string", context.getPackageName()))+retprj;
				}
			}
		}else if (licFileStr != null && !licFileStr.equals("")) {
			String localString = new MachineCode().MachineNO("1.0", deviceId, androId, simId);
			Common commonCls = new Common();
			String[] str = {"","","",""};
			String[] str_old_lsc = {"","","",""};
			DeviceFP deviceCls = new DeviceFP();
			TelephonyManager localTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			ProcedureAuthOperate po = new ProcedureAuthOperate(context);
			String fileString = po.getOriginalAuthFilePathByProjectType("14");
			String license = commonCls.getSDPath() + "/AndroidWT/bankcard.lsc";
			File file = new File(fileString);
			File licensefile = new File(license);
			boolean bool = false;
			CDKey cdk = new CDKey();
			if (!file.exists() && !licensefile.exists() && licensefile.exists()) {
				bool = false;
			}else if (file.exists()) {
				try {
					str = po.readOriginalAuthFileContent(fileString);
				} catch (Exception e) {
					e.printStackTrace();
				}
				bool = cdk.checkjhm(str[2], localString, str[1]);

				if (deviceCls.deviceid == null || deviceCls.deviceid.equals(" ")|| deviceCls.deviceid.equals("null")) {
					if (deviceId.equals(str[3])) {
						deviceCls.deviceid = str[3];
					} else {
						bool = false;
					}
				}
				if (!bool && str.length >= 8) {
					if (str[8] != null && str[7] != null) {
						bool = cdk.checkjhm(str[8], localString, str[7]);
					}
					if (deviceCls.deviceid == null || deviceCls.deviceid.equals(" ") || deviceCls.deviceid.equals("null")) {
						if (deviceId.equals(str[9])) {
							deviceCls.deviceid = str[9];
						} else {
							bool = false;
						}
					}
				}
			}else {
				SqliteHelperUtils dbHelperUtils = new SqliteHelperUtils(context, "wt.db", 2);
				String lscStr = dbHelperUtils.queryData(query_old_lsc, null);
				if(lscStr==null||lscStr.equals("")){
					System.out.println("读取授权文件");
					TelephonyManager localTelephonyManager1 = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					WintoneLSCXMLInformation wtsi;
					if(localTelephonyManager1.getDeviceId()!=null&&
							!localTelephonyManager1.getDeviceId().equals("")) {
						wtsi = WintoneLSCOperateTools
								.ReadAuthFile(localTelephonyManager1.getDeviceId());
					}else{
						wtsi =
								WintoneLSCOperateTools.ReadAuthFile(Settings.Secure.getString(context.getContentResolver(),
										android.provider.Settings.Secure.ANDROID_ID));
					}
					if (wtsi != null) {
						bool = cdk.checkjhm(wtsi.anoString, localString, wtsi.snoString);
						if (deviceCls.deviceid == null || deviceCls.deviceid.equals(" ")|| deviceCls.deviceid.equals("null")) {
							deviceCls.deviceid = wtsi.deviceIdString;
						}
					}
				}else{
					try {
						String lscs = new Common().getSrcPassword(lscStr, "wtversion5_5");
						String[] ss = lscs.split(",");
						str_old_lsc[0] = ss[0];
						str_old_lsc[1] = ss[1];
						str_old_lsc[2] = ss[2];
						bool = cdk.checkjhm(str_old_lsc[2], localString, str_old_lsc[1]);

						if (deviceCls.deviceid == null || deviceCls.deviceid.equals(" ")|| deviceCls.deviceid.equals("null")) {
							if (deviceId.equals(str[3])) {
								deviceCls.deviceid = str[3];
							} else {
								bool = false;
							}
						}
						if (!bool && str.length >= 8) {
							if (str[8] != null && str[7] != null) {
								bool = cdk.checkjhm(str[8], localString,str[7]);
							}
							if (deviceCls.deviceid == null || deviceCls.deviceid.equals(" ")|| deviceCls.deviceid.equals("null")) {
								if (deviceId.equals(str[9])) {
									deviceCls.deviceid = str[9];
								} else {
									bool = false;
								}
							}
						}
						File dir = new File(Environment.getExternalStorageDirectory().toString() + "/dalbelia/");
						if (!dir.exists()) {
							dir.mkdirs();
						}
						FileOutputStream fos = new FileOutputStream(fileString);
						fos.write(lscStr.getBytes());
						fos.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			}
			// Device-bound failure appends the shared ReturnAuthority, for example the toast_code
			// text followed by -10012 if no auth callback has run.
			if (bool) {
				result = getString(info);
			}else {
				result[0] = "-1";
				result[1] = context.getResources().getString(context.getResources().getIdentifier("toast_code", "string", context.getPackageName()))+String.valueOf(ReturnAuthority);
			}
		}else {
			result[0] = "-1";
			result[1] = context.getResources().getString(context.getResources().getIdentifier("toast_code", "string", context.getPackageName()))+String.valueOf(-10401);
		}
		return result;
	}

	// Splits the '$'-separated bank info into its four fields
	private String[] getString(String info) {
		// Slot n takes the text between the (n+1)th and (n+2)th '$', with the first field starting
		// at index 1. For "$A1$B2$C3$D4$", the '$' signs at 0, 3, 6, 9 and 12 give A1, B2, C3 and
		// D4. Slots that are never reached stay null.
		String[] result = new String[4];
		BankCardAPI bankAPI = new BankCardAPI();
		StringBuffer bankstr = new StringBuffer(bankAPI.GetBankInfo(info));
		int j = 0;
		int k = 0;
		for (int i = 0; i < bankstr.length(); i++) {
			if (bankstr.charAt(i) == '$') {
				if (++j == 2) {
					result[0] = bankstr.substring(1, i);
					k = i + 1;
				} else if (j == 3) {
					result[1] = bankstr.substring(k, i);
					k = i + 1;
				} else if (j == 4) {
					result[2] = bankstr.substring(k, i);
					k = i + 1;
				} else if (j == 5) {
					result[3] = bankstr.substring(k, i);
				}
			}
		}
		return result;
	}
	
	/**
	 * These initializers run before the constructor body. The paths come from getSDPath.
	 */
	private Common commonCls = new Common();
	private String rootPath = commonCls.getSDPath() + "/AndroidWT/";
	private String bankCardPath = commonCls.getSDPath() + "/AndroidWT/BankCard/";
	/**
	 * Creates both directories if needed. Returns null when the external authmode.lsc is absent or
	 * any read fails.
	 */
	private String readSDCardFile() {
		String Result = null;
		try {
			File fileP = new File(rootPath);
			if(!fileP.exists()){
				fileP.mkdirs();
			}
			File fileC = new File(bankCardPath);
			if(!fileC.exists()){
				fileC.mkdirs();
			}
			File file = new File(bankCardPath+"authmode.lsc");
			if(!file.exists()){
				return Result;
			}
			FileInputStream fis = new FileInputStream(bankCardPath+"authmode.lsc");
			int length = fis.available();
			byte[] bb = new byte[length];
			fis.read(bb);
			fis.close();
			Result = new String(bb);
		} catch (Exception e) {

		}
		return Result;
	}
}
