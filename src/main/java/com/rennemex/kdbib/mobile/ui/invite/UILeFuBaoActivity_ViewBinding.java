/*
 * Binds the WebView and ProgressBar of UILeFuBaoActivity's layout onto its fields and nulls them
 * on unbind, after the base binding. Both views are required: a missing id or a wrong type throws
 * during construction.
 */
package com.rennemex.kdbib.mobile.ui.invite;

import android.support.annotation.UiThread;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.internal.Utils;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity_ViewBinding;

public class UILeFuBaoActivity_ViewBinding extends BaseActivity_ViewBinding {
  private UILeFuBaoActivity target;

  @UiThread
  public UILeFuBaoActivity_ViewBinding(UILeFuBaoActivity target) {
    // The lookup root is the decor view, so the activity's content view must be set first.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UILeFuBaoActivity_ViewBinding(UILeFuBaoActivity target, View source) {
    super(target, source);

    this.target = target;

    target.mWebView = Utils.findRequiredViewAsType(source, R.id.ui_wv_instruction, "field 'mWebView'", WebView.class);
    target.mProgress = Utils.findRequiredViewAsType(source, R.id.wv_main_progressbar, "field 'mProgress'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    UILeFuBaoActivity target = this.target;
    // A second call to unbind throws because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mWebView = null;
    target.mProgress = null;

    super.unbind();
  }
}
