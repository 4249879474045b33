/*
 * Static helpers shared by the app's screens: they post messages to Handlers, show OK, progress
 * and centred dialogs, reuse a single Toast, and load asset HTML pages into a WebView. Error pages
 * are built by reading error.html through readData and swapping a placeholder for a network or
 * server image, picked by looking the error code up in netErrorCode. The waiting dialog, the
 * DialogSP dialog and the alert dialog each live in one static field, so showing a new one drops
 * the reference to the previous one. The Toast likewise lives in one static field and is reused.
 * Other helpers check the network and external storage, validate phone numbers, unzip archives,
 * read streams and format or prune timestamps.
 */
package com.rennemex.merchantedition.kdbib.mobile.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdb.mobile.dialog.DialogSP;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.db.DBManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * App全局工具类,提供一些常用的方法
  */
@SuppressWarnings("unused")
public class U {


	/**
	 * Codes that isNetError treats as network failures. They are filled in by the static block
	 * below and searched in order.
	 */
	private static int [] netErrorCode = new int [5];

	/**
	 * NET_ERROR (-2) is in netErrorCode, so showErrorPage shows net_error.png for it. SERVER_ERROR
	 * (-7) is not, so it falls through to server_error.png.
	 */
	public static final int FINAL_ERR = 516;
	public static final int NET_ERROR = -2;
	public static final int SERVER_ERROR = -7;
	public static final int NET_UNAVAILABLE = 517;
	public static final int REQ_FLAG_FROM_CAMERA = 769;
	public static final int REQ_FLAG_FROM_PHOTO = 770;
	public static final int REQ_FLAG_APP_UPDATE = 771;
	public static final int JS_CALL_CAMERA = 772;
	public static final int JS_CALL_CAMERA_MASK = 773;
	public static final int JS_CALL_LOCAL_PHOTO = 774;
	public static final int JS_CALL_ES = 775;
	public static final int JS_CALL_APP_UPDATE = 776;
	public static final int JS_CALL_PREVIEW_IMG = 777;
	public static final int JS_CALL_HELP_PAGE = 784;
	public static final int PROGRESS_BAR_SHOW = 785;
	public static final int PROGRESS_BAR_CLOSE = 786;
	public static final int RETN_JS_IMG_RCGNZ_SUCC = 787;
	public static final int RETN_JS_IMG_RCGNZ_FAIL = 788;
	public static final int IMG_PROCESS = 789;
	public static final int WV_SEND_DATA_SUCC = 790;
	public static final int WV_SEND_DATA_FAIL = 791;
	public static final int LSY_SWIP_CARD = 792;
	public static final int ES_GET_ES_PIC_SUCC = 793;
	public static final int ES_DUMP_SIGN_PIC_SUCC = 801;
	public static final int ES_START_TAKE_PICTURE = 802;
	public static final int ES_TAKE_PICTURE_RETURN = 803;
	public static final int ES_COMPRESS_PICTURE_FINISH = 804;
	public static final int ES_SUBMIT_SUCC = 805;
	public static final int ES_SUBMIT_FAIL = 806;
	public static final int LSY_GO_MAIN = 807;
	public static final int QRCODE_DOWN_IMAGE = 808;
	public static final int JS_CALL_ES_PREVIEW = 12401;
	public static final int JS_CALL_GET_ES_IMG = 12402;
	public static final int HANDLE_ERR = 512;
	public static final int SERVER_ERR = 513;
	public static final int ES_GET_ES_PIC_FAIL = 800;
	public static final int ES_DUMP_SIGN_PIC_FAIL = 12817;
	public static final int CONN_TIMEOUT = 514;
	public static final int RECEIVE_MSG_FORMAT_ERR = 515;
	public static final int CLICK_INDEX_COUNTRY = 1;
	/**
	 * Only one DialogSP is tracked at a time. It is volatile because it is written inside a
	 * Runnable on the UI thread and read by showMyDialog on the calling thread.
	 */
	private static volatile DialogSP dialogSP;
	static {
		netErrorCode[0]= -6;
		netErrorCode[1]= -2;
		netErrorCode[2]= -8;
		netErrorCode[3]= -1;
		netErrorCode[4]= -10;
	}


