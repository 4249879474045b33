/*
 * Shows the saved credit cards in a RecyclerView, one row per bean. Each row shows a bank logo and
 * card colour chosen by bank code, the bank name, the last four card digits and the holder name.
 * Tapping a row records a statistics event and opens UIReyPayWithRecord with that row's bean in
 * the intent extras. ViewHolder is an inner class, so its click handler reads mActivity, event_id
 * and mDataList straight from the adapter, and the holders are marked non-recyclable.
 */
package com.rennemex.kdbib.mobile.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.uicreditcard.UIReyPayWithRecord;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.responseBean.CreditCardListInfo;

import java.io.Serializable;
import java.util.List;

/**
 * 有卡快捷---已经绑定过的信用卡列表
 */
public class AdptCreditCardList extends RecyclerView.Adapter<AdptCreditCardList.ViewHolder> {
    /**
     * Context used both for the statistics call and to start the payment screen.
     */
    private Context mActivity;
    /**
     * The caller's own list, not a copy, which getItemCount, binding and clicks all read directly;
     * a null list makes getItemCount throw, and callers that change it must notify the adapter.
     */
    private List<CreditCardListInfo.CardInfoBean> mDataList;

    //记录当前坐标
    private int mPosition;
    //文本统计相关
    private String event_id = "choose_exist_card";

