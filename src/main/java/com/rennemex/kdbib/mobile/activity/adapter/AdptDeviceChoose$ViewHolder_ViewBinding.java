/*
 * Copies the device row's name text and loading icon into the holder's fields and sends clicks on
 * the row root to the holder's onClick, and unbind reverses both. The root is only a click target,
 * so it is held here rather than on the holder.
 */
package com.rennemex.kdbib.mobile.activity.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rennemex.kdbib.R;

public class AdptDeviceChoose$ViewHolder_ViewBinding implements Unbinder {
  private AdptDeviceChoose.ViewHolder target;

  /**
   * Row root whose click listener unbind must clear.
   */
  private View view2131232072;

  @UiThread
  public AdptDeviceChoose$ViewHolder_ViewBinding(final AdptDeviceChoose.ViewHolder target,
      View source) {
    this.target = target;

    View view;
    target.tvDeviceName = Utils.findRequiredViewAsType(source, R.id.tv_device_name, "field 'tvDeviceName'", TextView.class);
    target.ivLoading = Utils.findRequiredViewAsType(source, R.id.iv_loading, "field 'ivLoading'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.rl_device_root, "method 'onClick'");
    view2131232072 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AdptDeviceChoose.ViewHolder target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvDeviceName = null;
    target.ivLoading = null;

    view2131232072.setOnClickListener(null);
    view2131232072 = null;
  }
}
