/*
 * Binds the five views of UIFaceRecogntion from a root view and wires clicks on the start button
 * to its onClick through a debouncing listener. unbind undoes all of this once, clearing the
 * fields and the listener.
 */
package com.rennemex.kdbib.mobile.ui;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BaseActivity_ViewBinding;

public class UIFaceRecogntion_ViewBinding extends BaseActivity_ViewBinding {
  private UIFaceRecogntion target;

  /**
   * Kept so unbind can remove the click listener from the start button.
   */
  private View view2131232613;

  @UiThread
  public UIFaceRecogntion_ViewBinding(UIFaceRecogntion target) {
    // Uses the window's decor view as the root, so all ids are looked up in the whole activity
    // layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UIFaceRecogntion_ViewBinding(final UIFaceRecogntion target, View source) {
    super(target, source);

    this.target = target;

    target.mIvImg = Utils.findRequiredViewAsType(source, R.id.iv_face_image, "field 'mIvImg'", ImageView.class);
    target.mTvHintTitle = Utils.findRequiredViewAsType(source, R.id.tv_face_fail_hint, "field 'mTvHintTitle'", TextView.class);
    target.mTvHintContent = Utils.findRequiredViewAsType(source, R.id.tv_face_hint_content, "field 'mTvHintContent'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.tv_face_start, "field 'mTVStart' and method 'onClick'");
    target.mTVStart = Utils.castView(view, R.id.tv_face_start, "field 'mTVStart'", TextView.class);
    view2131232613 = view;
    // DebouncingOnClickListener drops clicks that arrive while an earlier click is still being
    // handled, so a double tap does not start two captures.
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
    UIFaceRecogntion target = this.target;
    // A second unbind throws, since target is set to null the first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIvImg = null;
    target.mTvHintTitle = null;
    target.mTvHintContent = null;
    target.mTVStart = null;
    target.mTvSafeHint = null;

    view2131232613.setOnClickListener(null);
    view2131232613 = null;

    super.unbind();
  }
}
