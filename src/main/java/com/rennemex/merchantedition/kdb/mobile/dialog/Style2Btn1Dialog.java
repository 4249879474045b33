/*
 * One-button notice dialog: the constructor applies the round_dialogs style, inflates the layout
 * and finds the message text and positive button, which callers reach through the getters to set
 * text and a click handler.
 */
package com.rennemex.merchantedition.kdb.mobile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rennemex.kdbib.R;

/**
 * <p>Title        : Style2Btn1Dialog.</p>
 * <p>Description  : 一个按钮的样式.</p>
 */
public class Style2Btn1Dialog extends Dialog {

    private TextView mContent;
    private Button mPositive;
    private View mView;
    private Context mContext;

    public Style2Btn1Dialog(Context context) {
        super(context, R.style.round_dialogs);
        this.mContext = context;
        init();
    }

    private void init() {
        mView = View.inflate(mContext, R.layout.me_dialog_style2_positive, null);
        mContent = (TextView) mView.findViewById(R.id.dialog_style2_note_content);
        mPositive = (Button) mView.findViewById(R.id.dialog_style2_btn_positive);
        setContentView(mView);
    }


    /**
     * A plain Button has no dismiss behavior, so the caller's listener must close the dialog.
     */
    public Button getPositive() {
        return mPositive;
    }

    public TextView getContent() {
        return mContent;
    }

    /**
     * mContext is read only during construction, so clearing it drops this field's reference after
     * dismissal; the superclass keeps its own context for getContext.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        mContext = null;
    }
}
