/*
 * Shows a web page in an embedded WebView with JavaScript on, picked by the type extra: "findpwd"
 * loads the password recovery page and "changepwd" a help page, each with its own header title.
 * Any other value leaves the view blank. Link clicks stay inside the view, load errors show a
 * no-network toast, and the header back button or Back key closes the screen.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;

/**
 * 密码操作界面
 * 
 */
public class CommonWebShow extends Activity implements
        android.view.View.OnClickListener {

    private WebView findPwdWebView; // 内嵌web显示

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_find_pwd_layout);
        findPwdWebView = (WebView) findViewById(R.id.find_pwd_wv);

        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        final WebSettings webSettings = findPwdWebView.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setJavaScriptEnabled(true);
        // 获取intent传递的值
        final String backFlag = getIntent().getStringExtra("type");
        // Set before loadUrl, so the first page and every later link go through MyWebViewClient.
        findPwdWebView.setWebViewClient(new MyWebViewClient());
        if ("findpwd".equals(backFlag)) {
            ((TextView) findViewById(R.id.main_head_title))
                    .setText(R.string.find_pwd_s);
            findPwdWebView
                    .loadUrl("https://wx.merchant.example/wxweb/customer/fgtpwd");
        } else if ("changepwd".equals(backFlag)) {
            ((TextView) findViewById(R.id.main_head_title))
                    .setText(R.string.init_failed_link_title);
            findPwdWebView.loadUrl("https://i.merchant.example/wiki/app#QA00_4");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;

            default:
                break;
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 重写此方法表明点击网页里面的链接还是在当前的webview里跳转，不跳到浏览器那边
            view.loadUrl(url);
            // Returning true after loading the URL here stops the system from also handling the
            // link.
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // Every load error is reported as no network, whatever errorCode says.
            MeTools.toastNoNetWork(CommonWebShow.this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The volume keys are consumed, so they do nothing on this screen.
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;
            case KeyEvent.KEYCODE_BACK: {
                // Back closes the screen at once instead of stepping back through the WebView
                // history.
                CommonWebShow.this.finish();
                return true;
            }
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

}
