/*
 * Runs a self-service cash withdrawal screen. On each resume it fetches the withdrawable balance
 * and shows it as the amount box hint. Typing an amount requests the service fee after a 500 ms
 * pause in typing, and the result fills the fee and net-amount labels. The next button checks the
 * amount against the balance and a 1000–50000 range, then submits it; the question link loads
 * balance and limit details into a dialog. Each network result arrives in a SimpleObserver
 * callback, which forwards a success or failure code to one Handler that updates the UI. All four
 * requests share the isSending flag, so only one runs at a time, and every path that sets it must
 * clear it either through the handler or directly.
 */
package com.rennemex.kdbib.mobile.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.model.CustomerAppModel;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.okhttp.responseBean.CashBalanceBean;
import com.rennemex.kdbib.okhttp.responseBean.CashFeeBean;
import com.rennemex.kdbib.okhttp.responseBean.CheckCustomerBean;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import java.math.BigDecimal;

/**
 * 自助提现页面
 */
public class UICash extends BasicActivity implements View.OnClickListener {
	private TextView main_head_title;// 标题
	private TextView cash_amount_question;// 余额详情
	private TextView cash_rule_instruction;// 提现说明
	private LinearLayout cash_next;// 下一步
	private ImageView main_head_back;// 返回
	private EditText et_cash_money;// 提现金额输入框
	private TextView tv_cash_fee;// 提现服务费
	private TextView tv_actual_amount;// 实际到账
	private TextView cash_detail;
	private String amount = "0";
	/**
	 * Busy flag shared by the fee, withdrawal, balance-detail and balance requests; while it is
	 * true, a new request of any kind is refused.
	 */
	private boolean isSending;// 是否正在请求
	/**
	 * Written only by handler_money, which clamps it to the range 2 to 10.
	 */
	Double money_num;// 服务费计算金额
	/**
	 * Updated on every text change and read when mTask runs, so the fee query always uses the
	 * latest text rather than the text at the moment the task was posted.
	 */
	private String enterAmount;// 输入需要提现的金额
	/**
	 * Set by the balance results: the server value on success, "0" on failure. The next-step check
	 * compares the entered amount against it.
	 */
	private String cashAvailable;//可用余额
    /**
     * Trimmed box text, stored both when a fee query starts and when next is pressed; the fee
     * success case subtracts the fee from it.
     */
    private String cashAmount;//提现金额（随金额变动而变）
	// 消息类型
	protected static final int GET_CASH_FEE_SUCCESS = 100;// 获取产品费用成功
	protected static final int GET_CASH_FEE_FAILED = 200;// 获取产品费用失败
	protected static final int CASH_APPLY_SUCCESS = 300;// 提现申请成功
	protected static final int CASH_APPLY_FAILED = 400;// 提现申请失败
	protected static final int GET_BALANCE_DETAIL_SUCCESS = 500;// 获取余额详情成功
	protected static final int GET_BALANCE_DETAIL_FAILED = 600;// 获取余额详情失败
	protected static final int CHECK_BALANCE_SUCCESS = 700;// 获取余额成功
	protected static final int CHECK_BALANCE_FAILED = 800;// 获取余额失败

