/*
 * Backs a ViewPager with a list of fragments supplied by the caller. getItem returns the fragment
 * at a position and getCount returns the list size, while FragmentPagerAdapter attaches the
 * fragments through the FragmentManager.
 */
package com.rennemex.kdbib.mobile.adptr;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.rennemex.kdbib.okhttp.responseBean.MySettleCardBackBean;

import java.util.ArrayList;

/**
 * fragment list adapter
 *
 */
public class CardsFMAdapter extends FragmentPagerAdapter {
    private MySettleCardBackBean mResponse;
    private Context mContext;
    public ArrayList<Fragment> fragments = null;

    public CardsFMAdapter(Context context, FragmentManager fm,ArrayList<Fragment> fragments){
        super(fm);
        this.mContext = context;
        this.fragments = fragments;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Only defers to the superclass, which reuses a fragment the FragmentManager already holds
        // for this position before it calls getItem.
        return super.instantiateItem(container, position);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

}