    /**
     * Stores both references as given, so the adapter sees whatever the caller later does to the
     * same list.
     */
    public AdptCreditCardList(Context mActivity, List<CreditCardListInfo.CardInfoBean> datas) {
        this.mActivity = mActivity;
        mDataList = datas;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent but attachToRoot false, so the row gets RecyclerView layout
        // params while RecyclerView itself attaches the view.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.credit_card_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        mPosition = position;
        CreditCardListInfo.CardInfoBean aCreditCard = mDataList.get(position);
        // Each known bank code picks a logo and a rounded card background. The constant sits on
        // the left of equals, so a null bankCode matches no branch and falls through to the
        // generic logo instead of throwing.
        if ("ABC".equals(aCreditCard.bankCode)) {
            holder.mBankImage.setImageResource(R.drawable.abc_trade);
            holder.mRelative.setBackgroundResource(R.drawable.bg_round_card_green);
        } else if ("BCM".equals(aCreditCard.bankCode)) {
            holder.mBankImage.setImageResource(R.drawable.bcom_trade);
            holder.mRelative.setBackgroundResource(R.drawable.bg_round_card_blue);
        } else if ("BOB".equals(aCreditCard.bankCode)) {
            holder.mBankImage.setImageResource(R.drawable.bob_trade);
            holder.mRelative.setBackgroundResource(R.drawable.bg_round_card_red);
        } else if ("BOC".equals(aCreditCard.bankCode)) {
            holder.mBankImage.setImageResource(R.drawable.boc_trade);
            holder.mRelative.setBackgroundResource(R.drawable.bg_round_card_red);
        } else if ("CCB".equals(aCreditCard.bankCode)) {
            holder.mBankImage.setImageResource(R.drawable.ccb_trade);
            holder.mRelative.setBackgroundResource(R.drawable.bg_round_card_blue);
        } else if ("CEB".equals(aCreditCard.bankCode)) {
            holder.mBankImage.setImageResource(R.drawable.cebb_trade);
            holder.mRelative.setBackgroundResource(R.drawable.bg_round_card_purple);
        } else if ("CIB".equals(aCreditCard.bankCode)) {
            holder.mBankImage.setImageResource(R.drawable.cib_trade);
            holder.mRelative.setBackgroundResource(R.drawable.bg_round_card_blue);
        } else if ("CMB".equals(aCreditCard.bankCode)) {
            holder.mBankImage.setImageResource(R.drawable.cmb_trade);
            holder.mRelative.setBackgroundResource(R.drawable.bg_round_card_red);
        } else if ("CMBC".equals(aCreditCard.bankCode)) {
            holder.mBankImage.setImageResource(R.drawable.cmbc_trade);
            holder.mRelative.setBackgroundResource(R.drawable.bg_round_card_blue);
        } else if ("CNCB".equals(aCreditCard.bankCode)) {
            holder.mBankImage.setImageResource(R.drawable.ecitic_trade);
            holder.mRelative.setBackgroundResource(R.drawable.bg_round_card_red);
        } else if ("CITIB".equals(aCreditCard.bankCode)) {
            holder.mBankImage.setImageResource(R.drawable.citib_trade);
            holder.mRelative.setBackgroundResource(R.drawable.bg_round_card_blue);
        } else if ("SCBL".equals(aCreditCard.bankCode)) {
            holder.mBankImage.setImageResource(R.drawable.scbl_trade);
            holder.mRelative.setBackgroundResource(R.drawable.bg_round_card_blue);
        } else if ("CGB".equals(aCreditCard.bankCode)) {
            holder.mBankImage.setImageResource(R.drawable.gdb_trade);
            holder.mRelative.setBackgroundResource(R.drawable.bg_round_card_red);
        } else if ("BGZ".equals(aCreditCard.bankCode)) {
            holder.mBankImage.setImageResource(R.drawable.gzbk_trade);
            holder.mRelative.setBackgroundResource(R.drawable.bg_round_card_red);
        } else if ("HXB".equals(aCreditCard.bankCode)) {
            holder.mBankImage.setImageResource(R.drawable.hxb_trade);
            holder.mRelative.setBackgroundResource(R.drawable.bg_round_card_red);
        } else if ("ICBC".equals(aCreditCard.bankCode)) {
            holder.mBankImage.setImageResource(R.drawable.icbc_trade);
            holder.mRelative.setBackgroundResource(R.drawable.bg_round_card_red);
        } else if ("LZCB".equals(aCreditCard.bankCode)) {
            holder.mBankImage.setImageResource(R.drawable.lzbank_trade);
            holder.mRelative.setBackgroundResource(R.drawable.bg_round_card_blue);
        } else if ("PAB".equals(aCreditCard.bankCode)) {
            holder.mBankImage.setImageResource(R.drawable.pab_trade);
            holder.mRelative.setBackgroundResource(R.drawable.bg_round_card_orange);
        } else if ("PSBC".equals(aCreditCard.bankCode)) {
            holder.mBankImage.setImageResource(R.drawable.psbc_trade);
            holder.mRelative.setBackgroundResource(R.drawable.bg_round_card_green);
        } else if ("BOS".equals(aCreditCard.bankCode)) {
            holder.mBankImage.setImageResource(R.drawable.shbank_trade);
            holder.mRelative.setBackgroundResource(R.drawable.bg_round_card_blue);
        } else if ("SPDB".equals(aCreditCard.bankCode)) {
            holder.mBankImage.setImageResource(R.drawable.spdb_trade);
            holder.mRelative.setBackgroundResource(R.drawable.bg_round_card_blue);
        } else {
            // Any code not listed above, including null, gets the generic logo on the red
            // background.
            holder.mBankImage.setImageResource(R.drawable.img_tongyong_trade);
            holder.mRelative.setBackgroundResource(R.drawable.bg_round_card_red);
        }
        holder.mBankName.setText(aCreditCard.bankName);
        // Keeps the last four digits: for a 16-digit number this is substring(12, 16), the
        // characters at indices 12 to 15. A number shorter than four characters gives a negative
        // start index and throws StringIndexOutOfBoundsException, and a null number throws
        // NullPointerException.
        holder.mCardNo.setText(aCreditCard.bankCardNo.substring(aCreditCard.bankCardNo.length() - 4, aCreditCard.bankCardNo.length()));
        holder.mUserName.setText(aCreditCard.holderName);
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    /**
     * Non-static so the click handler can reach the adapter's context, event id and list.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.tv_card_no)
        TextView mCardNo;
        @BindView(R.id.iv_bank_img)
        ImageView mBankImage;
        @BindView(R.id.tv_bank_name)
        TextView mBankName;
        @BindView(R.id.tv_user_name)
        TextView mUserName;
        @BindView(R.id.rl_credit_card)
        RelativeLayout mRelative;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
            // Marks the holder as not recyclable, so RecyclerView does not put this row's view
            // into its pool for reuse by another position.
            setIsRecyclable(false);
        }

        @OnClick(R.id.rl_credit_card)
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.rl_credit_card:
                    // Logs the statistics event, passing event_id as both of the first two
                    // arguments along with a fixed label.
                    Tools.dataCount(mActivity, event_id, event_id, "选择已有信用卡");
                    Intent mIntent = new Intent(mActivity, UIReyPayWithRecord.class);
                    Bundle mBundle = new Bundle();
                    // getAdapterPosition gives the row's current index rather than the index it
                    // was first bound at. The cast needs CardInfoBean to implement Serializable,
                    // otherwise it throws ClassCastException. The bean travels under the key
                    // creditBean.
                    mBundle.putSerializable("creditBean", (Serializable) mDataList.get(getAdapterPosition()));
                    mIntent.putExtras(mBundle);
                    mActivity.startActivity(mIntent);
                    break;
            }
        }
    }
}
