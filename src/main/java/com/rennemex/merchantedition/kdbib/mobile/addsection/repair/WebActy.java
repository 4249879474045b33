/*
 * Shows the repair web page and lets its scripts call back into this activity. onCreate enables
 * JavaScript, stores a weak reference to this activity in JavaScriptObject.mWebActy and registers
 * that class with InjectedChromeClient under "shar". takePhoto then opens the picker, and
 * onActivityResult sends the picture to the page's named function. Back, from the header or the
 * key, walks the WebView history until coleTag is 1 or no history is left, then finishes.
 */
package com.rennemex.merchantedition.kdbib.mobile.addsection.repair;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.pedant.SafeWebViewBridge.InjectedChromeClient;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * 机具维修 page (the "ur_l" extra). Its scripts reach JavaScriptObject: takePhotos lets the merchant
 * pick a picture, which goes back to the page function the script named, as a data URL;
 * fun1FromAndroid closes the page ("close") or marks its first page ("firstPage"), after which the
 * back key closes the screen.
 */
public class WebActy extends Activity implements View.OnClickListener {
    private static final int PICK_PHOTO = 1;

    public static int coleTag = 0;

    private WebView mWebView;
    private String photoCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_adservice_webview);
        // coleTag is static, so it is reset here; otherwise a value left by an earlier page would
        // carry over.
        coleTag = 0;
        mWebView = (WebView) findViewById(R.id.web_view);
        final TextView title = (TextView) findViewById(R.id.main_head_title);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        // The reference is weak, so this static field does not keep a finished activity alive.
        JavaScriptObject.mWebActy = new WeakReference<WebActy>(this);
        mWebView.setWebChromeClient(new InjectedChromeClient("shar", JavaScriptObject.class) {
            @Override
            public void onReceivedTitle(WebView view, String t) {
                super.onReceivedTitle(view, t);
                title.setText(t);
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets this WebView load each link itself instead of handing it to
                // another app.
                return false;
            }
        });
        String url = getIntent().getStringExtra("ur_l");
        MeA.i("repair page ------" + url);
        mWebView.loadUrl(url);
    }

    /** Called by the page (through JavaScriptObject.takePhotos) with the name of its function. */
    public void takePhoto(String callback) {
        // Only the latest callback name is kept; a second call before the picker returns replaces
        // the first.
        photoCallback = callback;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        startActivityForResult(pick, PICK_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_PHOTO || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        try {
            InputStream in = getContentResolver().openInputStream(data.getData());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            // NO_WRAP keeps the Base64 on one line, since a line break would break the quoted
            // string in the script. For example, callback "showImg" runs
            // showImg('data:image/jpeg;base64,...'), labelled jpeg whatever the picture's format.
            String image = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
            mWebView.loadUrl("javascript:" + photoCallback + "('data:image/jpeg;base64," + image + "')");
        } catch (Exception e) {
            // A failure is only logged, and the page's function is not called.
            MeA.e("repair photo not read", e);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.main_head_back) {
            goBack();
        }
    }

    private void goBack() {
        // When coleTag is 1, the screen closes even if the page has history.
        if (coleTag != 1 && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            // The key is consumed so the default back handling does not also close the activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
