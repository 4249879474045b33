/*
 * Shows the balance transfer-out screen: a header with a back button, a state label, and a row
 * that opens the phone dialer with a fixed service number. Back finishes the activity without
 * starting any other screen.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.rennemex.kdbib.R;

import java.util.HashMap;
import java.util.Map;

//余额转出
public class UIKCyezc extends Activity implements View.OnClickListener {
    private TextView main_head_title;
    private TextView consume_state;
    private WebView webView;
    Map<String, String> extraHeaders = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_kc_yezc);
        initViews();
    }

    private void initViews() {
        main_head_title = (TextView) findViewById(R.id.main_head_title);
        consume_state = (TextView) findViewById(R.id.consume_state);

        // The header's state label is reused here to show the transfer-out state text in black.
        consume_state.setVisibility(View.VISIBLE);
        consume_state.setText(getString(R.string.title_yezc_state));
        consume_state.setTextColor(getResources().getColor(R.color.black));
        main_head_title.setText("余额转出");
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.kc_yezc_lin).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.kc_yezc_lin:
                Uri uri = Uri.parse("tel:" + "4000000000");
                // ACTION_DIAL only opens the dialer with the number filled in. The user still
                // places the call, so no call permission is needed.
                Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                startActivity(intent);
                break;
            case R.id.main_head_back:
                finish();
                break;
        }
    }
}
