/*
 * Supplies a pager with four fixed fragment pages, built once in the constructor and returned by
 * position.
 */
package com.rennemex.merchantedition.kdbib.mobile.adptr;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.rennemex.merchantedition.kdbib.mobile.ui.TransSubJSLB;
import com.rennemex.merchantedition.kdbib.mobile.ui.TransSubJYHZ;
import com.rennemex.merchantedition.kdbib.mobile.ui.TransSubOders;
import com.rennemex.merchantedition.kdbib.mobile.ui.TransSubXYKHK;

public class TransFMAdapter extends FragmentPagerAdapter {
	
	/**
	 * Filled in the constructor; the array index is the page position, 0 to 3.
	 */
	public Fragment[] fragments = null;
	
	public TransFMAdapter(Context context, FragmentManager fm) {
		super(fm);
		fragments = new Fragment[4];
		fragments[0] = new TransSubJYHZ();
		fragments[1] = new TransSubOders();
		fragments[2] = new TransSubJSLB();
		fragments[3] = new TransSubXYKHK();
	}

	@Override
	public Fragment getItem(int position) {
		// Returns the same pre-built instance for a position on every call; positions outside 0 to
		// 3 throw.
		return fragments[position];
	}

	@Override
	public int getCount() {
		// Always 4, the size fixed in the constructor.
		return fragments.length;
	}

}
