/*
 * Binds the activity's fields to views found under a source view and routes taps on five views to
 * UIUserInfoActivity.onClick. Each tapped view is kept in a field so that unbind can detach its
 * listener. unbind clears the fields and listeners and may run only once.
 */
package com.rennemex.kdbib.mobile.ui.uimine;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity_ViewBinding;

public class UIUserInfoActivity_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Non-null while bound; unbind sets it to null to mark the bindings cleared.
   */
  private UIUserInfoActivity target;

  /**
   * One field per clickable view, kept only so that unbind can remove its listener.
   */
  private View view2131232302;
  private View view2131232830;
  private View view2131232644;
  private View view2131232837;
  private  View view2131232831;

  @UiThread
  public UIUserInfoActivity_ViewBinding(UIUserInfoActivity target) {
    // Without an explicit source, views are looked up under the window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UIUserInfoActivity_ViewBinding(final UIUserInfoActivity target, View source) {
    // The base class binds its own views before this class binds the ones below.
    super(target, source);

    this.target = target;

    View view;
    // Throws if the view is missing; the description string names the field and method in that
    // error.
    view = Utils.findRequiredView(source, R.id.sv_user_image, "field 'mUserImage' and method 'onClick'");
    target.mUserImage = Utils.castView(view, R.id.sv_user_image, "field 'mUserImage'", SimpleDraweeView.class);
    view2131232302 = view;
    // The debouncing listener filters rapid repeated taps before forwarding to the activity.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // Display-only views are looked up and cast in one call and get no listener.
    target.mUserName = Utils.findRequiredViewAsType(source, R.id.tv_user_name, "field 'mUserName'", TextView.class);
    target.mUserPhone = Utils.findRequiredViewAsType(source, R.id.tv_user_phone, "field 'mUserPhone'", TextView.class);
    target.mUserId = Utils.findRequiredViewAsType(source, R.id.tv_user_id, "field 'mUserId'", TextView.class);
    target.mRlUserCard = Utils.findRequiredViewAsType(source, R.id.rl_user_card, "field 'mRlUserCard'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.tv_user_card, "field 'mTvUserCard' and method 'onClick'");
    target.mTvUserCard = Utils.castView(view, R.id.tv_user_card, "field 'mTvUserCard'", TextView.class);
    view2131232830 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // The back button is bound for clicks only and is stored in no activity field.
    view = Utils.findRequiredView(source, R.id.tv_header_left_btn, "method 'onClick'");
    view2131232644 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_user_ffxy, "method 'onClick'");
    view2131232831 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_user_yszc, "method 'onClick'");
    view2131232837 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });

  }

  @Override
  public void unbind() {
    UIUserInfoActivity target = this.target;
    // A second call fails here instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields keeps the activity from holding views after unbind.
    target.mUserImage = null;
    target.mUserName = null;
    target.mUserPhone = null;
    target.mUserId = null;
    target.mRlUserCard = null;
    target.mTvUserCard = null;

    view2131232302.setOnClickListener(null);
    view2131232302 = null;
    view2131232830.setOnClickListener(null);
    view2131232830 = null;
    view2131232644.setOnClickListener(null);
    view2131232644 = null;
    view2131232831.setOnClickListener(null);
    view2131232831 = null;
    view2131232837.setOnClickListener(null);
    view2131232837 = null;

    // The base bindings are cleared last, after this class's own fields and listeners.
    super.unbind();
  }
}
