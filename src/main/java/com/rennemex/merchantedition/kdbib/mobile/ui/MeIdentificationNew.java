/*
 * Shows the merchant's card verification state and limit table from two extras, both read once in
 * onCreate. ButterKnife binds the views in onCreate and releases them in onDestroy. The
 * "rz_result" value picks the status text and decides whether the limit block and the button row
 * are visible. The optional TransLimitRzData fills the limit text views field by field. The back
 * icon and the button both close the screen, and the button opens the verification form first.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.TransLimitRzData;

/**
 * 信用卡认证: the state of the merchant's card verification ("rz_result": "1" verifying, "2"
 * failed, else not verified) and the card limits ("LimitRzData"). While it is not verifying, the
 * button opens the verification form (UIRzBigPosInfoActivityN), which comes back here with "1".
 */
public class MeIdentificationNew extends Activity {
    /**
     * ButterKnife.bind fills these in onCreate. They are null before that call and must not be
     * used after onDestroy unbinds them.
     */
    @BindView(R.id.rz_notice) TextView rz_notice;
    /**
     * This is the layout with id rz_limit_cglin. It is visible only when the result is "1" or "2",
     * and its status text sits in rz_state.
     */
    @BindView(R.id.rz_limit_cglin) LinearLayout rz_limit_state;
    @BindView(R.id.rz_limit_state) TextView rz_state;
    /**
     * Row holding the button, hidden only while the result is "1".
     */
    @BindView(R.id.rz_limit_n_line) LinearLayout rz_limit_n_lin;
    /**
     * From here to sumDaySettleW, showLimits gives each view the same-named field of
     * TransLimitRzData. Adding a view here needs a matching line there.
     */
    @BindView(R.id.trans_bringup_detail_jy_db_jjk_xp) TextView debitCardICOnce;
    @BindView(R.id.trans_bringup_detail_jy_db_jjk_ct) TextView debitCardCTOnce;
    @BindView(R.id.trans_bringup_detail_jy_db_djk_ct) TextView creditCardCTOnce;
    @BindView(R.id.trans_bringup_detail_jy_db_djk_xp) TextView creditCardICOnce;
    @BindView(R.id.trans_bringup_detail_jy_dr_jjk_ct) TextView debitCardCTDay;
    @BindView(R.id.trans_bringup_detail_jy_dr_jjk_xp) TextView debitCardICDay;
    @BindView(R.id.trans_bringup_detail_jy_dr_djk_ct) TextView creditCardCTDay;
    @BindView(R.id.trans_bringup_detail_jy_dr_djk_xp) TextView creditCardICDay;
    @BindView(R.id.trans_bringup_detail_jy_dr_rlj) TextView sumDay;
    @BindView(R.id.trans_bringup_detail_js_qy_db_jjk_ct) TextView debitCardCTOnceSettleQ;
    @BindView(R.id.trans_bringup_detail_js_qy_db_jjk_xp) TextView debitCardICOnceSettleQ;
    @BindView(R.id.trans_bringup_detail_js_qy_db_djk_ct) TextView creditCardCTOnceSettleQ;
    @BindView(R.id.trans_bringup_detail_js_qy_db_djk_xp) TextView creditCardICOnceSettleQ;
    @BindView(R.id.trans_bringup_detail_js_xw_db_jjk_ct) TextView debitCardCTOnceSettleW;
    @BindView(R.id.trans_bringup_detail_js_xw_db_jjk_xp) TextView debitCardICOnceSettleW;
    @BindView(R.id.trans_bringup_detail_js_xw_db_djk_ct) TextView creditCardCTOnceSettleW;
    @BindView(R.id.trans_bringup_detail_js_xw_db_djk_xp) TextView creditCardICOnceSettleW;
    @BindView(R.id.trans_bringup_detail_js_qy_dr_jjk_ct) TextView debitCardCTDaySettleQ;
    @BindView(R.id.trans_bringup_detail_js_qy_dr_jjk_xp) TextView debitCardICDaySettleQ;
    @BindView(R.id.trans_bringup_detail_js_qy_dr_djk_ct) TextView creditCardCTDaySettleQ;
    @BindView(R.id.trans_bringup_detail_js_qy_dr_djk_xp) TextView creditCardICDaySettleQ;
    @BindView(R.id.trans_bringup_detail_js_xw_dr_jjk_ct) TextView debitCardCTDaySettleW;
    @BindView(R.id.trans_bringup_detail_js_xw_dr_jjk_xp) TextView debitCardICDaySettleW;
    @BindView(R.id.trans_bringup_detail_js_xw_dr_djk_ct) TextView creditCardCTDaySettleW;
    @BindView(R.id.trans_bringup_detail_js_xw_dr_djk_xp) TextView creditCardICDaySettleW;
    @BindView(R.id.trans_bringup_detail_js_qy_dr_hz) TextView sumDaySettleQ;
    @BindView(R.id.trans_bringup_detail_js_xw_dr_hz) TextView sumDaySettleW;
    @BindView(R.id.main_head_back) ImageView main_head_back;
    @BindView(R.id.main_head_title) TextView main_head_title;

