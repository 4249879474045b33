/*
 * Shows the result of a debit card application, picking a success or an error layout from the
 * "ResForcrs" extra of the launching Intent. onCreate reads that extra before inflating the
 * layout, and innitViewAndEvensData then binds the views of whichever layout was set, so both
 * methods must use the same "ok" test. On error, the "errMsg" and "errReson" extras fill the
 * status and reason texts, and the resubmit button opens MyDebitCardsNew in place of this screen.
 */
package com.rennemex.merchantedition.kdbib.mobile.addsection.DebitChange;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdb.mobile.parentActivity.ParentActivity;

public class MyDebitCardsRusult extends ParentActivity implements View.OnClickListener {

    private TextView m_me_up_no_state;
    private TextView m_me_up_no_reson;
    private Button rebCk;
    private ImageView backTag;
    /**
     * Value of the "ResForcrs" extra. Only the exact, case-sensitive string "ok" means success;
     * any other value selects the error layout.
     */
    private String result;
    private Intent intent;
    private String errReson;
    private String errMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        intent = getIntent();
        result = intent.getStringExtra("ResForcrs");
        if (result.equals("ok")) {
            setContentView(R.layout.me_apply_success);
        } else {
            setContentView(R.layout.me_apply_error);
        }
        innitViewAndEvensData();
    }

    /**
     * Must run after setContentView. The success layout holds reb_cmit and the error layout holds
     * reb_re_cmit, so each branch looks up only the ids that belong to its own layout.
     */
    private void innitViewAndEvensData() {
        if (result.equals("ok")) {
            rebCk = (Button) findViewById(R.id.reb_cmit);
            rebCk.setOnClickListener(this);
            backTag = (ImageView) findViewById(R.id.main_head_back);
            backTag.setVisibility(View.VISIBLE);
            backTag.setOnClickListener(this);
            ((TextView) findViewById(R.id.main_head_title)).setText("申请成功");
        } else {
            errMsg = intent.getStringExtra("errMsg");
            errReson = intent.getStringExtra("errReson");
            ((TextView) findViewById(R.id.main_head_title)).setText("我的商户信息");
            backTag = (ImageView) findViewById(R.id.main_head_back);
            backTag.setVisibility(View.VISIBLE);
            backTag.setOnClickListener(this);
            // The back image and both buttons share this one listener, and onClick tells them
            // apart by view id.
            rebCk = (Button) findViewById(R.id.reb_re_cmit);
            rebCk.setOnClickListener(this);

            m_me_up_no_state = (TextView) findViewById(R.id.me_up_no_state);
            m_me_up_no_reson = (TextView) findViewById(R.id.me_up_no_reson);
            m_me_up_no_state.setText(errMsg);
            m_me_up_no_reson.setText("原因：" + errReson);

        }

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.reb_cmit:
                finish();
                break;
            // Opens a new application screen and finishes this one, so pressing back does not
            // return to the error result.
            case R.id.reb_re_cmit:
                startActivity(new Intent(this, MyDebitCardsNew.class));
                finish();
                break;
            case R.id.main_head_back:
                finish();
                break;
            default:
                break;
        }
    }
}
