/*
 * Shows the user's bank cards as selectable rows, each with a bank logo, a fixed card-type label
 * and the last four digits of the card number. A static table maps bank codes to drawable names,
 * which are resolved at bind time. The public indext field marks one position as selected, and
 * getView picks the row background from it on every bind. Rows are reused through a ViewHolder
 * tag.
 */
package com.rennemex.merchantedition.kdbib.mobile.adptr;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.KjskBankCardVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class KjfkCardAdapter extends BaseAdapter {
    /**
     * Maps bank codes to drawable resource names; a code missing from the map gets no logo. It is
     * static and shared by every instance.
     */
    private static Map<String, String> banks = new HashMap<String, String>();

    static {
        banks.put("CMB", "cmb");
        banks.put("BOC", "boc");
        banks.put("ICBC", "icbc");
        banks.put("CCB", "ccb");
        banks.put("GDC", "gdc");
        banks.put("CNCB", "cncb");
        banks.put("ABC", "abc");
        banks.put("PAB", "pab");
        banks.put("CMBC", "cmbc");
        banks.put("CIB", "cib");
        banks.put("BCM", "bcm");
        banks.put("CEB", "ceb");
        banks.put("PSBC", "psbc");
        banks.put("HXB", "hxb");
        banks.put("SPDB", "spdb");
        banks.put("SHB", "shb");
        banks.put("BOB", "bob");
        banks.put("BSB", "bsb");
    }

    private ArrayList<KjskBankCardVO> listItems; // 信用卡集合
    private Context context;
    private int itemViewResource;
    /**
     * The default 100000 matches no position unless the list is that long, so no row starts
     * highlighted. Callers set it directly, and the new highlight appears when rows are rebound,
     * for example after notifyDataSetChanged.
     */
    public int indext = 100000;  // 当前选中的位置

    public KjfkCardAdapter(Context context,
                                  ArrayList<KjskBankCardVO> list, int resource) {
        this.context = context;
        this.itemViewResource = resource;
        this.listItems = list;
    }

    @Override
    public int getCount() {
        return listItems == null ? 0 : listItems.size();
    }

    @Override
    public Object getItem(int position) {
        return listItems == null ? null : listItems.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // 重用界面
        if (convertView == null) {
            convertView = View.inflate(context, itemViewResource, null);
            holder = new ViewHolder();
            // 初始化控件 3个
            holder.bankima = (ImageView) convertView
                    .findViewById(R.id.kjsk_sk_item_iam);
            holder.cardNo = (TextView) convertView
                    .findViewById(R.id.kjsk_sk_item_cardnum);
            holder.cardTyte = (TextView) convertView
                    .findViewById(R.id.kjsk_sk_item_cardtype);


            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The background is set in both branches on every bind, so a recycled row that was
        // highlighted loses the highlight when it shows another position.
        if(indext==position){
            convertView.setBackgroundResource(R.drawable.bank_card_kjsk_selsect);
        }else{
            convertView.setBackgroundResource(R.drawable.bank_card_kjsk);
        }

        // The card-type label is fixed to the credit-card text for every row; nothing in the
        // record selects it.
        KjskBankCardVO vo = listItems.get(position);

        // 塑造界面
        holder.cardTyte.setText("信用卡");
        String last4Digits = "";
        String ebankCardNo = vo.ebankCardNo;
        // Only numbers longer than four characters are cut: "6222021234567890" gives "7890", while
        // a number of four or fewer characters leaves the cell blank.
        if (ebankCardNo.length() > 4) {
            last4Digits = ebankCardNo.substring(ebankCardNo.length() - 4,
                    ebankCardNo.length());
        }

        // The logo is set only for known bank codes; an unknown code clears it, so a recycled row
        // does not keep the previous row's logo.
        if(!TextUtils.isEmpty(banks.get(vo.bankCode))){
            String sname = banks.get(vo.bankCode);
            // getIdentifier looks the name up among this package's drawables at runtime; a name
            // with no such drawable returns 0.
            int imageId = context.getResources().getIdentifier(sname, "drawable", context.getPackageName());
            holder.bankima.setImageResource(imageId);
        } else {
            holder.bankima.setImageDrawable(null);
        }


        holder.cardNo.setText(last4Digits);

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder {
        private ImageView bankima;
        private TextView cardTyte, cardNo;

    }


}
