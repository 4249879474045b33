/*
 * Supplies one pager fragment per rights entry in the given list, each a new UIFTypePager that
 * carries its entry serialized in its arguments under "entity". The page count is the list size,
 * and the FragmentPagerAdapter base calls getItem only for a position whose fragment the fragment
 * manager does not already hold.
 */
package com.rennemex.kdbib.mobile.adptr.login;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.rennemex.merchantedition.kdbib.mobile.ui.setting.UIFTypePager;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.MyRightsBean.MyRights;

import java.util.List;

public class AdptTypePager extends FragmentPagerAdapter {
    private Context mContext;
    private List<MyRights> mDataList;
    private FragmentManager mFm;


    public AdptTypePager(FragmentManager fm, Context context, List<MyRights> dataList) {
        super(fm);
        this.mContext = context;
        this.mDataList = dataList;
        this.mFm = fm;
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }


    @Override
    public Fragment getItem(int position) {
        // A null or empty list yields no fragment.
        if (mDataList == null || mDataList.isEmpty()) {
            return null;
        }

        MyRights entity = mDataList.get(position);

        Fragment fTypePager = new UIFTypePager();
        Bundle args = new Bundle();
        args.putSerializable("entity", entity);
        fTypePager.setArguments(args);

        return fTypePager;
    }
}
