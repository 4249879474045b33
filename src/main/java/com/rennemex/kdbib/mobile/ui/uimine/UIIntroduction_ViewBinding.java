/*
 * Binds the header left button and the web view of an UIIntroduction activity to its fields, and
 * sends clicks on that button to the activity's onClick. The constructor finds each view by id
 * under a root view and fails if one is missing. unbind later removes the references and the
 * listener.
 */
package com.rennemex.kdbib.mobile.ui.uimine;

import android.support.annotation.UiThread;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity_ViewBinding;

public class UIIntroduction_ViewBinding extends BaseActivity_ViewBinding {
  private UIIntroduction target;

  private View headerLeftBtnView;

  @UiThread
  public UIIntroduction_ViewBinding(UIIntroduction target) {
    // Searches the activity's window decor view, so the layout must already be set before this
    // constructor is called.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UIIntroduction_ViewBinding(final UIIntroduction target, View source) {
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.tv_header_left_btn, "field 'mHeaderLeftBtn' and method 'onClick'");
    target.mHeaderLeftBtn = Utils.castView(view, R.id.tv_header_left_btn, "field 'mHeaderLeftBtn'", TextView.class);
    // Kept only so unbind can remove the click listener from this view.
    headerLeftBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.ui_wv_instruction, "field 'mWebView'", WebView.class);
  }

  @Override
  public void unbind() {
    UIIntroduction target = this.target;
    // A second unbind call fails here, because the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mHeaderLeftBtn = null;
    target.mWebView = null;

    headerLeftBtnView.setOnClickListener(null);
    headerLeftBtnView = null;

    super.unbind();
  }
}