	/**
	 * Every network result is funnelled through this handler, and each message first closes the
	 * progress dialog and clears isSending. That is where the busy flag is released after a
	 * request that reaches it; paths that skip this handler clear the flag themselves.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Tools.closeDialog();// 影藏对话框
			isSending = false;
			switch (msg.what) {
            //产品费用获取成功
			case GET_CASH_FEE_SUCCESS:
				// Example: if cashAmount parses to 1200 and the fee to 5, the label shows
				// "1195.0", because a double is concatenated with an empty string without
				// formatting.
				String cashFee = (String) msg.obj;
				double cashAmountDouble = Tools.parse(cashAmount);
				double actual_cash_amount = cashAmountDouble - Tools.parse(cashFee);
				tv_cash_fee.setText(cashFee);
				tv_actual_amount.setText(actual_cash_amount+"");
				break;
			// 获取产品费用失败
			case GET_CASH_FEE_FAILED:
				String reason = (String) msg.obj;
				Tools.showNotify(UICash.this, reason);
				break;
			// 申请提现成功
			case CASH_APPLY_SUCCESS:
				// isSending was already cleared at the top of handleMessage, so checkBalance below
				// can take the flag and reload the balance after the withdrawal.
				Tools.showNotify(UICash.this, getString(R.string.cash_apply_success_more));
				//刷新可提现余额
				checkBalance();
				break;
			// 申请提现失败
			case CASH_APPLY_FAILED:
				String reason2 = (String) msg.obj;
				Tools.showNotify(UICash.this, reason2);
				break;
			// 查询余额详情成功
			case GET_BALANCE_DETAIL_SUCCESS:
				CashBalanceBean bean = (CashBalanceBean) msg.obj;
				showQuestiondialog(bean);
				break;
			// 查询余额信息失败
			case GET_BALANCE_DETAIL_FAILED:
				String message = (String) msg.obj;
				Tools.showNotify(UICash.this, message);
				break;
			// 刷新可提现余额成功
			case CHECK_BALANCE_SUCCESS:
				// The setText("") that follows fires the text watcher with empty text, which
				// resets the fee and net labels to "0" and posts no fee query.
				cashAvailable = (String) msg.obj;
				AppConfig2.logInfo("cashAvailable-----------" + cashAvailable);
				//保存可提现余额
				AppContext.setCashAbleAmount(UICash.this,cashAvailable);
				//清空金额框
				et_cash_money.setText("");
				// The hint is sized to 16 dip, since the span's second argument is true, and it is
				// wrapped in a SpannedString before being set.
				SpannableString hintSpanble = new SpannableString("可提现余额:" + cashAvailable + "元");
				hintSpanble.setSpan(new AbsoluteSizeSpan(16, true), 0, hintSpanble.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				AppConfig2.logInfo("setHint-----------setHint" + hintSpanble);
				et_cash_money.setHint(new SpannedString(hintSpanble));
				break;
			// 刷新可提现余额失败
			case CHECK_BALANCE_FAILED:
				String reason3 = (String) msg.obj;
				Tools.showNotify(UICash.this, reason3);
				SpannableString amounthint = new SpannableString("可提现余额:0.00元");
				amounthint.setSpan(new AbsoluteSizeSpan(16, true), 0, amounthint.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				AppConfig2.logInfo("setHint-----------setHint" + amounthint);
				et_cash_money.setHint(new SpannedString(amounthint));
				// With the balance forced to "0", any positive amount fails the balance comparison
				// in onClick until a later refresh succeeds.
				cashAvailable = "0";
				break;
			default:
				break;
			}
		}
	};
     //getCashFee 数据
	private SimpleObserver<CashFeeBean> cashFeeObserver =
			new SimpleObserver<CashFeeBean>() {
		// No closeDialog here, because getCasshFee never opens the progress dialog.
		@Override
		public void onError(Throwable e) {
			super.onError(e);
			isSending = false;
			// Each observer clears isSending on error.
			if (!TextUtils.isEmpty(e.toString())) {
				Tools.showNotify(UICash.this, e.toString());
			}
		};

		@Override
		public void onParse(CashFeeBean bean) {
			// If success is empty, nothing is sent to the handler. The notice is shown and
			// isSending is cleared directly.
			if (!TextUtils.isEmpty(bean.success)) {
				if (bean.success.equals("true")) {// 获取产品费用成功
					UIHelper.sendMsgToHandler(handler, GET_CASH_FEE_SUCCESS, bean.productFee);
				} else {// 获取产品费用失败
					UIHelper.sendMsgToHandler(handler, GET_CASH_FEE_FAILED, bean.reason);
				}
			}else{
				isSending = false;
				//获取产品费用失败
				Tools.showNotify(UICash.this, "获取产品费用失败");
			}

		}
	};
	
	private SimpleObserver<CheckCustomerBean> checkCustomerBeanObserver =
			new SimpleObserver<CheckCustomerBean>() {
		// Result of the withdrawal submission from sendCashData, which opened the progress dialog,
		// so errors close it here.
		@Override
		public void onError(Throwable e) {
			super.onError(e);
			Tools.closeDialog();
			isSending = false;
			if (!TextUtils.isEmpty(e.toString())) {
				Tools.showNotify(UICash.this, e.toString());
			}
		};
		
		@Override
		public void onParse(CheckCustomerBean bean) {
			// An empty success field sends no message, so the progress dialog and isSending are
			// released directly.
			if (TextUtils.isEmpty(bean.success)) {
				Tools.closeDialog();
				isSending = false;
			}
			if (!TextUtils.isEmpty(bean.success)) {
				if(bean.success.equals("true")){//成功
					UIHelper.sendMsgToHandler(handler, CASH_APPLY_SUCCESS);				
				}else{//失败
					UIHelper.sendMsgToHandler(handler, CASH_APPLY_FAILED, bean.reason);
				}
				
			}
		}
		
	};
	
	/**
	 * Result of queryCashRule; the whole bean goes to the handler so that showQuestiondialog can
	 * read its four limit fields.
	 */
	private SimpleObserver<CashBalanceBean> cashBalanceObserver =
			new SimpleObserver<CashBalanceBean>() {
		@Override
		public void onError(Throwable e) {
			super.onError(e);
			Tools.closeDialog();
			isSending = false;
			if (!TextUtils.isEmpty(e.toString())) {
				Tools.showNotify(UICash.this, e.toString());
			}
		};

		@Override
		public void onParse(CashBalanceBean bean) {
			if (!TextUtils.isEmpty(bean.success)) {
				if(bean.success.equals("true")){//查询余额信息成功
					UIHelper.sendMsgToHandler(handler, GET_BALANCE_DETAIL_SUCCESS,bean);
				}else{//查询余额信息失败
					UIHelper.sendMsgToHandler(handler, GET_BALANCE_DETAIL_FAILED, bean.reason);
				}
			}else{
				Tools.closeDialog();
				isSending = false;
				//查询余额信息失败
				Tools.showNotify(UICash.this, "获取余额详情失败");
			}

		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cash);
		initview();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 刷新可提现余额
		checkBalance();
	}

