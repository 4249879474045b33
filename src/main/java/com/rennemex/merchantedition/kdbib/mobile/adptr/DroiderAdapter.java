/*
 * Lists help questions with their answers, both rendered from HTML, in rows built from a layout
 * the caller picks. That layout must contain d_question_001, d_answer_001 and serv_to_tel, which a
 * ListItemView keeps on each row's tag for reuse. Only the last row shows the service-phone block.
 * Its click places a call to the number in os_droid_tel through one listener made in the
 * constructor.
 */
package com.rennemex.merchantedition.kdbib.mobile.adptr;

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
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.QuestionVO;

import java.util.List;

/**
 * Question and answer pairs of the help screen; the last row carries the call-service entry.
 */
public class DroiderAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private int itemViewResource;
    private List<QuestionVO> listItems;
    /**
     * One listener for the whole adapter, attached only to whichever row is currently last.
     */
    private View.OnClickListener telClickListener;

    public DroiderAdapter(final Context context, List<QuestionVO> listItems, int itemViewResource) {
        this.inflater = LayoutInflater.from(context);
        this.itemViewResource = itemViewResource;
        this.listItems = listItems;
        // The number is read once here and captured by the listener below.
        final String tel = context.getString(R.string.os_droid_tel);
        this.telClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CALL places the call straight away, unlike ACTION_DIAL, which only opens
                // the dialer with the number filled in.
                context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel)));
            }
        };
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
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItemView item;
        if (convertView == null) {
            // With no parent given, the layout_ attributes on the row's root in XML are not
            // applied.
            convertView = inflater.inflate(itemViewResource, null);
            item = new ListItemView();
            item.question = (TextView) convertView.findViewById(R.id.d_question_001);
            item.answer = (TextView) convertView.findViewById(R.id.d_answer_001);
            item.servToTel = (LinearLayout) convertView.findViewById(R.id.serv_to_tel);
            convertView.setTag(item);
        } else {
            item = (ListItemView) convertView.getTag();
        }

        QuestionVO question = listItems.get(position);
        item.question.setText(Html.fromHtml(question.question));
        item.answer.setText(Html.fromHtml(question.answer));
        // With five items only position 4 counts as last. Rows are recycled, so visibility and
        // listener are both set on every bind; a reused former last row would otherwise keep the
        // block and its dialing click.
        boolean last = position == listItems.size() - 1;
        item.servToTel.setVisibility(last ? View.VISIBLE : View.GONE);
        item.servToTel.setOnClickListener(last ? telClickListener : null);
        return convertView;
    }

    /**
     * The row's three views, stored as its tag.
     */
    static class ListItemView {
        public TextView question;
        public TextView answer;
        public LinearLayout servToTel;
    }
}
