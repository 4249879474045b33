package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.ui.setting.UICreditCardAuth;

/**
 * 磁条卡认证结果: the magnetic stripe credit card ("cardNo", its last four digits) passed the first
 * step of the credit card verification (UIRzInfoActivity); the button opens the credit card
 * verification page, as the chip card's success dialog does.
 */
public class UICTFirstStepResult extends BaseActivity {

    @Override
    public int layoutResId() {
        return R.layout.ct_first_step_result;
    }

    @Override
    public void initViews() {
        setTitle(R.string.xinyong_card_title);
        mVLine.setVisibility(View.VISIBLE);
        findViewById(R.id.btn_ct_first_step_next).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_ct_first_step_result)).setText(getString(R.string.ct_authenticate_suc_title) + " (**** "
                + getIntent().getStringExtra("cardNo") + ")");
    }

    @Override
    public void destroy() {
    }

    @Override
    public void onClick(View v) {
        // The base handling runs first for every click; only the next button is added here.
        super.onClick(v);
        if (v.getId() == R.id.btn_ct_first_step_next) {
            startActivity(new Intent(this, UICreditCardAuth.class));
            // Finished so that leaving the verification page does not come back to this result.
            finish();
        }
    }
}
