/*
 * Shows a pattern-unlock screen that checks a drawn pattern before the main screen opens. The
 * stored pattern string, or an intent extra when none is stored, becomes the answer of the gesture
 * grid, and the remaining try count from AppContext becomes its mismatch limit. Each drawing comes
 * back through onGestureEvent, which paints the hint grid, saves the try count and then either
 * opens MeUINavi or, at zero tries, forces the login dialog. A forgotten-pattern dialog hands a
 * typed password to PstGestureLock, and the static-password path logs out and opens UILogin.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.login.UILogin;
import com.rennemex.merchantedition.kdb.mobile.dialog.HandlerPasswdDialog;
import com.rennemex.merchantedition.kdb.mobile.dialog.Style2Btn1Dialog;
import com.rennemex.kdbib.AppManager;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.kdbib.mobile.utils.AnimUtil;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.merchantedition.kdbib.mobile.widget.GestureLockViewGroup;
import com.rennemex.merchantedition.kdbib.mobile.widget.IGestureLockView;
import com.rennemex.merchantedition.kdbib.mobile.widget.PstGestureLock;

import java.util.ArrayList;
import java.util.List;

/**
 * Handlock Activity
 */
@SuppressLint("NewApi")
public class UIGestureLock extends IGestureLockView {
    /**
     * Gesture grid that collects each drawing and compares it with its answer; its events come
     * back to this activity as the listener.
     */
    private GestureLockViewGroup mGlv;
    /**
     * Small grid of hint cells in which child index i stands for answer value i.
     */
    private GridLayout mGlHint;
    private PstGestureLock mPstGestureLock;
    /**
     * Set only by onGestureEvent; onPause reads it to decide whether the lock stays required.
     */
    private boolean isMatched;
    private TextView mTvNotify;

    private HandlerPasswdDialog mDialog;
    private EditText mEtPasswd;
    private Button mPositive;
    private Button mNegative;

