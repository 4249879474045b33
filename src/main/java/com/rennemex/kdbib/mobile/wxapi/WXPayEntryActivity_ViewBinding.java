/*
 * Binds WXPayEntryActivity's views and click handlers to one layout and later clears them. The
 * constructor finds each required view by id, stores it in the activity's field, and for the area
 * view, get button and header back button attaches a debouncing listener that calls
 * target.onClick. Those three views are kept so unbind can detach their listeners. unbind works
 * once: it nulls target first, so a second call throws.
 */
package com.rennemex.kdbib.mobile.wxapi;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity_ViewBinding;

public class WXPayEntryActivity_ViewBinding extends BaseActivity_ViewBinding {
  private WXPayEntryActivity target;

  private View viewTvArea;
  private View viewBtnGet;
  private View viewTvHeaderLeftBtn;

  @UiThread
  public WXPayEntryActivity_ViewBinding(WXPayEntryActivity target) {
    // With no root given, the window's decor view is searched for every id.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public WXPayEntryActivity_ViewBinding(final WXPayEntryActivity target, View source) {
    super(target, source);

    this.target = target;

    target.mEtDetailedAddress = Utils.findRequiredViewAsType(source, R.id.et_tv_detailed_address, "field 'mEtDetailedAddress'", EditText.class);
    View view;
    // One lookup serves both the field and the click listener; castView then checks the view's
    // type.
    view = Utils.findRequiredView(source, R.id.tv_area, "field 'mTvArea' and method 'onClick'");
    target.mTvArea = Utils.castView(view, R.id.tv_area, "field 'mTvArea'", TextView.class);
    viewTvArea = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.mEtPhone = Utils.findRequiredViewAsType(source, R.id.et_phone, "field 'mEtPhone'", TextView.class);
    target.mEtPerson = Utils.findRequiredViewAsType(source, R.id.et_person, "field 'mEtPerson'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_get, "field 'mBtnGet' and method 'onClick'");
    target.mBtnGet = Utils.castView(view, R.id.btn_get, "field 'mBtnGet'", Button.class);
    viewBtnGet = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The header back button gets a listener but no field on the activity.
    view = Utils.findRequiredView(source, R.id.tv_header_left_btn, "method 'onClick'");
    viewTvHeaderLeftBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    WXPayEntryActivity target = this.target;
    // A null target means unbind already ran.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEtDetailedAddress = null;
    target.mTvArea = null;
    target.mEtPhone = null;
    target.mEtPerson = null;
    target.mBtnGet = null;

    // Listeners are removed so the views no longer call back into the activity.
    viewTvArea.setOnClickListener(null);
    viewTvArea = null;
    viewBtnGet.setOnClickListener(null);
    viewBtnGet = null;
    viewTvHeaderLeftBtn.setOnClickListener(null);
    viewTvHeaderLeftBtn = null;

    // The base class unbinds after this class has cleared its own fields.
    super.unbind();
  }
}
