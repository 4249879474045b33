/*
 * Shows one bound credit card, received as the "item" extra, and offers actions on it: repay,
 * repayment history, edit, delete, and switching the repayment reminder. loadInfo fills the views
 * from item, and it runs again when the edit screen returns an updated bean, so item is the shared
 * state that every action reads. Server requests go through MobileExtraserverModel with three
 * SimpleObservers, which report back by posting EventBus Messages. onMessage receives these on the
 * main thread while the activity is registered between onStart and onStop. The reminder switch
 * only changes state when a success message arrives, not when it is tapped.
 */
package com.rennemex.kdbib.mobile.ui.uicreditcard;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.rennemex.kdb.mobile.dialog.RigntsHintDialog;
import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.AppManager;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.activity.machines.UIDeviceList;
import com.rennemex.kdbib.mobile.base.BaseActivity;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.mobile.ui.login.UILogin;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.mobile.widget.CreditManagerDeleteDialog;
import com.rennemex.kdbib.mobile.widget.CreditManagerDialog;
import com.rennemex.kdbib.mobile.widget.SwitchButton;
import com.rennemex.kdbib.okhttp.responseBean.BaseResponseBean;
import com.rennemex.kdbib.okhttp.responseBean.CreditCardListInfo;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;
import com.orhanobut.logger.Logger;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 功能：我的信用卡详情
 */
public class UIMyCreditCardDetail extends BaseActivity {

    @BindView(R.id.rl_repay_history)
    RelativeLayout mRepayHistory;
    @BindView(R.id.tv_repay_now)
    TextView mTvRepayNow;
    @BindView(R.id.tv_header_right_btn)
    TextView mRightBtn;
    @BindView(R.id.v_switch_coll)
    View mVSwitchColl;
    @BindView(R.id.sb_repayment_reminder)
    SwitchButton mSbRepayment;
    @BindView(R.id.tv_statement_date)
    TextView mTvStatementDate;
    @BindView(R.id.tv_repayment_date)
    TextView mTvRepaymentDate;
    /**
     * The card on screen. It is set from the launching intent and replaced in onActivityResult,
     * and every action reads bankCardNo and the other fields from it.
     */
    private CreditCardListInfo.CardInfoBean item;
    /**
     * cmd is the manage dialog and cmdd the delete confirmation. onClick's tv_cancel,
     * tv_submit_delete and tv_cancel_delete cases cancel them, and destroy and onStop cancel and
     * clear them.
     */
    private CreditManagerDialog cmd;
    private CreditManagerDeleteDialog cmdd;
    private MobileExtraserverModel mExtraserverModel;

    @Override
    public int layoutResId() {
        return R.layout.ui_my_credit_card_detail;
    }

    @Override
    public void initViews() {
        mExtraserverModel = MobileExtraserverModel.getInstance();
        this.setTitle("信用卡详情");
        Tools.figureCount(this, "load_my_credit_card_detail");
        mRightBtn.setText("管理");
        mRightBtn.setVisibility(View.VISIBLE);
        mRightBtn.setOnClickListener(this);
        mRepayHistory.setOnClickListener(this);
        mTvRepayNow.setOnClickListener(this);
        // UIMyCreditCard.onItemClick puts this extra. If it is missing, item stays null and
        // loadInfo is skipped.
        item = (CreditCardListInfo.CardInfoBean) getIntent().getSerializableExtra("item");
        if (item != null) {
            loadInfo();
        }
        // Taps land on this overlay view rather than on the switch. onClick chooses open or close
        // from the switch's current state, and the switch only flips in onMessage after the server
        // confirms.
        mVSwitchColl.setOnClickListener(this);
    }

