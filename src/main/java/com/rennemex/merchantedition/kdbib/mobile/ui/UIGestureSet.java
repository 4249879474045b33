/*
 * Records a new unlock pattern by asking for it twice and saving it only when both drawings agree.
 * The gesture grid is put in its initial-password mode and reports each drawing to onGestureEvent,
 * which treats a try count of 4 as the first drawing and 3 as the confirmation. A drawing shorter
 * than five cells is refused and the limit is reset to 5. On a match the pattern goes to
 * PstGestureSet, and setHandSuccess stores the string it is given in AppContext and shows the
 * success text.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.annotation.SuppressLint;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdb.mobile.dialog.HandlerPasswdDialog;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.kdbib.mobile.utils.AnimUtil;
import com.rennemex.merchantedition.kdbib.mobile.widget.GestureLockViewGroup;
import com.rennemex.merchantedition.kdbib.mobile.widget.IGestureSetView;
import com.rennemex.merchantedition.kdbib.mobile.widget.PstGestureSet;

import java.util.List;

/**
 * Handlock Activity
 */
public class UIGestureSet extends IGestureSetView {
    private GestureLockViewGroup mGlv;
    private IGestureSetView mGestureSetView;
    private GridLayout mGlHint;
    private PstGestureSet mPstGestureSet;
    private boolean isMatched;

    private TextView mTvNotify;
    
    private HandlerPasswdDialog mDialog;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_activity_gesture_set);
        mPstGestureSet = new PstGestureSet(this);
        initViews();
    }

    protected void initViews() {
        findViewById(R.id.tv_hand_cancle).setOnClickListener(this);

        mGlv = (GestureLockViewGroup) findViewById(R.id.glv_handler_view);
        mGlHint = (GridLayout) findViewById(R.id.gl_hand_hint);
        mTvNotify = (TextView) findViewById(R.id.tv_hand_notify_label);
        mGlv.setInitPwd(true);
        mGlv.setOnGestureLockViewListener(this);
        rest();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.tv_hand_cancle:
                finish();
                break;
            case R.id.dialog_handler_passwd_negative:
            	mDialog.dismiss();
                break;
            case R.id.dialog_style2_btn_positive:
            	MeA.e("jjjj");
                break;
        }
    }

    @Override
    public GestureLockViewGroup getGlv() {
        return mGlv;
    }

    @Override
    public void onGestureEvent(boolean matched, int tryTimes) {
        isMatched = matched;
        List<Integer> answer = mGlv.getAnswer();
        // Fewer than five cells, such as a 4-cell drawing, is refused: the limit goes back to 5,
        // no answer is kept and the presenter is reset before returning.
        if (answer.size() < 5) {
            mGlv.setUnMatchExceedBoundary(5);
            mTvNotify.setText(getString(R.string.hand_input_pwd_5_error));
            mTvNotify.setTextColor(getResources().getColor(R.color.mFingerOnColor));
            AnimUtil.viewShake(getApplicationContext(), mTvNotify);
            mPstGestureSet.reset();
            return;
        }
        // First drawing: it is painted on the hint grid and set as the answer that the second
        // drawing must match.
        if (tryTimes == 4) {
            initHint(isMatched);
            mGlv.setAnswer(answer);
            mTvNotify.setTextColor(getResources().getColor(R.color.white));
            mTvNotify.setText(getString(R.string.hand_reinput_pwd_label));
        } else if (tryTimes == 3) {
            if (isMatched == true) {
            	AppContext.setNeedGuesture(this, false);
                mPstGestureSet.setGesture(mGlv.getAnswer());
            } else {
                mTvNotify.setText(getString(R.string.hand_reinput_pwd_error));
                AnimUtil.viewShake(getApplicationContext(), mTvNotify);
                mGlv.clearAnswer();
                mGlv.setUnMatchExceedBoundary(5);
            }
        }
        // The presenter is reset after every drawing of five or more cells, whichever branch ran.
        mPstGestureSet.reset();
    }

    @Override
    public void onBlockSelected(int cId) {
    }

    @SuppressLint("NewApi")
    private void initHint(boolean isMatch) {
        rest();
        List<Integer> list = mGlv.getAnswer();
        for (int i = 0; i < list.size(); i++) {
            Integer item = list.get(i);
            if (item != null) {
                // Answer values are hint-grid child indexes, and every answer cell is painted in
                // the on color.
                ImageView iv = (ImageView) mGlHint.getChildAt(item);
                GradientDrawable gv = (GradientDrawable) iv.getBackground();
                gv.setColor(getResources().getColor(R.color.mFingerOnColor));
            }
        }
    }

    /**
     * 设置手势登录成功
     */
    @SuppressLint("NewApi")
	@Override
    public void setHandSuccess(String gesture) {
    	// Stores the pattern string in AppContext, where UIGestureLock reads it back through
    	// getGesture, and shows the success label.
    	AppContext.setGesture(this, gesture);
        mTvNotify.setText(R.string.hand_success_label);
    }

    @SuppressLint("NewApi")
    private void rest() {
        // Returns every hint cell to the neutral _999999 color; initHint calls this first so that
        // only answer cells stay lit.
        int count = mGlHint.getChildCount();
        for (int i = 0; i < count; i++) {
            ImageView child = (ImageView) mGlHint.getChildAt(i);
            GradientDrawable gv = (GradientDrawable) child.getBackground();
            gv.setColor(getResources().getColor(R.color._999999));
        }
    }

    @Override
    public TextView getTvNotify() {
        return mTvNotify;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Super runs for every key; back then reports not handled, and every other key reports
        // handled.
        super.onKeyDown(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing before destruction keeps the dialog window from outliving the activity.
        if (mDialog != null && mDialog.isShowing() == true) {
            mDialog.dismiss();
        }
        mDialog = null;
    }
}
