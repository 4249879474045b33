/*
 * Displays the fast-pay agreement text bundled as the kjsk_xy.html asset in a WebView; the
 * header's back button closes the screen. onCreate wires the views before loadData, which needs
 * webView set.
 */
package com.rennemex.kdbib.mobile.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.utils.Tools;

import java.io.IOException;

@Deprecated
public class UIKjskAgreement extends BasicActivity implements View.OnClickListener {
    private WebView webView;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kjsk_product_introduction);
        initViews();
        loadData();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.kjsk_product_xy));
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        webView = (WebView) findViewById(R.id.kjsk_product_webview);
    }

    /**
     * If the asset can't be read, the IOException is only logged and an empty page is shown. The
     * asset base URL lets relative links inside the HTML resolve to other assets.
     */
    private void loadData() {
        String str = "";
        try {
            str = Tools.readData(getAssets().open("kjsk_xy.html"), "UTF-8");
        } catch (IOException e) {
            A.e("", e);
        }
        webView.loadDataWithBaseURL("file:///android_asset/", str, "text/html", "utf-8", null);
    }


    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;
            default:
                break;
        }
    }

}
