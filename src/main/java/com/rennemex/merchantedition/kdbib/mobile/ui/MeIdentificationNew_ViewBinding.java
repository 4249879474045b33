/*
 * Connects a MeIdentificationNew screen to its layout with Butter Knife. The constructor looks up
 * thirty-three views by resource id and stores each in a field of the target, then puts click
 * listeners on main_head_back and rz_limit_n_btn that both forward to target.onClick. unbind later
 * clears those same thirty-three fields and both listeners, and it can run only once per binding.
 * The target must declare every field assigned here, and the layout must contain every id looked
 * up here.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rennemex.kdbib.R;

/**
 * Does not extend a base binding, so unbind has no super call and this class clears every binding
 * itself.
 */
public class MeIdentificationNew_ViewBinding implements Unbinder {
    /**
     * Held only so unbind can reach the target; it is set to null there, and a null value marks
     * the bindings as already cleared.
     */
    private MeIdentificationNew target;

    /**
     * Kept only so unbind can detach the click listener, because the target has no field for the
     * rz_limit_n_btn view.
     */
    private View rzLimitNBtnView;

    /**
     * Same view object as target.main_head_back, kept here so its listener can still be removed
     * after that field is set to null.
     */
    private View mainHeadBackView;

    /**
     * Uses the window's decor view as the search root, so it must be called after the activity has
     * set its content view, or every required lookup fails.
     */
    @UiThread
    public MeIdentificationNew_ViewBinding(MeIdentificationNew target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public MeIdentificationNew_ViewBinding(final MeIdentificationNew target, View source) {
        // Stored before any lookup so that unbind can find the target later.
        this.target = target;

        View view;
        // findRequiredViewAsType throws IllegalStateException if the id is absent or the view is
        // not of the given class, and the quoted string names the field in that error, so a layout
        // edit that drops any of these ids fails here at bind time.
        target.rz_notice = Utils.findRequiredViewAsType(source, R.id.rz_notice, "field 'rz_notice'", TextView.class);
        // Field and id names do not match one to one here: rz_limit_state takes
        // R.id.rz_limit_cglin as a LinearLayout, while rz_state takes R.id.rz_limit_state as a
        // TextView; keep this pairing when renaming either side.
        target.rz_limit_state = Utils.findRequiredViewAsType(source, R.id.rz_limit_cglin, "field 'rz_limit_state'", LinearLayout.class);
        target.rz_state = Utils.findRequiredViewAsType(source, R.id.rz_limit_state, "field 'rz_state'", TextView.class);
        target.rz_limit_n_lin = Utils.findRequiredViewAsType(source, R.id.rz_limit_n_line, "field 'rz_limit_n_lin'", LinearLayout.class);
        // In these ids, db pairs with Once and dr with Day, jjk pairs with debit and djk with
        // credit, and xp pairs with IC and ct with CT; new rows should follow the same pairing.
        target.debitCardICOnce = Utils.findRequiredViewAsType(source, R.id.trans_bringup_detail_jy_db_jjk_xp, "field 'debitCardICOnce'", TextView.class);
        target.debitCardCTOnce = Utils.findRequiredViewAsType(source, R.id.trans_bringup_detail_jy_db_jjk_ct, "field 'debitCardCTOnce'", TextView.class);
        target.creditCardCTOnce = Utils.findRequiredViewAsType(source, R.id.trans_bringup_detail_jy_db_djk_ct, "field 'creditCardCTOnce'", TextView.class);
        target.creditCardICOnce = Utils.findRequiredViewAsType(source, R.id.trans_bringup_detail_jy_db_djk_xp, "field 'creditCardICOnce'", TextView.class);
        target.debitCardCTDay = Utils.findRequiredViewAsType(source, R.id.trans_bringup_detail_jy_dr_jjk_ct, "field 'debitCardCTDay'", TextView.class);
        target.debitCardICDay = Utils.findRequiredViewAsType(source, R.id.trans_bringup_detail_jy_dr_jjk_xp, "field 'debitCardICDay'", TextView.class);
        target.creditCardCTDay = Utils.findRequiredViewAsType(source, R.id.trans_bringup_detail_jy_dr_djk_ct, "field 'creditCardCTDay'", TextView.class);
        target.creditCardICDay = Utils.findRequiredViewAsType(source, R.id.trans_bringup_detail_jy_dr_djk_xp, "field 'creditCardICDay'", TextView.class);
        target.sumDay = Utils.findRequiredViewAsType(source, R.id.trans_bringup_detail_jy_dr_rlj, "field 'sumDay'", TextView.class);
        // The js_qy ids bind to the SettleQ fields and the js_xw ids bind to the SettleW fields,
        // and each keeps the db/dr, jjk/djk and xp/ct pairing used above.
        target.debitCardCTOnceSettleQ = Utils.findRequiredViewAsType(source, R.id.trans_bringup_detail_js_qy_db_jjk_ct, "field 'debitCardCTOnceSettleQ'", TextView.class);
        target.debitCardICOnceSettleQ = Utils.findRequiredViewAsType(source, R.id.trans_bringup_detail_js_qy_db_jjk_xp, "field 'debitCardICOnceSettleQ'", TextView.class);
        target.creditCardCTOnceSettleQ = Utils.findRequiredViewAsType(source, R.id.trans_bringup_detail_js_qy_db_djk_ct, "field 'creditCardCTOnceSettleQ'", TextView.class);
        target.creditCardICOnceSettleQ = Utils.findRequiredViewAsType(source, R.id.trans_bringup_detail_js_qy_db_djk_xp, "field 'creditCardICOnceSettleQ'", TextView.class);
        target.debitCardCTOnceSettleW = Utils.findRequiredViewAsType(source, R.id.trans_bringup_detail_js_xw_db_jjk_ct, "field 'debitCardCTOnceSettleW'", TextView.class);
        target.debitCardICOnceSettleW = Utils.findRequiredViewAsType(source, R.id.trans_bringup_detail_js_xw_db_jjk_xp, "field 'debitCardICOnceSettleW'", TextView.class);
        target.creditCardCTOnceSettleW = Utils.findRequiredViewAsType(source, R.id.trans_bringup_detail_js_xw_db_djk_ct, "field 'creditCardCTOnceSettleW'", TextView.class);
        target.creditCardICOnceSettleW = Utils.findRequiredViewAsType(source, R.id.trans_bringup_detail_js_xw_db_djk_xp, "field 'creditCardICOnceSettleW'", TextView.class);
        target.debitCardCTDaySettleQ = Utils.findRequiredViewAsType(source, R.id.trans_bringup_detail_js_qy_dr_jjk_ct, "field 'debitCardCTDaySettleQ'", TextView.class);
        target.debitCardICDaySettleQ = Utils.findRequiredViewAsType(source, R.id.trans_bringup_detail_js_qy_dr_jjk_xp, "field 'debitCardICDaySettleQ'", TextView.class);
        target.creditCardCTDaySettleQ = Utils.findRequiredViewAsType(source, R.id.trans_bringup_detail_js_qy_dr_djk_ct, "field 'creditCardCTDaySettleQ'", TextView.class);
        target.creditCardICDaySettleQ = Utils.findRequiredViewAsType(source, R.id.trans_bringup_detail_js_qy_dr_djk_xp, "field 'creditCardICDaySettleQ'", TextView.class);
        target.debitCardCTDaySettleW = Utils.findRequiredViewAsType(source, R.id.trans_bringup_detail_js_xw_dr_jjk_ct, "field 'debitCardCTDaySettleW'", TextView.class);
        target.debitCardICDaySettleW = Utils.findRequiredViewAsType(source, R.id.trans_bringup_detail_js_xw_dr_jjk_xp, "field 'debitCardICDaySettleW'", TextView.class);
        target.creditCardCTDaySettleW = Utils.findRequiredViewAsType(source, R.id.trans_bringup_detail_js_xw_dr_djk_ct, "field 'creditCardCTDaySettleW'", TextView.class);
        target.creditCardICDaySettleW = Utils.findRequiredViewAsType(source, R.id.trans_bringup_detail_js_xw_dr_djk_xp, "field 'creditCardICDaySettleW'", TextView.class);
        // The two hz ids are the daily summary fields for the Q and W settlement groups.
        target.sumDaySettleQ = Utils.findRequiredViewAsType(source, R.id.trans_bringup_detail_js_qy_dr_hz, "field 'sumDaySettleQ'", TextView.class);
        target.sumDaySettleW = Utils.findRequiredViewAsType(source, R.id.trans_bringup_detail_js_xw_dr_hz, "field 'sumDaySettleW'", TextView.class);
        // The view is found and cast in two steps because the same view object also receives the
        // click listener. The description names both the field and the method, so an error message
        // points to both.
        view = Utils.findRequiredView(source, R.id.main_head_back, "field 'main_head_back' and method 'onClick'");
        target.main_head_back = Utils.castView(view, R.id.main_head_back, "field 'main_head_back'", ImageView.class);
        mainHeadBackView = view;
        // DebouncingOnClickListener ignores further clicks that arrive before the first click has
        // been handled, so a quick double tap calls onClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        target.main_head_title = Utils.findRequiredViewAsType(source, R.id.main_head_title, "field 'main_head_title'", TextView.class);
        // This button is bound only for its click and has no field in the target, so the view is
        // kept only in rzLimitNBtnView.
        view = Utils.findRequiredView(source, R.id.rz_limit_n_btn, "method 'onClick'");
        rzLimitNBtnView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        MeIdentificationNew target = this.target;
        // A second call throws instead of silently doing nothing again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before the fields are set to null, so a failure partway through still leaves the
        // binding marked as spent.
        this.target = null;

        target.rz_notice = null;
        target.rz_limit_state = null;
        target.rz_state = null;
        target.rz_limit_n_lin = null;
        target.debitCardICOnce = null;
        target.debitCardCTOnce = null;
        target.creditCardCTOnce = null;
        target.creditCardICOnce = null;
        target.debitCardCTDay = null;
        target.debitCardICDay = null;
        target.creditCardCTDay = null;
        target.creditCardICDay = null;
        target.sumDay = null;
        target.debitCardCTOnceSettleQ = null;
        target.debitCardICOnceSettleQ = null;
        target.creditCardCTOnceSettleQ = null;
        target.creditCardICOnceSettleQ = null;
        target.debitCardCTOnceSettleW = null;
        target.debitCardICOnceSettleW = null;
        target.creditCardCTOnceSettleW = null;
        target.creditCardICOnceSettleW = null;
        target.debitCardCTDaySettleQ = null;
        target.debitCardICDaySettleQ = null;
        target.creditCardCTDaySettleQ = null;
        target.creditCardICDaySettleQ = null;
        target.debitCardCTDaySettleW = null;
        target.debitCardICDaySettleW = null;
        target.creditCardCTDaySettleW = null;
        target.creditCardICDaySettleW = null;
        target.sumDaySettleQ = null;
        target.sumDaySettleW = null;
        target.main_head_back = null;
        target.main_head_title = null;

        // Removing the listeners ends the views' reference to the target through the anonymous
        // listeners.
        mainHeadBackView.setOnClickListener(null);
        mainHeadBackView = null;
        rzLimitNBtnView.setOnClickListener(null);
        rzLimitNBtnView = null;
    }
}
