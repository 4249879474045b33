/*
 * Shows the outcome of a quick-charge action, chosen by the "state" intent extra. "succ" and
 * "open_kc" show the success image; "fail" shows the failure image, a toast with "errMsg" and a
 * retry button. Any other or missing state matches no branch, so the layout stays as defined. Both
 * the main button and the retry button open UIKcMain and close this screen.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeNaviPage;

/**
 * <pre>
 * 快充-结果页面
 * </pre>
 */
public class UIKcSuccessOrFail extends Activity implements View.OnClickListener {
    /**
     * Compared against "succ", "fail" and "open_kc" in both initViews and onClick; it is read once
     * in onCreate.
     */
    private String state;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_kc_cz_success);
        Intent intent = getIntent();
        state = intent.getStringExtra("state");
        if ("fail".equals(state)){
            String failMsg = intent.getStringExtra("errMsg");
            // String concatenation turns a missing errMsg into the text "null".
            MeTools.showToast(UIKcSuccessOrFail.this,""+failMsg);
        }
        initViews();
    }

    private void initViews() {
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.kc_go_main).setOnClickListener(this);

        if ("succ".equals(state)){
            // Sets the shared KCisNeedLoad flag again, as the recharge screen does on success.
            AppContext.KCisNeedLoad = true;
            ((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.sjcz_pay_result_ok));
            findViewById(R.id.kc_fail_again).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.kc_cz_succ_or_fail)).setImageResource(R.drawable.kjsk_success);
        }else if ("fail".equals(state)){
            ((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.recharge_status_03));
            findViewById(R.id.kc_fail_again).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.kc_fail_again)).setText(getString(R.string.recharge_re_again));
            // The retry click listener is registered only in the failure state.
            findViewById(R.id.kc_fail_again).setOnClickListener(this);
            ((ImageView) findViewById(R.id.kc_cz_succ_or_fail)).setImageResource(R.drawable.kjsk_failure);
        }else if ("open_kc".equals(state)){
            ((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.kc_open));
            findViewById(R.id.kc_fail_again).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.kc_cz_succ_or_fail)).setImageResource(R.drawable.kjsk_success);
            ((TextView) findViewById(R.id.kc_go_main)).setText(R.string.kc_open_btn);
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;
            case R.id.kc_go_main:
                // Outside the "open_kc" state, the main button also sets AppContext.mEWhichPage to
                // MeNaviPage.MAIN before opening UIKcMain.
                if ("open_kc".equals(state)){
                    Intent intent = new Intent(UIKcSuccessOrFail.this, UIKcMain.class);
                    startActivity(intent);
                    finish();
                }else {
                    Intent intent = new Intent(UIKcSuccessOrFail.this, UIKcMain.class);
                    AppContext.mEWhichPage = MeNaviPage.MAIN;
                    startActivity(intent);
                    finish();
                }
                break;
            case R.id.kc_fail_again:
                Intent intent = new Intent(UIKcSuccessOrFail.this, UIKcMain.class);
                startActivity(intent);
                finish();
                break;
        }
    }
}
