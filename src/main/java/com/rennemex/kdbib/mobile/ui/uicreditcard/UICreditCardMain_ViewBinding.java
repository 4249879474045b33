/*
 * Connects the views of UICreditCardMain's layout to its fields and routes taps on four of them to
 * target.onClick. The constructor finds each id in the source view, casts it to the field's type
 * and keeps the clickable views in its own fields. unbind clears the target fields, detaches those
 * four listeners and calls super.unbind last. The target field doubles as the "still bound" flag,
 * so a binding can be unbound only once.
 */
package com.rennemex.kdbib.mobile.ui.uicreditcard;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity_ViewBinding;
import com.rennemex.kdbib.mobile.widget.ImageCycleView;

// In the form of the Butter Knife generated bindings.
public class UICreditCardMain_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Non-null while bound; unbind sets it to null before touching anything else.
   */
  private UICreditCardMain target;

  /**
   * Kept so unbind can remove the listener from the same view it was set on.
   */
  private View viewOpenCardOnline;

  private View viewMyCreditCard;

  private View viewAllActivities;

  private View viewCreditCardRepay;

  @UiThread
  public UICreditCardMain_ViewBinding(UICreditCardMain target) {
    // Uses the window's decor view as the source, so ids anywhere in the activity's window are
    // found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UICreditCardMain_ViewBinding(final UICreditCardMain target, View source) {
    // The base binding runs first, so the fields it owns are bound before this class's own.
    super(target, source);

    this.target = target;

    View view;
    // findRequiredView throws an exception naming the field when the layout lacks the id, instead
    // of leaving the field null.
    target.mGrayView = Utils.findRequiredView(source, R.id.view_gray, "field 'mGrayView'");
    view = Utils.findRequiredView(source, R.id.open_card_online, "field 'mOpenCard' and method 'onClick'");
    target.mOpenCard = Utils.castView(view, R.id.open_card_online, "field 'mOpenCard'", LinearLayout.class);
    viewOpenCardOnline = view;
    // The debouncing listener drops further taps until the main thread has run its next posted
    // task, so a quick double tap fires onClick once. All four clickable views call the same
    // onClick, which has to tell them apart by id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.my_credit_card, "field 'mCreditCard' and method 'onClick'");
    target.mCreditCard = Utils.castView(view, R.id.my_credit_card, "field 'mCreditCard'", LinearLayout.class);
    viewMyCreditCard = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // Views without a click handler are found and cast in one step.
    target.mGuide = Utils.findRequiredViewAsType(source, R.id.ll_credit_guide, "field 'mGuide'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.rl_all_activities, "field 'mAllActivity' and method 'onClick'");
    target.mAllActivity = Utils.castView(view, R.id.rl_all_activities, "field 'mAllActivity'", RelativeLayout.class);
    viewAllActivities = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.mCreditActivities = Utils.findRequiredViewAsType(source, R.id.rv_credit_activitys, "field 'mCreditActivities'", RecyclerView.class);
    target.mCreditGuides = Utils.findRequiredViewAsType(source, R.id.ll_credit_guides, "field 'mCreditGuides'", LinearLayout.class);
    target.mActivities = Utils.findRequiredViewAsType(source, R.id.ll_credit_acivities, "field 'mActivities'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.credit_card_repay, "field 'mRepayment' and method 'onClick'");
    target.mRepayment = Utils.castView(view, R.id.credit_card_repay, "field 'mRepayment'", LinearLayout.class);
    viewCreditCardRepay = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.mAdView = Utils.findRequiredViewAsType(source, R.id.image_cycle_view, "field 'mAdView'", ImageCycleView.class);
  }

  @Override
  public void unbind() {
    UICreditCardMain target = this.target;
    // A second unbind finds target already null and throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mGrayView = null;
    target.mOpenCard = null;
    target.mCreditCard = null;
    target.mGuide = null;
    target.mAllActivity = null;
    target.mCreditActivities = null;
    target.mCreditGuides = null;
    target.mActivities = null;
    target.mRepayment = null;
    target.mAdView = null;

    // Detaching the listeners stops the views from holding anonymous listeners that still
    // reference the target after unbind.
    viewOpenCardOnline.setOnClickListener(null);
    viewOpenCardOnline = null;
    viewMyCreditCard.setOnClickListener(null);
    viewMyCreditCard = null;
    viewAllActivities.setOnClickListener(null);
    viewAllActivities = null;
    viewCreditCardRepay.setOnClickListener(null);
    viewCreditCardRepay = null;

    // Called last, after this class's own references are gone.
    super.unbind();
  }
}
