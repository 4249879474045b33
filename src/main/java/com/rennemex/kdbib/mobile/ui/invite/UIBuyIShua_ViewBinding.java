/*
 * Binds UIBuyIShua's five display views by id and routes clicks on the buy button to the
 * activity's onClick. unbind reverses this once: it clears the fields and the button's listener,
 * then lets the base binding clear its own.
 */
package com.rennemex.kdbib.mobile.ui.invite;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity_ViewBinding;

public class UIBuyIShua_ViewBinding extends BaseActivity_ViewBinding {
    private UIBuyIShua target;

    /**
     * Only the buy button is kept, since it alone has a listener for unbind to remove.
     */
    private View view2131230851;

    @UiThread
    public UIBuyIShua_ViewBinding(UIBuyIShua target) {
        // Binds against the decor view, so the activity's content view must be set before this
        // runs.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public UIBuyIShua_ViewBinding(final UIBuyIShua target, View source) {
        super(target, source);

        this.target = target;

        // Each lookup throws IllegalStateException if the id is missing or the view has a
        // different type, so layout mismatches fail at bind time.
        target.mIvIShua = Utils.findRequiredViewAsType(source, R.id.iv_ishua, "field 'mIvIShua'", ImageView.class);
        target.mTvRMB = Utils.findRequiredViewAsType(source, R.id.tv_rmb_label, "field 'mTvRMB'", TextView.class);
        target.mTvTxt2 = Utils.findRequiredViewAsType(source, R.id.tv_text2, "field 'mTvTxt2'", TextView.class);
        target.mTvYuan = Utils.findRequiredViewAsType(source, R.id.tv_rmb_yuan_label, "field 'mTvYuan'", TextView.class);
        target.mTvJiao = Utils.findRequiredViewAsType(source, R.id.tv_rmb_jiao_label, "field 'mTvJiao'", TextView.class);
        View view = Utils.findRequiredView(source, R.id.btn_buy, "method 'onClick'");
        view2131230851 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
    }

    @Override
    public void unbind() {
        UIBuyIShua target = this.target;
        // A repeated unbind throws here because target was nulled by the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mIvIShua = null;
        target.mTvRMB = null;
        target.mTvTxt2 = null;
        target.mTvYuan = null;
        target.mTvJiao = null;

        view2131230851.setOnClickListener(null);
        view2131230851 = null;

        super.unbind();
    }
}