    /**
     * Shown when no tries remain; it is not cancelable, so its single button, which leads to
     * login, is the only way out.
     */
    private Style2Btn1Dialog mLoginDialog;
    private TextView mTvPhone;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_meactivity_gesture_lock);
        // The presenter is created before initViews because onGestureEvent and the password dialog
        // call into it.
        mPstGestureLock = new PstGestureLock(this);
        initViews();
    }

    protected void initViews() {

        // The locally stored pattern wins, and the intent extra is only a fallback when nothing is
        // stored.
        String gesture = AppContext.getGesture();
        MeA.e("gesture本地---->" + !TextUtils.isEmpty(gesture));
        
        if(TextUtils.isEmpty(gesture)){
        	gesture = getIntent().getStringExtra("gesture");
            MeA.e("gesture传---->" + !TextUtils.isEmpty(gesture));
        }
        
        
        findViewById(R.id.tv_hand_static_pwd_login).setOnClickListener(this);
        findViewById(R.id.tv_hand_forgot_pwd).setOnClickListener(this);
        mGlv = (GestureLockViewGroup) findViewById(R.id.glv_handler_view);
        mGlHint = (GridLayout) findViewById(R.id.gl_hand_hint);
        mTvPhone = (TextView) findViewById(R.id.tv_hand_phone);
        mTvNotify = (TextView) findViewById(R.id.tv_hand_notify_label);
        
        // Each character is read as one digit, so "0478" becomes the answer [0, 4, 7, 8], and a
        // non-digit character makes parseInt throw; with no pattern, no answer is set.
        if(!TextUtils.isEmpty(gesture)) {
            List<Integer> list = new ArrayList<Integer>();
            for (int i = 0; i < gesture.length(); i++) {
                int value = Integer.parseInt(gesture.charAt(i) + "");
                list.add(value);
            }
            mGlv.setAnswer(list);
        }
        int trys = AppContext.getTryTime();
        // A negative stored count is clamped, so -2 gives a limit of 0.
        int boundary = trys < 0 ? 0 : trys;
        mGlv.setUnMatchExceedBoundary(boundary);
        mGlv.setOnGestureLockViewListener(this);
        // initDialog must run before the check below, because that check shows mLoginDialog.
        initDialog();
        rest();
        mTvPhone.setText(AppContext.getCustomerName());
        // Opening the screen with no tries left goes straight to the forced-login dialog.
        if (AppContext.getTryTime() <= 0 && mLoginDialog != null) {
            mLoginDialog.show();
        }
    }

    @Override
    public void onClick(View v) {
    	Intent intent = new Intent();
        int id = v.getId();
        switch(id) {
            case R.id.dialog_handler_passwd_negative:
                if(mDialog != null && mDialog.isShowing() == true) {
                    mDialog.dismiss();
                }
                break;
            case R.id.dialog_handler_passwd_positive:
                // The activity finishes right after the typed password is handed to the presenter,
                // whatever the check result is.
                mPstGestureLock.passwdCheck(MeTools.s(mEtPasswd));
                finish();
                break;
            case R.id.tv_hand_forgot_pwd:
                if(mDialog != null){
                    mDialog.show();
                }
                break;
            // There is no break, so after dismissing, control falls into the static-password case
            // and the forced-login button also logs out.
            case R.id.dialog_style2_btn_positive:
                if (mLoginDialog != null && mLoginDialog.isShowing()) {
                    mLoginDialog.dismiss();
                }
            case R.id.tv_hand_static_pwd_login://跳转去登陆
            	// Clears the session and device type, opens UILogin flagged as coming from the
            	// gesture screen, then calls the AppManager exit.
            	AppContext.logout(this);
            	AppContext.setMeCurrDevizeType(this, MeDevizeType.NULL);
            	intent = new Intent(this,UILogin.class);
            	intent.putExtra("isComeGesture", true);
            	startActivity(intent);
            	AppManager.getInstance().exit();
            	break;
        }
    }

    @Override
    public GestureLockViewGroup getGlvView() {
        return mGlv;
    }

    @Override
    public void checkSuccess() {
        // Opens the pattern setup screen and closes the password dialog if it is still showing.
        startActivity(new Intent(UIGestureLock.this, UIGestureSet.class));
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Builds both dialogs once and routes all of their buttons to onClick, which tells them apart
     * by view id.
     */
    public void initDialog() {
        mDialog = new HandlerPasswdDialog(this);
        mPositive = mDialog.getPositive();
        mNegative = mDialog.getNegative();
        mEtPasswd = mDialog.getPasswd();
        mPositive.setText(com.jf.ocr.sdk.R.string.confirm);
        mNegative.setText(com.jf.ocr.sdk.R.string.cancel);
        mPositive.setOnClickListener(this);
        mNegative.setOnClickListener(this);

        mLoginDialog = new Style2Btn1Dialog(UIGestureLock.this);
        mLoginDialog.getContent().setText(R.string.hand_hand_error);
        Button mLoginPositive = mLoginDialog.getPositive();
        mLoginPositive.setText(R.string.hand_static_pwd_label1);
        mLoginPositive.setOnClickListener(this);
        mLoginDialog.setCancelable(false);
    }

    @Override
    public void onGestureEvent(boolean matched, int tryTimes) {
        // The hint is painted and the remaining count saved on every attempt, before the match
        // branch runs.
        isMatched = matched;
        initHint(isMatched);
        AppContext.setTryTime(this, tryTimes);
        if (!isMatched) {
            // Shows the remaining count, for example 3 tries left, shakes the label and resets the
            // presenter for the next drawing.
            mTvNotify.setText(getString(R.string.hand_input_times_label, tryTimes));
            mTvNotify.setTextColor(getResources().getColor(R.color.mFingerOnColor));
            AnimUtil.viewShake(getApplicationContext(), mTvNotify);
            mPstGestureLock.reset();
            if (tryTimes <= 0 && mLoginDialog != null) {
                mLoginDialog.show();
            }
        } else {
        	// Both branches reset the count to 5, clear the need-gesture flag, open MeUINavi and
        	// finish; only the first branch also clears AppContext.isfirst.
        	if (AppContext.isfirst) {
        		AppContext.isfirst = false;
        		AppContext.setTryTime(this, 5);
        		AppContext.setNeedGuesture(this, false);
        		startActivity(new Intent(this, MeUINavi.class));
        		finish();
        	}else {
        		AppContext.setTryTime(this, 5);
        		AppContext.setNeedGuesture(this, false);
        		startActivity(new Intent(this, MeUINavi.class));
        		finish();
			}
		}
    }

    @Override
    public void onBlockSelected(int cId) {
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void initHint(boolean isMatch) {
        rest();
        // Each answer value is used as a child index in the hint grid, so the answer [0, 4, 8]
        // paints cells 0, 4 and 8; each cell background must be a GradientDrawable.
        List<Integer> list = mGlv.getAnswer();
        for (int i = 0; i < list.size(); i++) {
            Integer item = list.get(i);
            if (item != null) {
                ImageView iv = (ImageView) mGlHint.getChildAt(item);
                GradientDrawable gv = (GradientDrawable) iv.getBackground();
                if (isMatch == true) {
                    gv.setColor(getResources().getColor(R.color.mFingerOnColor));
                } else {
                    gv.setColor(getResources().getColor(R.color.mFingerErrorColor));
                }
            }
        }
    }

    private void rest() {
        // Paints every hint cell in the neutral _999999 color; initHint calls this first so that
        // only the answer cells end up colored.
        int count = mGlHint.getChildCount();
        for (int i = 0; i < count; i++) {
            ImageView child = (ImageView) mGlHint.getChildAt(i);
            GradientDrawable gv = (GradientDrawable) child.getBackground();
            gv.setColor(getResources().getColor(R.color._999999));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving before a successful match keeps the lock required the next time.
        if (isMatched == false) {
        	AppContext.setNeedGuesture(this, true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Super runs for every key and its result is ignored; back then reports not handled, and
        // every other key reports handled.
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
