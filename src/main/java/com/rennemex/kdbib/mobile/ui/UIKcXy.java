/*
 * Shows a server-hosted recharge page in a WebView, below which sit an agreement checkbox and a
 * next button that opens UIKCphone. onCreate turns on cookies, then initViews wires the header,
 * reads the flag extra and starts the first load with a LOGINKEY header from AppContext. The inner
 * MyWebViewClient keeps that header on later navigation: links on the same scheme, host and port
 * as A.LEFU_CUSTOMERAPP are reloaded with it, and other links are left to the WebView. The same
 * client class also hands downloads to an external viewer and turns load errors into a toast.
 */
package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.utils.Tools;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public class UIKcXy extends BasicActivity implements View.OnClickListener {
    private WebView webView;
    private CheckBox box;
    /**
     * Copied from the "flag" intent extra in onCreate; only the value "xy_show" changes behaviour.
     */
    private String flag;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kjsk_xy);
        flag = this.getIntent().getStringExtra("flag");
        // createInstance has to run before CookieSyncManager.getInstance, which the platform
        // rejects otherwise. Cookies are enabled before initViews so the first page load can
        // already store them.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        CookieSyncManager.getInstance().sync();
        initViews();
    }


    private void initViews() {
        ((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.kc_title));
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        webView = (WebView) findViewById(R.id.kjsk_product_introduce_webview);
        box = (CheckBox) findViewById(R.id.kjsk_open_checkbox);
        findViewById(R.id.kjsk_open_ok).setOnClickListener(this);
        Button button = ((Button) findViewById(R.id.kjsk_open_ok));
        button.setText("下一步");
        // With flag "xy_show" the checkbox, the next button and its text are hidden, so onClick
        // never reaches the kjsk_open_ok case and the screen only displays the page.
        if ("xy_show".equals(flag)) {
            box.setVisibility(View.GONE);
            findViewById(R.id.kjsk_open_ok).setVisibility(View.GONE);
            findViewById(R.id.kcsk_open_text).setVisibility(View.GONE);
        }
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        getIntent().getStringExtra("type");
        webView.getSettings().setJavaScriptEnabled(true);
        // Two separate MyWebViewClient instances are used; the class has no fields, so nothing is
        // shared between them.
        webView.setDownloadListener(new MyWebViewClient());
        webView.setWebViewClient(new MyWebViewClient());
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("LOGINKEY", AppContext.getLtLoginKey());
        webView.loadUrl(A.LEFU_CUSTOMERAPP + "assets/zengzhi_recharge.html", headers);
    }


    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;
            case R.id.kjsk_open_ok:
                if (box.isChecked()) {
                    startActivity(new Intent(this, UIKCphone.class));
                    finish();
                } else {
                    Tools.showToast(this, getString(R.string.kjsk_select_box));
                }
                break;
            default:
                break;
        }
    }

    private class MyWebViewClient extends WebViewClient implements DownloadListener {
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load a link on another origin itself, without the
            // LOGINKEY header. Returning true after loadUrl cancels the default load, so the page
            // is fetched once, with the header.
            if (!isAppServerUrl(url)) {
                return false;
            }
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("LOGINKEY", AppContext.getLtLoginKey());
            view.loadUrl(url, headers);
            return true;
        }

        private boolean isAppServerUrl(String url) {
            Uri target = Uri.parse(url);
            Uri base = Uri.parse(A.LEFU_CUSTOMERAPP);
            return base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
                    && base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme())
                    && base.getPort() == target.getPort();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Tools.showToast(UIKcXy.this, getString(R.string.no_net_conn));
        }

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

}
