/*
 * Connects UIBindList's annotated fields and click handler to the views in its layout. The
 * constructor looks up each required view by id, stores it in the target's field and sends clicks
 * on the phone label to target.onClick through a debouncing listener. unbind clears those fields
 * and the listener. The one-argument constructor uses the window's decor view as the lookup root.
 */
package com.rennemex.kdbib.mobile.activity.machines;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity_ViewBinding;

public class UIBindList_ViewBinding extends BaseActivity_ViewBinding {
  private UIBindList target;

  private View phoneView;

  @UiThread
  public UIBindList_ViewBinding(UIBindList target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UIBindList_ViewBinding(final UIBindList target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // The description names the field and the method, so a missing view fails with a readable
    // error.
    view = Utils.findRequiredView(source, R.id.tv_agent_phone, "field 'mTvPhone' and method 'onClick'");
    target.mTvPhone = Utils.castView(view, R.id.tv_agent_phone, "field 'mTvPhone'", TextView.class);
    // Kept so that unbind can remove the click listener later.
    phoneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    target.mTvNoticeInfo = Utils.findRequiredViewAsType(source, R.id.tv_notice_info, "field 'mTvNoticeInfo'", TextView.class);
    target.mRcListView = Utils.findRequiredViewAsType(source, R.id.rv_list_view, "field 'mRcListView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    UIBindList target = this.target;
    // A second unbind throws, because the first one cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvPhone = null;
    target.mTvNoticeInfo = null;
    target.mRcListView = null;

    phoneView.setOnClickListener(null);
    phoneView = null;

    super.unbind();
  }
}
