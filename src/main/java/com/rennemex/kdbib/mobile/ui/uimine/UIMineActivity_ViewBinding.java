/*
 * Binds the views of an UIMineActivity screen to the activity's fields and sends clicks on twelve
 * views to the activity's single onClick. The constructor looks up each id under one root view.
 * Some views only go into fields, some only get a listener, and the header right button gets both.
 * Each view with a listener is also kept in a private field so that unbind can remove its
 * listener. unbind clears the fields and the listeners, then hands over to the base binding.
 */
package com.rennemex.kdbib.mobile.ui.uimine;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity_ViewBinding;

public class UIMineActivity_ViewBinding extends BaseActivity_ViewBinding {
  private UIMineActivity target;

  /**
   * Each private View field below holds a view that has a click listener; the activity has no
   * field for most of these rows.
   */
  private View exitLoginView;

  private View rlUserInfoView;

  private View rlTradeManageView;

  private View rlSettleInfoView;

  private View rlSettleCardView;

  private View rlMyIshuaView;

  private View rlModifyPasswordView;

  private View rlRobotServiceView;

  private View rlFeedBackView;

  private View rlAboutIshuaView;

  private View rlPromoteLimitView;

  private View rlZnkfLayView;

  @UiThread
  public UIMineActivity_ViewBinding(UIMineActivity target) {
    // Uses the activity's window decor view as the search root, so the content view must already
    // be set when this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UIMineActivity_ViewBinding(final UIMineActivity target, View source) {
    // The base binding runs first, so the views it binds are ready before this class binds its
    // own.
    super(target, source);

    this.target = target;

    View view;
    // The header right button is both stored in mTvExitLogin and routed to onClick, so the lookup
    // message names both uses.
    view = Utils.findRequiredView(source, R.id.tv_header_right_btn, "field 'mTvExitLogin' and method 'onClick'");
    target.mTvExitLogin = Utils.castView(view, R.id.tv_header_right_btn, "field 'mTvExitLogin'", TextView.class);
    exitLoginView = view;
    // DebouncingOnClickListener drops quick repeat clicks, and each accepted click is passed on as
    // doClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The views from here to mUbind are only stored for display and have no click handling.
    target.mLeftBtn = Utils.findRequiredViewAsType(source, R.id.tv_header_left_btn, "field 'mLeftBtn'", TextView.class);
    target.mHeaderImg = Utils.findRequiredViewAsType(source, R.id.sv_header_img, "field 'mHeaderImg'", SimpleDraweeView.class);
    target.mNickName = Utils.findRequiredViewAsType(source, R.id.tv_nick_name, "field 'mNickName'", TextView.class);
    target.mTvUserNumber = Utils.findRequiredViewAsType(source, R.id.tv_user_number, "field 'mTvUserNumber'", TextView.class);
    target.mNickArrow = Utils.findRequiredViewAsType(source, R.id.tv_nick_arrow, "field 'mNickArrow'", ImageView.class);
    target.mIvUserInfo = Utils.findRequiredViewAsType(source, R.id.iv_user_info, "field 'mIvUserInfo'", ImageView.class);
    target.mCompleteInfo = Utils.findRequiredViewAsType(source, R.id.ll_complete_info, "field 'mCompleteInfo'", LinearLayout.class);
    target.mUserNumber = Utils.findRequiredViewAsType(source, R.id.ll_user_number, "field 'mUserNumber'", LinearLayout.class);
    target.mHuoDong = Utils.findRequiredViewAsType(source, R.id.iv_huodong, "field 'mHuoDong'", ImageView.class);
    target.mUbind = Utils.findRequiredViewAsType(source, R.id.tv_unbind, "field 'mUbind'", TextView.class);
    // From here on, each row is found only for its click: the activity gets no field, and the view
    // is kept only for unbind.
    view = Utils.findRequiredView(source, R.id.rl_user_info, "method 'onClick'");
    rlUserInfoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Every row calls the same onClick, so the activity must tell them apart by the clicked
        // view's id.
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_trade_manage, "method 'onClick'");
    rlTradeManageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_settle_info, "method 'onClick'");
    rlSettleInfoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_settle_card, "method 'onClick'");
    rlSettleCardView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_my_ishua, "method 'onClick'");
    rlMyIshuaView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_modify_password, "method 'onClick'");
    rlModifyPasswordView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_robot_service, "method 'onClick'");
    rlRobotServiceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_feed_back, "method 'onClick'");
    rlFeedBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_about_ishua, "method 'onClick'");
    rlAboutIshuaView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_promote_limit, "method 'onClick'");
    rlPromoteLimitView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // Last row bound; if any id above is missing from the layout, construction stops before this
    // point with a lookup error.
    view = Utils.findRequiredView(source, R.id.rl_znkf_lay, "method 'onClick'");
    rlZnkfLayView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    UIMineActivity target = this.target;
    // A repeated unbind fails here, since target is null after the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing these fields means the activity no longer points at views that belong to its
    // torn-down layout.
    target.mTvExitLogin = null;
    target.mLeftBtn = null;
    target.mHeaderImg = null;
    target.mNickName = null;
    target.mTvUserNumber = null;
    target.mNickArrow = null;
    target.mIvUserInfo = null;
    target.mCompleteInfo = null;
    target.mUserNumber = null;
    target.mHuoDong = null;
    target.mUbind = null;

    // The listeners are removed because each one holds the activity as target and would keep it
    // alive through the view.
    exitLoginView.setOnClickListener(null);
    exitLoginView = null;
    rlUserInfoView.setOnClickListener(null);
    rlUserInfoView = null;
    rlTradeManageView.setOnClickListener(null);
    rlTradeManageView = null;
    rlSettleInfoView.setOnClickListener(null);
    rlSettleInfoView = null;
    rlSettleCardView.setOnClickListener(null);
    rlSettleCardView = null;
    rlMyIshuaView.setOnClickListener(null);
    rlMyIshuaView = null;
    rlModifyPasswordView.setOnClickListener(null);
    rlModifyPasswordView = null;
    rlRobotServiceView.setOnClickListener(null);
    rlRobotServiceView = null;
    rlFeedBackView.setOnClickListener(null);
    rlFeedBackView = null;
    rlAboutIshuaView.setOnClickListener(null);
    rlAboutIshuaView = null;
    rlPromoteLimitView.setOnClickListener(null);
    rlPromoteLimitView = null;
    rlZnkfLayView.setOnClickListener(null);
    rlZnkfLayView = null;

    // The base class is unbound last, after this class has dropped its own references.
    super.unbind();
  }
}
