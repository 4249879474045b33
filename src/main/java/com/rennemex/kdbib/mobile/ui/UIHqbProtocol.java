/*
 * Shows the service agreement page and opens the product once the user has ticked the agreement
 * box and pressed confirm. The confirm path checks the box, then the network, then the isSending
 * flag before calling fundOpen, so only one open request runs at a time. The observer clears the
 * flag and closes the loading dialog on every reply or error. A "SUCCESS" reply moves on to
 * UIHQBProfit and closes this screen, while an "ERROR" reply shows the server's reason or a
 * default message.
 */
package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.bean.lefut.HqbProtocolResult;
import com.rennemex.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

/**
 * 类说明:理财宝服务协议
 */
public class UIHqbProtocol extends BasicActivity implements View.OnClickListener {

    private CustomerAppModel mCaModel;
    private WebView webView;
    /**
     * Set when an open request is sent and cleared by either observer callback; while it is set,
     * further confirm presses do nothing.
     */
    private boolean isSending;
    private CheckBox box;

    public UIHqbProtocol() {
        mCaModel = CustomerAppModel.getInstance();
        isSending = false;
    }

    private SimpleObserver<HqbProtocolResult> mFundOpenModel = new SimpleObserver<HqbProtocolResult>() {
        @Override
        public void onParse(HqbProtocolResult result) {
            isSending = false;
            Tools.closeDialog();
            // A result other than "SUCCESS" or "ERROR" only closes the dialog and shows no
            // message.
            if ("SUCCESS".equals(result.result)) {
                Intent intent = new Intent(UIHqbProtocol.this, UIHQBProfit.class);
                // Passes "from" as true to the next screen.
                intent.putExtra("from", true);
                startActivity(intent);
                // Finishing here keeps the agreement screen off the back stack once the product is
                // open.
                finish();
            } else if ("ERROR".equals(result.result)) {
                // A null or empty reason falls back to the default failure message.
                if (result.reason == null || "".equals(result.reason)) {
                    Tools.showToast(UIHqbProtocol.this, getString(R.string.hqb_open_failure));
                } else {
                    Tools.showToast(UIHqbProtocol.this, result.reason);
                }
            }
        }

        @Override
        public void onError(Throwable e) {
            isSending = false;
            Tools.closeDialog();
            // Shows the exception message through the notification helper rather than a toast.
            Tools.showNotify(getApplicationContext(), e.getMessage());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hqb_protocol);
        initViews();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.hqb_open);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.hqb_open_ok).setVisibility(View.VISIBLE);
        findViewById(R.id.hqb_open_ok).setOnClickListener(this);

        box = (CheckBox) findViewById(R.id.hqb_open_checkbox);
        // 加载服务协议网址
        webView = (WebView) findViewById(R.id.product_introduce_00);
        // Same address as the one the product introduction screen loads.
        webView.loadUrl("http://v.app.example/customerapp/assets/lixibao_open_state.html");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;
            case R.id.hqb_open_ok:
                checkAndJump();
                break;
            default:
                break;
        }
    }

    // 确认已勾选协议后开通
    private void checkAndJump() {
        if (box.isChecked()) {
            open();
        } else {
            Tools.showToast(this, getString(R.string.hqb_open_checks));
        }
    }

    // 理财宝开通方法
    private void open() {
        // With no network the request is not sent and isSending stays false, so the user can try
        // again.
        if (!Tools.isNetAvail(this)) {
            Tools.showNetUnavailable(this);
        } else {
            if (!isSending) {
                isSending = true;
                Tools.showDialog(UIHqbProtocol.this);
                mCaModel.fundOpen(mFundOpenModel);
            }
        }
    }
}
