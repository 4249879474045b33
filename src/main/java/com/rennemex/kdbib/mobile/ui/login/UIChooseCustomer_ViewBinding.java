/*
 * Binds UIChooseCustomer's views. The constructor fills mRvList and wires the header back button
 * to target.onClick through a DebouncingOnClickListener, and unbind clears both.
 */
package com.rennemex.kdbib.mobile.ui.login;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity_ViewBinding;

/**
 * 选择客户号列表界面的视图绑定
 */

public class UIChooseCustomer_ViewBinding extends BaseActivity_ViewBinding {
    private UIChooseCustomer target;

    private View headerLeftBtnView;

    @UiThread
    public UIChooseCustomer_ViewBinding(UIChooseCustomer target) {
        // Binds against the window's decor view, so the activity's content view must already be
        // set when this runs.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public UIChooseCustomer_ViewBinding(final UIChooseCustomer target, View source) {
        super(target, source);

        this.target = target;

        target.mRvList = Utils.findRequiredViewAsType(source, R.id.rv_customer_list, "field 'mRvList'", RecyclerView.class);
        headerLeftBtnView = Utils.findRequiredView(source, R.id.tv_header_left_btn, "method 'onClick'");
        headerLeftBtnView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClick(clickedView);
            }
        });
    }

    @Override
    public void unbind() {
        UIChooseCustomer target;

        target = this.target;
        // unbind may run only once; a second call throws because target is already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        this.target = null;
        target.mRvList = null;
        // Removing the listener drops its reference to target, so the activity is no longer held
        // through the button once unbound.
        headerLeftBtnView.setOnClickListener(null);
        headerLeftBtnView = null;

        super.unbind();
    }
}
