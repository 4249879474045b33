/*
 * Shows the result screen chosen by the "state" extra. "succ" and "open_kc" show the success image
 * with the retry text hidden, and "fail" shows the failure image, a retry link and a toast with
 * the "errMsg" extra. Any other state leaves the layout as inflated. Back only finishes the
 * screen, while each of the other two buttons opens UIKcMain and then finishes it.
 */
package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.vo.NaviPage;

@SuppressWarnings("deprecation")
@Deprecated
public class UIKcSuccessOrFail extends BasicActivity implements View.OnClickListener{
    private String  state;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kc_cz_success);
        state = getIntent().getStringExtra("state");
        if("fail".equals(state)){
        	// String concatenation turns a missing message into the text "null".
        	Tools.showToast(this, ""+getIntent().getStringExtra("errMsg"));
        }
        initViews();
    }
    
    private void initViews() {
        /* 返回 */
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.kc_go_main).setOnClickListener(this);
        if("succ".equals(state)){
            // The flag is raised again each time success is shown, in addition to the recharge
            // screen raising it before it starts this one.
            AppContext.KCisNeedLoad = true;
            ((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.sjcz_pay_result_ok));
            findViewById(R.id.kc_fail_again).setVisibility(View.GONE);
            ((ImageView)findViewById(R.id.kc_cz_succ_or_fail)).setImageResource(R.drawable.kjsk_success);
        }else if("fail".equals(state)){
            ((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.recharge_status_03));
            findViewById(R.id.kc_fail_again).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.kc_fail_again)).setText(getString(R.string.recharge_re_again));
            // Its listener is set only in the fail state, so the kc_fail_again case in onClick is
            // reached only there.
            findViewById(R.id.kc_fail_again).setOnClickListener(this);
            ((ImageView)findViewById(R.id.kc_cz_succ_or_fail)).setImageResource(R.drawable.kjsk_failure);
        } else if("open_kc".equals(state)){

            ((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.kc_open));
            findViewById(R.id.kc_fail_again).setVisibility(View.GONE);
            ((ImageView)findViewById(R.id.kc_cz_succ_or_fail)).setImageResource(R.drawable.kjsk_success);
            ((TextView)findViewById(R.id.kc_go_main)).setText(R.string.kc_open_btn);

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.main_head_back:
            finish();
            break;
        case R.id.kc_go_main:
            // open_kc only opens UIKcMain. The other states first set AppContext.whichPage to
            // MAIN.
            if("open_kc".equals(state)){
                startActivity(new Intent(UIKcSuccessOrFail.this,UIKcMain.class));
                finish();
            }else{
                Intent tabmian = new Intent(UIKcSuccessOrFail.this,UIKcMain.class);
                AppContext.whichPage = NaviPage.MAIN;
                startActivity(tabmian);
                finish();
            }
           
            break;
            case R.id.kc_fail_again:
                startActivity(new Intent(UIKcSuccessOrFail.this,UIKcMain.class));
                finish();
                break;
        }
    }
}
