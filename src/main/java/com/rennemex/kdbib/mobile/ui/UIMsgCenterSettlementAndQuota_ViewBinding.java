/*
 * Binds the four annotated views of UIMsgCenterSettlementAndQuota into its fields by id and routes
 * clicks on the header right button to its onClick. Each lookup fails at bind time if the view is
 * absent or of the wrong type. unbind reverses this: it nulls the fields, detaches the click
 * listener, and may run only once.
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

public class UIMsgCenterSettlementAndQuota_ViewBinding extends BaseActivity_ViewBinding {
  private UIMsgCenterSettlementAndQuota target;

  /**
   * Keeps the header right button so unbind can remove its click listener.
   */
  private View view2131232645;

  @UiThread
  public UIMsgCenterSettlementAndQuota_ViewBinding(UIMsgCenterSettlementAndQuota target) {
    // Uses the window's decor view as the root for every lookup.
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
    view = Utils.findRequiredView(source, R.id.tv_header_right_btn, "field 'mTvHeaderRight' and method 'onClick'");
    target.mTvHeaderRight = Utils.castView(view, R.id.tv_header_right_btn, "field 'mTvHeaderRight'", TextView.class);
    view2131232645 = view;
    // ButterKnife's DebouncingOnClickListener drops a click that follows another too closely
    // before forwarding to onClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    UIMsgCenterSettlementAndQuota target = this.target;
    // A second unbind throws, because target is set to null after the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLvDataList = null;
    target.mLlMsgEmpty = null;
    target.mTvEmptyText = null;
    target.mTvHeaderRight = null;

    view2131232645.setOnClickListener(null);
    view2131232645 = null;

    super.unbind();
  }
}
