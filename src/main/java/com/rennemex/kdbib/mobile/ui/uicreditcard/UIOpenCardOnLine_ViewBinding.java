/*
 * Binds the header's left button and the WebView into fields of UIOpenCardOnLine, looking each up
 * by id in the given root or, by default, in the window's decor view. A missing id or a wrong
 * class makes the constructor throw. unbind clears both fields, throws if it is called a second
 * time, and releases the base binding last.
 */
package com.rennemex.kdbib.mobile.ui.uicreditcard;

import android.support.annotation.UiThread;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity_ViewBinding;

public class UIOpenCardOnLine_ViewBinding extends BaseActivity_ViewBinding {
  private UIOpenCardOnLine target;

  @UiThread
  public UIOpenCardOnLine_ViewBinding(UIOpenCardOnLine target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UIOpenCardOnLine_ViewBinding(UIOpenCardOnLine target, View source) {
    super(target, source);

    this.target = target;

    target.mHeaderLeftBtn = Utils.findRequiredViewAsType(source, R.id.tv_header_left_btn, "field 'mHeaderLeftBtn'", TextView.class);
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.ui_wv_instruction, "field 'mWebView'", WebView.class);
  }

  @Override
  public void unbind() {
    UIOpenCardOnLine target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mHeaderLeftBtn = null;
    target.mWebView = null;

    super.unbind();
  }
}
