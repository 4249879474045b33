/*
 * Lists recommendation entries in a RecyclerView using a single item layout. Each bind loads the
 * entry's small image when it has a URL. It shows the bank name in bold monospace followed by the
 * title, and the prize name after a fixed label. Tapping a row opens UICreditCardActivityDetail
 * with that entry's activityId.
 */
package com.rennemex.kdbib.mobile.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.drawee.view.SimpleDraweeView;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.uicreditcard.UICreditCardActivityDetail;
import com.rennemex.kdbib.okhttp.responseBean.RecommendListBean;
import com.orhanobut.logger.Logger;

import java.util.List;

public class AdptRecommendList extends RecyclerView.Adapter<AdptRecommendList.ViewHolder> {
    private Context mActivity;
    private List<RecommendListBean.ListBean> mDataList;

    public AdptRecommendList(Context activity, List<RecommendListBean.ListBean> list) {
        mActivity = activity;
        mDataList = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.credit_activity_recommend, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final RecommendListBean.ListBean bean = mDataList.get(position);
        // A null or empty URL skips setImageURI and leaves the image view untouched.
        if (!TextUtils.isEmpty(bean.smallImgUrl)) {
            Uri uri = Uri.parse(bean.smallImgUrl);
            Logger.e("uri---" + bean.smallImgUrl);
            holder.mRecommendImg.setImageURI(uri);
        }
        // Html.fromHtml renders the <b><tt> tags as bold monospace, and bankName and title are
        // inserted as they are. For example, bankName "X" and title "Y" show a bold "X" followed
        // by " | Y".
        holder.mRecommendTitle.setText(Html.fromHtml("<b><tt>" + bean.bankName + "</tt></b> | " + bean.title));
        holder.mRecommendContent.setText("奖品：" + bean.prizeName);
        holder.mRecommendItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(mActivity, UICreditCardActivityDetail.class);
                // The entry is looked up again when the click happens, using the position captured
                // at bind time.
                intent.putExtra("activityId", mDataList.get(position).activityId);
                mActivity.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.recommend_img)
        SimpleDraweeView mRecommendImg;
        @BindView(R.id.tv_recommend_title)
        TextView mRecommendTitle;
        @BindView(R.id.tv_recommend_content)
        TextView mRecommendContent;
        @BindView(R.id.ll_recommend_item)
        LinearLayout mRecommendItem;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
            // A non-recyclable holder is not returned to RecyclerView's pool for reuse by other
            // positions.
            setIsRecyclable(false);
        }
    }
}