    /**
     * Also called after the edit screen returns, so each date branch sets its own drawable. When a
     * date is present, the arrow added earlier is cleared with null drawables.
     */
    private void loadInfo() {
        A.i("credit activity detail" + item.toString());
        Tools.setBackAndLogo((ImageView) this.findViewById(R.id.iv_bank_logo),
                (LinearLayout) this.findViewById(R.id.ll_credit_item), item);
        ((TextView) this.findViewById(R.id.tv_bank_name)).setText(item.bankName);
        TextView tvLast = (TextView) this.findViewById(R.id.tv_name_last);
        String last = Tools.showLastFour(item.bankCardNo);
        // Only the exact value "Y" checks the switch; null, "N" or any other value leaves it
        // unchecked.
        mSbRepayment.setChecked("Y".equals(item.isRemind));
        // With an empty holderName the text is "尾号" followed by last; otherwise the holder name
        // and " | " come first.
        if (TextUtils.isEmpty(item.holderName)) {
            tvLast.setText("尾号" + last);
        } else {
            tvLast.setText(item.holderName + " | 尾号" + last);
        }
        // An empty billDate shows red "请设置" with a right arrow and makes the row open the edit
        // screen. The listener is only attached in this branch, and a value such as "5" is shown
        // as "5日".
        if (TextUtils.isEmpty(item.billDate)) {
            mTvStatementDate.setText("请设置");
            mTvStatementDate.setTextColor(getResources().getColor(R.color.main_red));
            Drawable nav_up = getResources().getDrawable(R.drawable.icon_jiantou);
            nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
            mTvStatementDate.setCompoundDrawables(null, null, nav_up, null); //设置右图标
            findViewById(R.id.rl_statement_date).setOnClickListener(this);
        } else {
            mTvStatementDate.setText(item.billDate + "日");
            mTvStatementDate.setCompoundDrawables(null, null, null, null);
        }
        // The same rule as the statement date, applied to paymentDueDate and the rl_repayment_date
        // row.
        if (TextUtils.isEmpty(item.paymentDueDate)) {
            mTvRepaymentDate.setText("请设置");
            mTvRepaymentDate.setTextColor(getResources().getColor(R.color.main_red));
            Drawable nav_up = getResources().getDrawable(R.drawable.icon_jiantou);
            nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
            mTvRepaymentDate.setCompoundDrawables(null, null, nav_up, null); //设置右图标
            findViewById(R.id.rl_repayment_date).setOnClickListener(this);
        } else {
            mTvRepaymentDate.setText(item.paymentDueDate + "日");
            mTvRepaymentDate.setCompoundDrawables(null, null, null, null);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.rl_statement_date:
            case R.id.rl_repayment_date:
                // The current switch state is copied into item before it is handed to the edit
                // screen, so the bean that comes back in onActivityResult keeps the reminder
                // setting.
                item.isRemind = mSbRepayment.isChecked() ? "Y" : "N";
                Intent itemm = new Intent(this, UIModifyCreditCard.class);
                itemm.putExtra("bankItem", item);
                // Request code 1 is the only one onActivityResult acts on.
                startActivityForResult(itemm, 1);
                break;
            case R.id.rl_repay_history:
                Intent intent0 = new Intent(this, UICreditCardRepayHistory.class);
                intent0.putExtra("cardNo", item.bankCardNo);
                startActivity(intent0);
                break;
            case R.id.tv_repay_now:
                processRepay();
                break;
            case R.id.v_switch_coll:
                // An unchecked switch sends a request to turn the reminder on, and a checked one
                // sends a request to turn it off.
                if (!mSbRepayment.isChecked()) {
                    startRepayRemi();
                } else {
                    closeReState();
                }
                break;
            case R.id.tv_header_right_btn:
                Tools.figureCount(this, "click_my_credit_card_manage");
                cmd = new CreditManagerDialog(this);
                cmd.show();
                break;
            case R.id.tv_edit:
                Intent intent = new Intent(this, UIModifyCreditCard.class);
                item.isRemind = mSbRepayment.isChecked() ? "Y" : "N";
                intent.putExtra("bankItem", item);
                startActivityForResult(intent, 1);
                break;
            case R.id.tv_delete:
                cmdd = new CreditManagerDeleteDialog(this);
                cmdd.show();
                break;
            case R.id.tv_submit_delete:
                if (cmd != null) {
                    cmdd.cancel();
                }
                if (cmd != null) {
                    cmd.cancel();
                }
                Tools.figureCount(this, "click_my_credit_card_delete");
                processDelete(item);
                break;
            case R.id.tv_cancel:
                if (cmd != null) {
                    cmd.cancel();
                }
                break;
            case R.id.tv_cancel_delete:
                if (cmd != null) {
                    cmdd.cancel();
                }
                if (cmd != null) {
                    cmd.cancel();
                }
                break;
            // This is the OK button of the reminder notice dialog built in onMessage for 2900,
            // which got this activity as its listener there.
            case R.id.dialog_handler_cancel_ok:
                if (dialogRight != null) {
                    dialogRight.dismiss();
                }
                break;
        }
    }

