/*
 * Binds the recognition screen's image, hint texts, start button and safety hint from a root view
 * into fields of the activity, and routes start-button clicks to its onClick. The constructor must
 * run before unbind, which clears those fields, detaches the listener and then lets the base
 * binding release its own.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity_ViewBinding;

public class MeUIRecogntion_ViewBinding extends BaseActivity_ViewBinding {
  private MeUIRecogntion target;

  private View tvStartView;

  @UiThread
  public MeUIRecogntion_ViewBinding(MeUIRecogntion target) {
    // Without an explicit root, views are looked up under the activity window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MeUIRecogntion_ViewBinding(final MeUIRecogntion target, View source) {
    super(target, source);

    this.target = target;

    target.mIvImg = Utils.findRequiredViewAsType(source, R.id.iv_face_image, "field 'mIvImg'", ImageView.class);
    target.mTvHintTitle = Utils.findRequiredViewAsType(source, R.id.tv_face_fail_hint, "field 'mTvHintTitle'", TextView.class);
    target.mTvHintContent = Utils.findRequiredViewAsType(source, R.id.tv_face_hint_content, "field 'mTvHintContent'", TextView.class);
    View view;
    // One required lookup serves both the field and the click handler; the view is also kept in
    // tvStartView so unbind can remove the listener.
    view = Utils.findRequiredView(source, R.id.tv_face_start, "field 'mTVStart' and method 'onClick'");
    target.mTVStart = Utils.castView(view, R.id.tv_face_start, "field 'mTVStart'", TextView.class);
    tvStartView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    target.mTvSafeHint = Utils.findRequiredViewAsType(source, R.id.tv_face_safe_hint, "field 'mTvSafeHint'", TextView.class);
  }

  @Override
  public void unbind() {
    MeUIRecogntion target = this.target;
    // A second unbind fails here because the first one nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIvImg = null;
    target.mTvHintTitle = null;
    target.mTvHintContent = null;
    target.mTVStart = null;
    target.mTvSafeHint = null;

    tvStartView.setOnClickListener(null);
    tvStartView = null;

    super.unbind();
  }
}
