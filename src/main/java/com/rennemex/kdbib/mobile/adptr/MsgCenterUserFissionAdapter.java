/*
 * Shows user-invite messages in rows built from msg_center_user_fission_item. Unlike the adapters
 * that call MeTools, it reads redirectParams as JSON itself. getView caches the child views in a
 * ViewHolder tag and formats createTime through a parse-then-format pair. It sets the title and
 * HTML content. The JSON "type" field decides whether the redirect row appears. Clicking the row
 * opens UIInviteActivity with the JSON "redirect" value as its "url" extra.
 */
package com.rennemex.kdbib.mobile.adptr;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.invite.UIInviteActivity;
import com.rennemex.kdbib.okhttp.responseBean.MsgCenterListVO;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgCenterUserFissionAdapter extends BaseAdapter {

    private Context mContext;
    private List<MsgCenterListVO> mDataList;
    /**
     * Pattern the incoming createTime must match; text that does not match raises ParseException.
     */
    private DateFormat mDateParse = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
            Locale.getDefault());
    /**
     * Output pattern with two-digit month, day, hour and minute, for example "03月05日 09:07".
     */
    private DateFormat mDateFormat = new SimpleDateFormat("MM月dd日 HH:mm",
            Locale.getDefault());

    public MsgCenterUserFissionAdapter(Context context, List<MsgCenterListVO> dataList) {
        mContext = context;
        mDataList = dataList;
    }

    @Override public int getCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    @Override public MsgCenterListVO getItem(int position) {
        // No null check, so only positions below getCount are valid.
        return mDataList.get(position);
    }

    @Override public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        ViewHolder vh;
        if (convertView == null) {
            vh = new ViewHolder();

            // New rows are inflated without a parent; reused rows take their holder from the tag.
            v = View.inflate(mContext, R.layout.msg_center_user_fission_item, null);
            vh.tvTime = (TextView) v.findViewById(R.id.tv_time);
            vh.tvContent = (TextView) v.findViewById(R.id.tv_content);
            vh.tvTitle = (TextView) v.findViewById(R.id.tv_title);
            vh.rl_to_product = (RelativeLayout) v.findViewById(R.id.rl_to_product);
            vh.div = v.findViewById(R.id.div);
            v.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
            v = convertView;
        }

        final MsgCenterListVO item = getItem(position);
        // A matching createTime of "YYYY-MM-DD hh:mm:ss" is shown as "MM月DD日 hh:mm".
        try {
            // A null or unparsable createTime leaves the time unset.
            String format = mDateFormat.format(mDateParse.parse(item.createTime));
            vh.tvTime.setText(format);
        } catch (ParseException | NullPointerException e) {
            e.printStackTrace();
        }
        vh.tvTitle.setText(item.title);
        // A null contentTxt shows as empty text.
        vh.tvContent.setText(item.contentTxt == null ? "" : Html.fromHtml(item.contentTxt));
        final String redirectParams = item.redirectParams;
        if (!TextUtils.equals(redirectParams, "null") && !TextUtils.isEmpty(redirectParams)) {
            // 判断json数据的type
            try {
                // Parsing at bind time lets the listener reuse the same JSONObject instead of
                // parsing again on click.
                final JSONObject jsonObject = new JSONObject(redirectParams);
                // The type check ignores case, so "NoData" also hides the row. A missing "type"
                // gives "" from optString, which is not "nodata", so the row is shown.
                if ("nodata".equalsIgnoreCase(jsonObject.optString("type"))) {
                    vh.rl_to_product.setVisibility(View.GONE);
                    vh.div.setVisibility(View.GONE);
                } else {
                    vh.rl_to_product.setVisibility(View.VISIBLE);
                    vh.div.setVisibility(View.VISIBLE);
                    // The listener is set again on every bind, so it always holds the current
                    // item's JSONObject.
                    vh.rl_to_product.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // optString gives "" when "redirect" is absent, and then the click
                            // does nothing.
                            final String json = jsonObject.optString("redirect");

                            if (!TextUtils.isEmpty(json)) {
                                Intent in = new Intent(mContext, UIInviteActivity.class);
                                in.putExtra("url", json);
                                // FLAG_ACTIVITY_NEW_TASK is needed when mContext is not an
                                // Activity; Android refuses startActivity from such a context
                                // without it.
                                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(in);
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                // Parameters that are not valid JSON hide the row and divider, the same as the
                // "nodata" case.
                e.printStackTrace();
                vh.rl_to_product.setVisibility(View.GONE);
                vh.div.setVisibility(View.GONE);
            }
        } else {
            // null, empty or the literal text "null" also hides the redirect row.
            vh.rl_to_product.setVisibility(View.GONE);
            vh.div.setVisibility(View.GONE);
        }

        return v;
    }

    static class ViewHolder {
        TextView tvTime;
        TextView tvContent;
        TextView tvTitle;
        public RelativeLayout rl_to_product;
        View div;
    }
}
