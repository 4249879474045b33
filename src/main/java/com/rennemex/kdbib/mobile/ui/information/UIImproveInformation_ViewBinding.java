/*
 * Binds the UIImproveInformation form and sends its clicks to the activity. The name edit text and
 * the protocol checkbox are only looked up and stored. The scan image, the ID-card edit text, and
 * the card-photo and save text views are stored and made clickable. The protocol label is made
 * clickable without a field. All five clicks go to the activity's one onClick, which receives the
 * tapped view. unbind runs once: it nulls the fields, removes the listeners, then defers to the
 * base binding.
 */
package com.rennemex.kdbib.mobile.ui.information;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity_ViewBinding;

public class UIImproveInformation_ViewBinding extends BaseActivity_ViewBinding {

    private UIImproveInformation target;

    /**
     * Each of these five fields keeps one view that got a click listener, so that unbind can
     * detach it.
     */
    private View view2131231437;
    private View view2131231136;
    private View view2131232655;
    private View view2131232661;
    private View view2131232800;

    @UiThread
    public UIImproveInformation_ViewBinding(UIImproveInformation target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public UIImproveInformation_ViewBinding(final UIImproveInformation target, View source) {
        super(target, source);
        this.target = target;
        View view;
        // findRequiredViewAsType combines the lookup with the cast and throws
        // IllegalStateException if the id is missing or the view is not an EditText.
        target.mEtRealName = Utils.findRequiredViewAsType(source, R.id.et_improve_information_name, "field 'mEtRealName'", EditText.class);
        view = Utils.findRequiredView(source, R.id.iv_improve_information_scan, "field 'mIvScan' and method 'onClick'");
        target.mIvScan = Utils.castView(view, R.id.iv_improve_information_scan, "field 'mIvScan'", ImageView.class);
        view2131231437 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        // The ID-card edit text is both bound as a field and made clickable, so taps on it reach
        // onClick with this view as the argument.
        view = Utils.findRequiredView(source, R.id.et_improve_information_id_card, "field 'mEtIDCard' and method 'onClick'");
        target.mEtIDCard = Utils.castView(view, R.id.et_improve_information_id_card, "field 'mEtIDCard'", EditText.class);
        view2131231136 = view;
        // DebouncingOnClickListener ignores further clicks until its re-enable, posted to the main
        // thread, has run, so a fast double tap does not call onClick twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_improve_information_card_photo, "field 'mTvCardPhoto' and method 'onClick'");
        target.mTvCardPhoto = Utils.castView(view, R.id.tv_improve_information_card_photo, "field 'mTvCardPhoto'", TextView.class);
        view2131232655 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_improve_information_save, "field 'mTvSave' and method 'onClick'");
        target.mTvSave = Utils.castView(view, R.id.tv_improve_information_save, "field 'mTvSave'", TextView.class);
        view2131232661 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        // The checkbox is bound for reading its state only; the click route goes to its text label
        // below instead.
        target.mCbSee = Utils.findRequiredViewAsType(source, R.id.cb_take_protocol, "field 'mCbSee'", CheckBox.class);
        view = Utils.findRequiredView(source, R.id.tv_take_protocol, "method 'onClick'");
        view2131232800 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
    }

    @Override
    public void unbind() {
        UIImproveInformation target = this.target;
        // Guards against a second unbind, which would otherwise hit null view fields below.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mEtRealName = null;
        target.mIvScan = null;
        target.mEtIDCard = null;
        target.mTvCardPhoto = null;
        target.mTvSave = null;
        target.mCbSee = null;

        // Each listener is removed before its view reference is dropped; with the order reversed
        // there would be no reference left to detach through.
        view2131231437.setOnClickListener(null);
        view2131231437 = null;
        view2131231136.setOnClickListener(null);
        view2131231136 = null;
        view2131232655.setOnClickListener(null);
        view2131232655 = null;
        view2131232661.setOnClickListener(null);
        view2131232661 = null;
        view2131232800.setOnClickListener(null);
        view2131232800 = null;

        super.unbind();
    }
}
