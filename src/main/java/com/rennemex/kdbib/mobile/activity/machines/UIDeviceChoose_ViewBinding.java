/*
 * Finds four required views of a UIDeviceChoose screen under a root view and stores them in the
 * activity's fields. It also makes the cb_no_device view forward its clicks to the activity's
 * onClick. unbind reverses this: it nulls the fields, removes the listener and then lets the base
 * binding clear its own views.
 */
package com.rennemex.kdbib.mobile.activity.machines;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity_ViewBinding;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

public class UIDeviceChoose_ViewBinding extends BaseActivity_ViewBinding {
    private UIDeviceChoose target;
    private View view2;

    @UiThread
    public UIDeviceChoose_ViewBinding(UIDeviceChoose target) {
        // The decor view spans the whole window, so every view of the activity's layout can be
        // found under it.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public UIDeviceChoose_ViewBinding(UIDeviceChoose target, View source) {
        super(target, source);

        this.target = target;

        target.mTvNotice = Utils.findRequiredViewAsType(source, R.id.tv_device_no_get_notice, "field 'mTvNotice'", TextView.class);
        target.mTvNoticeInfo = Utils.findRequiredViewAsType(source, R.id.tv_notice_info, "field 'mTvNoticeInfo'", TextView.class);
        target.mRcListView = Utils.findRequiredViewAsType(source, R.id.rv_list_view, "field 'mRcListView'", RecyclerView.class);
        target.mPtrFrame = Utils.findRequiredViewAsType(source, R.id.ptr_list_view, "field 'mPtrFrame'", PtrClassicFrameLayout.class);
        // The view is kept in view2 so unbind can detach its listener; the description string only
        // appears in the exception thrown when the id is not found.
        View view = Utils.findRequiredView(source, R.id.cb_no_device, "method 'onClick'");
        view2 = view;
        // DebouncingOnClickListener ignores clicks that arrive before the previous one has been
        // handled, so a fast double tap reaches onClick once.
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override
                    public void doClick(View clicked) {
                        target.onClick(clicked);
                    }
                }
        );
    }

    @Override
    public void unbind() {
        UIDeviceChoose target = this.target;
        // target doubles as the bound flag: once it is null, a second unbind throws instead of
        // clearing again.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        this.target = null;

        target.mTvNotice = null;
        target.mTvNoticeInfo = null;
        target.mRcListView = null;
        target.mPtrFrame = null;

        view2.setOnClickListener((View.OnClickListener) null);
        view2 = null;

        super.unbind();
    }
}
