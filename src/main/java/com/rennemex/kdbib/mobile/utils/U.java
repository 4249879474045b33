/*
 * Static helpers shared by Android screens: integer result codes, Handler message senders, toasts
 * and dialogs, HTML asset pages for a WebView, stream and zip reading, network and storage checks,
 * phone-number matching and pruning of month-old records. State lives in static fields: one reused
 * Toast, and at most one tracked waiting dialog, one DialogSP dialog and one AlertDialog at a
 * time. Callers therefore pair showDialog with closeDialog and showMyDialog with closeMyDialog.
 * Showing a dialog is posted to the activity's UI thread, while the close methods are synchronized
 * and run on the calling thread. showWelcomePage and showErrorPage read an asset through readData
 * and hand the text to the WebView.
 */
package com.rennemex.kdbib.mobile.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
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

import com.rennemex.merchantedition.kdb.mobile.dialog.DialogSP;
import com.rennemex.kdbib.A;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.db.DBManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class U {
    /**
     * Many success and failure codes form pairs with the same magnitude and opposite sign, e.g.
     * LOAD_DATA_SUCCESS 900 and LOAD_DATA_FAILED -900. Values are not unique across the class
     * (FIND_DEVICE_FINISH and JUST_RECONN_DEV are both 200, GET_BACH_NO and SET_BACH_NO both 0),
     * so a receiver can tell such codes apart only by context, and one switch cannot list two
     * equal constants as separate cases.
     */
    public static final int DEVICE_NOT_CONNECT = 600; // 设备没有连接
    public static final int FIND_DEVICE_INFO_SUCCESS = 1900;
    public static final int MY_PERMISSIONS_REQUEST_CALL_CAMER = 1;
    public static final int MY_PERMISSIONS_REQUEST_CALL_SD = 2;
    public static final int MY_PERMISSIONS_REQUEST_READ_PHONE = 3;
    public static final int GET_SN_FAILED = 818;
    public static final int GET_SN_SUCCESS = 817;
    public static final int YUN_PIAO_SCANING_ER = 819;  //刷卡异常
    public static final int QRCODE_DOWN_IMAGE = 808;
    public static final int QRCODE_SCAN = 809;
    public static final int USER_INVITE_PYQ = 821; //分享朋友圈
    public static final int USER_INVITE_WX = 820; //分享微信好友
    public static final int USER_INVITE_QQ = 822; //分享QQ好友
    public static final int USER_INVITE_WB = 834; //分享微博
    public static final int USER_INVITE_LOOK = 838; //查看详情
    public static final int USER_INVITE_FREE = 825;
    public static final int USER_INVITE_BUY = 832;
    public static final int USER_INVITE_FACE_TO_FACE = 835;
    public static final int USER_INVITE_MY_RED_PACKET = 836;
    public static final int USER_INVITE_OUT_TIME_LOGIN = 837;
    public static final int USER_INVITE_COMPLETE = 839;
    public static final int USER_INVITE_TRADE = 833;
    /**
     * 主界面
     */
    public static final int MAIN_LOAD_SUC_DELAYED = 920;
    public static final int MAIN_LOAD_SUC = 921;
    public static final int MAIN_POS_TRA = 1024;
    public static final int MAIN_EWM_TRA = 1025;
    public static final int MAIN_NFC_TRA = 1026;
    public static final int MAIN_NEWS_CENTER = 1027;
    public static final int MAIN_TRA_MANAGE = 1028;
    public static final int MAIN_CARD_ONLINE = 1029;
    public static final int MAIN_TRANSFER_ACCOUNTS = 1031;
    public static final int MAIN_BALANCE = 1032;
    public static final int MAIN_ADD_CARD = 1033;
    public static final int MAIN_TOP_AD = 1040;
    public static final int MAIN_PARTNER = 1043;
    public static final int MAIN_PLAN_THREE_END = 1044;
    public static final int MAIN_WITHDRAW = 1045;
    public static final int MAIN_FACE = 1046;
    /**
     * 查询设备
     */
    public static final int FIND_DEVICE_FINISH = 200;
    /**
     * 打开设备
     */
    public static final int OPEN_DEVICE_SUCCESS = 300;
    public static final int USER_INVITE_BINDCARD = 840;
    public static final int NEXT_STEP_SUCCESS = 400;
    public static final int USER_INVITE_RECOMMEND = 841;
    public static final int WEB_VIEW_MESSAGE = 838;
    /**
     * 绑定设备
     */
    public static final int BIND_DEVICE_SUCCESS = 500;
    public static final int USER__COMPLETE_USERINFO = 848;
    public static final int FINAL_ERR = 516;// 错误的错误码
    /**
     * 登出
     */
    public static final int LOG_OUT_PROCESS = 700;

    public static final int LOAD_MORE_FAILED = -600;
    public static final int LOAD_MORE_ORDER_SUCCESS = 1300;
    public static final int LOAD_MORE_CASH_HISTORY_SUCCESS = 1600;
    public static final int LOAD_DATA_FAILED = -900;
    public static final int LOAD_DATA_SUCCESS = 900;
    public static final int LOAD_MORE_SUCCESS = 600;
    public static final int LOAD_TRADE_ORDER_SUCCESS = 1100;
    public static final int LOAD_TRADE_ORDER_FAILED = -1100;
    public static final int CHECK_BALANCE_SUCCESS = 1200;
    public static final int CHECK_BALANCE_FAILED = -1200;
    public static final int GET_BACH_NO = 0;
    public static final int GET_USER_SN = 1;
    public static final int SET_BACH_NO = 0;
    public static final int SET_STREAM_NO = 1;
    public static final int SIGN_IN_SUCCESS = 2;
    public static final int UPDATE_ARGS_SUCCESS = 1;
    public static final int UPDATE_ARGS_FAILED = -1;
    public static final int JUST_RECONN_DEV = 200;
    public static final int LOAD_CARD_FAILED = -1000;
    public static final int LOAD_CARD_SUCCESS = 1000;
    public static final int OPERATE_SUCCESS = 100;
    public static final int OPERATE_FAILED = -100;
    public static final int SIGN_IN_FAILED = -2;
    public static final int NEXT_STEP_FAILED = -400;
    public static final int BIND_DEVICE_FAILED = -500;
    // 请求网络失败
    public static final int NET_ERROR = -2;
    // 服务器端失败
    public static final int SERVER_ERROR = -7;
    // 业务处理失败
    public static final int HANDLE_ERR = 512;
    public static final int SERVER_ERR = 513;
    public static final int OPEN_DEVICE_FAILED = -300;
    public static final int NET_UNAVAILABLE = 517;
    public static final int FIND_DEVICE_FAILED = -100;
    // 获取图片地址错误
    public static final int GET_IMAGE_PATH_FAILED = -2000;
    public static final int GET_IMAGE_PATH_SUCCESS = 2000;
    public static final int GET_CASH_DETAIL_FAILED = -1700;
    public static final int GET_CASH_DETAIL_SUCCESS = 1700;
    public static final int LOG_OUT_SUCCESS = 800;
    public static final int GET_CASH_HISTORY_FAILED = -1500;
    public static final int GET_CASH_HISTORY_SUCCESS = 1500;
    public static final int SIGN_IN_FAILED_NEED_MK = -3;
    public static final int LOG_OUT_FAILED = -800;
    public static final int GET_CARD_LIST_SUCCESS = 2100;
    // 获取credit card list列表失败
    public static final int GET_CARD_LIST_FAILED = -2100;
    public static final int GET_TRADE_DETAIL_FAILED = -1400;
    public static final int GET_TRADE_DETAIL_SUCCESS = 1400;
    public static final int TRADE_MANAGE_NO_NET = 1800;
    public static final int GET_REPAY_HISTORY_SUCCESS = 2200;
    public static final int GET_CREDITCARD_INFO_FAILED = -2300;
    public static final int GET_CREDITCARD_INFO_SUCCESS = 2300;
    public static final int GET_REPAY_HISTORY_FAILED = -2200;
    public static final int MYCREDIT_DELETE_CARD_SUCCESS = 2600;
    public static final int MYCREDIT_GET_CARD_LIST_FAILED = -2400;
    public static final int MYCREDIT_GET_CARD_LIST_SUCCESS = 2400;
    public static final int CREDIT_REQUEST_ACTIVITY_CARD_DATA_SUCCESS = 3000;
    public static final int MAIN_CLOSE_NOTIC = 1042;
    public static final int CREDIT_REQUEST_ACTIVITY_SEARCH_DATA_FAILED = -3100;
    public static final int CREDIT_REQUEST_ACTIVITY_SEARCH_DATA_SUCCESS = 3100;
    public static final int CREDIT_REQUEST_ACTIVITY_DETAIL_DATA_FAILED = -3200;
    public static final int MYCREDIT_START_CARD_RE_FAILED = -2900;
    public static final int MYCREDIT_START_CARD_RE_SUCCESS = 2900;
    public static final int CREDIT_REQUEST_ACTIVITY_CARD_DATA_FAILED = -3000;
    public static final int MYCREDIT_CLOSE_CARD_RE_FAILED = -2800;
    public static final int MYCREDIT_CLOSE_CARD_RE_SUCCESS = 2800;
    public static final int MAIN_CREDITCARD = 1030;
    /**
     * Codes that isNetError treats as network failures, filled once by the static block below;
     * every other code counts as a server failure.
     */
    private static int[] netErrorCode = new int[5];
    public static final int CREDIT_REQUEST_ACTIVITY_DETAIL_ALERT_SUCCESS = 3300;
    public static final int CREDIT_REQUEST_ACTIVITY_DETAIL_ALERT_FAILED = -3300;
    public static final int MAIN_BUTTOM_AD = 1041;
    public static final int CREDIT_REQUEST_ACTIVITY_DETAIL_DATA_SUCCESS = 3200;
    static {
        // NET_ERROR (-2) is in the list but SERVER_ERROR (-7) is not, so showErrorPage picks the
        // network image for -2 and the server image for -7.
        netErrorCode[0] = -6;
        netErrorCode[1] = -2;
        netErrorCode[2] = -8;
        netErrorCode[3] = -1;
        netErrorCode[4] = -10;
    }

    /**
     * One Toast shared by both show overloads and cancelToast. It is built with the Context and
     * duration of the first call, and later calls only change its text and length, so successive
     * messages reuse the same toast object rather than creating new ones.
     */
    private static Toast mToast;

    /**
     * 输入法撤销
     *
     * @param activity
     */
    public static void hideInputMethod(Activity activity) {
        // The window token comes from the focused view; with no focused view there is nothing to
        // hide, and the early return avoids dereferencing null.
        if (activity.getCurrentFocus() == null) {
            return;
        }
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /***
     * 与 hideInputMethod 相同，隐藏输入法
     */
    public static void showInputMethod(Activity activity) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 向 Handler 发送消息
     */
    public static void sendMsgToHandler(Handler handler, int what, Object data) {
        // A null handler drops the message silently; every sendMsgToHandler overload here applies
        // the same null check.
        if (handler != null) {
            Message msg = new Message();
            msg.what = what;
            msg.obj = data;
            handler.sendMessage(msg);
        }
    }

    /**
     * Sends only the what code; arg1 and obj keep their defaults (0 and null).
     */
    public static void sendMsgToHandler(Handler handler, int what) {
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }

    public static void sendMsgToHandler(Handler handler, int what, int indicator) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = what;
            msg.arg1 = indicator;
            handler.sendMessage(msg);
        }
    }

    /**
     * The delay goes straight to sendMessageDelayed, which measures it in milliseconds, so 2000
     * means two seconds.
     */
    public static void sendMsgToHandler(Handler handler, int what, int indicator, long delaySeconds) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = what;
            msg.arg1 = indicator;
            handler.sendMessageDelayed(msg, delaySeconds);
        }
    }

    public static void sendMsgToHandler(Handler handler, int what, int arg1, Object obj) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = what;
            msg.arg1 = arg1;
            msg.obj = obj;
            handler.sendMessage(msg);
        }
    }

    /**
     * Resolves the string resource and delegates to the String overload, so both produce the same
     * dialog.
     */
    public static void showOKDialog(Activity activity, int messageResId) {
        Resources resource = activity.getResources();
        String str = resource.getString(messageResId);
        showOKDialog(activity, str);
    }

    public static void showOKDialog(Activity activity, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Not cancelable: the back key and outside touches leave it open, and only the OK button,
        // whose listener dismisses it, closes it.
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    public static void showWelcomePage(Activity activity, WebView webView) {

        InputStream is = null;
        String content = null;
        try {
            is = activity.getAssets().open("welcome.html");
            // readData returns null on a read failure; that null then goes to the WebView as the
            // page content.
            content = U.readData(is, "UTF-8");
        } catch (IOException e) {

        }

        // Using the assets folder as base URL lets relative references in the page, such as image
        // files, resolve inside the APK's assets.
        webView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "utf-8", null);
    }

    public static void showErrorPage(Activity activity, WebView webView, int error) {
        InputStream is = null;

        String content = null;
        try {
            is = activity.getAssets().open("error.html");
            content = U.readData(is, "UTF-8");
        } catch (IOException e) {

        }

        // The page holds the placeholder #Error-Pic#, replaced by an image name: error -2 is in
        // netErrorCode and gives net_error.png, while error -7 is not and gives server_error.png.
        if (isNetError(error)) {
            content = content.replace("#Error-Pic#", "net_error.png");
        } else {
            // server error
            content = content.replace("#Error-Pic#", "server_error.png");
        }

        webView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "utf-8", null);
    }

    /**
     * Linear scan over the five codes; it returns true on the first match and false when none
     * match.
     */
    private static boolean isNetError(int error) {
        boolean isNet = false;
        for (int i = 0; i < netErrorCode.length; i++) {
            if (netErrorCode[i] == error) {
                isNet = true;
                break;
            }
        }
        return isNet;
    }

    /**
     * Reads the stream to its end in 1 KB chunks into memory, then decodes all bytes at once with
     * the given charset, so a multibyte character split across chunks still decodes correctly.
     * Returns null if reading or decoding throws an IOException.
     */
    public static String readData(InputStream inSream, String charsetName) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        try {
            while ((len = inSream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
            byte[] data = outStream.toByteArray();
            // Both streams are closed after a successful read, so callers don't close the input
            // stream themselves on that path.
            outStream.close();
            inSream.close();
            return new String(data, charsetName);
        } catch (IOException e) {

        }

        return null;
    }

    /**
     * Returns false when the context is null or there is no active network; otherwise it reports
     * whether the active network is available.
     */
    public static boolean isNetAvailable(Context context) {
        boolean available = false;
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = manager.getActiveNetworkInfo();
            if (network != null) {
                available = network.isAvailable();
            }
        }

        return available;
    }

    /**
     * Builds the shared toast on first use; later calls reuse it with the new string resource,
     * then show it.
     */
    public static void show(Context context, int resId, int duration) {
        if (mToast == null) {
            mToast = Toast.makeText(context, resId, duration);
        } else {
            mToast.setText(resId);
            mToast.setDuration(Toast.LENGTH_SHORT);
        }
        mToast.show();
    }

    public static void show(Context context, String text, int duration) {
        if (mToast == null) {
            mToast = Toast.makeText(context, text, duration);
        } else {
            mToast.setText(text);
            mToast.setDuration(Toast.LENGTH_SHORT);
        }

        mToast.show();
    }

    /**
     * Hides the toast if one exists; the object stays in mToast and the next show call reuses it.
     */
    public static void cancelToast() {
        if (mToast != null) {
            mToast.cancel();
        }
    }

    /**
     * 检查SD卡是否存在
     */
    public static boolean existSDCard() {
        // Only the exact mounted state counts; states such as read-only mounted are different
        // strings and give false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 获取SD卡剩余容量
     */
    public static long getSDFreeSize() {
        // 取得SD卡文件路径
        File path = Environment.getExternalStorageDirectory();
        // Free space is available blocks times block size, in whole MB with integer division:
        // 262144 blocks of 4096 bytes is 1073741824 bytes, which gives 1024, and anything under 1
        // MB gives 0.
        StatFs sf = new StatFs(path.getPath());
        // 获取单个数据块的大小(Byte)
        long blockSize = sf.getBlockSize();
        // 空闲的数据块的数量
        long freeBlocks = sf.getAvailableBlocks();
        // 返回MB
        return freeBlocks * blockSize / 1024 / 1024;

    }

    // 显示等待框
    private static volatile ProgressDialog waitingDialog;
    /**
     * The one DialogSP instance tracked by showMyDialog and closeMyDialog; volatile so a close on
     * another thread sees the value set by the UI-thread runnable.
     */
    private static volatile DialogSP dialogSP;
    /**
     * The last dialog built by getalertDialog; only this reference is kept.
     */
    private static AlertDialog alertDialog;

    /**
     * Each call closes the dialog still open from an earlier call, then builds a new one, so
     * closeDialog always finds the one that is showing.
     */
    private static ProgressDialog getWaitingDialog(Activity act) {
        if (waitingDialog != null) {
            closeDialog();
        }
        waitingDialog = new ProgressDialog(act);
        waitingDialog.setMessage(act.getString(R.string.waiting));
        waitingDialog.setIndeterminate(false);
        // Back key may cancel by default; showDialogUnCancelable switches this off after the
        // dialog is built.
        waitingDialog.setCancelable(true);
        waitingDialog.setCanceledOnTouchOutside(false);
        return waitingDialog;
    }

    /**
     * Dialogs must be built and shown on the UI thread, so the work is posted through
     * runOnUiThread and this method may be called from any thread.
     */
    public static void showDialog(final Activity act) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                waitingDialog = getWaitingDialog(act);
                waitingDialog.show();
            }

        });
    }

    public static void showDialogUnCancelable(final Activity act) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                waitingDialog = getWaitingDialog(act);
                // Overrides the cancelable default from getWaitingDialog before showing, so only
                // closeDialog can remove this dialog.
                waitingDialog.setCancelable(false);
                waitingDialog.show();
            }

        });
    }

    /**
     * Cancels only if the dialog is still showing, then clears the field so a second call, or one
     * made when no dialog was shown, does nothing.
     */
    public static synchronized void closeDialog() {
        if (waitingDialog != null) {
            if (waitingDialog.isShowing())
                waitingDialog.cancel();
            waitingDialog = null;
        }
    }

    // 显示自定义对话框
    public static void showMyDialog(final Activity act) {
        // The old dialog is closed before the new one exists. A closeMyDialog arriving before the
        // posted runnable runs finds nothing to close.
        if (dialogSP != null) {
            closeMyDialog();
        }
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The new dialog is built inside the UI-thread runnable, so dialogSP stays null
                // until that runnable runs.
                dialogSP = new DialogSP(act, R.style.add_dialog);
                dialogSP.setCanceledOnTouchOutside(false);
                dialogSP.show();
            }
        });
    }

    /**
     * Same pattern as closeDialog: cancel if showing, then clear the field so repeated calls are
     * harmless.
     */
    public static synchronized void closeMyDialog() {
        if (dialogSP != null) {
            if (dialogSP.isShowing())
                dialogSP.cancel();
            dialogSP = null;
        }
    }

    /**
     * 获取app版本号
     */
    public static String loadVersion(Activity act) {
        // Fallback returned when the package lookup throws.
        String version = "1.0.0";
        try {
            PackageManager packageManager = act.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(act.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (Exception e) {
        }
        return version;
    }

    public static boolean isMobileNo(String mobileNo) {
        if (TextUtils.isEmpty(mobileNo)) {
            return false;
        }
        // Optional prefix of "+", two digits and "-", then an 11-digit number starting with 1:
        // "13800000000" and "+86-13800000000" match, "23800000000" and a 10-digit "1380000000" do
        // not.
        String regex = "^(\\+?\\d{2}-?)?(1[0-9])\\d{9}$";

        return Pattern.compile(regex).matcher(mobileNo).matches();
    }


    /**
     * Replaces the stored reference without dismissing the earlier dialog, and returns the new
     * dialog unshown, so the caller calls show.
     */
    public static android.app.AlertDialog getalertDialog(Context context, Handler handler, String msg) {
        if (alertDialog != null) {
            alertDialog = null;
        }
        alertDialog = new Mydialog(context, R.style.MyDialogs, handler, msg);
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    /**
     * AlertDialog that keeps the caller's context, handler and message and centers its window.
     */
    static class Mydialog extends AlertDialog {
        private Context context;
        private Handler handler;
        private String msg;

        protected Mydialog(Context context) {

            super(context);
        }

        protected Mydialog(Context context, int theme, Handler handler, String msg) {
            super(context);
            this.context = context;
            this.handler = handler;
            this.msg = msg;
            Window window = getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            // Center gravity places the dialog window in the middle of the screen.
            params.gravity = Gravity.CENTER;
            window.setAttributes(params);
        }
    }

    /**
     * Reads the whole stream into a byte array in 1 KB chunks and closes the stream; returns null
     * if anything throws.
     */
    public static byte[] streamToBytes(InputStream is) {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int len = 0;
            while ((len = is.read(b)) != -1) {
                os.write(b, 0, len);
            }
            is.close();
            return os.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Extracts every file entry of the zip under outputPath and overwrites files already there.
     * Any exception ends extraction silently and leaves the files written so far in place.
     */
    public static void decompress(String filePath, String outputPath) {
        try {
            ZipFile zipFile = new ZipFile(filePath);
            // outputDir is used only as the containment root for isInsideDir.
            File outputDir = new File(outputPath, "");
            Enumeration<?> enumEntries = zipFile.entries();
            InputStream is;
            OutputStream os;
            byte[] buffer = new byte[8192];
            while (enumEntries.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) enumEntries.nextElement();
                // Directory entries are skipped; the folders a file needs are created from its
                // parent path below.
                if (zipEntry.isDirectory()) {
                    continue;
                }
                File file = new File(outputPath, zipEntry.getName());
                // An entry whose canonical path falls outside outputPath, such as one named with a
                // leading "../", is skipped instead of written.
                if (!isInsideDir(outputDir, file)) {
                    continue;
                }
                is = zipFile.getInputStream(zipEntry);
                // 如果指定文件的目录不存在,则创建之.(用到了File类的getParentFile和File.mkdirs()).
                if (!file.getParentFile().exists()) {
                    // Creates every missing parent folder for nested entries like a/b/c.txt.
                    file.getParentFile().mkdirs();
                }
                // 将zip文件,的数据写入本地文件
                os = new BufferedOutputStream(new FileOutputStream(file));
                int readLen = 0;
                while ((readLen = is.read(buffer)) != -1) {
                    os.write(buffer, 0, readLen);
                }

                os.close();
                is.close();
            }

            zipFile.close();
        } catch (Exception e) {
        }
    }

    /**
     * A trailing separator is appended before the prefix test, so with dir /data/out, the file
     * /data/out2/x gives false while /data/out/x gives true. Canonical paths resolve ".." and
     * symbolic links before the comparison.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * Deletes the user's records older than one month by handing a cutoff time to
     * DBManager.deleteOldDataByTime; any exception is logged and not rethrown.
     */
    public static void deleteOneMouthAgoData(DBManager dbManager, String user) {
        try {
            Date now = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 可以方便地修改日期格式
            Calendar cl = Calendar.getInstance();
            cl.setTime(now);
            // 获取时间
            cl.add(Calendar.MONTH, -1);
            // Calendar.add clamps the day, so on the 31st of a month whose previous month is
            // shorter the cutoff falls on that month's last day; the cutoff is formatted as
            // yyyy-MM-dd HH:mm:ss in local time.
            String lastMouthTime = dateFormat.format(cl.getTime());
            A.i("one mouth ago time" + lastMouthTime);
            // The cutoff is passed as a formatted string, so the database side receives text in
            // this exact pattern.
            dbManager.deleteOldDataByTime(lastMouthTime, user);
        } catch (Exception e) {
            A.e("msg center delete one mouth ago data fail");
        }
    }
}