    /**
     * Repayment only continues when initDevice returns true. The M188 device type then shows a
     * notice instead of opening UIReyPayWithRecord.
     */
    private void processRepay() {
        boolean isUploaded = initDevice();
        if (isUploaded) {
            if (AppContext.getCurrDevizeType() == DevizeType.M188) {
                Tools.showNotify(this, getString(R.string.kc_warm_xykhk));
            } else {
                Intent intent = new Intent(this, UIReyPayWithRecord.class);
                intent.putExtra("creditBean", item);
                startActivity(intent);
            }
        }

    }

    /**
     * Returns false and opens UIDeviceList when no device is bound or the user device type is "N".
     * Otherwise the type is split on commas, and exactly one entry sets AppContext.isBindOneDevice
     * to true. For example, "X,Y" gives two entries and leaves the flag unchanged, since this
     * method never sets it to false.
     */
    private boolean initDevice() {
        A.e("AppContext.getUserDevizeType()======" + AppContext.getUserDevizeType());
        if (!AppContext.isDeviceIsBind() || "N".equals(AppContext.getUserDevizeType())) {
            A.e("未绑定机具");
            Intent intent = new Intent(this, UIDeviceList.class);
            startActivity(intent);
            return false;
        } else {
            String[] MachinesType = AppContext.getUserDevizeType().split(",");
            if (MachinesType.length == 1) {
                A.i("only one device:" + MachinesType[0]);
                AppContext.isBindOneDevice = true;
            }
            return true;
        }
    }

