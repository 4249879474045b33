/*
 * Looks up views in an UIAddSettlementCard layout by resource id, stores them in the activity's
 * fields and sends clicks on eight of them to the activity's one onClick method. The constructor
 * searches a root view, so the layout must already be in place, and any missing or mistyped view
 * stops binding with an exception. unbind undoes this in order: it clears the activity's view
 * fields, detaches each listener, then lets the base class clear its own bindings.
 */
package com.rennemex.kdbib.mobile.ui.information;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity_ViewBinding;

public class UIAddSettlementCard_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Stays set from construction until unbind; unbind treats null as already unbound.
   */
  private UIAddSettlementCard target;

  /**
   * This and the seven fields below keep each clickable view so unbind can still detach its
   * listener after the activity's fields are nulled.
   */
  private View view2131232781;

  private View view2131231156;

  private View view2131231476;

  private View view2131232773;

  private View view2131232776;

  private View view2131232764;

  private View view2131232645;

  private View view2131232778;

  @UiThread
  public UIAddSettlementCard_ViewBinding(UIAddSettlementCard target) {
    // Uses the window's decor view as the search root, so the activity's content view must be set
    // before this runs or the required lookups throw.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UIAddSettlementCard_ViewBinding(final UIAddSettlementCard target, View source) {
    // The base class binds its own views from the same root before this class binds the rest.
    super(target, source);

    this.target = target;

    View view;
    // Throws if the id is absent or the view is not a TextView; the quoted text names the field in
    // that error.
    target.mTvName = Utils.findRequiredViewAsType(source, R.id.tv_settlement_card_name, "field 'mTvName'", TextView.class);
    target.mTvIdCardNo = Utils.findRequiredViewAsType(source, R.id.tv_settlement_card_id_card, "field 'mTvIdCardNo'", TextView.class);
    // A clickable view is found as a plain View first so one reference can be cast into the field,
    // kept in this class and given a listener.
    view = Utils.findRequiredView(source, R.id.tv_settlement_modify, "field 'mTvModify' and method 'onClick'");
    target.mTvModify = Utils.castView(view, R.id.tv_settlement_modify, "field 'mTvModify'", TextView.class);
    view2131232781 = view;
    // The debouncing listener ignores a click that arrives while an earlier one is still pending,
    // so a double tap reaches onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        // All eight listeners call the same onClick, which must tell them apart by the clicked
        // view.
        target.onClick(clicked);
      }
    });
    // The EditText also gets a click listener, so taps on it reach onClick as well as focusing it.
    view = Utils.findRequiredView(source, R.id.et_settlement_card_card_no, "field 'mEtCardNo' and method 'onClick'");
    target.mEtCardNo = Utils.castView(view, R.id.et_settlement_card_card_no, "field 'mEtCardNo'", EditText.class);
    view2131231156 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_settlement_card_scan, "field 'mIvScan' and method 'onClick'");
    target.mIvScan = Utils.castView(view, R.id.iv_settlement_card_scan, "field 'mIvScan'", ImageView.class);
    view2131231476 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_settlement_card_open_bank, "field 'mTvOpenBank' and method 'onClick'");
    target.mTvOpenBank = Utils.castView(view, R.id.tv_settlement_card_open_bank, "field 'mTvOpenBank'", TextView.class);
    view2131232773 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_settlement_card_province, "field 'mTvProvince' and method 'onClick'");
    target.mTvProvince = Utils.castView(view, R.id.tv_settlement_card_province, "field 'mTvProvince'", TextView.class);
    view2131232776 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_settlement_card_branch, "field 'mTvBranch' and method 'onClick'");
    target.mTvBranch = Utils.castView(view, R.id.tv_settlement_card_branch, "field 'mTvBranch'", TextView.class);
    view2131232764 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    target.mTvHint = Utils.findRequiredViewAsType(source, R.id.tv_settlement_card_hint, "field 'mTvHint'", TextView.class);
    // This view is found in the same root as the others even though its id is not tied to this
    // screen.
    view = Utils.findRequiredView(source, R.id.tv_header_right_btn, "field 'mTvRight' and method 'onClick'");
    target.mTvRight = Utils.castView(view, R.id.tv_header_right_btn, "field 'mTvRight'", TextView.class);
    view2131232645 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_settlement_card_save, "field 'mTvSave' and method 'onClick'");
    target.mTvSave = Utils.castView(view, R.id.tv_settlement_card_save, "field 'mTvSave'", TextView.class);
    view2131232778 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    // These last three views get no listener, so unbind only has to null them.
    target.settlement_card_authcode_lin = Utils.findRequiredViewAsType(source, R.id.settlement_card_authcode_lin, "field 'settlement_card_authcode_lin'", RelativeLayout.class);
    target.settlement_card_phone_lin = Utils.findRequiredViewAsType(source, R.id.settlement_card_phone_lin, "field 'settlement_card_phone_lin'", RelativeLayout.class);
    target.tv_settlement_card_warning = Utils.findRequiredViewAsType(source, R.id.tv_settlement_card_warning, "field 'tv_settlement_card_warning'", TextView.class);
  }

  @Override
  public void unbind() {
    UIAddSettlementCard target = this.target;
    // Clearing target right after this check makes a second unbind throw instead of repeating the
    // work.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the activity's fields drops its references to views after unbinding.
    target.mTvName = null;
    target.mTvIdCardNo = null;
    target.mTvModify = null;
    target.mEtCardNo = null;
    target.mIvScan = null;
    target.mTvOpenBank = null;
    target.mTvProvince = null;
    target.mTvBranch = null;
    target.mTvHint = null;
    target.mTvRight = null;
    target.mTvSave = null;
    target.settlement_card_authcode_lin = null;
    target.settlement_card_phone_lin = null;
    target.tv_settlement_card_warning = null;

    // Removing each listener breaks the link from the view to its anonymous listener, which holds
    // the target activity.
    view2131232781.setOnClickListener(null);
    view2131232781 = null;
    view2131231156.setOnClickListener(null);
    view2131231156 = null;
    view2131231476.setOnClickListener(null);
    view2131231476 = null;
    view2131232773.setOnClickListener(null);
    view2131232773 = null;
    view2131232776.setOnClickListener(null);
    view2131232776 = null;
    view2131232764.setOnClickListener(null);
    view2131232764 = null;
    view2131232645.setOnClickListener(null);
    view2131232645 = null;
    view2131232778.setOnClickListener(null);
    view2131232778 = null;

    // The base class is unbound last, after this class's own fields and listeners are cleared.
    super.unbind();
  }
}
