/*
 * Binds the bank ListView of a UIBankList after the base class bindings, and clears that field
 * again on unbind.
 */
package com.rennemex.kdbib.mobile.ui;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;

import butterknife.internal.Utils;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity_ViewBinding;

//Generated code from Butter Knife. Do not modify!
public class UIBankList_ViewBinding extends BaseActivity_ViewBinding {
  private UIBankList target;

  @UiThread
  public UIBankList_ViewBinding(UIBankList target) {
    // Uses the window's decor view as the root for finding the view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UIBankList_ViewBinding(UIBankList target, View source) {
    super(target, source);

    this.target = target;

    // Throws if lv_bank_list is missing from the layout.
    target.mLvBankList = Utils.findRequiredViewAsType(source, R.id.lv_bank_list, "field 'mLvBankList'", ListView.class);
  }

  @Override
  public void unbind() {
    UIBankList target = this.target;
    // A second unbind throws, because the first one cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLvBankList = null;

    super.unbind();
  }
}
