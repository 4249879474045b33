/*
 * Binds UIMsgCenterUserFission's list, empty-state views and header right button from a root view,
 * and routes clicks on that button to the activity's onClick through a debouncing listener. unbind
 * reverses each step.
 */
package com.rennemex.kdbib.mobile.ui;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity_ViewBinding;
import com.rennemex.kdbib.mobile.widget.AutoRefreshListView;

public class UIMsgCenterUserFission_ViewBinding extends BaseActivity_ViewBinding {
  private UIMsgCenterUserFission target;

  private View headerRightView;

  @UiThread
  public UIMsgCenterUserFission_ViewBinding(UIMsgCenterUserFission target) {
    // Without an explicit root, views are looked up under the activity window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UIMsgCenterUserFission_ViewBinding(final UIMsgCenterUserFission target, View source) {
    super(target, source);

    this.target = target;

    target.mLvDataList = Utils.findRequiredViewAsType(source, R.id.lv_data_list, "field 'mLvDataList'", AutoRefreshListView.class);
    target.mLlMsgEmpty = Utils.findRequiredViewAsType(source, R.id.ll_msg_empty, "field 'mLlMsgEmpty'", LinearLayout.class);
    target.mTvEmptyText = Utils.findRequiredViewAsType(source, R.id.tv_empty_text, "field 'mTvEmptyText'", TextView.class);

    View view;
    // The right button is both a field and a click target, so it is looked up once, cast, and kept
    // in headerRightView for unbind to detach its listener.
    view = Utils.findRequiredView(source, R.id.tv_header_right_btn, "field 'mTvHeaderRight' and method 'onClick'");
    target.mTvHeaderRight = Utils.castView(view, R.id.tv_header_right_btn, "field 'mTvHeaderRight'", TextView.class);
    headerRightView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
  }

  @Override
  public void unbind() {
    UIMsgCenterUserFission target = this.target;
    // target is cleared on the first call, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLvDataList = null;
    target.mLlMsgEmpty = null;
    target.mTvEmptyText = null;
    target.mTvHeaderRight = null;

    headerRightView.setOnClickListener(null);
    headerRightView = null;

    // The parent's bindings are released after this class has cleared its own.
    super.unbind();
  }
}
