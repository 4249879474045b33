/*
 * Binds the views of UIHomeDetailsActvity by id, routes clicks on the share icon to its onClick,
 * and releases all of them on unbind. Each lookup throws if its id is missing from the layout. The
 * share icon's listener is a DebouncingOnClickListener, which filters out rapid repeat clicks.
 */
package com.rennemex.kdbib.mobile.ui;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity_ViewBinding;
import com.rennemex.kdbib.mobile.widget.ObservableWebView;

public class UIHomeDetailsActvity_ViewBinding extends BaseActivity_ViewBinding {
  private UIHomeDetailsActvity target;

  private View shareBtnClickView;

  @UiThread
  public UIHomeDetailsActvity_ViewBinding(UIHomeDetailsActvity target) {
    // Uses the window's decor view as the root for every id lookup.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UIHomeDetailsActvity_ViewBinding(final UIHomeDetailsActvity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target.mTvLeft = Utils.findRequiredViewAsType(source, R.id.tv_header_left_btn, "field 'mTvLeft'", TextView.class);
    target.mRlHeaderRoot = Utils.findRequiredView(source, R.id.rl_header_root, "field 'mRlHeaderRoot'");
    target.webView = Utils.findRequiredViewAsType(source, R.id.home_details, "field 'webView'", ObservableWebView.class);
    view = Utils.findRequiredView(source, R.id.iv_header_right_btn, "field 'shareBtn' and method 'onClick'");
    target.shareBtn = Utils.castView(view, R.id.iv_header_right_btn, "field 'shareBtn'", ImageView.class);
    // Kept so that unbind can remove the click listener.
    shareBtnClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
  }

  @Override
  public void unbind() {
    UIHomeDetailsActvity target = this.target;
    // unbind may run only once; a second call throws because target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvLeft = null;
    target.mRlHeaderRoot = null;
    target.webView = null;
    target.shareBtn = null;

    shareBtnClickView.setOnClickListener(null);
    shareBtnClickView = null;

    super.unbind();
  }
}
