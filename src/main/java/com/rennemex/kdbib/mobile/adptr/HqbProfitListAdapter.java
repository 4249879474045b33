/*
 * Shows profit history rows from a list of HqbProfitVO held by reference; each row has an income
 * date and an amount prefixed with the ￥ sign. Rows are inflated from the resource passed in, with
 * the owning UIHqbProfitList's activity as context. Their two TextViews are cached in a ViewHolder
 * tag for reuse.
 */
package com.rennemex.kdbib.mobile.adptr;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.client.bean.lefut.HqbProfitVO;
import com.rennemex.kdbib.mobile.ui.UIHqbProfitList;

import java.util.List;

@Deprecated
public class HqbProfitListAdapter extends BaseAdapter {

    private int itemViewResource;                // 自定义项视图源
    private List<HqbProfitVO> listItems;        // 数据集合
    private UIHqbProfitList hqbProfitList;


    public HqbProfitListAdapter(UIHqbProfitList hqbProfitList, List<HqbProfitVO> listItems, int itemViewResource) {
        super();
        this.itemViewResource = itemViewResource;
        this.listItems = listItems;
        this.hqbProfitList = hqbProfitList;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, so getView is never asked for a row in that case.
        return listItems == null ? 0 : listItems.size();
    }

    @Override
    public Object getItem(int arg0) {
        return listItems == null ? null : listItems.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int arg0, View arg1, ViewGroup arg2) {


        ViewHolder vh = null;
        if (arg1 == null) {
            // getActivity() returns null while the fragment is detached, so rows can be created
            // only while it is attached to an activity.
            arg1 = View.inflate(hqbProfitList.getActivity(), itemViewResource, null);

            vh = new ViewHolder();

            vh.createtime = (TextView) arg1.findViewById(R.id.hqb_hitory_createtime);
            vh.amount = (TextView) arg1.findViewById(R.id.hqb_hitory_amount);

            arg1.setTag(vh);
        } else {
            vh = (ViewHolder) arg1.getTag();
        }

        HqbProfitVO hqbProfitVO = listItems.get(arg0);

        // The amount is concatenated as it stands, so an incomeAmount of 12.5 shows as ￥12.5.
        vh.amount.setText("￥" + hqbProfitVO.incomeAmount);
        vh.createtime.setText(hqbProfitVO.incomeDate);


        return arg1;
    }

    class ViewHolder {

        TextView createtime;
        TextView amount;
    }


}
