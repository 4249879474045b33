/*
 * Feeds a RecyclerView with the user's credit cards. Each row gets a bank logo and background from
 * Tools.setBackAndLogo, the bank name, the holder name and the card number as returned by
 * Tools.showLastFour. Taps on a row's layout go to an optional MyItemClickListener with the bound
 * position. AdptMyCreditActivity uses the same interface type.
 */
package com.rennemex.kdbib.mobile.adptr;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.responseBean.CreditCardListInfo;

import java.util.List;

/**
 * 我的信用卡界面
 */
public class AdptMyCreditCard extends RecyclerView.Adapter<AdptMyCreditCard.MyViewHolder> {

    private Context mContext;
    private final LayoutInflater layoutInflater;
    private List<CreditCardListInfo.CardInfoBean> mCardList;
    /**
     * Stays null until setOnItemClickListener is called. MyOnClickListener reads it on every
     * click, so it can be set or replaced after rows are bound.
     */
    private MyItemClickListener mItemClickListener;

    public AdptMyCreditCard(Context mContext, List<CreditCardListInfo.CardInfoBean> cardLists) {
        this.mContext = mContext;
        this.mCardList = cardLists;
        layoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public AdptMyCreditCard.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.my_credit_card_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final CreditCardListInfo.CardInfoBean infoBean = mCardList.get(position);
        // Tools gets the whole bean here, together with the logo view and the row layout whose
        // background it styles.
        Tools.setBackAndLogo(holder.mBankImage, holder.ll_credit_item, infoBean);  // 设置银行图标和背景

        holder.tv_bank_name.setText(infoBean.bankName);  // 设置银行名字
        holder.tv_bank_user.setText(infoBean.holderName);  // 设置用户名字

        String bankCardNo = infoBean.bankCardNo;
        // Only the value returned by Tools.showLastFour is put on screen.
        String lastFourBankCard = Tools.showLastFour(bankCardNo);
        holder.tv_bank_card.setText(lastFourBankCard);

        // A new listener on each bind captures this position for the click callback.
        holder.ll_credit_item.setOnClickListener(new MyOnClickListener(position));
    }

    @Override
    public int getItemCount() {
        // A null card list is treated as empty.
        return mCardList == null ? 0 : mCardList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private final ImageView mBankImage;
        private final TextView tv_bank_name;
        private final TextView tv_bank_user;
        private final TextView tv_bank_card;
        private final LinearLayout ll_credit_item;

        public MyViewHolder(View itemView) {
            super(itemView);
            mBankImage = (ImageView) itemView.findViewById(R.id.iv_bank_logo);
            tv_bank_name = (TextView) itemView.findViewById(R.id.tv_bank_name);
            tv_bank_user = (TextView) itemView.findViewById(R.id.tv_bank_user);
            tv_bank_card = (TextView) itemView.findViewById(R.id.tv_bank_card);
            ll_credit_item = (LinearLayout) itemView.findViewById(R.id.ll_credit_item);
        }
    }

    public void setOnItemClickListener(MyItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    /**
     * The position is the index into the card list that was captured when the row was last bound.
     */
    public interface MyItemClickListener {
        void onItemClick(View view, int position);
    }

    private class MyOnClickListener implements View.OnClickListener {
        private int mPosition;

        public MyOnClickListener(int mPosition) {
            this.mPosition = mPosition;
        }

        @Override
        public void onClick(View v) {
            if (mItemClickListener != null) {
                mItemClickListener.onItemClick(v, mPosition);

            }
        }
    }
}