	/**
	 * 本类初始化
	 */
	private void initview() {
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_back = (ImageView) findViewById(R.id.main_head_back);
		cash_detail = (TextView) findViewById(R.id.main_head_right_text);
		cash_detail.setVisibility(View.INVISIBLE);
		cash_next = (LinearLayout) findViewById(R.id.cash_next);
		et_cash_money = (EditText) findViewById(R.id.et_cash_money);
		tv_cash_fee = (TextView) findViewById(R.id.tv_cash_fee);
		tv_actual_amount = (TextView) findViewById(R.id.tv_actual_amount);
		cash_amount_question = (TextView) findViewById(R.id.cash_amount_question);
		cash_amount_question.setOnClickListener(this);
		cash_rule_instruction = (TextView) findViewById(R.id.cash_rule_instruction);
		cash_rule_instruction.setOnClickListener(this);

		Tools.setPricePoint(et_cash_money);
		// Debounces input. Each change cancels the pending mTask, and each non-empty result posts
		// it again for 500 ms later, so typing "1200" quickly sends a single fee query once typing
		// stops.
		et_cash_money.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				enterAmount = s.toString();
				// mTask is a field initialized when the activity is constructed, before onCreate,
				// so it is non-null here and removal simply cancels any delayed post.
				if (mTask != null) {
					handler.removeCallbacks(mTask);// 移除不完整赋值任务
				}
				// Clearing the box resets both labels without a network call; afterTextChanged
				// then posts nothing because the text is empty.
				if(TextUtils.isEmpty(s.toString())){
					tv_cash_fee.setText("0");
					tv_actual_amount.setText("0");
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if(!TextUtils.isEmpty(s.toString())){
					handler.postDelayed(mTask,500);
				}
			}

			// Fee is 0.2% of the amount, clamped to between 2 and 10: 3000 gives 6.00, 500 gives
			// 1, raised to 2.00, and 8000 gives 16, capped at 10.00.
			public void handler_money() {
				double d = Tools.parse(et_cash_money.getText().toString());
				money_num = d * 0.002;// 手续费为提现金额*0.2％
				// 手续费限定在2元到10元之间
				if(money_num >= 10){
					money_num = (double) 10;
				}
				if(money_num <= 2){
					money_num = (double) 2;
				}
				// BigDecimal rounds the double half-up to two places, so the label always shows
				// two decimals, such as "6.00元".
				BigDecimal bd = new BigDecimal(money_num).setScale(2, BigDecimal.ROUND_HALF_UP);
				//设置提现费用
				tv_cash_fee.setText(bd.toString()+"元");
				//设置实际到的账金额
				tv_actual_amount.setText(bd.toString()+"元");
			}
		});
		main_head_title.setText("自助提现");
		main_head_back.setOnClickListener(this);
		main_head_back.setVisibility(View.VISIBLE);
		cash_next.setOnClickListener(this);
	}
	/**
	 * Runs on the main thread through handler.postDelayed and reads enterAmount when it fires.
	 */
	private Runnable mTask = new Runnable() {
		@Override
		public void run() {
			getCasshFee(enterAmount);
		}
	};
	/**
	 * 根据输入金额查询服务费
	 * 
	 * @param inputAmount 输入的提现金额
	 */
	protected void getCasshFee(String inputAmount) {
		// Saved before the network and busy checks, so cashAmount changes even when the query is
		// then refused.
		cashAmount = et_cash_money.getText().toString().trim();
		if (!Tools.isNetAvail(this)) {// 判断网络
			Tools.toastNoNetWork(this);
			return;
		} else {
			// While another request is running, the fee query is dropped silently; it is only sent
			// again after the next edit reposts mTask.
			if (!isSending) {
				isSending = true;
			} else {
				return;
			}
			// No handler message follows this return, so isSending is cleared here.
			if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
				Tools.showNotify(this, "用户编号为空");
				isSending = false;
				return;
			}
			try {
				CustomerAppModel.getInstance().getCashFee(inputAmount, cashFeeObserver);
			} catch (Exception e) {
				AppConfig2.logError("msg center register Jpush exception" + e);
			}
		}

	}
	 //点击事件
	@Override
	public void onClick(View v) {
		// Dispatch by view id for the back arrow, balance-detail link, next button and instruction
		// link registered in initview.
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;

		case R.id.cash_amount_question:
			//查询余额详情
		    queryCashRule();
		break;
		
		case R.id.cash_next:
			// Checks run in order: empty amount, then amount above the balance. Example: with a
			// balance of 3000, entering 5000 shows the over-balance notice and sends nothing.
			cashAmount = et_cash_money.getText().toString().trim();
			//输入金额不能为空
			if (TextUtils.isEmpty(cashAmount)) {
				Tools.showNotify(this, getString(R.string.cash_available_empty));
				return;
			}
			//输入的现金不能超过可用余额
			if (Tools.parse(cashAmount) > Tools.parse(cashAvailable)) {
				Tools.showNotify(this, getString(R.string.cash_available_more));
				return;
			}
			sendCashData(cashAmount);
			break;

		case R.id.cash_rule_instruction:
			//查看提现说明
			showInstructiondialog();
			break;
		}
	}
	/**
	 * 发送提现请求服务器
	 */
	private void sendCashData(String cashAmount) {
		// Order: network, then the busy flag, customer number and amount range; the progress
		// dialog is shown only once all of these pass.
		if (!Tools.isNetAvail(this)) {// 判断网络
			Tools.toastNoNetWork(this);
			return;
		} else {
			if (!isSending) {
				isSending = true;
			} else {
				// Closes any open progress dialog before telling the user that an earlier request
				// is still in progress.
				Tools.closeDialog();
				Tools.showNotify(this, "正在处理上一次请求");
				return;
			}
			if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
				Tools.showNotify(this, "用户编号为空");
				isSending = false;
				return;
			}
			//提现金额范围1000-50000
			if(Tools.parse(cashAmount) < 1000||Tools.parse(cashAmount) > 50000){
				Tools.showNotify(this, "提现金额应在1000-50000之间");
				isSending = false;
				return;
			}
			try {
				Tools.showDialog(this);
				CustomerAppModel.getInstance().sendCashData(cashAmount, checkCustomerBeanObserver);
			} catch (Exception e) {
				AppConfig2.logError("msg center register Jpush exception" + e); 
			}
		}
	}

	// 查询余额详情
	protected void queryCashRule() {
		// Unlike sendCashData, this shows the progress dialog before the busy check.
		if (!Tools.isNetAvail(this)) {// 判断网络
			Tools.toastNoNetWork(this);
			return;
		} else {
			Tools.showDialog(this);
			if (!isSending) {
				isSending = true;
			} else {
				return;
			}
			if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
				Tools.showNotify(this, "用户编号为空");
				Tools.closeDialog();
				isSending = false;
				return;
			}
			try {
				CustomerAppModel.getInstance().queryCashRule(cashBalanceObserver);
			} catch (Exception e) {
				AppConfig2.logError("msg center register Jpush exception" + e);
			}
		}

	}

	/**
	 * 查看提现说明
	 */
	private void showInstructiondialog() {
		DialogInterface.OnClickListener dism = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};
		// The layout is installed through the window after show(), so the button is looked up on
		// the window rather than on an inflated view.
		final android.app.AlertDialog builder = new android.app.AlertDialog.Builder(this).create();
		builder.show();
		builder.getWindow().setContentView(R.layout.cash_instruction_dialog);
		builder.getWindow().findViewById(R.id.instru_cash_sure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				builder.dismiss();
			}
		});
	}

	/**
	 * 查看详情
	 */
	private void showQuestiondialog(CashBalanceBean bean) {
		DialogInterface.OnClickListener dism = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};
		// Same pattern as the instruction dialog; the four limit fields of the bean are shown with
		// "元" appended, exactly as received.
		final android.app.AlertDialog builder = new android.app.AlertDialog.Builder(this).create();
		builder.show();
		builder.getWindow().setContentView(R.layout.cash_question_dialog);
		TextView tv_available_balance = (TextView) builder.getWindow().findViewById(R.id.tv_available_balance);//可用余额
		tv_available_balance.setText(bean.accountAvailableBalance+"元");
		TextView tv_customer_limitation = (TextView) builder.getWindow().findViewById(R.id.tv_customer_limitation);//客户可入账限额
		tv_customer_limitation.setText(bean.merchantProductLimits+"元");
		TextView tv_facilitator_limitation = (TextView) builder.getWindow().findViewById(R.id.tv_facilitator_limitation);//渠道可入账限额
		tv_facilitator_limitation.setText(bean.serviceProviderProductLimits+"元");
		TextView tv_card_limitation = (TextView) builder.getWindow().findViewById(R.id.tv_card_limitation);//卡类型限额
		tv_card_limitation.setText(bean.merchantCardSettlementLimit+"元");
		builder.getWindow().findViewById(R.id.cash_sure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				builder.dismiss();
			}
		});
	}

	// 返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the activity, and the event is still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	//销毁时关闭dialog
	@Override
	protected void onDestroy() {
		// Closes the progress dialog before the activity goes away, since a result may still be
		// pending.
		Tools.closeDialog();
		super.onDestroy();
	}
