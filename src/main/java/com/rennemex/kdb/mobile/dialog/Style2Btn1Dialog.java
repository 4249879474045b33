/*
 * Shows a single-button dialog in the round_dialogs style. The constructor inflates
 * dialog_style2_positive right away, and callers set the text and button behaviour through the two
 * getters.
 */
package com.rennemex.kdb.mobile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rennemex.kdbib.R;

public class Style2Btn1Dialog extends Dialog {
    private Context mContext;
    private Button mPositive;
    private View mView;
    private TextView mContent;
    public Style2Btn1Dialog(Context context) {
        super(context, R.style.round_dialogs);
        mContext = context;
        init();
    }
    private void init() {
        mView = View.inflate(mContext, R.layout.dialog_style2_positive, null);
        mContent = (TextView)mView.findViewById(R.id.dialog_style2_note_content);
        mPositive = (Button)mView.findViewById(R.id.dialog_style2_btn_positive);
        setContentView(mView);
    }
    public Button getPositive() {
        return mPositive;
    }
    public TextView getContent() {
        return mContent;
    }
    @Override
    public void dismiss() {
        super.dismiss();
        // Clearing mContext drops the reference after closing. The view fields stay set, so the
        // getters still return the same views.
        mContext = null;
    }
}