	/**
	 * 隐藏输入法.
	 *
	 * @param activity 当前显示的Activity.
	 */
	public static void hideInputMethod(Activity activity){
		// With no focused view there is no window token to pass, so the method does nothing.
		if (activity.getCurrentFocus() == null) {
			return;
		}
		((InputMethodManager) activity.getSystemService(
				Context.INPUT_METHOD_SERVICE
				)).hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS
						);
	}

	/**
	 * 隐藏输入法(与hideInputMethod相同).
	 *
	 * @param activity 当前显示的Activity.
	 */
	public static void showInputMethod(Activity activity){
		((InputMethodManager) activity.getSystemService(
				Context.INPUT_METHOD_SERVICE
				)).hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS
						);
	}

	/**
	 * 向Handler发送消息.根据消息类型转译消息并加入到Handler的消息队列中.
	 *
	 * @param wsHandler Handler对象.
	 * @param msgType 消息类型.
	 * @param obj 消息结果.
	 */
	static public void sendMsgToHandler(Handler wsHandler, int msgType, Object obj){
		// A null handler drops the message silently. The same rule holds for every
		// sendMsgToHandler overload.
		if(wsHandler != null){
			Message msg = new Message();
			msg.what = msgType;
			msg.obj = obj;
			wsHandler.sendMessage(msg);
		}
	}

	/**
	 * 向Handler发送消息.根据消息类型转译消息并加入到Handler的消息队列中.
	 *
	 * @param wsHandler Handler对象.
	 * @param msgType 消息类型.
	 */
	static public void sendMsgToHandler(Handler wsHandler, int msgType){

		if(wsHandler != null){
			wsHandler.sendEmptyMessage(msgType);
		}


	}

	/**
	 * 向Handler发送消息.根据消息类型转译消息并加入到Handler的消息队列中.
	 *
	 * @param wsHandler Handler对象.
	 * @param msgType 消息类型.
	 * @param message 消息结果对象.
	 */
	static public void sendMsgToHandler(Handler wsHandler, int msgType, int message){

		if(wsHandler != null){
			Message msg = new Message();
			msg.what = msgType;
			msg.arg1 = message;
			wsHandler.sendMessage(msg);
		}
	}

	/**
	 * 向Handler发送消息.根据消息类型转译消息并加入到Handler的消息队列中.
	 *
	 * @param wsHandler Handler对象.
	 * @param msgType 消息类型.
	 * @param message 消息结果对象.
	 * @param delay 延迟时长.
	 */
	static public void sendMsgToHandler(Handler wsHandler, int msgType, int message, long delay){

		if(wsHandler != null){
			Message msg = new Message();
			msg.what = msgType;
			msg.arg1 = message;
			// The delay is in milliseconds, counted from the time this call is made.
			wsHandler.sendMessageDelayed(msg, delay);
		}
	}

	/**
	 * 向Handler发送消息.根据消息类型转译消息并加入到Handler的消息队列中.
	 *
	 * @param handler Handler对象.
	 * @param what 消息类型.
	 * @param arg1 消息结果.
	 * @param message 消息对象.
	 */
	static public void sendMsgToHandler(Handler handler, int what, int arg1,
                                        Object message) {
		if (handler != null) {
			Message msg = new Message();
			msg.what = what;
			msg.arg1 = arg1;
			msg.obj = message;
			handler.sendMessage(msg);
		}
	}


	/**
	 * 显示对话框
	 * @param activity The activity.
	 * @param strRes The string resource ID.
	 */
	static public void showOKDialog(Activity activity, int strRes){
		String msg = activity.getResources().getString(strRes);
		showOKDialog(activity, msg);
	}

	/**
	 * 显示对话框.
	 *
	 * @param activity 显示该对话框的Activity.
	 * @param str 显示信息.
	 */
	static public void showOKDialog(Activity activity, String str){
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
		alertBuilder.setMessage(str);
		alertBuilder.setPositiveButton(
				android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}//end onClick()
				}//end DialogInterface.OnClickListener()
				);
		// Back and outside touches cannot close the dialog, so the only way out is the OK button,
		// which dismisses it.
		alertBuilder.setCancelable(false);
		alertBuilder.create();
		alertBuilder.show();
	}//end showOKDialog()
	/**
	 * 显示欢迎页面
	 */
	public static void showWelcomePage(Activity mActivity,WebView mWebView){
		String html = null;
		try {
			// If the asset cannot be opened, html stays null and the WebView is given null
			// content.
			html = readData(mActivity.getAssets().open("welcome.html"), "UTF-8");
		} catch (IOException e) {
		}
		// The asset base URL lets relative references in the page resolve against the app's assets
		// folder.
		mWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
	}
	/**
	 * 显示错误页面.
	 *
	 * @param activity 显示该页面的Activity.
	 * @param errorCode 错误码.
	 */
	public static void showErrorPage(Activity activity,WebView mWebView, int errorCode){
		String html = null;
		try {
			// If error.html cannot be read, html stays null and the replace calls below throw
			// NullPointerException.
			html = readData(activity.getAssets().open("error.html"), "UTF-8");
		} catch (IOException e) {
		}
		// Example: errorCode -8 is in netErrorCode, so the page shows net_error.png. Code 513 is
		// not, so it shows server_error.png.
		if(isNetError(errorCode)){
			mWebView.loadDataWithBaseURL("file:///android_asset/", html.replace("#Error-Pic#","net_error.png"), "text/html", "utf-8", null);
		}else{
			mWebView.loadDataWithBaseURL("file:///android_asset/", html.replace("#Error-Pic#","server_error.png"), "text/html", "utf-8", null);
		}
	}
	/**
	 * 判断错误是否是网络连接错误
	 * @param errorCode
	 * @return
	 */
	private static boolean isNetError(int errorCode){
		int i=0;
		boolean isNetError=false;
		// This is a linear search that stops at the first match. It returns false once i passes
		// the last index, so no code outside the five listed ever reads past the array.
		while(netErrorCode[i]!=errorCode){
			i++;
			if(i>=netErrorCode.length){
				return isNetError;
			}
		}
		isNetError=true;
		return isNetError;
	}
	/**
	 * 读取文本数据.(仅限于assets目录下).
	 *
	 * @param fis Inputstream对象.
	 * @param codingFormat 编码格式.
	 *
	 * @return 返回String类型.
	 */
	public static  String readData(InputStream fis,String codingFormat){
		String data = null;
		ByteArrayOutputStream baos ;
		byte[] buffer;
		baos= new ByteArrayOutputStream();
		buffer=new byte[1024];
		int realLen;
		try {
			// The stream is copied in 1024-byte chunks until read returns -1, so it works for any
			// length, including an empty stream, which yields "".
			while ((realLen=fis.read(buffer))!=-1) {
				baos.write(buffer, 0, realLen);
			}
			buffer=baos.toByteArray();
			baos.close();
			fis.close();
			// An unknown encoding name throws UnsupportedEncodingException, an IOException, so the
			// method then returns null like any read failure.
			data=new String(buffer,codingFormat);
		} catch (IOException e) {
		}
		return data;
	}


	/**
	 * 判断网络状态.是否可用.
	 *
	 * @param context
	 *
	 * @return true 可用.
	 */
	public static boolean isNetAvailable(Context context) {
		if (context != null) {
			ConnectivityManager connMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// There is no active network when the result is null, for example in airplane mode, so
			// that case reports false, as a null context does.
			NetworkInfo info = connMgr.getActiveNetworkInfo();
			if (info != null) {
				return info.isAvailable();
			}
		}
		return false;
	}

	/**
	 * One Toast is reused, so a new message replaces the visible one instead of queueing behind
	 * it.
	 */
	private static Toast mToast;

	public static void show(Context context, int stringResId, int duration) {
		if (mToast == null) {
			// The duration argument is applied only when the Toast is first created. Later calls
			// reuse the first context and force LENGTH_SHORT.
			mToast = Toast.makeText(context, stringResId, duration);
		} else {
			mToast.setText(stringResId);
			mToast.setDuration(Toast.LENGTH_SHORT);
		}
		mToast.show();
	}

	public static void show(Context context, String msg, int duration) {
		if (mToast == null) {
			mToast = Toast.makeText(context, msg, duration);
		} else {
			mToast.setText(msg);
			mToast.setDuration(Toast.LENGTH_SHORT);
		}
		mToast.show();
	}

	public static void cancelToast() {
		if (mToast != null) {
			mToast.cancel();
		}
	}

	/**
	 * 判断是否存在SDCard.
	 *
	 * @return true --存在
	 */
	public static boolean existSDCard() {
		// Only MEDIA_MOUNTED counts, so storage mounted read-only or absent reports false.
		if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 获取SDCard剩余空间.
	 * @return SDCARD剩余空间大小，单位为MB
	 */
	public static long getSDFreeSize() {
		StatFs sf = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		long blockSize = sf.getBlockSize();
		long freeBlocks = sf.getAvailableBlocks();
		// Both factors are long, so the product does not overflow int. Example: 1,000,000 blocks
		// of 4096 bytes is 4,096,000,000 bytes, which gives 4,000,000 KB and 3906 MB after integer
		// division.
		return (freeBlocks * blockSize) / 1024 / 1024;
	}
	/**
	 * This holds the single waiting dialog. closeDialog nulls it, and getWaitingDialog replaces
	 * it.
	 */
	private static volatile ProgressDialog	waitingDialog;
	/**
	 * 获取进度框
	 * @param activity
	 * @return ProgressDialog
	 */
	private static ProgressDialog getWaitingDialog(final Activity activity){
		// Any existing dialog is cancelled first, so at most one waiting dialog is shown and
		// referenced at a time.
		if(waitingDialog != null){
			closeDialog();
		}

		waitingDialog = new ProgressDialog(activity);
		waitingDialog.setMessage(activity.getString(R.string.waiting));
		waitingDialog.setIndeterminate(false);
		// Back can cancel this dialog by default. showDialogUnCancelable turns that off after this
		// call returns.
		waitingDialog.setCancelable(true);
		waitingDialog.setCanceledOnTouchOutside(false);

		return waitingDialog;
	}

	/**
	 * 显示进度框
	 * @param activity
	 */
	public static void showDialog(final Activity activity){
		// A dialog must be built and shown on the UI thread, so the work is posted there. This
		// lets callers on background threads use it.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				waitingDialog = getWaitingDialog(activity);
				waitingDialog.show();
			}
		});
	}

	/**
	 * 显示进度框 且无法取消
	 * @param activity
	 */
	public static void showDialogUnCancelable(final Activity activity){
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				waitingDialog = getWaitingDialog(activity);
				waitingDialog.setCancelable(false);
				waitingDialog.show();
			}
		});
	}

	/**
	 * 关闭进度框
	 */
	public static synchronized void closeDialog(){
		// closeDialog is synchronized so that two closers cannot both see a non-null dialog and
		// race on cancel. The field is cleared even when the dialog is not showing.
		if(waitingDialog != null){
			if(waitingDialog.isShowing()){
				waitingDialog.cancel();
			}
			waitingDialog = null;
		}
	}

	/**
	 * 显示进度框
	 * @param activity
	 */
	public static void showMyDialog(final Activity activity){
		// The old dialog is closed on the calling thread, and the new one is created later on the
		// UI thread inside the Runnable.
		if(dialogSP != null){
			closeMyDialog();
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialogSP=new DialogSP(activity, R.style.add_dialog);
				dialogSP.setCanceledOnTouchOutside(false);
				dialogSP.show();
			}
		});
	}

	/**
	 * 关闭进度框
	 */
	public static synchronized void closeMyDialog(){
		if(dialogSP != null){
			if(dialogSP.isShowing()){
				dialogSP.cancel();
			}
			dialogSP = null;
		}
	}

	/**
	 * 加载软件版本号
	 *
	 * @return 返回键软件版本号
	 */
	public static String loadVersion(Activity activity) {
		// This default is returned if the package lookup throws.
		String versionName = "1.0.0";
		try {
			PackageInfo packageInfo = activity.getPackageManager()
					.getPackageInfo(activity.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (Exception e) {

		}
		return versionName;
	}

	/**
	 * 手机号码的正则验证
	 * @param mobile
	 */
	public static boolean isMobileNo(String mobile){
		if(TextUtils.isEmpty(mobile))
			return false;
		// The pattern allows an optional "+" with two digits and an optional "-", then 11 digits
		// starting with "1". Example: "10000000000" and "+12-10000000000" match, while
		// "20000000000" does not.
		String pattern="^(\\+?\\d{2}-?)?(1[0-9])\\d{9}$";
		Pattern p=Pattern.compile(pattern);
		Matcher m=p.matcher(mobile);
		return m.matches();
	}

	private static AlertDialog alertDialog;
	/**
	 * 获取居中显示的提示框
	 * @param context
	 * @return AlertDialog
	 */
	public static AlertDialog getalertDialog(final Context context,Handler handler,String msg){
		// The static reference is replaced on every call, so only the newest dialog is held and
		// earlier ones are not dismissed here.
		if(alertDialog != null){
			alertDialog = null;
		}

		alertDialog = new Mydialog(context, R.style.MyDialogs,handler,msg);
		// Back can cancel the dialog, but touching outside it cannot.
		alertDialog.setCancelable(true);
		alertDialog.setCanceledOnTouchOutside(false);

		return alertDialog;
	}



	/**
	 * 输入流转byte数组
	 * @param inputStream
	 * @return
	 */
	public static byte[] streamToBytes(InputStream inputStream){
		try {
			int len;
			byte[] data;

			ByteArrayOutputStream bis = new ByteArrayOutputStream();

			data = new byte[1024];
			// The stream is copied in 1 KB chunks and closed only on success. Any exception
			// returns null rather than a partial array.
			while ((len = inputStream.read(data)) != -1) {
				bis.write(data, 0, len);
			}
			inputStream.close();
			return bis.toByteArray();
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * 解压缩
	 *
	 * @param zipFilePath 压缩文件路径
	 *
	 * @param expandPath 解压缩路径
	 */
	public static void decompress(String zipFilePath, String  expandPath){
		try {
			int len = 0;

			ZipFile zipFile = new ZipFile(zipFilePath);

			Enumeration<? extends ZipEntry> entries = zipFile.entries();

			ZipEntry zipEntry = null;

			// An 8 KB buffer is reused for every entry.
			byte [] buf = new byte [1024 * 8];
			InputStream resourceInputStream = null;

			while(entries.hasMoreElements()){
				zipEntry = (ZipEntry)entries.nextElement();

				// Directory entries are skipped. Their folders are created on demand from each
				// file's parent path below.
				if(zipEntry.isDirectory()){
					continue;
				}

				resourceInputStream = zipFile.getInputStream(zipEntry);

				File file = new File(expandPath, zipEntry.getName());

				// 跳过会解压到目标目录之外的条目
				if(!file.getCanonicalPath().startsWith(new File(expandPath).getCanonicalPath() + File.separator)){
					resourceInputStream.close();
					continue;
				}

				if(!file.getParentFile().exists()){
					file.getParentFile().mkdirs();
				}

				FileOutputStream os = new FileOutputStream(file);

				BufferedOutputStream buffered = new BufferedOutputStream(os);

				while( (len = resourceInputStream.read(buf)) != -1){
					buffered.write(buf, 0, len);
				}
				buffered.close();
				resourceInputStream.close();
			}

			// Any exception ends extraction silently, which can leave the files extracted so far
			// on disk.
			zipFile.close();

		} catch (Exception e) {
		}
	}

	/**
	 * An AlertDialog whose window is centred on screen. Its constructor stores the handler and
	 * message and sets gravity before the dialog is shown.
	 */
	static class Mydialog extends AlertDialog {
		private Context context;

		private Handler handler;
		private String msg;
		protected Mydialog(Context context) {
			super(context);
		}
		protected Mydialog(final Context context, int theme,Handler handler,String msg) {
			super(context);
			this.context=context;
			this.handler=handler;
			this.msg=msg;
			final Window window = getWindow();

			final WindowManager.LayoutParams params = window.getAttributes();
			// The window gravity is set to CENTER in the constructor, so the dialog appears
			// centred when it is shown.
			params.gravity = Gravity.CENTER;
			window.setAttributes(params);

		}
	}

	public static void deleteOneMouthAgoData(DBManager dbManager,String tableName){
		try{
			// 删除数据
			Date date = new Date();
			// Timestamps are passed to the database as "yyyy-MM-dd HH:mm:ss" text in the device's
			// default time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			// Calendar clamps the day when the month is shorter. For example, March 31 becomes the
			// last day of February.
			calendar.add(Calendar.MONTH, -1);
			String 	oneMouthAgoTime = sdf.format(calendar.getTime());
			MeA.i("one mouth ago time"+oneMouthAgoTime);

			dbManager.deleteOldDataByTime(oneMouthAgoTime,tableName);
		}catch (Exception e){
			MeA.e("msg center delete one mouth ago data fail");
		}

	}

	public static String getDateTimeFromMillisecond(Long millisecond) {
		// Auto-unboxing throws NullPointerException for a null argument. Example: 0 formats as
		// "1970-01-01 00:00:00" when the default zone is UTC.
		Date date = new Date(millisecond);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return simpleDateFormat.format(date);
	}



}