//每次进入页面都获取最新可提现余额
	private void checkBalance() {
		// Called from onResume and after a successful withdrawal; shows the progress dialog before
		// the busy check, like queryCashRule.
		if (!Tools.isNetAvail(this)) {// 判断网络
			Tools.toastNoNetWork(this);
			return;
		} else {
			Tools.showDialog(this);
			if (!isSending) {
				isSending = true;
			} else {
				return;
			}
			if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
				Tools.showNotify(this, "用户编号为空");
				Tools.closeDialog();
				isSending = false;
				return;
			}
			try {
				// Holds the calling thread for 500 ms before the request; an interruption falls
				// into the catch below, which only logs it.
				Thread.sleep(500);
				CustomerAppModel.getInstance().checkBalance(checkBalanceObserver);
			} catch (Exception e) {
				AppConfig2.logError("msg center register Jpush exception" + e);
			}
		}
	}

	/**
	 * Balance refresh result: bean.cashAvailable goes to CHECK_BALANCE_SUCCESS as a string, and
	 * bean.reason goes to CHECK_BALANCE_FAILED.
	 */
	private SimpleObserver<CheckCustomerBean> checkBalanceObserver =
			new SimpleObserver<CheckCustomerBean>() {
		@Override
		public void onError(Throwable e) {
			super.onError(e);
			// On error the flag is cleared here, because no handler message follows.
			isSending = false;
			if (!TextUtils.isEmpty(e.toString())) {
				Tools.showNotify(UICash.this, e.toString());
			}
		}

		@Override
		public void onParse(CheckCustomerBean bean) {
			if (TextUtils.isEmpty(bean.success)) {
				Tools.closeDialog();
				isSending = false;
			}
			if (!TextUtils.isEmpty(bean.success)) {
				if (bean.success.equals("true")) {// 刷新余额成功
					AppConfig2.logInfo("重新请求可提现余额------" + bean.cashAvailable);
					UIHelper.sendMsgToHandler(handler, CHECK_BALANCE_SUCCESS, bean.cashAvailable);
				} else {// 刷新余额失败
					UIHelper.sendMsgToHandler(handler, CHECK_BALANCE_FAILED, bean.reason);
				}

			}

		}
	};
}
