/*
 * Shows a help page in an embedded WebView and passes the user's login key to the app's own
 * servers. initViews sets a LOGINKEY cookie for the customer-app address, configures the WebView
 * and sets the page address. onResume then loads that address, so url stays null until initViews
 * has run. One MyWebViewClient instance handles in-page navigation and a second one handles
 * downloads by passing them to another app. The header back button and the hardware back key both
 * step back through the WebView history first, and only leave the activity when there is no
 * history.
 */
package com.rennemex.kdbib.mobile.ui.setting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import butterknife.BindView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.utils.MyWebChromeClient;

import java.util.HashMap;
import java.util.Map;

/**
 * 我的权益介绍
 */
public class UIMyRightsIntroductionShow extends BaseActivity implements View.OnClickListener {

    @BindView(R.id.vv_rights_question)
    WebView mWebView;
    @BindView(R.id.pb_rights_question)
    ProgressBar mProgress;

    private String url;

    @Override
    public void initViews() {
        setTitle(getResources().getString(R.string.identify_question_title));
        // 初始化webView
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // The key goes out as a cookie for the customer-app address. Links followed inside the
        // page to either known host also get it as a LOGINKEY header, see
        // shouldOverrideUrlLoading.
        cookieManager.setCookie(A.LEFU_CUSTOMERAPP, "LOGINKEY="
                + AppContext.getLtLoginKey());
        WebSettings settings = mWebView.getSettings();
        // Two separate client instances are created; they share no state, since MyWebViewClient
        // has no fields.
        mWebView.setDownloadListener(new MyWebViewClient());
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setWebChromeClient(new MyWebChromeClient(this, mProgress));
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setJavaScriptEnabled(true);//启用js
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAppCacheEnabled(true);
        // 1024 * 1024 bytes, a 1 MB limit for the application cache.
        settings.setAppCacheMaxSize(1024 * 1024);
        settings.setSavePassword(false);
        url = A.LEFU_CUSTOMERAPP_SERVICE + "miaodaotie/faq.html";
    }

    @Override
    protected void onResume() {
        super.onResume();
        A.e(url);
        // Runs on every resume, not only the first, so coming back to the activity (for example
        // after a download opened another app) reloads the start page.
        mWebView.loadUrl(url);
    }

    @Override
    public void onClick(View v) {
        // Unlike onKeyDown, the header button finishes the activity directly when there is no
        // history, instead of passing to the default handling.
        switch (v.getId()) {
            case R.id.tv_header_left_btn:
                if (mWebView != null) {
                    // 网页可后退时后退，否则关闭页面
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                    } else {
                        finish();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key with history left is consumed by returning true; every other case,
        // including back with no history, falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null) {
            if (mWebView.canGoBack()) {
                // 返回键退回
                mWebView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public int layoutResId() {
        return R.layout.layout_question_show;
    }

    @Override
    public void destroy() {

    }

    /**
     * Webview
     * 覆写shouldOverrideUrlLoading实现内部显示网页
     */
    private class MyWebViewClient extends WebViewClient implements DownloadListener {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Hosts other than the two known service addresses load without the login-key header.
            // Both branches return true, so the WebView always navigates through this method's own
            // loadUrl call.
            if (!isServiceHost(url)) {
                view.loadUrl(url);
                return true;
            }
            // 设置header
            Map<String, String> extraHeaders = new HashMap<>();
            // The header is attached only to this request; the resources the page then loads do
            // not carry it.
            extraHeaders.put("LOGINKEY",
                    AppContext.getLtLoginKey());
            view.loadUrl(url, extraHeaders);
            return true;
        }

        private boolean isServiceHost(String target) {
            String host = Uri.parse(target).getHost();
            if (host == null) {
                return false;
            }
            return host.equalsIgnoreCase(Uri.parse(A.LEFU_CUSTOMERAPP_SERVICE).getHost())
                    || host.equalsIgnoreCase(Uri.parse(A.LEFU_CUSTOMERAPP).getHost());
        }

        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype,
                                    long contentLength) {
            // Downloads are not saved by the WebView; the URL is handed to whatever app handles
            // ACTION_VIEW for it. If no such app exists, startActivity throws
            // ActivityNotFoundException.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error) {
            // Every certificate error cancels the load, so the page is not shown over the failing
            // connection.
            handler.cancel();
        }
    }
}
