/*
 * Feeds a ListView with a bank list, one row per BankInfoBean showing the bank name and a logo.
 * getView reuses rows through a ViewHolder kept in the view's tag. It then maps the bank code to a
 * drawable with a string switch, falling back to a generic image for codes it does not list.
 */
package com.rennemex.kdbib.mobile.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.okhttp.responseBean.BankInfoBean;

import java.util.ArrayList;

/**
 * @Desc 银行列表adapter
 */
public class AdptBankList extends BaseAdapter {
    /**
     * Kept by reference; getCount and getItem read it directly, so it must not be null.
     */
    private ArrayList<BankInfoBean> list;
    private Context context;

    static class ViewHolder {
        TextView tvBankName;
        ImageView ivBankImage;
    }

    public AdptBankList(Context context, ArrayList<BankInfoBean> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public BankInfoBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports ID 0, so only the position tells rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder = null;
        if (view == null) {
            holder = new ViewHolder();
            // Inflated with a null parent, so layout parameters on the row's root are not resolved
            // against the ListView.
            view = LayoutInflater.from(context).inflate(R.layout.list_item_bank_list, null);
            // The name TextView is found under the id iv_bank_name in list_item_bank_list.
            holder.tvBankName = (TextView) view.findViewById(R.id.iv_bank_name);
            holder.ivBankImage = (ImageView) view.findViewById(R.id.iv_bank_image);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // A position outside the list throws IndexOutOfBoundsException, which ListView does not
        // request while getCount matches the list.
        BankInfoBean data = getItem(position);
        holder.tvBankName.setText(data.getBankName());

        // A null code skips the switch, so the ImageView keeps whatever image it already showed,
        // which on a recycled row is the previous bank's logo; switching on a null String would
        // throw NullPointerException.
        if (data.getBankCode() != null) {
            // Matching is exact and case-sensitive, so "icbc" falls to the default image. Some
            // codes map to differently named drawables, for example BOS to shbank_trade and CNCB
            // to ecitic_trade.
            switch (data.getBankCode()) {
                case "ICBC":
                    holder.ivBankImage.setImageResource(R.drawable.icbc_trade);
                    break;
                case "PSBC":
                    holder.ivBankImage.setImageResource(R.drawable.psbc_trade);
                    break;
                case "ABC":
                    holder.ivBankImage.setImageResource(R.drawable.abc_trade);
                    break;
                case "BOC":
                    holder.ivBankImage.setImageResource(R.drawable.boc_trade);
                    break;
                case "CCB":
                    holder.ivBankImage.setImageResource(R.drawable.ccb_trade);
                    break;
                case "CMB":
                    holder.ivBankImage.setImageResource(R.drawable.cmb_trade);
                    break;
                case "BOB":
                    holder.ivBankImage.setImageResource(R.drawable.bob_trade);
                    break;
                case "BOS":
                    holder.ivBankImage.setImageResource(R.drawable.shbank_trade);
                    break;
                case "CIB":
                    holder.ivBankImage.setImageResource(R.drawable.cib_trade);
                    break;
                case "SPDB":
                    holder.ivBankImage.setImageResource(R.drawable.spdb_trade);
                    break;
                case "CMBC":
                    holder.ivBankImage.setImageResource(R.drawable.cmbc_trade);
                    break;
                case "HXB":
                    holder.ivBankImage.setImageResource(R.drawable.hxb_trade);
                    break;
                case "CITIB":
                    holder.ivBankImage.setImageResource(R.drawable.citib_trade);
                    break;
                case "CGB":
                    holder.ivBankImage.setImageResource(R.drawable.gdb_trade);
                    break;
                case "CEB":
                    holder.ivBankImage.setImageResource(R.drawable.cebb_trade);
                    break;
                case "LZCB":
                    holder.ivBankImage.setImageResource(R.drawable.lzbank_trade);
                    break;
                case "PAB":
                    holder.ivBankImage.setImageResource(R.drawable.pab_trade);
                    break;
                case "CNCB":
                    holder.ivBankImage.setImageResource(R.drawable.ecitic_trade);
                    break;
                case "BCM":
                    holder.ivBankImage.setImageResource(R.drawable.bcom_trade);
                    break;
                // WX and ZFB sit alongside the bank codes and get their own images.
                case "WX":
                    holder.ivBankImage.setImageResource(R.drawable.img_weixin_trade);
                    break;
                case "ZFB":
                    holder.ivBankImage.setImageResource(R.drawable.img_zhifubao_trade);
                    break;
                case "SCBL":
                    holder.ivBankImage.setImageResource(R.drawable.scbl_trade);
                    break;
                case "BGZ":
                    holder.ivBankImage.setImageResource(R.drawable.gzbk_trade);
                    break;
                // Any other non-null code gets the generic image.
                default:
                    holder.ivBankImage.setImageResource(R.drawable.img_tongyong_trade);
                    break;
            }
        }
        return view;
    }
}
