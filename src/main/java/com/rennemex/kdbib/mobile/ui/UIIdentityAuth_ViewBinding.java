/*
 * Binds UIIdentityAuth's hint text and scan button to its fields and sends scan button clicks to
 * target.onClick. unbind reverses all of this and may be called only once.
 */
package com.rennemex.kdbib.mobile.ui;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity_ViewBinding;

public class UIIdentityAuth_ViewBinding extends BaseActivity_ViewBinding {
  private UIIdentityAuth target;

  private View startScanView;

  @UiThread
  public UIIdentityAuth_ViewBinding(UIIdentityAuth target) {
    // With no source view given, the window's decor view is used as the root for view lookups.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UIIdentityAuth_ViewBinding(final UIIdentityAuth target, View source) {
    super(target, source);

    this.target = target;

    target.mTvHintContent = Utils.findRequiredViewAsType(source, R.id.tv_identify_hint_content, "field 'mTvHintContent'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.tv_start_scan, "field 'mTVScan' and method 'onClick'");
    target.mTVScan = Utils.castView(view, R.id.tv_start_scan, "field 'mTVScan'", TextView.class);
    startScanView = view;
    // The debouncing listener merges rapid repeated taps into one, so only one scan is started.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    UIIdentityAuth target = this.target;
    // A second call to unbind throws because target was set to null by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvHintContent = null;
    target.mTVScan = null;

    // Removing the listener drops the anonymous listener's reference to the activity.
    startScanView.setOnClickListener(null);
    startScanView = null;

    super.unbind();
  }
}
