/*
 * Wires the UIImproveInformationMain activity's layout to its fields and click handler. The
 * constructor finds two text views and the header's left button, stores the text views in the
 * activity, and routes all three clicks to the activity's single onClick. Each clicked view is
 * also kept in a field so that unbind can detach its listener. The one-argument constructor binds
 * against the window's decor view, so the activity's content must already be set. unbind may run
 * only once and leaves the activity's fields null.
 */
package com.rennemex.kdbib.mobile.ui.information;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity_ViewBinding;

public class UIImproveInformationMain_ViewBinding extends BaseActivity_ViewBinding {
    private UIImproveInformationMain target;

    /**
     * These three fields exist only so that unbind can clear each view's click listener.
     */
    private View view2131232659;
    private View view2131232658;
    private View view2131232644;

    @UiThread
    public UIImproveInformationMain_ViewBinding(UIImproveInformationMain target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public UIImproveInformationMain_ViewBinding(final UIImproveInformationMain target, View source) {
        super(target, source);

        this.target = target;

        View view;
        // findRequiredView throws IllegalStateException with this description when the id is
        // absent from the layout, so a missing view fails at bind time rather than as a later
        // null.
        view = Utils.findRequiredView(source, R.id.tv_improve_information_main_scan_id_card, "field 'mTvScanIdCard' and method 'onClick'");
        target.mTvScanIdCard = Utils.castView(view, R.id.tv_improve_information_main_scan_id_card, "field 'mTvScanIdCard'", TextView.class);
        view2131232659 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_improve_information_main_hand_input, "field 'mTvHandInput' and method 'onClick'");
        target.mTvHandInput = Utils.castView(view, R.id.tv_improve_information_main_hand_input, "field 'mTvHandInput'", TextView.class);
        view2131232658 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        // The header button gets a click route but no field, which is why its description names
        // only the method.
        view = Utils.findRequiredView(source, R.id.tv_header_left_btn, "method 'onClick'");
        view2131232644 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
    }

    @Override
    public void unbind() {
        UIImproveInformationMain target = this.target;
        // Since target is nulled on the first call, a second call throws here instead of passing
        // silently.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTvScanIdCard = null;
        target.mTvHandInput = null;

        view2131232659.setOnClickListener(null);
        view2131232659 = null;
        view2131232658.setOnClickListener(null);
        view2131232658 = null;
        view2131232644.setOnClickListener(null);
        view2131232644 = null;

        // Runs last, so the base class clears its own bindings after this subclass has cleared its
        // own.
        super.unbind();

    }
}
