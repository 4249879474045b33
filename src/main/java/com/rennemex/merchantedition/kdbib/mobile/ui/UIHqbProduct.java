/*
 * Shows a product introduction page in a web view loaded from a fixed address, with a header back
 * button that finishes the activity.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.rennemex.kdbib.R;

public class UIHqbProduct extends Activity implements View.OnClickListener {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_hqb_product_introduction);
        // Runs after setContentView, since it looks up views in that layout.
        initview();
    }

    private void initview() {
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.main_head_title)).setText(this.getString(R.string.hqb_product_introduction));
        webView = (WebView) findViewById(R.id.hqb_pro_itt);
        String url = "http://v.appserver.example/customerapp/assets/lixibao_open_state.html";
        webView.loadUrl(url);
    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled; any other view routed here is ignored.
        if (v.getId() == R.id.main_head_back) {
            UIHqbProduct.this.finish();
        }
    }
}
