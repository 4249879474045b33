/*
 * Shows a fixed product introduction page in a web view, under a header with a title and a back
 * button that closes the screen.
 */
package com.rennemex.kdbib.mobile.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;

public class UIHqbProduct extends BasicActivity implements View.OnClickListener {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hqb_product_introduction);
        initview();
    }

    private void initview() {
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.hqb_product_introduction));

        webView = (WebView) findViewById(R.id.hqb_pro_itt);
        // Loads from a fixed address, the same one UIHqbProtocol loads.
        webView.loadUrl("http://v.app.example/customerapp/assets/lixibao_open_state.html");
    }

    @Override
    public void onClick(View v) {
        // Only the header back button is handled; clicks from any other id are ignored.
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;
        }
    }
}
