/*
 * Backs a list widget with article entries. It inflates credit_activity_item the first time a row
 * is needed and afterwards reuses convertView, with the row's child views cached in a ViewHolder
 * stored as the view's tag. Each row shows the article's thumbnail when there is a URL, along with
 * its title and summary. onClick opens UIHomeDetailsActvity and records a counting event through
 * Tools.dataCount. AdptSubmainArticle_ViewBinding attaches onClick to an ll_article_item view.
 */
package com.rennemex.kdbib.mobile.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import butterknife.OnClick;

import com.facebook.drawee.view.SimpleDraweeView;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.UIHomeDetailsActvity;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.responseBean.ArticleListBean;
import com.orhanobut.logger.Logger;

import java.util.List;

public class AdptSubmainArticle extends BaseAdapter {
    private Context mActivity;
    private List<ArticleListBean.DataBean> mDataList;
    private int mPosition;

    public AdptSubmainArticle(Context activity, List<ArticleListBean.DataBean> list) {
        mActivity = activity;
        mDataList = list;
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public ArticleListBean.DataBean getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        // A null convertView means there is no row to reuse, so the layout is inflated and its
        // three child views are looked up once and kept in the tag for later calls.
        if (convertView == null) {
            holder = new ViewHolder();
            view = View.inflate(mActivity, R.layout.credit_activity_item, null);
            holder.mArticleImg = (SimpleDraweeView) view.findViewById(R.id.image);
            holder.mContent1 = (TextView) view.findViewById(R.id.content1);
            holder.mContent2 = (TextView) view.findViewById(R.id.content2);
            view.setTag(holder);
        } else {
            view = convertView;
            // The tag must be the ViewHolder set in the branch above, otherwise this cast throws.
            holder = (ViewHolder) view.getTag();
        }
        ArticleListBean.DataBean bean = mDataList.get(position);
        // A null or empty thumbUrl skips loading and leaves the image view as it was.
        if (!TextUtils.isEmpty(bean.thumbUrl)) {
            Uri uri = Uri.parse(bean.thumbUrl);
            Logger.e("uri---" + bean.thumbUrl);
            holder.mArticleImg.setImageURI(uri);
        }

        holder.mContent1.setText(bean.title);
        holder.mContent2.setText(bean.summary);
        return view;
    }


    /**
     * The view id is checked, so only ll_article_item opens the details screen, without extras.
     * The tap is then logged through Tools.dataCount under AppContext.event_id with the key
     * "syinfo".
     */
    @OnClick(R.id.ll_article_item)
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_article_item:
                Intent intent = new Intent(mActivity, UIHomeDetailsActvity.class);
                mActivity.startActivity(intent);
                Tools.dataCount(mActivity, AppContext.event_id,
                        "syinfo", "文章16842961");
                break;

        }
    }

    /**
     * Caches one row's child views so reused rows skip findViewById.
     */
    class ViewHolder {
        SimpleDraweeView mArticleImg;
        TextView mContent1;
        TextView mContent2;

    }

}