    /**
     * Returned by bind and used once, in onDestroy, to release the bindings.
     */
    private Unbinder unbinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_activity_identification_new);
        // Must follow setContentView, because binding looks the ids up in the layout just set.
        unbinder = ButterKnife.bind(this);
        main_head_title.setText(R.string.msg_center_credit);
        main_head_back.setVisibility(View.VISIBLE);

        // May be null when the caller sent no result. Every comparison below is written as
        // "1".equals(result), so null falls to the not-verified case: block hidden, status1 shown,
        // button row shown.
        String result = getIntent().getStringExtra("rz_result");
        boolean verifying = "1".equals(result);
        rz_limit_state.setVisibility("1".equals(result) || "2".equals(result) ? View.VISIBLE : View.GONE);
        // Trace: "2" gives status4 with the block and the button row shown. "1" gives status2 with
        // the block shown and the button row hidden. Anything else gives status1.
        rz_state.setText("2".equals(result) ? R.string.credit_auth_status4
                : verifying ? R.string.credit_auth_status2 : R.string.credit_auth_status1);
        rz_limit_n_lin.setVisibility(verifying ? View.GONE : View.VISIBLE);

        // Optional; when it is absent, the limit views keep whatever text the layout gives them.
        TransLimitRzData limits = (TransLimitRzData) getIntent().getSerializableExtra("LimitRzData");
        if (limits != null) {
            showLimits(limits);
        }
    }

    /**
     * Copies all 27 limit strings onto their views. It is only called with a non-null bean.
     */
    private void showLimits(TransLimitRzData d) {
        debitCardICOnce.setText(d.debitCardICOnce);
        debitCardCTOnce.setText(d.debitCardCTOnce);
        creditCardCTOnce.setText(d.creditCardCTOnce);
        creditCardICOnce.setText(d.creditCardICOnce);
        debitCardCTDay.setText(d.debitCardCTDay);
        debitCardICDay.setText(d.debitCardICDay);
        creditCardCTDay.setText(d.creditCardCTDay);
        creditCardICDay.setText(d.creditCardICDay);
        sumDay.setText(d.sumDay);
        debitCardCTOnceSettleQ.setText(d.debitCardCTOnceSettleQ);
        debitCardICOnceSettleQ.setText(d.debitCardICOnceSettleQ);
        creditCardCTOnceSettleQ.setText(d.creditCardCTOnceSettleQ);
        creditCardICOnceSettleQ.setText(d.creditCardICOnceSettleQ);
        debitCardCTOnceSettleW.setText(d.debitCardCTOnceSettleW);
        debitCardICOnceSettleW.setText(d.debitCardICOnceSettleW);
        creditCardCTOnceSettleW.setText(d.creditCardCTOnceSettleW);
        creditCardICOnceSettleW.setText(d.creditCardICOnceSettleW);
        debitCardCTDaySettleQ.setText(d.debitCardCTDaySettleQ);
        debitCardICDaySettleQ.setText(d.debitCardICDaySettleQ);
        creditCardCTDaySettleQ.setText(d.creditCardCTDaySettleQ);
        creditCardICDaySettleQ.setText(d.creditCardICDaySettleQ);
        debitCardCTDaySettleW.setText(d.debitCardCTDaySettleW);
        debitCardICDaySettleW.setText(d.debitCardICDaySettleW);
        creditCardCTDaySettleW.setText(d.creditCardCTDaySettleW);
        creditCardICDaySettleW.setText(d.creditCardICDaySettleW);
        sumDaySettleQ.setText(d.sumDaySettleQ);
        sumDaySettleW.setText(d.sumDaySettleW);
    }

    /**
     * One handler for both ids, and it always finishes this screen. For the button it first starts
     * the form, so pressing back in the form does not return here.
     */
    @OnClick({R.id.main_head_back, R.id.rz_limit_n_btn})
    public void onClick(View v) {
        if (v.getId() == R.id.rz_limit_n_btn) {
            startActivity(new Intent(this, UIRzBigPosInfoActivityN.class));
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Releases the ButterKnife bindings before the activity is torn down.
        unbinder.unbind();
        super.onDestroy();
    }
}
