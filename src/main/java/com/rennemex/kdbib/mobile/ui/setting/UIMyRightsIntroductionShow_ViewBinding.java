/*
 * Connects the two @BindView fields of UIMyRightsIntroductionShow to their layout views and
 * releases them again on unbind.
 */
package com.rennemex.kdbib.mobile.ui.setting;

import android.support.annotation.UiThread;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.internal.Utils;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity_ViewBinding;

public class UIMyRightsIntroductionShow_ViewBinding extends BaseActivity_ViewBinding {
    private UIMyRightsIntroductionShow target;

    @UiThread
    public UIMyRightsIntroductionShow_ViewBinding(UIMyRightsIntroductionShow target) {
        // Looks the views up in the activity window's decor view, so the activity's layout must
        // already be set.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public UIMyRightsIntroductionShow_ViewBinding(UIMyRightsIntroductionShow target, View source) {
        super(target, source);

        this.target = target;

        // findRequiredViewAsType throws an exception naming the field if the id is absent or the
        // view has another type.
        target.mWebView = Utils.findRequiredViewAsType(source, R.id.vv_rights_question, "field 'mWebView'", WebView.class);
        target.mProgress = Utils.findRequiredViewAsType(source, R.id.pb_rights_question, "field 'mProgress'", ProgressBar.class);
    }

    @Override
    public void unbind() {
        UIMyRightsIntroductionShow target = this.target;
        // unbind may run only once; a second call throws because target has already been cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        target.mWebView = null;
        target.mProgress = null;

        super.unbind();
    }
}
