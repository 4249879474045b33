/*
 * A feedback form: a TextWatcher swaps the grey submit button for the red one once text is present
 * and shows how many of 500 characters remain. Only the red button submits. sendData2Server checks
 * the network, the sending flag, the customer number, the content and the login key, in that
 * order, before calling MobileExtraserverModel.feedback. The observer reports the outcome and
 * closes the screen one second after a success. onCompleted clears the sending flag and the
 * dialog. Page time is reported to Umeng from onResume and onPause.
 */
package com.rennemex.kdbib.mobile.ui;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.responseBean.NewBaseResponseBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 意见反馈
 */
public class UIFeedBack extends BasicActivity implements View.OnClickListener {

    private EditText et_feedback;
    private TextView tv_text_num;
    private Button bt_submit_gray, bt_submit_red;
    /**
     * True from the moment a request is made until the observer's onCompleted; while true, further
     * taps only show a wait notice.
     */
    private boolean sending = false;

    private String event_id = "feedback_page";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feed_back);
        initView();
    }

    private void initView() {
        ((TextView) findViewById(R.id.tv_header_title)).setText("意见反馈");
        Tools.figureCount(this, "load_mine_opinion_back");

        findViewById(R.id.v_header_line).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_header_left_btn).setOnClickListener(this);

        et_feedback = (EditText) findViewById(R.id.et_feedback);
        et_feedback.addTextChangedListener(new MyFeedBackChangeListener());
        // Returning false lets the EditText still take focus and place the cursor; the hint is
        // cleared on the first touch and never restored.
        et_feedback.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {// 响应触摸事件
                et_feedback.setHint("");// 隐藏hint
                return false;// 交给系统响应
            }
        });
        tv_text_num = (TextView) findViewById(R.id.tv_text_num);
        bt_submit_gray = (Button) findViewById(R.id.bt_submit_gray);
        // The grey button shows at start; it has a click listener, but onClick has no case for its
        // id, so tapping it does nothing.
        bt_submit_gray.setVisibility(View.VISIBLE);
        bt_submit_gray.setOnClickListener(this);

        bt_submit_red = (Button) findViewById(R.id.bt_submit_red);
        bt_submit_red.setOnClickListener(this);
        }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_submit_red:
                Tools.dataCount(this,event_id,"feedback","提交反馈");
                sendData2Server();
                break;
            case R.id.tv_header_left_btn:
                Tools.dataCount(this,event_id,"feedback","返回");
                finish();
                break;
        }
    }

        /**
         * Each failed check shows a notice and sends nothing. Only the content goes into the
         * request map; the customer number and login key only decide whether the call is made.
         */
        private void sendData2Server() {
            if(!Tools.isNetAvail(this)){
                Tools.showNotify(this, "请检查网络");
            } else if (sending) {
                Tools.showNotify(this, "正在请求，请稍等");
            }else{
                String customerNo = AppContext.getCustomerNo();
                if (TextUtils.isEmpty(customerNo)) {
                    Tools.showNotify(this, "意见反馈校验数据失败");
                    return;
                }
                final String content =et_feedback.getText().toString().trim();
                if (TextUtils.isEmpty(content)){
                    Tools.showNotify(this, "请输入您的意见");
                    return;
                }
                if(TextUtils.isEmpty(AppContext.getLoginKey())){
                    Tools.showNotify(this, "意见反馈校验数据失败");
                    return;
                }

                // Set before the request so a fast second tap hits the "正在请求" branch.
                sending = true;
                Tools.showDialog(this);
                Map<String,String> map =new HashMap<>();
                map.put("content",content);
                MobileExtraserverModel.getInstance().feedback(map,observer);
            }
        }

    private class MyFeedBackChangeListener implements TextWatcher {

        public void afterTextChanged(Editable s) {
            String content = s.toString();
            if (!TextUtils.isEmpty(content)) {
                bt_submit_gray.setVisibility(View.GONE);
                bt_submit_red.setVisibility(View.VISIBLE);
                int content_length = content.length();
                // Example: 120 characters shows "剩余380字". Past 500 the counter keeps its last
                // value and a notice is shown on every further change.
                if (content_length <= 500) {
                    int caret = 500 - content_length;
                    tv_text_num.setText("剩余" + caret + "字");
                } else {
                    Tools.showNotify(UIFeedBack.this, "只可以输入500字哦");
                }
            } else {
                bt_submit_gray.setVisibility(View.VISIBLE);
                bt_submit_red.setVisibility(View.GONE);
                tv_text_num.setText("剩余500字");
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }
    }

    protected void onResume() {
        super.onResume();
        // Page start and end are paired across onResume and onPause so each visit is timed.
        MobclickAgent.onPageStart(getLocalClassName());
        MobclickAgent.onResume(this);
    }

    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getLocalClassName());
        MobclickAgent.onPause(this);
    }

    private SimpleObserver<NewBaseResponseBean> observer=new SimpleObserver<NewBaseResponseBean>() {
        @Override
        public void onParse(NewBaseResponseBean newBaseResponseBean) {
            // A non-"0000" code leaves the screen open with the typed text, so the user can submit
            // again.
            if (false == TextUtils.equals(newBaseResponseBean.returnCode, "0000")) {
                Tools.showNotify(UIFeedBack.this, "提交数据失败！");
                return;
            }
            String msg = newBaseResponseBean.returnMsg;
            // An empty server message is replaced by a default thank-you text.
            if (TextUtils.isEmpty(msg)) {
                msg = "感谢您的宝贵意见";
            }
            Tools.showNotify(UIFeedBack.this, msg);
            Handler handler = new Handler();
            // The screen closes 1000 ms after the notice is shown.
            handler.postDelayed(new Runnable() {
                public void run() {
                    finish();
                }
            }, 1000); // 延时1秒
        }

        @Override
        public void onCompleted() {
            sending = false;
            Tools.closeDialog();
        }
    };

}
