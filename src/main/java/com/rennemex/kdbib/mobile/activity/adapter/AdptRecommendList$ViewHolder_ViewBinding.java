/*
 * Binds an AdptRecommendList.ViewHolder to its item layout by looking up four required views in
 * source and storing them in the holder's fields. unbind clears those fields and can run only
 * once; a repeat call throws IllegalStateException.
 */
package com.rennemex.kdbib.mobile.activity.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.rennemex.kdbib.R;

public class AdptRecommendList$ViewHolder_ViewBinding implements Unbinder {
  private AdptRecommendList.ViewHolder target;

  @UiThread
  public AdptRecommendList$ViewHolder_ViewBinding(AdptRecommendList.ViewHolder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view is not a SimpleDraweeView,
    // and the quoted text names the field in the error message.
    target.mRecommendImg = Utils.findRequiredViewAsType(source, R.id.recommend_img, "field 'mRecommendImg'", SimpleDraweeView.class);
    target.mRecommendTitle = Utils.findRequiredViewAsType(source, R.id.tv_recommend_title, "field 'mRecommendTitle'", TextView.class);
    target.mRecommendContent = Utils.findRequiredViewAsType(source, R.id.tv_recommend_content, "field 'mRecommendContent'", TextView.class);
    target.mRecommendItem = Utils.findRequiredViewAsType(source, R.id.ll_recommend_item, "field 'mRecommendItem'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AdptRecommendList.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields, so a later unbind call hits the guard above.
    this.target = null;

    target.mRecommendImg = null;
    target.mRecommendTitle = null;
    target.mRecommendContent = null;
    target.mRecommendItem = null;
  }
}
