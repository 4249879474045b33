/*
 * Feeds a view pager with three fragment pages created once in the constructor, so each position
 * returns the same instance every time. The page count is the array's length.
 */
package com.rennemex.merchantedition.kdbib.mobile.adptr;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.rennemex.merchantedition.kdbib.mobile.ui.UIHqbProfitList;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIHqbRollinList;
import com.rennemex.merchantedition.kdbib.mobile.ui.UIHqbRolloutList;

/**
 * The three pages of the wealth-product records, in order: roll-in, profit, roll-out.
 */
public class HQBFMAdapter extends FragmentPagerAdapter {

    /**
     * Index equals page position: 0 roll-in list, 1 profit list, 2 roll-out list. getItem indexes
     * straight into this array.
     */
    public Fragment[] fragments;

    public HQBFMAdapter(Context cxt, FragmentManager fm) {
        super(fm);
        fragments = new Fragment[]{new UIHqbRollinList(), new UIHqbProfitList(), new UIHqbRolloutList()};
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }
}
