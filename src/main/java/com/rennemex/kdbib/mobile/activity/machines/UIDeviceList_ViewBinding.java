/*
 * Finds the RecyclerView rv_device_list under a root view, which defaults to the window's decor
 * view, and stores it in UIDeviceList.mRvDeviceList. unbind nulls that field and then lets the
 * base binding release its own views.
 */
package com.rennemex.kdbib.mobile.activity.machines;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.internal.Utils;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity_ViewBinding;

public class UIDeviceList_ViewBinding extends BaseActivity_ViewBinding {
    private UIDeviceList target;

    @UiThread
    public UIDeviceList_ViewBinding(UIDeviceList target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public UIDeviceList_ViewBinding(UIDeviceList target, View source) {
        super(target, source);

        this.target = target;

        target.mRvDeviceList = Utils.findRequiredViewAsType(source, R.id.rv_device_list, "field 'mRvDeviceList'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        UIDeviceList target = this.target;
        // A null target marks the binding as already released, so a second unbind throws.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        this.target = null;

        target.mRvDeviceList = null;

        super.unbind();
    }
}
