/*
 * Feeds a RecyclerView with credit card promotion items. Each bound row shows an image loaded
 * through Fresco's SimpleDraweeView, a bold bank name joined to the title, the prize name and a
 * recommend badge. Clicks on a row's outer layout go, with the row position, to a listener set
 * through setOnItemClickListener. That listener's type is the interface declared in
 * AdptMyCreditCard.
 */
package com.rennemex.kdbib.mobile.adptr;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.okhttp.responseBean.CreditCardsData;

import java.util.List;

/**
 * 信用卡活动
 *
 */
public class AdptMyCreditActivity extends RecyclerView.Adapter<AdptMyCreditActivity.MyViewHolder> {
    private Context mContent;
    private final LayoutInflater layoutInflater;
    private List<CreditCardsData.CreditCards> mList;
    /**
     * Null until setOnItemClickListener is called; clicks before then are dropped.
     */
    private AdptMyCreditCard.MyItemClickListener mItemClickListener;

    public AdptMyCreditActivity(Context context, List<CreditCardsData.CreditCards> lists) {
        mContent = context;
        layoutInflater = LayoutInflater.from(mContent);
        this.mList = lists;
    }

    @Override
    public AdptMyCreditActivity.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.my_credit_activity_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final CreditCardsData.CreditCards creditCards = mList.get(position);
        // Without an image URL, setImageURI is not called, so a recycled holder keeps the image it
        // showed before.
        if (!TextUtils.isEmpty(creditCards.smallImgUrl)) {  // 图片
            Uri uri = Uri.parse(creditCards.smallImgUrl);
            holder.simpleDraweeView.setImageURI(uri);
        }

        // 标题
        holder.tv_bank_intr.setText(Html.fromHtml("<b><tt>"+creditCards.bankName+"</tt></b>"+" | " + creditCards.title));
        // The prize name follows a fixed label; a null prizeName shows as the text null through
        // string concatenation.
        holder.tv_bank_prize.setText("奖品："+ creditCards.prizeName);

        // 是否推荐
        if(TextUtils.equals(creditCards.isRecommend,"1")){
            // Only an isRecommend equal to "1" shows the badge; TextUtils.equals treats a null
            // value as not equal.
            holder.tv_recommend.setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE rather than GONE keeps the badge's space. The else branch is needed
            // because holders are reused.
            holder.tv_recommend.setVisibility(View.INVISIBLE);
        }

        // The position is captured at bind time; if items move without a rebind, the click reports
        // the old position.
        holder.ll_credit_acivity_item.setOnClickListener(new MyOnClickListener(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so onBindViewHolder is never called and mList.get is not
        // reached.
        return mList == null ? 0 : mList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private final SimpleDraweeView simpleDraweeView;  // 图片
        private final TextView tv_bank_intr;  // 银行介绍
        private final TextView tv_bank_prize; // 奖品
        private final TextView tv_recommend;  // 推荐
        private final LinearLayout ll_credit_acivity_item;

        public MyViewHolder(View itemView) {
            super(itemView);
            simpleDraweeView = (SimpleDraweeView) itemView.findViewById(R.id.image);
            tv_bank_intr = (TextView) itemView.findViewById(R.id.tv_bank_intr);
            tv_bank_prize = (TextView) itemView.findViewById(R.id.tv_bank_prize);
            tv_recommend = (TextView) itemView.findViewById(R.id.tv_recommend);
            ll_credit_acivity_item = (LinearLayout) itemView.findViewById(R.id.ll_credit_acivity_item);
        }
    }

    public void setOnItemClickListener(AdptMyCreditCard.MyItemClickListener itemClickListener){
        mItemClickListener = itemClickListener;
    }

    public interface MyItemClickListener{
        void onItemClick(View view,int position);
    }

    private class MyOnClickListener implements View.OnClickListener{
        /**
         * Fixed at construction; a new listener object is made on each bind.
         */
        private int mPosition;
        public MyOnClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            if(mItemClickListener!=null){
                mItemClickListener.onItemClick(v,mPosition);
            }

        }
    }

}
