/*
 * Connects UIAppStart's fields to its layout views by id and routes clicks on the ad image and the
 * skip layout to UIAppStart.onClick. unbind clears those fields and listeners.
 */
package com.rennemex.kdbib.mobile.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rennemex.kdbib.R;

public class UIAppStart_ViewBinding implements Unbinder {
  private UIAppStart target;

  private View startAdImaView;

  private View adJumpLayView;

  @UiThread
  public UIAppStart_ViewBinding(UIAppStart target) {
    // With no source given, the window's decor view is used as the root for the id lookups.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UIAppStart_ViewBinding(final UIAppStart target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is missing from the layout, so the activity cannot run
    // with these fields null.
    view = Utils.findRequiredView(source, R.id.start_ad_ima, "field 'imageView' and method 'onClick'");
    target.imageView = Utils.castView(view, R.id.start_ad_ima, "field 'imageView'", ImageView.class);
    startAdImaView = view;
    // The debouncing listener drops a repeat click that arrives before the first one is handled,
    // so onClick cannot start two screens from one double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.jump = Utils.findRequiredViewAsType(source, R.id.ad_jump_s, "field 'jump'", TextView.class);
    view = Utils.findRequiredView(source, R.id.ad_jump_lay, "field 'jump_lay' and method 'onClick'");
    target.jump_lay = Utils.castView(view, R.id.ad_jump_lay, "field 'jump_lay'", LinearLayout.class);
    adJumpLayView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    UIAppStart target = this.target;
    // Unbinding twice fails, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageView = null;
    target.jump = null;
    target.jump_lay = null;

    startAdImaView.setOnClickListener(null);
    startAdImaView = null;
    adJumpLayView.setOnClickListener(null);
    adJumpLayView = null;
  }
}
