/*
 * Feeds a ListView with bank rows, each showing the bank name and a logo that Tools.setBankType
 * picks from the bank code. Rows are reused through a ViewHolder kept in the view's tag, and
 * tapping a name passes it to Tools.showNotify.
 */
package com.rennemex.kdbib.mobile.adptr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.responseBean.BankInfoBean;

import java.util.List;

/**
 * 认证银行卡列表adapter
 */
public class AdptAuthBankList extends BaseAdapter {
    private Context mContext;
    /**
     * Held by reference, not copied; getCount and getItem read it directly, so it must be
     * non-null, and changes show only after notifyDataSetChanged.
     */
    private List<BankInfoBean> mDataList;

    class ViewHolder {
        TextView tvBankName;
        ImageView ivBankLogo;
    }

    public AdptAuthBankList(Context mContext, List<BankInfoBean> mDataList) {
        super();
        this.mContext = mContext;
        this.mDataList = mDataList;
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public BankInfoBean getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View view = null;
        // Inflate and look up child views only for a new row; a recycled convertView already
        // carries its holder in its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            view = View.inflate(mContext, R.layout.list_item_auth_bank_list, null);
            holder.tvBankName = (TextView) view.findViewById(R.id.tv_bank_name);
            holder.ivBankLogo = (ImageView) view.findViewById(R.id.iv_bank_image);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        final BankInfoBean item = getItem(position);
        holder.tvBankName.setText(item.getBankName());

        // 点击银行名称时提示
        holder.tvBankName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tools.showNotify(mContext, item.getBankName());
            }
        });

        Tools.setBankType(holder.ivBankLogo, item.getBankCode());
        return view;
    }
}
