/*
 * Copies the credit card row's views into the holder's fields and sends clicks on the card
 * container to the holder's onClick, and unbind undoes both. Unbind works only once, because it
 * clears target and a second call throws IllegalStateException.
 */
package com.rennemex.kdbib.mobile.activity.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rennemex.kdbib.R;

public class AdptCreditCardList$ViewHolder_ViewBinding implements Unbinder {
  private AdptCreditCardList.ViewHolder target;

  /**
   * Keeps the container so unbind can remove its click listener later.
   */
  private View view2131232066;

  @UiThread
  public AdptCreditCardList$ViewHolder_ViewBinding(final AdptCreditCardList.ViewHolder target,
      View source) {
    this.target = target;

    View view;
    target.mCardNo = Utils.findRequiredViewAsType(source, R.id.tv_card_no, "field 'mCardNo'", TextView.class);
    target.mBankImage = Utils.findRequiredViewAsType(source, R.id.iv_bank_img, "field 'mBankImage'", ImageView.class);
    target.mBankName = Utils.findRequiredViewAsType(source, R.id.tv_bank_name, "field 'mBankName'", TextView.class);
    target.mUserName = Utils.findRequiredViewAsType(source, R.id.tv_user_name, "field 'mUserName'", TextView.class);
    // Throws if the inflated layout has no view with this id; the quoted text names the field and
    // method in that error.
    view = Utils.findRequiredView(source, R.id.rl_credit_card, "field 'mRelative' and method 'onClick'");
    target.mRelative = Utils.castView(view, R.id.rl_credit_card, "field 'mRelative'", RelativeLayout.class);
    view2131232066 = view;
    // The debouncing listener drops a click that arrives before the previous one has been handled,
    // so a quick double tap reaches onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AdptCreditCardList.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCardNo = null;
    target.mBankImage = null;
    target.mBankName = null;
    target.mUserName = null;
    target.mRelative = null;

    view2131232066.setOnClickListener(null);
    view2131232066 = null;
  }
}
