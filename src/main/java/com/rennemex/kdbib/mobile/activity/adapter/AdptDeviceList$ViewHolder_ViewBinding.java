/*
 * Wires an AdptDeviceList.ViewHolder to its item layout. The constructor looks up seven required
 * views in source and stores them in the holder's fields. It also attaches debounced click
 * listeners to the row root and the init button, and both listeners forward to the holder's
 * onClick. unbind reverses this once: it nulls the holder's fields and detaches both listeners,
 * and a second call throws IllegalStateException.
 */
package com.rennemex.kdbib.mobile.activity.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rennemex.kdbib.R;

public class AdptDeviceList$ViewHolder_ViewBinding implements Unbinder {
  private AdptDeviceList.ViewHolder target;

  /**
   * Holds the row root view so unbind can later remove the click listener set on it.
   */
  private View view2131232072;

  /**
   * Holds the init button so unbind can later remove its click listener.
   */
  private View view2131230856;

  @UiThread
  public AdptDeviceList$ViewHolder_ViewBinding(final AdptDeviceList.ViewHolder target,
      View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent from source, and the quoted text names the field
    // in the error message.
    target.llRight = Utils.findRequiredView(source, R.id.ll_device_right, "field 'llRight'");
    view = Utils.findRequiredView(source, R.id.rl_device_root, "field 'rlRoot' and method 'onClick'");
    // castView checks that the found view is a RelativeLayout; the same View instance then
    // receives the click listener below.
    target.rlRoot = Utils.castView(view, R.id.rl_device_root, "field 'rlRoot'", RelativeLayout.class);
    view2131232072 = view;
    // DebouncingOnClickListener suppresses rapid repeat clicks, so a quick double tap on the row
    // reaches onClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    target.ivDevicePic = Utils.findRequiredViewAsType(source, R.id.iv_device_pic, "field 'ivDevicePic'", ImageView.class);
    target.rlContainer = Utils.findRequiredViewAsType(source, R.id.rl_device_container, "field 'rlContainer'", RelativeLayout.class);
    target.tvDeviceType = Utils.findRequiredViewAsType(source, R.id.tv_device_type, "field 'tvDeviceType'", TextView.class);
    target.tvDeviceSupport = Utils.findRequiredViewAsType(source, R.id.tv_device_support, "field 'tvDeviceSupport'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_device_init, "field 'btnInit' and method 'onClick'");
    target.btnInit = Utils.castView(view, R.id.btn_device_init, "field 'btnInit'", Button.class);
    view2131230856 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AdptDeviceList.ViewHolder target = this.target;
    // unbind can succeed only once per binding, because target is nulled right after this check
    // and a repeated call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llRight = null;
    target.rlRoot = null;
    target.ivDevicePic = null;
    target.rlContainer = null;
    target.tvDeviceType = null;
    target.tvDeviceSupport = null;
    target.btnInit = null;

    // Clearing the listeners drops the anonymous classes that still reference the holder through
    // the captured target.
    view2131232072.setOnClickListener(null);
    view2131232072 = null;
    view2131230856.setOnClickListener(null);
    view2131230856 = null;
  }
}
