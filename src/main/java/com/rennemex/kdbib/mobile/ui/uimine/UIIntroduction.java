/*
 * Shows the card reader instructions page in a WebView. Before loading, initViews sets a LOGINKEY
 * cookie for the customer-app URL and turns on JavaScript and the app cache. The web client keeps
 * every link inside the WebView and adds a LOGINKEY header only when the host matches the
 * instruction page or the customer-app URL. It hands downloads to an outside ACTION_VIEW handler
 * and cancels on SSL errors. The chrome client drives the progress bar.
 */
package com.rennemex.kdbib.mobile.ui.uimine;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.utils.Tools;

import java.util.HashMap;
import java.util.Map;

/**
 * 刷卡器说明
 */
public class UIIntroduction extends BaseActivity implements View.OnClickListener {
    /**
     * The page loaded on start; its host is one of the two that get the LOGINKEY header.
     */
    private static final String INSTRUCTION_URL = "https://app.example/pc/src/index.html";

    @BindView(R.id.ui_wv_instruction)
    WebView mWebView;
    @BindView(R.id.tv_header_left_btn)
    TextView mHeaderLeftBtn;
    private ProgressBar progressBar;

    @Override
    public int layoutResId() {
        return R.layout.layout_introduction;
    }

    @Override
    public void initViews() {
        setTitle("刷卡器说明书");
        Tools.figureCount(this, "load_mine_ishua_explain");
        mHeaderLeftBtn.setVisibility(View.VISIBLE);
        // The sync manager is created before CookieManager is used, as older WebView versions
        // require.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // The login key is set as a cookie scoped to the customer-app URL, so the first load
        // carries it even though loadUrl below sends no headers.
        cookieManager.setCookie(A.LEFU_CUSTOMERAPP, "LOGINKEY=" + AppContext.getLtLoginKey());
        WebSettings settings = mWebView.getSettings();
        // The download listener and the web client are two separate instances of one class and
        // share no state.
        mWebView.setDownloadListener(new MyWebViewClient());
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setWebChromeClient(new MyWebChromeClient());
        progressBar = (ProgressBar) findViewById(R.id.wv_main_progressbar);

        settings.setDefaultTextEncodingName("UTF-8");
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        //设置APP缓存是否可用   
        settings.setAppCacheEnabled(true);
        //设置APP缓存最大容量
        settings.setAppCacheMaxSize(1024 * 1024);
        settings.setSavePassword(false);
        // Loaded only after all settings are applied, so JavaScript and caching are in effect for
        // the first page.
        mWebView.loadUrl(INSTRUCTION_URL);

    }

    /**
     * Compares only hosts, ignoring case. A relative string such as "index.html" parses to a null
     * host and returns false, so it gets no header.
     */
    private boolean isAppHost(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        return host.equalsIgnoreCase(Uri.parse(INSTRUCTION_URL).getHost())
                || host.equalsIgnoreCase(Uri.parse(A.LEFU_CUSTOMERAPP).getHost());
    }

    @Override
    @OnClick(R.id.tv_header_left_btn)
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_header_left_btn:
                finish();
                break;
            default:
                break;
        }
    }
    
    @Override
    public void destroy() {

    }
    
    private class MyWebViewClient extends WebViewClient implements DownloadListener {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The LOGINKEY header is added only for the two known hosts; any other host is loaded
            // with no extra headers.
            if (isAppHost(url)) {
                Map<String, String> extraHeaders = new HashMap<String, String>();
                extraHeaders.put("LOGINKEY", AppContext.getLtLoginKey());
                view.loadUrl(url, extraHeaders);
            } else {
                view.loadUrl(url);
            }
            // Returning true after loading the URL by hand stops the WebView from loading it a
            // second time, so every link, on any host, opens inside this WebView.
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public void onDownloadStart(String url, String s1, String s2, String s3, long l) {
            // Only the URL is used; the file goes to whichever app handles ACTION_VIEW for it.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling stops the load on any certificate error instead of going ahead.
            handler.cancel();
        }
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            if (progressBar != null) {
                // At 100 the bar is hidden, and a later load that reports less than 100 shows it
                // again.
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    if (progressBar.getVisibility() == View.GONE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(progress);
                }
                // Window progress runs from 0 to 10000, so the 0–100 value is scaled by 100: 50
                // becomes 5000.
                getWindow().setFeatureInt(Window.FEATURE_PROGRESS, progress * 100);
            }
            super.onProgressChanged(view, progress);
        }
    }
}
