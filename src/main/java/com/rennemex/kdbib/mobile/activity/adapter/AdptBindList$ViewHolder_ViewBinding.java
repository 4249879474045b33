/*
 * Looks up each view of a device row by id and stores it in the matching field of the given view
 * holder, then routes clicks on the row root to the holder's onClick. The constructor does all of
 * the binding in one pass. unbind reverses it by clearing the holder's view fields and the root's
 * click listener. Because target is set to null before anything else, a second unbind throws
 * instead of running twice.
 */
package com.rennemex.kdbib.mobile.activity.adapter;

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

public class AdptBindList$ViewHolder_ViewBinding implements Unbinder {
  private AdptBindList.ViewHolder target;

  /**
   * Kept so that unbind can remove the click listener from the same view it was set on.
   */
  private View rlDeviceRootView;

  @UiThread
  public AdptBindList$ViewHolder_ViewBinding(final AdptBindList.ViewHolder target, View source) {
    this.target = target;

    View view;
    // The description string names the field, so a failed lookup can report which binding lacked
    // its view.
    target.tvDeviceType = Utils.findRequiredViewAsType(source, R.id.tv_device_type, "field 'tvDeviceType'", TextView.class);
    target.tvDeviceSn = Utils.findRequiredViewAsType(source, R.id.tv_device_sn, "field 'tvDeviceSn'", TextView.class);
    target.ivLinkIcon = Utils.findRequiredViewAsType(source, R.id.iv_icon, "field 'ivLinkIcon'", ImageView.class);
    target.ivDevicePic = Utils.findRequiredViewAsType(source, R.id.iv_device_pic, "field 'ivDevicePic'", ImageView.class);
    target.llActivityHint = Utils.findRequiredViewAsType(source, R.id.ll_activity_hint, "field 'llActivityHint'", LinearLayout.class);
    target.ivActivityFlag = Utils.findRequiredViewAsType(source, R.id.activity_flag, "field 'ivActivityFlag'", ImageView.class);
    target.tvVipTip = Utils.findRequiredViewAsType(source, R.id.tv_vip_tip, "field 'tvVipTip'", TextView.class);
    view = Utils.findRequiredView(source, R.id.rl_device_root, "method 'onClick'");
    rlDeviceRootView = view;
    // Only doClick reaches the holder, so rapid repeat taps on the row are filtered before onClick
    // runs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AdptBindList.ViewHolder target = this.target;
    // Guards against a double unbind; this relies on target being cleared on the next line before
    // any field is touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvDeviceType = null;
    target.tvDeviceSn = null;
    target.ivLinkIcon = null;
    target.ivDevicePic = null;
    target.llActivityHint = null;
    target.ivActivityFlag = null;
    target.tvVipTip = null;

    rlDeviceRootView.setOnClickListener(null);
    rlDeviceRootView = null;
  }
}
