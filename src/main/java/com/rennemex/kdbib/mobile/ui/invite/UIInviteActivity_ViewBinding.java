/*
 * Binds three views from UIInviteActivity's layout (the WebView, the header RelativeLayout and the
 * ProgressBar) onto the activity's fields, and nulls them again on unbind, on top of what
 * BaseActivity_ViewBinding binds. Each lookup goes through Utils.findRequiredViewAsType, so a
 * missing id or a wrong view type makes the constructor throw.
 */
package com.rennemex.kdbib.mobile.ui.invite;

import android.support.annotation.UiThread;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.internal.Utils;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity_ViewBinding;

public class UIInviteActivity_ViewBinding extends BaseActivity_ViewBinding {
  private UIInviteActivity target;

  @UiThread
  public UIInviteActivity_ViewBinding(UIInviteActivity target) {
    // With no explicit root, lookups start at the window's decor view, so the activity's content
    // view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UIInviteActivity_ViewBinding(UIInviteActivity target, View source) {
    super(target, source);

    this.target = target;

    target.mWebView = Utils.findRequiredViewAsType(source, R.id.ui_wv_instruction, "field 'mWebView'", WebView.class);
    target.mHeaderRoot = Utils.findRequiredViewAsType(source, R.id.rl_header_root, "field 'mHeaderRoot'", RelativeLayout.class);
    target.mProgress = Utils.findRequiredViewAsType(source, R.id.wv_main_progressbar, "field 'mProgress'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    UIInviteActivity target = this.target;
    // unbind works only once: the first call clears target, so any later call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mWebView = null;
    target.mHeaderRoot = null;
    target.mProgress = null;

    super.unbind();
  }
}