    /**
     * The guards run in order: network, customer number, then card number; the first one that
     * fails shows its notice and nothing is sent. On success, isRemind "Y" is sent and
     * mStartObserver handles the reply.
     */
    private void startRepayRemi() {
        if (!Tools.isNetAvail(this)) {
            Tools.showNotify(this, getResources().getString(R.string.no_net));
        } else if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
            Tools.showNotify(this, getResources().getString(R.string.ui_empty_customer_no));
        } else if (TextUtils.isEmpty(item.bankCardNo)) {
            Tools.showNotify(this, getResources().getString(R.string.creditcard_bank_code_empty));
        } else {
            Logger.i("请求还款提醒信用卡");
            Map<String, String> params = new HashMap<>();
            params.put("bankCardNo", item.bankCardNo);
            params.put("isRemind", "Y");
            mExtraserverModel.startRe(params, mStartObserver);
        }
    }

    /**
     * A dialog is shown before the request, and mDeleteCardObserver.onParse calls
     * Tools.closeDialog when the response arrives.
     */
    private void processDelete(CreditCardListInfo.CardInfoBean bean) {
        if (!Tools.isNetAvail(this)) {
            Tools.showNotify(this, getResources().getString(R.string.no_net));
        } else if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
            Tools.showNotify(this, getResources().getString(R.string.ui_empty_customer_no));
        } else if (TextUtils.isEmpty(bean.bankCardNo)) {
            Tools.showNotify(this, getResources().getString(R.string.creditcard_bank_code_empty));
        } else {
            Logger.i("请求删除信用卡");
            Tools.showDialog(this);
            mExtraserverModel.deleteMyCreditCard(mDeleteCardObserver, bean.bankCardNo);
        }
    }

    private RigntsHintDialog dialogRight;

    /**
     * Acts only on request code 1 with RESULT_OK and non-null data. If the returned "bankItem" is
     * null, the previous item and views are kept.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (RESULT_OK == resultCode && data != null) {
            if (requestCode == 1) {
                item = (CreditCardListInfo.CardInfoBean) data.getSerializableExtra("bankItem");
                if (item != null) {
                    loadInfo();
                }
            }
        }
    }

    /**
     * 2600 follows a successful delete: it starts a fresh UIMyCreditCard and finishes this screen.
     * 2800 unchecks the switch after a close succeeds. 2900 shows the reminder notice and checks
     * the switch. -2900 dismisses that notice if one exists. -2800 is posted by mCloseObserver but
     * has no case here, so it changes nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(Message message) {
        switch (message.what) {
            case 2600:
                Tools.showNotify(this, "删除成功");
                startActivity(new Intent(this, UIMyCreditCard.class));
                this.finish();
                break;
            case 2800:
                if (mSbRepayment != null) {
                    mSbRepayment.setChecked(false);
                }
                break;
            case 2900:
                // The OK button is wired to this activity's onClick, which dismisses dialogRight
                // through the dialog_handler_cancel_ok case.
                dialogRight = new RigntsHintDialog(this, "TWO");
                Window windowRight = dialogRight.getWindow();
                TextView contentRight = (TextView) windowRight.findViewById(R.id.tv_alert_content);
                contentRight.setText(R.string.credit_card_repayment_notice);
                Button btnOkRight = (Button) windowRight.findViewById(R.id.dialog_handler_cancel_ok);
                btnOkRight.setText(R.string.btn_ok);
                btnOkRight.setOnClickListener(this);
                dialogRight.show();
                if (mSbRepayment != null) {
                    mSbRepayment.setChecked(true);
                }
                break;
            case -2900:
                if (dialogRight != null) {
                    dialogRight.dismiss();
                }
                break;
        }
    }

    /**
     * onStop already cancels and nulls both dialogs, so here they are usually null unless a dialog
     * was created again after the last stop.
     */
    @Override
    public void destroy() {
        if (cmd != null) {
            cmd.cancel();
            cmd = null;
        }
        if (cmdd != null) {
            cmdd.cancel();
            cmdd = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // After unregistering, replies that arrive while the screen is stopped never reach
        // onMessage, so the switch will not reflect them.
        EventBus.getDefault().unregister(this);
        if (cmd != null) {
            cmd.cancel();
            cmd = null;
        }
        if (cmdd != null) {
            cmdd.cancel();
            cmdd = null;
        }
    }

    /**
     * Uses the same guard chain as startRepayRemi but sends isRemind "N"; mCloseObserver handles
     * the reply.
     */
    private void closeReState() {
        if (!Tools.isNetAvail(this)) {
            Tools.showNotify(this, getResources().getString(R.string.no_net));
        } else if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
            Tools.showNotify(this, getResources().getString(R.string.ui_empty_customer_no));
        } else if (TextUtils.isEmpty(item.bankCardNo)) {
            Tools.showNotify(this, getResources().getString(R.string.creditcard_bank_code_empty));
        } else {
            Logger.i("请求关闭还款提醒信用卡");
            Map<String, String> params = new HashMap<>();
            params.put("bankCardNo", item.bankCardNo);
            params.put("isRemind", "N");
            mExtraserverModel.closeRe(params, mCloseObserver);
        }
    }

    /**
     * A code of "0000" posts 2600, which leads to the return to the list. Any other code shows the
     * server msg, or a fixed failure string when msg is empty. onError only shows the failure
     * notice.
     */
    private SimpleObserver<BaseResponseBean> mDeleteCardObserver = new SimpleObserver<BaseResponseBean>() {
        @Override
        public void onError(Throwable e) {
            Logger.i("---------------------------- UIMyCreditCardDetail  mDeleteCardObserver  -->  onError " + e.toString());
            super.onError(e);
            Tools.showNotify(UIMyCreditCardDetail.this, getResources().getString(R.string.creditcard_delete_card_failed));
        }

        @Override
        public void onParse(BaseResponseBean baseResponseBean) {
            Tools.closeDialog();
            if (!TextUtils.isEmpty(baseResponseBean.code) && baseResponseBean.code.trim().equals("0000")) {
                Logger.i("---------------------------- UIMyCreditCardDetail  mDeleteCardObserver   -->  onNext ");
                EventBus.getDefault().post(UIHelper.obtainMsg(2600));
            } else {
                if (TextUtils.isEmpty(baseResponseBean.msg)){
                    Tools.showNotify(UIMyCreditCardDetail.this, getResources().getString(R.string.creditcard_delete_card_failed));
                }else {
                    Tools.showNotify(UIMyCreditCardDetail.this, baseResponseBean.msg);
                }
            }
        }
    };

    private SimpleObserver<JSONEntity> mCloseObserver = new SimpleObserver<JSONEntity>() {
        @Override
        public void onError(Throwable e) {
            super.onError(e);
            Tools.showNotify(getApplicationContext(), UIMyCreditCardDetail.this.getResources().getString(R.string.error_final_server));
            EventBus.getDefault().post(UIHelper.obtainMsg(-2800));
        }

        @Override
        public void onParse(JSONEntity jsonEntity) {
            Tools.closeDialog();
            // A code of "0000" posts 2800 to uncheck the switch. "E0" or "23" posts -2800, logs
            // out, opens UILogin and calls AppManager's exit. Any other code posts -2800 and shows
            // the server message.
            if ("0000".equals(jsonEntity.getCode())) {
                A.i("close reminder data" + jsonEntity.toString());
                Tools.showNotify(UIMyCreditCardDetail.this, "关闭提醒成功");
                EventBus.getDefault().post(UIHelper.obtainMsg(2800));
            } else if ("E0".equals(jsonEntity.getCode()) || "23".equals(jsonEntity.getCode())) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-2800));
                AppContext.logout(getApplicationContext());
                Intent intent = new Intent(getApplicationContext(), UILogin.class);
                startActivity(intent);
                AppManager.getInstance().exit();
            } else {
                EventBus.getDefault().post(UIHelper.obtainMsg(-2800));
                Tools.showNotify(getApplicationContext(), jsonEntity.getMsg());
            }
        }
    };

    private SimpleObserver<JSONEntity> mStartObserver = new SimpleObserver<JSONEntity>() {
        @Override
        public void onError(Throwable e) {
            super.onError(e);
            Tools.showNotify(getApplicationContext(), UIMyCreditCardDetail.this.getResources().getString(R.string.error_final_server));
            EventBus.getDefault().post(UIHelper.obtainMsg(-2900));
        }

        @Override
        public void onParse(JSONEntity jsonEntity) {
            Tools.closeDialog();
            // Mirrors mCloseObserver with 2900 and -2900: success posts 2900 to show the notice
            // and check the switch. The logout codes "E0" and "23" and all other failures post
            // -2900, which only dismisses an existing notice.
            if ("0000".equals(jsonEntity.getCode())) {
                A.i("start reminder data" + jsonEntity.toString());
                Tools.showNotify(UIMyCreditCardDetail.this, "开启提醒成功");
                EventBus.getDefault().post(UIHelper.obtainMsg(2900));
            } else if ("E0".equals(jsonEntity.getCode()) || "23".equals(jsonEntity.getCode())) {
                EventBus.getDefault().post(UIHelper.obtainMsg(-2900));
                AppContext.logout(getApplicationContext());
                Intent intent = new Intent(getApplicationContext(), UILogin.class);
                startActivity(intent);
                AppManager.getInstance().exit();
            } else {
                Tools.showNotify(getApplicationContext(), jsonEntity.getMsg());
                EventBus.getDefault().post(UIHelper.obtainMsg(-2900));
            }
        }
    };
}
