/*
 * Hosts a payment web page in a WebView and links it to native features: saving images, opening a
 * QR scanner and submitting the scan result. onCreate sets a LOGINKEY cookie and loads the
 * Intent's url with customerNo and loginKey query parameters, while MyWebViewClient handles
 * navigation, errors and downloads. Messages on mMyHandler, which is given to MyWebChromeClient,
 * save an image (808), open the scanner (809) or hide the loading overlay (900). Saving runs
 * getImage, then handler, then saveImageToGallery, and a scan result returns through
 * onActivityResult to getTradeResult and the getResult observer. A five-second Timer armed in
 * onLoadResource shows the network-error view if the page stalls.
 */
package com.rennemex.kdbib.mobile.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.kdbib.mobile.ui.qr.MipcaActivityCapture;
import com.rennemex.kdbib.mobile.utils.MPermissionUtils;
import com.rennemex.kdbib.mobile.utils.MyWebChromeClient;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.responseBean.qrTradeEntity;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class UIQrCodePay extends BasicActivity implements View.OnClickListener {

    private static final int OPERATE_SUCCESS = 100;
    private static final int OPERATE_FAILED = -100;

    /**
     * 调用系统照相机扫描二维码的requestCode
     */
    public static final int SCANNIN_GREQUEST_CODE = 1;
    /**
     * Static, so every instance shares one value; it is passed to the scanner as the amount extra
     * and to getTradeResult, and nothing in this class assigns it.
     */
    public static String amount;
    /**
     * Intent 传入的加载页面地址
     */
    private String url = "";
    /**
     * 加载进度
     */
    private View mRlLoadingRoot;
    private View mIvLoading;
    private AnimationDrawable drawable;
    private WebView webView;
    private MyHandler mMyHandler = new MyHandler();
    private LinearLayout mLlNetError;
    private TextView mTvRetry;
    /**
     * Set true when the stall timer fires and back to false when a page starts.
     */
    private boolean isReload;
    /**
     * Holds at most one pending stall check: startTimer replaces it, and stopTimer cancels and
     * clears it.
     */
    private Timer timer;
    /**
     * URL of the page now starting; onLoadResource compares resource URLs with it to decide
     * whether to arm or stop the stall timer, and stopTimer clears it.
     */
    private String startUrl;

    /**
     * 调用二维码扫描，输入查询返回结果，显示。
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lsy_show);
        mRlLoadingRoot = findViewById(R.id.rl_interface_loading_root);
        mIvLoading = findViewById(R.id.iv_loading);
        mLlNetError = (LinearLayout) findViewById(R.id.ll_submain_net_error);
        mTvRetry = (TextView) findViewById(R.id.tv_submain_retry);
        mTvRetry.setOnClickListener(this);
        // The overlay stays up with its animation running until MyHandler receives message 900.
        mRlLoadingRoot.setVisibility(View.VISIBLE);
        mIvLoading.setVisibility(View.INVISIBLE);
        drawable = (AnimationDrawable) mIvLoading.getBackground();
        drawable.start();
        A.e("--------------------" + "onCreate");
        // 保存 LoginKey 到cookie
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // The login key is sent as a LOGINKEY cookie for the A.LEFU_CUSTOMERAPP address, alongside
        // the loginKey query parameter added to the loaded URL below.
        cookieManager.setCookie(A.LEFU_CUSTOMERAPP, "LOGINKEY=" + AppContext.getLtLoginKey());

        // 加载页面

        webView = (WebView) findViewById(R.id.ui_wv_lsy);

        WebSettings webSettings = webView.getSettings();

        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCacheMaxSize(1024 * 1024);
        webSettings.setSavePassword(false);
        // 第一个特殊情况，当返回的安卓下载地址的时候进行跳转
        webView.setDownloadListener(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient(UIQrCodePay.this, mMyHandler));
        // A second, separate MyWebViewClient instance handles navigation and errors; the one above
        // only receives downloads.
        webView.setWebViewClient(new MyWebViewClient());
        url = getIntent().getStringExtra("url");

        // Remote debugging of web contents is turned on only for debuggable builds on API 19 or
        // newer, where the call exists.
        if (Build.VERSION.SDK_INT >= 19
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // The progress dialog opened here is closed in onPageStarted once the first page begins
        // loading.
        Tools.showDialog(this);
        webView.loadUrl(url + "?customerNo=" + AppContext.getCustomerNo() + "&loginKey=" + AppContext.getLtLoginKey());

        A.e("loadUrl------------->" + url + "?customerNo=" + AppContext.getCustomerNo() + "&loginKey="
                + AppContext.getLtLoginKey());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Retry brings back the WebView hidden by onReceivedError or by the stall timer, then
            // reloads its current page.
            case R.id.tv_submain_retry:
                webView.setVisibility(View.VISIBLE);
                mLlNetError.setVisibility(View.GONE);
                webView.reload();
                break;
            default:
        }

    }

    /**
     * 保存图片到本地相册
     *
     * @param image_url
     */
    private void getImage(final String image_url) {
        // The cache file is named after the last path segment, so a URL ending in /a/b.png maps to
        // b.png; an existing file is decoded without any network request.
        final File file = new File(getCacheDir(), getFileName(image_url));
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            Message message = new Message();
            message.obj = bitmap;
            message.what = 1;
            handler.sendMessage(message);
        } else {
            // The download runs on the shared pool, and its results reach the UI thread only
            // through handler messages.
            AppContext.mPool.execute(new Runnable() {
                public void run() {
                    try {

                        URL url = new URL(image_url);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("GET");
                        conn.setConnectTimeout(8000);
                        conn.setReadTimeout(8000);
                        conn.connect();
                        // Only HTTP 200 writes the file and posts message 1; any other status
                        // posts 2, and an exception only prints its stack trace and sends no
                        // message.
                        if (conn.getResponseCode() == 200) {
                            InputStream json = conn.getInputStream();
                            byte[] buff = new byte[1024];
                            int len = 0;
                            FileOutputStream fos = new FileOutputStream(file);
                            while ((len = json.read(buff)) != -1) {
                                fos.write(buff, 0, len);
                            }
                            fos.close();

                            // decodeFile returns null for data it cannot decode, and handleMessage
                            // reports that as a failed download.
                            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                            Message message = new Message();
                            message.obj = bitmap;
                            message.what = 1;
                            handler.sendMessage(message);
                        } else {
                            handler.sendEmptyMessage(2);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

        }

    }

    /**
     * Bound to the thread that built the activity, so Timer and pool threads use it to touch
     * views: 1 saves a decoded bitmap, 2 reports a failed download, 3 swaps the WebView for the
     * error view.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bitmap image = (Bitmap) msg.obj;
            switch (msg.what) {
                case 1:
                    if (image != null) {
                        saveImageToGallery(UIQrCodePay.this, image);
                        Toast.makeText(UIQrCodePay.this, "图片已保存到相册", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(UIQrCodePay.this, "图片下载失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2:
                    Toast.makeText(UIQrCodePay.this, "图片下载失败", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    mLlNetError.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }

        }

    };

    /**
     * 保存图片到外部存储并通知系统图库
     */
    protected void saveImageToGallery(Context context, Bitmap image) {
        // 首先保存图片
        File appDir = new File(Environment.getExternalStorageDirectory(), "KAIDIANBAO");
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        // With a fixed name, each save overwrites the previous image in this folder.
        String fileName = "lefu_image";
        File file = new File(appDir, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            if (image != null) {
                image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            }
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 其次把文件插入到系统图库
        try {
            // insertImage copies the file into the MediaStore under the same title; a missing file
            // only prints a stack trace.
            MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), fileName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // 最后通知图库更新
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(new File(file.getPath()))));
    }

    /**
     * Receives messages from MyWebChromeClient; the choice rests on what, and for 808 the image
     * address is read from the message's Bundle under image_url.
     */
    @SuppressLint("HandlerLeak")
    private class MyHandler extends Handler {

        private String image_url;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            switch (msg.what) {
                case 808:
                    image_url = (String) bundle.get("image_url");
                    getImage(image_url);
                    break;
                case 809:
                    // 跳到扫码页面
                    Intent intent = new Intent();
                    intent.setClass(UIQrCodePay.this, MipcaActivityCapture.class);
                    // CLEAR_TOP removes activities above an existing capture screen; the result
                    // returns to onActivityResult under SCANNIN_GREQUEST_CODE.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("amount", amount);
                    startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
                    break;
                case 900:
                    // Stopping the animation and hiding the overlay ends the loading state begun
                    // in onCreate.
                    drawable.stop();
                    mRlLoadingRoot.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * @describe：根据url获取文件名
     * @param fileUrl
     * @return
     */
    public String getFileName(String fileUrl) {
        // With no slash, lastIndexOf gives -1 and the whole string is kept; a URL ending in x.png
        // gives x.png.
        return fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // 复写手机返回按钮 (keyCode==4 这里表示返回键被点击。
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back walks the WebView history first and closes the activity only when none is left;
            // returning true consumes the key either way.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 当需要请求运行时权限时需要补充如下代码
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permission helper gets the result before the framework's default handling.
        MPermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SCANNIN_GREQUEST_CODE:
                // Only a successful scan is submitted, and a cancelled scan makes no request; the
                // scanned text comes from the result extra and is sent with the static amount.
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    String result = bundle.getString("result");
                    CustomerAppModel.getInstance().getTradeResult(amount, result, getResult);
                    // getResult closes this dialog on both success and error.
                    Tools.showDialog(this);
                }
                break;
        }
    }

    private SimpleObserver<qrTradeEntity> getResult = new SimpleObserver<qrTradeEntity>() {

        @Override
        public void onParse(qrTradeEntity t) {
            Tools.closeDialog();
            // Only response code 0413 is reported as a successful scan; any other code shows the
            // failure notice.
            if ("0413".equals(t.getResponseCode())) {
                Tools.showNotify(UIQrCodePay.this, "扫描成功");
            } else {
                Tools.showNotify(UIQrCodePay.this, "扫描失败");
            }
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            Tools.closeDialog();
            Tools.showNotify(UIQrCodePay.this, "扫描异常");
        }
    };

    private class MyWebViewClient extends WebViewClient implements DownloadListener {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            A.i("onPageStarted url------" + url);
            // Keeping the starting URL lets onLoadResource tell a fetch of the page itself apart
            // from other resources.
            startUrl = url;
            isReload = false;
            Tools.closeDialog();
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            A.i("onLoadResource url------**" + url);
            // Any other resource means the page is progressing, so stopTimer cancels the check and
            // clears startUrl; both tests then stay false until the next onPageStarted.
            if (startUrl != null && !startUrl.equals(url)) {//新连接
                stopTimer();
            }
            // A resource equal to the start URL arms the five-second check; if nothing stops it
            // first, message 3 shows the error view.
            if (startUrl != null && startUrl.equals(url)) {//联网资源
                startTimer();
            }
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // A finished page cancels any pending stall check.
            stopTimer();
            // 页面加载完成
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // 与初始页面同一主机的新地址携带 LOGINKEY 请求头加载
            Map<String, String> extraHeaders = new HashMap<String, String>();
            // The host check ignores case, so a link to the initial page's host written in another
            // case still gets the header, while any other host gets an empty map.
            String host = Uri.parse(url).getHost();
            if (host != null && UIQrCodePay.this.url != null
                    && host.equalsIgnoreCase(Uri.parse(UIQrCodePay.this.url).getHost())) {
                extraHeaders.put("LOGINKEY", AppContext.getLtLoginKey());
            }
            // Loading here and returning true keeps every navigation inside this WebView instead
            // of handing it to another app.
            view.loadUrl(url, extraHeaders);

            return true;
        }



        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            A.e("网络异常" + errorCode + "---" + description + "---" + failingUrl);
            // The WebView stays hidden behind the error layout until Retry is tapped.
            mLlNetError.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);

        }

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                    long contentLength) {
            // Downloads are not done in the app; the URL goes to whatever activity handles
            // ACTION_VIEW for it.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    private void startTimer() {
        A.i("startTimer------");

        // run executes on the Timer's own thread, so for view changes it only posts message 3 to
        // handler.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                A.i("timerTask reload------");
                stopTimer();
                isReload = true;
                Message message = new Message();
                message.what = 3;
                handler.sendMessage(message);
            }
        };

        // Cancelling an existing timer first keeps at most one stall check pending.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(timerTask, 5000);
    }

    private void stopTimer() {
        A.i("stopTimer------");
        // Clearing startUrl also disarms onLoadResource until onPageStarted sets it again.
        startUrl = null;
        if (timer != null) {
            // cancel discards the scheduled task and purge drops cancelled tasks from the queue
            // before the reference is released.
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }
}
