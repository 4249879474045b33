/*
 * Lets the user type a phone number and, once the input is exactly 11 characters and passes
 * MeTools.isMobileNo, posts to vas/getDataPlan. The reply reaches the handler as
 * PHONE_RECHARGE_SUCC, which fills the grid with the returned plans and selects the first. Tapping
 * a plan stores its type in type_item. The recharge button then posts vas/rechargeData with that
 * type and the order_no saved from the plan reply, so a successful plan query must come first. The
 * recharge reply reaches the handler as LLRECHARGE_SUCCESS, which opens RechargeFailorSuccess with
 * "rec" set to "1" or "2" and finishes this screen. Any edit to a number of 11 characters or fewer
 * resets the grid to six placeholders.
 */
package com.rennemex.merchantedition.kdb.mobile.flowrecharge;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdb.mobile.atuoview.MyGridLayout;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.okhttp.JsonGenericsSerializator;
import com.rennemex.merchantedition.kdbib.okhttp.OkHttpUtils;
import com.rennemex.merchantedition.kdbib.okhttp.callback.GenericsCallback;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.BaseResponseBean;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.RechargeBean;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.RechargeItemBean;

import okhttp3.Call;

//充值页面
public class RechargeFlowActivity extends Activity implements View.OnClickListener {

    protected static final int PHONE_RECHARGE_FAIL = 2;
    private ImageView main_head_back; //后退
    private TextView main_head_title;
    private TextView main_head_right_text;
    private EditText edt_phoneNo; //输入手机号抬头

    private TextView tx_phone_eare; //地区
    private TextView tx_phone_notice; //地区下说明
    private EditText id_ed_phonenm; //输入手机号码
    private String phonenm; //手机号码

    private TextView tx_phone_notice1;
    private TextView tx_phone_notice2;
    /**
     * Badge icons indexed by grid position, used only for plans whose old and new price differ; it
     * has eight entries.
     */
    int[] srcs = {R.drawable.icon_hui, R.drawable.icon_hui, R.drawable.icon_hui, R.drawable.icon_hui, R.drawable.icon_hui, R.drawable.icon_hui, R.drawable.icon_hui, R.drawable.icon_hui};
    String[] titles = {"30M", "100M", "300M", "500M", "1000M", "2000M"};//网格里题布局
    /**
     * Labels for the placeholder cells; showGridDefaultState shows one cell per entry, so six
     * cells.
     */
    String[] titlesdefault = {"30M", "100M", "300M", "500M", "1000M", "2000M"};//网格默认显示布局
    private TextView tx_phone_notice_gray1;
    private TextView tx_phone_notice_gray2;
    private MyGridLayout grid;
    private String[] rechargeMK;//流量充值返回的model集合
    /**
     * Cleared whenever the handler processes a message.
     */
    private boolean isSending = false; //查询手机号码和交易进度标识
    /**
     * The last plan reply. The grid adapter and click listener read recargebean.data.list when
     * they run, not when they are created, so a newer reply changes what they return.
     */
    private RechargeBean recargebean;

