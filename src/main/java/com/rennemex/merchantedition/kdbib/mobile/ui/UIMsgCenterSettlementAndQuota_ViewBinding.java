/*
 * Binds the four views of the settlement and quota screen into the activity's fields and sends
 * clicks on the header right button to the activity's onClick through a debouncing listener. The
 * single-argument constructor binds against the window's decor view. unbind nulls the fields and
 * removes the listener; calling it twice throws because target is cleared on the first call.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity_ViewBinding;
import com.rennemex.kdbib.mobile.widget.AutoRefreshListView;

public class UIMsgCenterSettlementAndQuota_ViewBinding extends BaseActivity_ViewBinding {
  private UIMsgCenterSettlementAndQuota target;

  private View view2131232645;

  @UiThread
  public UIMsgCenterSettlementAndQuota_ViewBinding(UIMsgCenterSettlementAndQuota target) {
    // The decor view is used as the root in which every required view is searched.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UIMsgCenterSettlementAndQuota_ViewBinding(final UIMsgCenterSettlementAndQuota target,
      View source) {
    super(target, source);

    this.target = target;

    View view;
    target.mLvDataList = Utils.findRequiredViewAsType(source, R.id.lv_data_list, "field 'mLvDataList'", AutoRefreshListView.class);
    target.mLlMsgEmpty = Utils.findRequiredViewAsType(source, R.id.ll_msg_empty, "field 'mLlMsgEmpty'", LinearLayout.class);
    target.mTvEmptyText = Utils.findRequiredViewAsType(source, R.id.tv_empty_text, "field 'mTvEmptyText'", TextView.class);
    // A required view, so it fails at bind time if the layout lacks this id; the same view is kept
    // below so unbind can detach its listener.
    view = Utils.findRequiredView(source, R.id.tv_header_right_btn, "field 'mTvHeaderRight' and method 'onClick'");
    target.mTvHeaderRight = Utils.castView(view, R.id.tv_header_right_btn, "field 'mTvHeaderRight'", TextView.class);
    view2131232645 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    UIMsgCenterSettlementAndQuota target = this.target;
    // Guards against a second unbind, because target is nulled on the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLvDataList = null;
    target.mLlMsgEmpty = null;
    target.mTvEmptyText = null;
    target.mTvHeaderRight = null;

    // Removing the listener stops clicks from reaching an activity whose fields are already
    // nulled.
    view2131232645.setOnClickListener(null);
    view2131232645 = null;

    super.unbind();
  }
}
