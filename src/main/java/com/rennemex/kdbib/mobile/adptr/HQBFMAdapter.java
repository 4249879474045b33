/*
 * Pager adapter over three fragments, built once in the constructor in a fixed order: the roll-in
 * list at page 0, the profit list at 1 and the roll-out list at 2.
 */
package com.rennemex.kdbib.mobile.adptr;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.rennemex.kdbib.mobile.ui.UIHqbProfitList;
import com.rennemex.kdbib.mobile.ui.UIHqbRollinList;
import com.rennemex.kdbib.mobile.ui.UIHqbRolloutList;

@Deprecated
public class HQBFMAdapter extends FragmentPagerAdapter{


    public Fragment[] fragments = null;

    public HQBFMAdapter(Context cxt, FragmentManager fm) {
        super(fm);
        fragments = new Fragment[3];

        fragments[0] = new UIHqbRollinList();
        fragments[1] = new UIHqbProfitList();
        fragments[2] = new UIHqbRolloutList();
    }

    @Override
    public Fragment getItem(int arg0) {
        // Returns the same instance on every call. An arg0 outside 0 to 2 throws
        // ArrayIndexOutOfBoundsException.
        return fragments[arg0];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }
}
