/*
 * Lists question-and-answer pairs in a ListView, rendering both texts as HTML, and puts a
 * call-service strip under the last entry only. getView reuses rows through a ListItemView tag.
 * One shared ToTelClickListener is built in the constructor with a phone number read from the
 * string resources. It is attached to the strip on the final row and removed from every other row.
 */
package com.rennemex.kdbib.mobile.adptr;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.client.bean.lefut.QuestionVO;

import java.util.List;

public class DroiderAdapter extends BaseAdapter {

    private LayoutInflater inflater;// 视图容器
    private int itemViewResource;// 自定义项视图源
    private List<QuestionVO> listItems;// 数据集合
    private ToTelClickListener telClickListener;

    public DroiderAdapter(Context context, List<QuestionVO> listItems, int itemViewResource) {
        this.inflater = LayoutInflater.from(context);
        this.itemViewResource = itemViewResource;
        this.listItems = listItems;
        this.telClickListener = new ToTelClickListener(context, context.getString(R.string.os_droid_tel));
    }

    /**
     * Starts a call to the number it was given. ACTION_CALL places the call directly instead of
     * opening the dialer, and Android allows that only when the app holds the CALL_PHONE
     * permission.
     */
    class ToTelClickListener implements View.OnClickListener {
        private String tel;
        private Context cxt;

        ToTelClickListener(Context cxt, String tel) {
            this.tel = tel;
            this.cxt = cxt;
        }

        @Override
        public void onClick(View arg0) {
            Intent it = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
            cxt.startActivity(it);
        }
    }

    @Override
    public int getCount() {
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
    public View getView(int position, View convertView, ViewGroup parent) {

        // 自定义视图
        ListItemView listItemView = null;
        if (convertView == null) {
            // Inflating with a null parent means the row root's layout parameters from the XML are
            // not applied.
            convertView = inflater.inflate(itemViewResource, null);

            listItemView = new ListItemView();
            // 获取控件对象
            listItemView.question = (TextView) convertView.findViewById(R.id.d_question_001);
            listItemView.answer = (TextView) convertView.findViewById(R.id.d_answer_001);
            listItemView.servToTel = (LinearLayout) convertView.findViewById(R.id.serv_to_tel);

            // 设置控件集到convertView
            convertView.setTag(listItemView);
        } else {
            listItemView = (ListItemView) convertView.getTag();
        }

        QuestionVO question = listItems.get(position);
        // Html.fromHtml interprets markup in the stored strings, so tags such as <br> become
        // formatting rather than visible text.
        listItemView.question.setText(Html.fromHtml(question.question));
        listItemView.answer.setText(Html.fromHtml(question.answer));

        // Rows are recycled, so both branches set visibility and listener. With 5 items only
        // position 4 shows the strip. A view that showed the strip earlier and is reused for
        // position 2 has it hidden and its click cleared.
        if (position == listItems.size() - 1) {
            listItemView.servToTel.setVisibility(View.VISIBLE);
            listItemView.servToTel.setOnClickListener(telClickListener);
        } else {
            listItemView.servToTel.setVisibility(View.GONE);
            listItemView.servToTel.setOnClickListener(null);
        }

        return convertView;
    }

    static class ListItemView { // 自定义控件集合
        public TextView question;
        public TextView answer;
        public LinearLayout servToTel;
    }
}
