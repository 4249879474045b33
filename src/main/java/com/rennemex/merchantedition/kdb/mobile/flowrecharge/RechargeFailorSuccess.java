/*
 * Shows the outcome of a flow top-up, chosen by the "rec" intent extra: "1" is success and "2" is
 * failure, with the "fail_word" extra given as the reason. Any other value, including none, leaves
 * the inflated layout as it is. The header back button finishes on failure and opens UIKcMain for
 * any other non-empty status; with no status it does nothing. The right header text opens
 * RechargeHistoryList.
 */
package com.rennemex.merchantedition.kdb.mobile.flowrecharge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIKcMain;

public class RechargeFailorSuccess extends Activity implements View.OnClickListener {

    private TextView tv_cause;
    private TextView tv_recharge;
    private ImageView im_recharge;
    /**
     * Holds the "rec" extra; initView and onClick both branch on it, and only "1" and "2" change
     * the screen.
     */
    private String recharge;//2.传递过来的充值数据
    private String fail_word;//原因
    private ImageView main_head_back;
    private TextView main_head_right_text;
    private TextView main_head_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_recharge_fail_or_success);
        // Read before initView, because initView picks the success or failure texts and icon from
        // this value.
        recharge = getIntent().getStringExtra("rec");//1.拿到流量充值的结果数据
        initView();
    }

    private void initView() {
        tv_recharge = (TextView) findViewById(R.id.tv_recharge);  //充值结果
        im_recharge = (ImageView) findViewById(R.id.im_recharge);//充值结果的图标
        main_head_title = (TextView) findViewById(R.id.main_head_title);
        tv_cause = (TextView) findViewById(R.id.tv_cause);//原因
        main_head_title.setText("流量充值");
        main_head_back = (ImageView) findViewById(R.id.main_head_back);
        main_head_right_text = (TextView) findViewById(R.id.main_head_right_text);
        main_head_right_text.setVisibility(View.VISIBLE);
        main_head_right_text.setOnClickListener(this);
        main_head_back.setVisibility(View.VISIBLE);
        main_head_back.setOnClickListener(this);
        if ("1".equals(recharge)) {//充值成功的状态值
            tv_recharge.setText("充 值 成 功");
            tv_cause.setText("预计10分钟到账,最终状态可刷新历史列表获得");
            im_recharge.setImageDrawable(getResources().getDrawable(R.drawable.recharge_succse));
        } else if ("2".equals(recharge)) {//充值失败的状态值
            // Read only in the failure case; if the extra is absent, Java string concatenation
            // shows "原因:null".
            fail_word = getIntent().getStringExtra("fail_word");
            tv_recharge.setText("充 值 失 败");
            tv_cause.setText("原因:" + fail_word);
            tv_recharge.setTextColor(getResources().getColor(R.color.red));
            im_recharge.setImageDrawable(getResources().getDrawable(R.drawable.recharge_fail));
        }
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.main_head_back) {
            // With no status the back button does nothing, so the user stays on this screen.
            if (TextUtils.isEmpty(recharge)) {
                return;
            }
            if (recharge.equals("2")) {//充值失败传过来的值为2
                finish();
            } else {
                Intent intent = new Intent(this, UIKcMain.class);
                startActivity(intent);
                finish();
            }
        } else if (id == R.id.main_head_right_text) {
            MeA.i("跳转历史");
            Intent mIntent = new Intent(this, RechargeHistoryList.class);
            startActivity(mIntent);
        }
    }
}
