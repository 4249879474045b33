/*
 * Connects UIDeviceChooseForM188's view fields to the views of its layout and sends clicks on
 * cb_no_device to its onClick. unbind clears those fields and the listener, then lets the base
 * class clear its own bindings.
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

/**
 * Provides binding and unbinding for {@link UIDeviceChooseForM188}
 */
public class UIDeviceChooseForM188_ViewBinding extends BaseActivity_ViewBinding {

    /**
     * Set to null by unbind, which marks the bindings as cleared.
     */
    private UIDeviceChooseForM188 target;

    /**
     * Kept so unbind can remove the listener it installed.
     */
    private View cbNoDevice;

    @UiThread
    public UIDeviceChooseForM188_ViewBinding(UIDeviceChooseForM188 target) {
        // With only the activity given, its window's decor view is the root searched for views.
        this(target, target.getWindow().getDecorView());
    }



    @UiThread
    public UIDeviceChooseForM188_ViewBinding(final UIDeviceChooseForM188 target, View source) {
        super(target, source);

        this.target = target;

        // Each lookup throws if the id is missing from the layout or the view has another type.
        target.mTvNoticeInfo = Utils.findRequiredViewAsType(source, R.id.tv_notice_info, "field 'mTvNoticeInfo'", TextView. class);
        target.mRcListView = Utils.findRequiredViewAsType(source, R.id.rv_list_view, "field 'mRcListView'", RecyclerView. class);
        target.mPtrFrame = Utils.findRequiredViewAsType(source, R.id.ptr_list_view, "field 'mPtrFrame'", PtrClassicFrameLayout. class);
        target.mTvNotice = Utils.findRequiredViewAsType(source, R.id.tv_device_no_get_notice, "field 'mTvNotice'", TextView. class);
        
        View view;
        view = Utils.findRequiredView(source, R.id.cb_no_device, "method 'onClick'");
        cbNoDevice = view;
        // The debouncing listener drops repeated clicks that come in too quickly after one another
        // before calling onClick.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
              target.onClick(clicked);
            }
        });
    }

    @Override
    public void unbind() {
        UIDeviceChooseForM188 target = this.target;
        // A second unbind throws because the target was already cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTvNoticeInfo = null;
        target.mRcListView = null;
        target.mPtrFrame = null;
        target.mTvNotice = null;

        cbNoDevice.setOnClickListener(null);
        cbNoDevice = null;

        // The base bindings are cleared last, after this class's own fields and listener.
        super.unbind();
    }
}
