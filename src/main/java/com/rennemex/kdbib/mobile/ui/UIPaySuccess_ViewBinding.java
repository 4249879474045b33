/*
 * Connects UIPaySuccess to its layout. The constructor looks up each bound view and stores it in
 * the activity's fields. It also attaches a listener to each of the four clickable views that
 * forwards the click to onclick. unbind later detaches those listeners and nulls every reference,
 * and it may be called only once.
 */
package com.rennemex.kdbib.mobile.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rennemex.kdbib.R;

public class UIPaySuccess_ViewBinding implements Unbinder {
  private UIPaySuccess target;

  private View gdvView;

  private View backView;

  private View mxView;

  private View syView;

  @UiThread
  public UIPaySuccess_ViewBinding(UIPaySuccess target) {
    // Binding against the window's decor view lets the lookups find any view in the activity's
    // content.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UIPaySuccess_ViewBinding(final UIPaySuccess target, View source) {
    this.target = target;

    View view;
    // The findRequired lookups fail at once when an id is absent from the layout. A removed or
    // renamed view therefore shows up at bind time rather than as a later null.
    target.amount = Utils.findRequiredViewAsType(source, R.id.pay_success_amount, "field 'amount'", TextView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.main_head_title, "field 'title'", TextView.class);
    view = Utils.findRequiredView(source, R.id.pay_success_gdv, "field 'gdv' and method 'onclick'");
    target.gdv = Utils.castView(view, R.id.pay_success_gdv, "field 'gdv'", ImageView.class);
    gdvView = view;
    // DebouncingOnClickListener filters rapid repeat clicks before passing the view to onclick,
    // which then switches on its id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onclick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.main_head_back, "field 'back' and method 'onclick'");
    target.back = Utils.castView(view, R.id.main_head_back, "field 'back'", ImageView.class);
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onclick(p0);
      }
    });
    // These two views are only listened to and not stored in the activity, so the binding keeps
    // them in order to detach their listeners in unbind.
    view = Utils.findRequiredView(source, R.id.pay_success_mx, "method 'onclick'");
    mxView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onclick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.pay_success_sy, "method 'onclick'");
    syView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onclick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    UIPaySuccess target = this.target;
    // A null target marks an earlier unbind, so a second call throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.amount = null;
    target.title = null;
    target.gdv = null;
    target.back = null;

    gdvView.setOnClickListener(null);
    gdvView = null;
    backView.setOnClickListener(null);
    backView = null;
    mxView.setOnClickListener(null);
    mxView = null;
    syView.setOnClickListener(null);
    syView = null;
  }
}
