/*
 * Binds UIRzCreditFail's annotated fields and click handler to views found under a given root,
 * which defaults to the window's decor view. Each lookup is required, so a missing id fails at
 * bind time and the error names the quoted field. unbind releases every reference and may run only
 * once.
 */
package com.rennemex.kdbib.mobile.ui;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity_ViewBinding;

public class UIRzCreditFail_ViewBinding extends BaseActivity_ViewBinding {
    private UIRzCreditFail target;

    /**
     * Keeps the apply button so unbind can detach its listener.
     */
    private View view2131230848;

    @UiThread
    public UIRzCreditFail_ViewBinding(UIRzCreditFail target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public UIRzCreditFail_ViewBinding(final UIRzCreditFail target, View source) {
        super(target, source);

        this.target = target;

        View view;
        target.mTvTips = Utils.findRequiredViewAsType(source, R.id.tv_tip, "field 'mTvTips'", TextView.class);
        target.mTvTips1 = Utils.findRequiredViewAsType(source, R.id.tv_tip1, "field 'mTvTips1'", TextView.class);
        view = Utils.findRequiredView(source, R.id.btn_apply_jsf, "field 'mBtnSubmit' and method 'onClick'");
        target.mBtnSubmit = view;
        view2131230848 = view;
        // The debouncing listener drops quick repeated taps before forwarding to the activity's
        // onClick.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        target.mGvRecommendBank = Utils.findRequiredViewAsType(source, R.id.gv_recommend_bank, "field 'mGvRecommendBank'", GridView.class);
    }

    @Override
    public void unbind() {
        UIRzCreditFail target = this.target;
        // A second unbind finds target already null and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTvTips = null;
        target.mTvTips1 = null;
        target.mBtnSubmit = null;
        target.mGvRecommendBank = null;

        view2131230848.setOnClickListener(null);
        view2131230848 = null;

        super.unbind();
    }
}
