/*
 * Pages over a list of MyRights entries, creating one UIFTypePager fragment per entry and passing
 * the entry to it as a Serializable argument under the key "entity". The page count is the list
 * size, read from the list on each call.
 */
package com.rennemex.merchantedition.kdbib.mobile.adptr.login;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.rennemex.merchantedition.kdbib.mobile.ui.setting.UIFTypePager;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.MyRightsBean;

import java.util.List;

public class AdptTypePager extends FragmentPagerAdapter {

    private Context mContext;
    private FragmentManager mFm;
    private List<MyRightsBean.MyRights> mDataList;

    public AdptTypePager(FragmentManager fm, Context context, List<MyRightsBean.MyRights> datalist) {
        super(fm);
        mContext = context;
        mDataList = datalist;
        mFm = fm;
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public Fragment getItem(int position) {
        Fragment uIFTypePager = null;
        // With a null or empty list no fragment is built and getItem returns null.
        if(mDataList != null && !mDataList.isEmpty()){
            MyRightsBean.MyRights fmDataBean = mDataList.get(position);
            uIFTypePager = new UIFTypePager();
            Bundle bundle = new Bundle();
            bundle.putSerializable("entity", fmDataBean);
            uIFTypePager.setArguments(bundle);
        }
        return uIFTypePager;
    }
}
