/*
 * Butter Knife binding for UIHomeDetailsActvity. The constructor finds the header views, web view
 * and share button in the source view, assigns them to the activity's fields, and fails if any is
 * missing. It also routes share button clicks to the activity's onClick. unbind clears those
 * fields and the listener, and a second unbind throws.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity_ViewBinding;
import com.rennemex.kdbib.mobile.widget.ObservableWebView;

public class UIHomeDetailsActvity_ViewBinding extends BaseActivity_ViewBinding {
    private UIHomeDetailsActvity target;
    private View shareBtnView;

    @UiThread
    public UIHomeDetailsActvity_ViewBinding(UIHomeDetailsActvity target) {
        // Uses the window's decor view as the root searched for the views.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public UIHomeDetailsActvity_ViewBinding(final UIHomeDetailsActvity target, View source) {
        super(target, source);
        this.target = target;

        target.mTvLeft = Utils.findRequiredViewAsType(source, R.id.tv_header_left_btn, "field 'mTvLeft'", TextView.class);
        target.mRlHeaderRoot = Utils.findRequiredView(source, R.id.rl_header_root, "field 'mRlHeaderRoot'");
        target.home_details = Utils.findRequiredViewAsType(source, R.id.home_details, "field 'home_details'", ObservableWebView.class);
        // Kept as a plain View so the same view can be cast for the field and given the click
        // listener below.
        View view = Utils.findRequiredView(source, R.id.iv_header_right_btn, "field 'shareBtn' and method 'onClick'");
        target.shareBtn = Utils.castView(view, R.id.iv_header_right_btn, "field 'shareBtn'", ImageView.class);
        shareBtnView = view;
        // Debounced so that taps arriving in quick succession trigger only one onClick.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClick(clickedView);
            }
        });
    }

    @Override
    public void unbind() {
        UIHomeDetailsActvity target = this.target;
        // target is nulled just below, so this check is what makes a repeated unbind fail.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTvLeft = null;
        target.mRlHeaderRoot = null;
        target.home_details = null;
        target.shareBtn = null;

        // Removing the listener drops its reference to the activity.
        shareBtnView.setOnClickListener(null);
        shareBtnView = null;

        // Base bindings are cleared last.
        super.unbind();
    }
}