    //充值成功与失败标识
    protected static final int LLRECHARGE_SUCCESS = 0;
    protected static final int LLRECHARGE_FAIL = 1;
    protected static final int PHONE_RECHARGE_SUCC = 3;
    private Button bt_llcz;  //流量充值按钮
    private Button flow_btn;
    private String price_before;
    private String price_after;
    private String mobile;
    private String supplier;
    /**
     * Taken from the plan reply and required by getLlCzOk, so recharge is refused until a plan
     * query returned resultCode "00".
     */
    private String order_no;
    private String showword;
    /**
     * Set to "1" or "2" in the handler and passed on as the "rec" extra.
     */
    private String recharge; //返回结果标识
    private String type;
    /**
     * Type of the selected plan, sent as parValue. It is set only by the grid's item click
     * listener in disCripteState.
     */
    private String type_item;
    private String order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_activity_flow_recharge);
        AppContext.LoginkeyType = "LLCZ";//登录接口标识
        initView();
        edt_phoneNo.addTextChangedListener(new TextWatcher()//输入手机号的监听器
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Sees the text before the edit, so any edit to text of 11 characters or fewer
                // clears plans for the previous number. For example, deleting the last digit of an
                // 11-digit number resets the grid.
                if (s.length() <= 11) {
                    showGridDefaultState();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires only when the text after the edit is exactly 11 characters and a valid
                // mobile number. A 12th character does not query, and neither does a 10-character
                // number. The dialog opened here is closed in requsetRecharge's callbacks or its
                // else branch.
                if (s.length() == 11 && MeTools.isMobileNo(s.toString())) {
                    if (MeTools.isNetAvail(RechargeFlowActivity.this)) {
                        MeTools.showDialog(RechargeFlowActivity.this);
                        requsetRecharge(s.toString());//开始请求流量套餐
                    } else {
                        MeTools.showToast(RechargeFlowActivity.this, getString(R.string.network_not_connected));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Starts with the placeholder grid and hints, before any number is typed.
        showGridDefaultState();
    }

    //请求该手机号的流量套餐
    private void requsetRecharge(String num) {
        // Both the number and the merchant number are needed. If either is empty, the dialog
        // opened by the text watcher is closed here.
        if (!TextUtils.isEmpty(num) && !TextUtils.isEmpty(AppContext.customerNo)) {//输入的手机号不为空,参数不能为空
            MeA.i("手机号？？----" + num);
            String url = MeA.LEFU_CUSTOMERAPP + "vas/getDataPlan";
            OkHttpUtils.post().url(url)
                    .addParams("phone", num)//参数phone手机号码
                    .addParams("customerNo", AppContext.customerNo)//参数customerNo商户号
                    .build()
                    .execute(new GenericsCallback<RechargeBean>(new JsonGenericsSerializator()) {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            MeTools.closeDialog();
                            MeA.i("Exception--获取流量模块---" + e);
                            if (!TextUtils.isEmpty(e.toString())) {
                                MeTools.showToast(RechargeFlowActivity.this, "获取数据异常");
                            }
                        }

                        @Override
                        public void onResponse(RechargeBean response, int id) {
                            // The dialog is closed before the reply is handed on; the handler
                            // closes it again, which covers the path where the recharge button
                            // opened it.
                            MeTools.closeDialog();
                            if (!TextUtils.isEmpty(response.toString())) {
                                // The reply is passed to the handler rather than handled here; the
                                // PHONE_RECHARGE_SUCC case builds the grid from it.
                                UIHelper.sendMsgToHandler(handler, PHONE_RECHARGE_SUCC, response);//发送流量套餐数据
                            } else {
                                MeTools.showToast(RechargeFlowActivity.this, "数据请求异常L02");
                            }
                        }
                    });

        } else {
            MeTools.closeDialog();
            MeTools.showToast(this, "获取数据失败");
        }

    }

    /**
     * Both requests end here. It closes any dialog, clears isSending, then branches on msg.what.
     */
    private Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            MeTools.closeDialog();
            isSending = false;
            switch (msg.what) {//3.流量充值结果
                case LLRECHARGE_SUCCESS:
                    BaseResponseBean myItem = (BaseResponseBean) msg.obj;
                    // The reason is forwarded to the result screen only in the failure branch
                    // below.
                    String reasonStr = myItem.reason;//充值返回消息
                    // A missing success is reported as a failure; a value other than "true" or
                    // "false" leaves the user on this screen with no message.
                    if (myItem != null && "true".equals(myItem.success)) {
                        recharge = "1";
                        Intent intent = new Intent(RechargeFlowActivity.this, RechargeFailorSuccess.class);//流量充值结果的页面
                        intent.putExtra("rec", recharge);
                        startActivity(intent);
                        // Finishing means the back button on the result screen cannot return to
                        // this form.
                        finish();
                    } else if (myItem != null && (myItem.success == null || myItem.success.equals("false"))) {
                        recharge = "2";//传递值到充值失败和充值成功显示页面
                        Intent intent = new Intent(RechargeFlowActivity.this, RechargeFailorSuccess.class);//充值失败结果的页面
                        intent.putExtra("rec", recharge);
                        intent.putExtra("fail_word", reasonStr);
                        startActivity(intent);
                        finish();
                    }
                    break;
                case PHONE_RECHARGE_SUCC://2.收到流量充值模板---显示数据
                    recargebean = (RechargeBean) msg.obj;//拿到数据
                    if (recargebean.equals("") && recargebean == null) {
                        MeTools.showToast(RechargeFlowActivity.this, recargebean.reason);
                        return;
                    }

                    // The checks run in three levels. Empty success shows errMsg, and success
                    // other than "true" shows reason. A resultCode other than "00" shows
                    // resultMsg. Only "00" stores the order fields and builds the grid.
                    if (!TextUtils.isEmpty(recargebean.success)) {
                        if (recargebean.success.equals("true")) {
                            if (recargebean.data.resultCode.equals("00")) {///成功后的处理
                                mobile = recargebean.data.mobile;
                                order_no = recargebean.data.orderNo;
                                supplier = recargebean.data.supplier;
                                showword = recargebean.data.showWord;
                                // Each pass overwrites price_after, price_before and type, so
                                // after the loop they hold the last plan. disCripteState runs once
                                // per plan and rebuilds the grid from the whole list each time.
                                for (RechargeItemBean item : recargebean.data.list) {
                                    price_after = item.price;
                                    price_before = item.price_before;
                                    type = item.type;
                                    disCripteState();//开始解析数据
                                    MeA.i("price_after---" + price_after + "----price_before---" + price_before + "---type---" + type);
                                }
                                MeA.i("mobile---" + mobile + "----order_no---" + order_no + "---supplier---" + supplier + "----showword-----" + showword);
                            } else {//返回数据错误
                                MeTools.showToast(RechargeFlowActivity.this, recargebean.data.resultMsg);
                            }
                        } else {
                            MeTools.showToast(RechargeFlowActivity.this, recargebean.reason);
                        }
                    } else {
                        MeTools.showToast(RechargeFlowActivity.this, recargebean.errMsg);
                    }
                    break;
            }
        }
    };

    /**
     * Switches the screen to its active state: it shows the supplier, the operator note and the
     * recharge button, and hides the gray hints. It then replaces the grid adapter with one backed
     * by recargebean.data.list and installs the single-selection listener.
     */
    private void disCripteState() {//解析数据
        tx_phone_eare.setText(supplier);
        flow_btn.setVisibility(View.VISIBLE);//不管输入啥手机号码这个按钮都要显示出来的
        tx_phone_notice1.setVisibility(View.VISIBLE);
        tx_phone_notice.setVisibility(View.VISIBLE);//地址右显示说明
        tx_phone_notice2.setVisibility(View.VISIBLE);
        tx_phone_notice_gray1.setVisibility(View.GONE);
        tx_phone_notice_gray2.setVisibility(View.GONE);
        tx_phone_notice.setText(showword);
        if (grid.getChildCount() > 0) {
            grid.removeAllViews();
        }
        grid.setGridAdapter(new MyGridLayout.GridAdatper() {
            @Override
            public int getCount() {
                return recargebean.data.list.size();
            }

            @Override
            public View getView(int position) {
                View view = getLayoutInflater().inflate(R.layout.me_actions_item, null);
                // With three plans or fewer, the grid is given a fixed height of one third of the
                // screen width less 20 pixels, across the full width. For example, width 1080
                // gives (1080 - 20) / 3 = 353 px. This runs again for every cell built.
                if (recargebean.data.list.size()<=3){//如果网格的item小于等于3的话，重新设置布局的高度一样
                    DisplayMetrics metric = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metric);
                    int width = metric.widthPixels;  // 屏幕宽度（像素）
                    int item = (width - 20) / 3;
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, item);
                    grid.setLayoutParams(params);
                }

                view.setBackgroundResource(R.drawable.flow_bg_recharge);
                ImageView iv = (ImageView) view.findViewById(R.id.iv);
                TextView tv = (TextView) view.findViewById(R.id.tv);
                TextView tvrx_xu = (TextView) view.findViewById(R.id.tv_xu);//双线
                TextView tvreal = (TextView) view.findViewById(R.id.tv_real);//具体数字
                TextView tv_money = (TextView) view.findViewById(R.id.tv_money);//具体数字金额数字

                tv.setText(recargebean.data.list.get(position).type);
                // Prices are compared as strings. With price_before "10" and price "8", the cell
                // shows a struck-through "10元" and "8元" and hides tv_money. With equal prices, it
                // shows only tv_money, for example "10元".
                if (!recargebean.data.list.get(position).price_before.equals(recargebean.data.list.get(position).price)) {//前后不相等
                    tvrx_xu.getPaint().setColor(Color.RED);//设置中划线的笔刷颜色为红色;
                    tvrx_xu.getPaint().setAntiAlias(true);//设置抗锯齿
                    tvrx_xu.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                    // This call replaces the flags set on the line above, leaving both
                    // strike-through and anti-alias set.
                    tvrx_xu.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG); //设置中划线并加清晰
                    iv.setImageResource(srcs[position]);
                    String zhekou = recargebean.data.list.get(position).price_before + "元";
                    tvrx_xu.setText(zhekou);
                    String after = recargebean.data.list.get(position).price + "元";
                    tvreal.setText(after);
                    tv_money.setVisibility(View.INVISIBLE);
                    //价格有折扣
                } else {
                    // INVISIBLE rather than GONE keeps every cell the same layout whether or not
                    // it is discounted.
                    tvrx_xu.setVisibility(View.INVISIBLE);//隐藏但仍占位
                    tvreal.setVisibility(View.INVISIBLE);
                    String ok = recargebean.data.list.get(position).price + "元";
                    tv_money.setText(ok);
                    //价格无折扣
                }
                return view;
            }
        });

        grid.setOnItemClickListener(new MyGridLayout.OnItemClickListener() {
            @Override
            public void onItemClick(View view1, int position) {
                // Every tap sets type_item to the tapped plan's type and turns all cells gray
                // before marking the tapped one red, so exactly one cell appears selected.
                type_item = recargebean.data.list.get(position).type;
                MeA.i("点击后的type值是什么？----" + type_item);
                for (int i = 0; i < grid.getChildCount(); i++) {
                    grid.getChildAt(i).setBackgroundResource(R.drawable.flow_rectangle_gray);//重置颜色
                }
                view1.setBackgroundResource(R.drawable.flow_rectangle_red);//给选中的设置颜色
            }
        });
        // Clicks the first cell so that the first plan starts marked as selected.
        grid.getChildAt(0).performClick();//默认选中第一个
    }

    /**
     * Returns the screen to its empty state: it hides the plan views and the recharge button, and
     * shows the gray hints. It then fills the grid with one placeholder cell per titlesdefault
     * entry, with a click listener that does nothing.
     */
    private void showGridDefaultState() {
        tx_phone_eare.setText("");
        flow_btn.setVisibility(View.GONE);
        tx_phone_notice.setVisibility(View.GONE);
        tx_phone_notice1.setVisibility(View.GONE);
        tx_phone_notice2.setVisibility(View.GONE);
        tx_phone_notice_gray1.setVisibility(View.VISIBLE);
        tx_phone_notice_gray2.setVisibility(View.VISIBLE);

        if (grid.getChildCount() > 0) {
            grid.removeAllViews();
        }
        grid.setGridAdapter(new MyGridLayout.GridAdatper() {
            @Override
            public int getCount() {
                return titlesdefault.length;
            }

            @Override
            public View getView(int position) {
                View view = getLayoutInflater().inflate(R.layout.me_actions_item_default, null);
                TextView tv = (TextView) view.findViewById(R.id.tv_dfut);
                tv.setText(titlesdefault[position]);
                return view;
            }
        });

        // 默认状态下点击不做任何处理
        grid.setOnItemClickListener(new MyGridLayout.OnItemClickListener() {
            @Override
            public void onItemClick(View view1, int position) {
            }
        });
    }

    private void initView() {
        grid = (MyGridLayout) findViewById(R.id.list);
        tx_phone_notice1 = (TextView) findViewById(R.id.phone_notice1);
        tx_phone_notice2 = (TextView) findViewById(R.id.phone_notice2);
        tx_phone_notice_gray1 = (TextView) findViewById(R.id.phone_notice_gray1);
        tx_phone_notice_gray2 = (TextView) findViewById(R.id.phone_notice_gray2);


        tx_phone_eare = (TextView) findViewById(R.id.phone_eare);
        tx_phone_notice = (TextView) findViewById(R.id.phone_notice);
        // edt_phoneNo and id_ed_phonenm are found by the same id, so the watcher and the recharge
        // button read the same field.
        edt_phoneNo = (EditText) findViewById(R.id.id_ed_phonenm);
        // flow_btn and bt_llcz are the same view. flow_btn is used for visibility and bt_llcz for
        // the click listener.
        flow_btn = (Button) findViewById(R.id.bt_llcz);


        bt_llcz = (Button) findViewById(R.id.bt_llcz);//流量按钮
        id_ed_phonenm = (EditText) findViewById(R.id.id_ed_phonenm);
        main_head_back = (ImageView) findViewById(R.id.main_head_back);//返回
        main_head_back.setVisibility(View.VISIBLE);
        main_head_title = (TextView) findViewById(R.id.main_head_title);//抬头
        main_head_title.setText("流量充值");
        main_head_right_text = (TextView) findViewById(R.id.main_head_right_text);//抬头右侧的按钮----流量充值历史

        main_head_right_text.setText("历史");
        main_head_right_text.setVisibility(View.VISIBLE);

        bt_llcz.setOnClickListener(this);
        main_head_right_text.setOnClickListener(this);
        main_head_back.setOnClickListener(this);
    }

    public void onClick(View v) {
        int id = v.getId();
        // Recharge runs only after these checks, in order: a plan is selected, the network is up,
        // the number is a valid mobile and no accepted click happened within the last 3 seconds.
        // Each failing check shows its own toast.
        if (id == R.id.bt_llcz) {
            phonenm = id_ed_phonenm.getText().toString();
            if (id_ed_phonenm.getText() != null || id_ed_phonenm.getText().equals("")) {//如果有数值,传递到activity中去
                if (!TextUtils.isEmpty(type_item)) {//如果type_item的值不为空
                    if (MeTools.isNetAvail(this)) {//有网络情况下
                        if (MeTools.isMobileNo(phonenm)) {//验证手机号码是否正确
                            // isFastDoubleClick returns true when the click is allowed. It also
                            // records the time, so it is called only after the other checks pass.
                            if (isFastDoubleClick()) {//防止快速点击设置
                                MeTools.showDialog(RechargeFlowActivity.this);//开启动画
                                getLlCzOk();//开始充值
                            } else {
                                MeTools.showToast(this, "正在充值请稍候...");
                            }
                        } else {
                            MeTools.showToast(this, "请输入正确的手机号码");
                        }
                    } else {
                        MeTools.showToast(this, "请求数据异常,L01");
                    }
                } else {
                    MeTools.showToast(this, "手机号不能为空");
                }
            }
        } else if (id == R.id.main_head_back) {
            finish();
        } else if (id == R.id.main_head_right_text) {
            MeA.i("跳转历史");
            Intent mIntent = new Intent(RechargeFlowActivity.this, RechargeHistoryList.class);
            startActivity(mIntent);
        }
    }

    /**
     * Posts the order number from the plan reply, the merchant number, the typed phone and the
     * selected type. Any reply, including one where the server reports failure, goes to the
     * handler as LLRECHARGE_SUCCESS, and the handler reads success to choose the result screen.
     */
    private void getLlCzOk() {//开始流量充值

        MeA.i("流量充值了！" + order_no);
        if (!TextUtils.isEmpty(AppContext.customerNo) && !TextUtils.isEmpty(id_ed_phonenm.getText().toString()) && !TextUtils.isEmpty(type_item) && !TextUtils.isEmpty(order_no)) {
            String url = MeA.LEFU_CUSTOMERAPP + "vas/rechargeData";
            OkHttpUtils.post().url(url)
                    .addParams("orderNo", order_no)//流量充值订单号//getDataplan的返回结果的订单号
                    .addParams("customerNo", AppContext.customerNo)//参数customerNo商户号
                    .addParams("phone", id_ed_phonenm.getText().toString())//参数phone手机号码
                    .addParams("parValue", type_item)//参数：点击后的type值
                    .build()
                    .execute(new GenericsCallback<BaseResponseBean>(new JsonGenericsSerializator()) {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            MeTools.closeDialog();
                            MeA.i("流量充值开始---" + e);
                            if (!TextUtils.isEmpty(e.toString())) {
                                MeTools.showToast(RechargeFlowActivity.this, "获取数据失败");
                            }
                        }

                        @Override
                        public void onResponse(BaseResponseBean response, int id) {
                            MeTools.closeDialog();
                            MeA.i("liuliang-----" + response.success);
                            if (!TextUtils.isEmpty(response.toString())) {
                                UIHelper.sendMsgToHandler(handler, LLRECHARGE_SUCCESS, response);//0.发送流量充值结果
                            } else {
                                MeTools.showToast(RechargeFlowActivity.this, "获取数据失败！");
                            }
                        }
                    });

        } else {
            // Closes the dialog that onClick opened before calling this method.
            MeTools.closeDialog();
            MeTools.showToast(this, "获取数据失败");
        }


    }

    //防止双击方法
    private static long lastClickTime;

    /**
     * Worked example, starting from lastClickTime 0: the first call returns true and stores the
     * time. A call 1500 ms later returns false and leaves the stored time unchanged. A call 3000
     * ms or more after the stored time returns true again. Rejected clicks never extend the
     * window, and a difference of zero or less counts as allowed.
     */
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        if (0 < timeD && timeD < 3000) { //3秒内不可点击
            return false;
        }
        lastClickTime = time;
        return true;
    }
}
