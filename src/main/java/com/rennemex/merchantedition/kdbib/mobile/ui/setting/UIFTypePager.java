/*
 * Fragment page that shows one rights entry, passed as the serializable "entity" argument, as a
 * name line and a content line whose color depends on the entry's edition status.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.setting;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.MyRightsBean;

/**
 * Fragment类
 *
 */
public class UIFTypePager extends Fragment {

    private MyRightsBean.MyRights mEntity;
    private Context mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires arguments holding an "entity" value; the code has no fallback when either is
        // absent.
        Bundle bundle = getArguments();
        mEntity = (MyRightsBean.MyRights) bundle.getSerializable("entity");
        mContext = getActivity();
        View view = View.inflate(mContext, R.layout.me_fragment_type_pager, null);
        TextView tvName = (TextView) view.findViewById(R.id.tv_type_name);
        TextView tvContent = (TextView) view.findViewById(R.id.tv_type_content);
        // Both lines are dark only for "ALREADY_OPEN"; any other status, including null since the
        // literal is compared first, turns them grey.
        if ("ALREADY_OPEN".equals(mEntity.getEditionStatus())) {
            tvName.setTextColor(mContext.getResources().getColor(R.color._333333));
            tvContent.setTextColor(mContext.getResources().getColor(R.color._333333));
        } else {
            tvName.setTextColor(mContext.getResources().getColor(R.color._999999));
            tvContent.setTextColor(mContext.getResources().getColor(R.color._999999));
        }
        tvName.setText(mEntity.getLabel());
        tvContent.setText(mEntity.getContent());
        return view;
    }
}
