/*
 * Pages through a fixed list of ready-made ImageViews. instantiateItem attaches the view at a
 * position to the pager's container and returns that same view as the page key. isViewFromObject
 * matches pages by identity, and destroyItem detaches the view again. Views are reused, never
 * created, so an ImageView must have no other parent when it is attached.
 */
package com.rennemex.kdbib.mobile.activity.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

public class SettleCardViewPagerAdapter extends PagerAdapter {
    List<ImageView> mList;

    public SettleCardViewPagerAdapter(List<ImageView> list) {
        this.mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view; it stays in the list for the next instantiateItem at that
        // position.
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = mList.get(position);
        container.addView(imageView);
        return imageView;
    }
}
