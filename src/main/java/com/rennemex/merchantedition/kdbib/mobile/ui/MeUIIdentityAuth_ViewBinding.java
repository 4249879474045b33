/*
 * Binds MeUIIdentityAuth's hint text and scan button on top of the base activity bindings, and
 * forwards scan clicks to target.onClick through a debouncing listener. unbind clears these
 * bindings and the listener, then hands off to the base unbind.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity_ViewBinding;

public class MeUIIdentityAuth_ViewBinding extends BaseActivity_ViewBinding {
    private MeUIIdentityAuth target;

    private View scanView;

    @UiThread
    public MeUIIdentityAuth_ViewBinding(MeUIIdentityAuth target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public MeUIIdentityAuth_ViewBinding(final MeUIIdentityAuth target, View source) {
        // The base bindings are made first, so any base fields exist before this class adds its
        // own.
        super(target, source);

        this.target = target;

        View view;
        target.mTvHintContent = Utils.findRequiredViewAsType(source, R.id.tv_identify_hint_content, "field 'mTvHintContent'", TextView.class);
        view = Utils.findRequiredView(source, R.id.tv_start_scan, "field 'mTVScan' and method 'onClick'");
        target.mTVScan = Utils.castView(view, R.id.tv_start_scan, "field 'mTVScan'", TextView.class);
        // Kept so unbind can detach the listener after mTVScan has been set to null.
        scanView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
    }

    @Override
    public void unbind() {
        MeUIIdentityAuth target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTvHintContent = null;
        target.mTVScan = null;

        scanView.setOnClickListener(null);
        scanView = null;

        // The base unbind runs last, after this class has released its own views.
        super.unbind();
    }
}
