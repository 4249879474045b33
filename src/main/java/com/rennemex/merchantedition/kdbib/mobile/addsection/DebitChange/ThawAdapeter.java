/*
 * Lists unfreeze cases as rows, each with a caption, a creation time and up to two action buttons
 * whose visibility depends on custRiskStatus. getView stores the row position in the tag of each
 * button, and onClick reads that tag back to find the ThawBean. onClick then opens either
 * ThawSchedule or ThawUploadImg with the case's identifiers. The adapter is the click listener for
 * every button it creates, so the shared code, processInstanceId and image-count fields hold the
 * values of the row clicked most recently.
 */
package com.rennemex.merchantedition.kdbib.mobile.addsection.DebitChange;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.addsection.CustomerThaw.ThawUploadImg;
import com.rennemex.merchantedition.kdbib.mobile.addsection.repair.ThawSchedule;

import java.util.List;

public class ThawAdapeter extends BaseAdapter implements View.OnClickListener {


    private List<ThawBean> list;
    private Context context;
    private LayoutInflater inflater;
    /**
     * These four fields are copied from the clicked bean in onClick and then passed on as Intent
     * extras; getView never sets them.
     */
    String code;
    String processInstanceId;
    String needMinImage;
    String needMaxImage;

    ThawBean bean;


    public ThawAdapeter(List<ThawBean> list, Context c) {
        this.list = list;
        this.context = c;
        this.inflater = LayoutInflater.from(c);

    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Replaces only the backing list. The caller must call notifyDataSetChanged for the list view
     * to redraw.
     */
    public void setAdapterList(List<ThawBean> list) {
        this.list = list;
    }

    @Override
    public View getView(final int postionTag, View convertView, ViewGroup parent) {

        // convertView is ignored, so each call inflates a new row and builds a new holder. Because
        // the row is fresh every time, the layout defaults apply to any button that a status
        // branch leaves untouched.
        final ViewHolder holder = new ViewHolder();
        View inflate = inflater.inflate(R.layout.me_risk_thaw_item, parent, false);
        holder.thw_them = (TextView) inflate.findViewById(R.id.thw_them);
        holder.thw_date = (TextView) inflate.findViewById(R.id.thw_date);
        holder.id_examTxt = (Button) inflate.findViewById(R.id.id_examTxt);
        holder.id_examTxt1 = (Button) inflate.findViewById(R.id.id_examTxt1);
        holder.postionTag = postionTag;
        ThawBean bean = list.get(postionTag);

        holder.thw_them.setText(bean.caption);
        holder.thw_date.setText(bean.caseCreateTime);

        holder.id_examTxt.setOnClickListener(this);
        // The tag holds the row position as a boxed Integer, which onClick unboxes to look up the
        // bean in the list.
        holder.id_examTxt.setTag(postionTag);
        holder.id_examTxt1.setOnClickListener(this);
        holder.id_examTxt1.setTag(postionTag);

        // The status decides which buttons show. WAITAUDIT shows only the upload button. REJECT,
        // SUCCESS and AUDITING hide the upload button and give the schedule button a status label
        // and colour. An empty or null status hides both buttons. Any other value leaves both
        // buttons as the layout inflates them.
        if ("WAITAUDIT".equals(bean.custRiskStatus)) {
            holder.id_examTxt1.setText("提交资料");
            holder.id_examTxt1.setVisibility(View.VISIBLE);
            holder.id_examTxt.setVisibility(View.GONE);
        } else if ("REJECT".equals(bean.custRiskStatus)) {
            holder.id_examTxt.setText("审核拒绝");
            holder.id_examTxt.setBackgroundResource(R.color.fx_but2);
            holder.id_examTxt1.setVisibility(View.GONE);
        } else if ("SUCCESS".equals(bean.custRiskStatus)) {
            holder.id_examTxt.setText("已通过");
            holder.id_examTxt.setBackgroundResource(R.color.fx_but3);
            holder.id_examTxt1.setVisibility(View.GONE);
        } else if ("AUDITING".equals(bean.custRiskStatus)) {
            holder.id_examTxt.setText("审核中");
            holder.id_examTxt1.setVisibility(View.GONE);
            holder.id_examTxt.setBackgroundResource(R.color.fx_but);
        }
        else if (TextUtils.isEmpty(bean.custRiskStatus)){

            holder.id_examTxt.setVisibility(View.GONE);
            holder.id_examTxt1.setVisibility(View.GONE);
        }

        return inflate;
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Both buttons carry the same position tag, so the bean lookup is shared and only the view
        // id chooses the target screen.
        int positionTag = (int) v.getTag();
        ThawBean bean = list.get(positionTag);
        processInstanceId = bean.processInstanceId;
        code = bean.code;
        needMinImage = bean.needMinImage;
        needMaxImage = bean.needMaxImage;

        switch (v.getId()) {
            case R.id.id_examTxt:
                intent = new Intent(context, ThawSchedule.class);
                intent.putExtra("processInstanceId", processInstanceId);
                intent.putExtra("code", code);
                intent.putExtra("needMinImage",needMinImage);
                intent.putExtra("needMaxImage",needMaxImage);
                // The status is sent under the key "REJECT" whatever its value, so the schedule
                // screen receives SUCCESS, for example, under that key.
                intent.putExtra("REJECT",bean.custRiskStatus);

                context.startActivity(intent);
                break;
            case R.id.id_examTxt1:
                // The upload screen receives the case code and the two image-count extras, but not
                // processInstanceId.
                intent = new Intent(context, ThawUploadImg.class);
                intent.putExtra("code", code);
                intent.putExtra("needMinImage",needMinImage);
                intent.putExtra("needMaxImage",needMaxImage);

                context.startActivity(intent);
                break;
            default:
                break;
        }

    }

    /**
     * Filled per row in getView and then dropped, because it is never set as the row's tag.
     */
    class ViewHolder {
        int postionTag;

        TextView thw_date, thw_them;
        Button id_examTxt, id_examTxt1;

    }
}
