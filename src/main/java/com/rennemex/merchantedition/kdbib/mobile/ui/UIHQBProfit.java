/*
 * Shows a customer's fund account summary and leads on to the roll-in, roll-out, auto-roll-in
 * settings, records and help screens. Each network method checks connectivity, sets the shared
 * isSending flag and runs one POST on a new thread. It parses the JSON and posts the result to the
 * handler under a message code. The handler runs on the thread that created the activity. For
 * every message it first clears isSending, stops the refresh spinner and closes the dialog, then
 * branches on the code. The roll-in, roll-out, settings and record buttons get their listeners
 * only when a summary arrives (codes 837 or 1046).
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.AppConfig;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.HqbAutomaticRollinResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.HqbGetBuyResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.HqbMainScreenResult;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.HqbSellResult;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 活期宝主界面
 */
public class UIHQBProfit extends Activity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

	private TextView accumulateCount = null;// 累计收益
	private TextView yestodayIncome = null; // 昨日收益
	private TextView sum = null; // 总金额
	private TextView tenThousandToday = null; // 万份收益
	private TextView incomeThisWeek = null; // 本周收益
	private TextView incomeThisMonth = null; // 当月收益
	/**
	 * Shared by all four request methods: set just before a request thread starts and cleared only
	 * in handleMessage, so while it is true none of them starts another request.
	 */
	private boolean isSending = false;
	/**
	 * Filled from the code 1073 result and handed to the roll-in screen as the "totalAmount"
	 * extra.
	 */
	private String transitBalance = ""; // 可转入余额
	private String earningsTime; // 收益起算日期
	/**
	 * Filled from the code 1075 result and handed to the roll-out screen as the "totalAmount"
	 * extra.
	 */
	private String investAmount = ""; // 可转出余额
	private String accountTime; // 转出到账日期
	private SwipeRefreshLayout mSwipeLayout;
	/**
	 * Written from summary results and from the auto-buy result (code 1047), and forwarded to the
	 * roll-in and auto-roll-in settings screens; it stays null until one of those arrives.
	 */
	private String autoStatus; // 自动转入状态
	/**
	 * Read from the launching intent on each resume; it decides where the back key leads.
	 */
	private boolean isNotification; // 是否是通知过来的
	/**
	 * Written on the checkopenstates worker thread; case 1047 in the handler reads this field, not
	 * msg.obj.
	 */
	private HqbAutomaticRollinResult rtresult;

	/**
	 * The first summary load uses loadDataLxb, which posts code 1046; later pull-to-refresh loads
	 * go through loadData and post 837.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_hqb_fist_1);
		initViews();
		loadDataLxb();
	}

	/**
	 * Only the header title, the help entry and the back button get listeners here; the action
	 * buttons wait for setOnclic.
	 */
	private void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.hqb);
		((View) findViewById(R.id.main_head_right)).setVisibility(View.GONE);
		((View) findViewById(R.id.main_head_right)).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.main_head_right))
				.setImageResource(R.drawable.hqb_set_up);
		findViewById(R.id.main_head_right_text).setOnClickListener(this);
		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.huoqibao_spl);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorScheme(R.color.gray_bg, R.color.white,
				R.color.gray_bg, R.color.white);
		yestodayIncome = (TextView) findViewById(R.id.hqb_ytv_income_1);
		sum = (TextView) findViewById(R.id.hqb_sum_2);
		tenThousandToday = (TextView) findViewById(R.id.hqb_ten_thousnd_count);
		accumulateCount = (TextView) findViewById(R.id.hqb_accumulate_count);
		incomeThisWeek = (TextView) findViewById(R.id.hqb_income_week);
		incomeThisMonth = (TextView) findViewById(R.id.hqb_mounth_income);
		findViewById(R.id.hqb_fist_help).setOnClickListener(this);
		View bt = (View) findViewById(R.id.main_head_back);
		/** 带有from参数时显示返回按钮 */
		if (getIntent().getBooleanExtra("from", false)) {
			bt.setVisibility(View.VISIBLE);
		}
		bt.setOnClickListener(this);
	}

	/**
	 * 设置所有的点击事件
	 */
	public void setOnclic() {
		findViewById(R.id.hqb_roll_in).setOnClickListener(this); // 转入
		findViewById(R.id.hqb_roll_out).setOnClickListener(this); // 转出
		findViewById(R.id.main_head_right).setOnClickListener(this); // 自动转入设置
		findViewById(R.id.hqb_fist_record).setOnClickListener(this); // 我的记录
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.hqb_fist_help: // 帮助文档
			Intent intent = new Intent(this, UIHqbProduct.class);
			startActivity(intent);
			break;
		case R.id.hqb_fist_record: // 我的记录
			startActivity(new Intent(this, UIHQBRecord.class));
			break;
		case R.id.hqb_roll_in: // 点击转入
			checRollinAmount();
			break;
		case R.id.hqb_roll_out: // 点击转出
			checRolloutAmount();
			break;
		case R.id.main_head_back:
			finish();
			break;
		case R.id.main_head_right: // 自动转入设置
			// This view's listener is attached only in setOnclic, so by the time it is tapped a
			// summary has set autoStatus.
			startActivity(new Intent(this, UIHqbRollInSetUp.class).putExtra(
					"autoStatus", autoStatus));
			break;
		default:
			break;
		}

	}

	/**
	 * Copies the server strings into the views as they are, with no formatting, and keeps
	 * autoStatus for the settings and roll-in screens.
	 */
	private void renderScreen(HqbMainScreenResult shuaxin) {
		accumulateCount.setText(shuaxin.totalInterest); // 累计收益
		yestodayIncome.setText(shuaxin.yestodayInterest); // 昨日收益
		sum.setText(shuaxin.totalAmount); // 总金额
		tenThousandToday.setText(shuaxin.tenThousandToday);// 万份收益
		incomeThisWeek.setText(shuaxin.incomeThisWeek); // 本周收益
		incomeThisMonth.setText(shuaxin.incomeThisMonth); // 本月收益
		autoStatus = shuaxin.autoStatus; // 自动转入状态
	}

	@Override
	public void onRefresh() {
		loadData();
	}

	/**
	 * Pull-to-refresh path; it fetches the same summary as loadDataLxb but reports under code 837.
	 */
	private void loadData() {
		if (!MeTools.isNetAvail(this)) {
			MeTools.showToast(this, getString(R.string.no_net_conn));
			// No request starts on this path, so the handler will never stop the spinner; it is
			// stopped here instead.
			mSwipeLayout.setRefreshing(false);
		} else {
			// Cleared before the isSending check, so the flag is reset even when a request in
			// flight makes this call start nothing.
			AppContext.isNeedLoad = false;
			// If a request is already running, no new one starts and the spinner keeps turning
			// until that request's message reaches the handler.
			if (!isSending) {
				MeTools.showDialog(this);
				isSending = true;
				new Thread() {
					public void run() {
						try {
							String str;
							Map<String, String> parameters = new HashMap<String, String>();
							parameters.put("customerNo",
									AppContext.getCustomerNo());
							parameters.put("productCode",
									AppConfig.productCode);
							str = MeA.LEFU_CUSTOMERAPP
									+ "fund/getcustomerinfo";
							String jsonRt = Caller.doPost1(parameters,
									AppContext.getLtLoginKey(), str);
							HqbMainScreenResult shuaxin = LefuTMsgParser
									.parseHQBMainScreenData(jsonRt);
							// Set here on the worker thread as well; renderScreen sets it again on
							// the UI thread from the same result.
							autoStatus = shuaxin.autoStatus; // 自动转入状态
							UIHelper.sendMsgToHandler(handler, 837, shuaxin);
						} catch (WSError e) {
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
						} catch (Exception e) {
							MeA.e("final err,", e);
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, new WSError(
									MeA.FINAL_ERR));
						}
					}
				}.start();
			}
		}
	}

	/* 判断当前用户的自动转入状态 */
	private void checkopenstates() {
		if (!MeTools.isNetAvail(this)) {
			MeTools.showToast(this, getString(R.string.no_net_conn));
		} else {
			if (!isSending) {
				isSending = true;
				new Thread() {
					public void run() {
						try {
							String str;
							Map<String, String> parameters = new HashMap<String, String>();
							parameters.put("customerNo",
									AppContext.getCustomerNo());
							str = MeA.LEFU_CUSTOMERAPP + "fund/getautobuy";
							String jsonRt = Caller.doPost1(parameters,
									AppContext.getLtLoginKey(), str);
							rtresult = LefuTMsgParser
									.praseHqbAutomaticRollinResult(jsonRt);
							UIHelper.sendMsgToHandler(handler, 1047, rtresult);
						} catch (WSError e) {
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
						} catch (Exception e) {
							MeA.e("final err,", e);
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, new WSError(
									MeA.FINAL_ERR));
						}
					}
				}.start();
			}
		}
	}

	/**
	 * Handler用于更新UI
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			isSending = false;
			mSwipeLayout.setRefreshing(false);
			MeTools.closeDialog();
			switch (msg.what) {
			case MeA.HANDLE_ERR: // 请求发生错误
				WSError e = (WSError) msg.obj;
				// Error code 838 with message "123" opens the protocol screen and closes this one;
				// any other 838 message shows a toast and then goes through the common error
				// handling.
				if (e.getErrCode() == 838) {
					if ("123".equals(e.getMessage())) {
						Intent intent = new Intent(UIHQBProfit.this,
								UIHqbProtocol.class);
						startActivity(intent);
						finish();
					} else {
						MeTools.showToast(UIHQBProfit.this,
								"数据获取失败，请下拉刷新数据");
						UIHelper.commErrProcess(UIHQBProfit.this, e);
					}

				} else if (!MeTools.showCommonErr(UIHQBProfit.this, e)) {
					MeTools.showToast(UIHQBProfit.this, e.getMessage());
				}
				break;
			// 837 comes from pull-to-refresh and 1046 from the first load; both enable the buttons
			// and render, only in a different order.
			case 837:
				setOnclic();
				HqbMainScreenResult shuaxin = (HqbMainScreenResult) msg.obj;
				renderScreen(shuaxin);
				break;
			case 1046:
				HqbMainScreenResult shuaxin1 = (HqbMainScreenResult) msg.obj;
				renderScreen(shuaxin1);
				setOnclic();
				break;
			case 1047: // 获取自动转入状态
				// Only "SUCCESS" opens the settings screen; an "ERROR" result shows its reason,
				// and any other result is only logged.
				if ("SUCCESS".equals(rtresult.result)) {
					autoStatus = rtresult.autoStatus;
					Intent intent = new Intent(UIHQBProfit.this,
							UIHqbRollInSetUp.class);
					intent.putExtra("autoStatus", autoStatus);
					startActivity(intent);
				} else {
					MeA.i(rtresult.result + rtresult.reason);
					if ("ERROR".equals(rtresult.result)) {
						MeTools.showToast(UIHQBProfit.this, rtresult.reason);
					}
				}
				break;
			// Stores the roll-in balance and the earnings start date, then opens the roll-in
			// screen with them and the current autoStatus.
			case 1073: // 获取转入到账时间和可转入余额
				HqbGetBuyResult buyResult = (HqbGetBuyResult) msg.obj;
				transitBalance = buyResult.availableTransitBalance;
				earningsTime = buyResult.earningsTime;
				Intent intent = new Intent(UIHQBProfit.this, UIHqbRollIn.class);
				intent.putExtra("totalAmount", transitBalance);
				intent.putExtra("earningsTime", earningsTime);
				intent.putExtra("autoStatus", autoStatus);
				startActivity(intent);
				break;
			case 1074: // 获取转入信息失败
				MeTools.showToast(UIHQBProfit.this,
						getString(R.string.hqb_getmsg_failed));
				break;
			case 1075: // 获取活期宝转出信息成功
				HqbSellResult sellResult = (HqbSellResult) msg.obj;
				investAmount = sellResult.investAmount;
				accountTime = sellResult.accountTime;
				Intent intent1 = new Intent(UIHQBProfit.this,
						UIHqbRollOut.class);
				intent1.putExtra("totalAmount", investAmount);
				intent1.putExtra("accountTime", accountTime);
				startActivity(intent1);
				break;
			case 1076: // 获取活期宝转出信息失败
				MeTools.showToast(UIHQBProfit.this,
						getString(R.string.hqb_getmsg_failed));
				break;
			default:
				break;
			}
		};
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (isNotification) {
				startActivity(new Intent(this, MeUINavi.class));
				finish();

			} else {
				finish();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isNotification = getIntent().getBooleanExtra("isNotification", false);
		// onResume also runs right after onCreate. If the network is up, loadDataLxb has already
		// set isSending, so loadData starts no second request but still resets isNeedLoad.
		if (AppContext.isNeedLoad)
			loadData();
	}

	/** 点击转入按钮后获取转入信息 */
	private void checRollinAmount() {
		if (!MeTools.isNetAvail(this)) {
			MeTools.showToast(this, getString(R.string.no_net_conn));
		} else {
			MeTools.showDialog(this);
			if (!isSending) {
				isSending = true;
				new Thread() {
					public void run() {
						try {
							String str;
							Map<String, String> parameters = new HashMap<String, String>();
							parameters.put("customerNo",
									AppContext.getCustomerNo());
							str = MeA.LEFU_CUSTOMERAPP + "fund/getbuyinfo";
							String jsonRt = Caller.doPost1(parameters,
									AppContext.getLtLoginKey(), str);
							HqbGetBuyResult hqbGetBuyResult = LefuTMsgParser
									.parseHQGetBuyResult(jsonRt);
							UIHelper.sendMsgToHandler(handler, 1073,
									hqbGetBuyResult);
						} catch (WSError e) {
							// Server errors come as 1074 and only show a generic toast. Other
							// failures go through HANDLE_ERR with code FINAL_ERR.
							UIHelper.sendMsgToHandler(handler, 1074, e);
						} catch (Exception e) {
							MeA.e("final err,", e);
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, new WSError(
									MeA.FINAL_ERR));
						}
					}
				}.start();
			}
		}
	}

	/** 点击转出按钮后获取转出信息 */
	private void checRolloutAmount() {
		if (!MeTools.isNetAvail(this)) {
			MeTools.showToast(this, getString(R.string.no_net_conn));
		} else {
			MeTools.showDialog(this);
			if (!isSending) {
				isSending = true;
				new Thread() {
					public void run() {
						try {
							String str;
							Map<String, String> parameters = new HashMap<String, String>();
							parameters.put("customerNo",
									AppContext.getCustomerNo());
							parameters.put("productCode",
									AppConfig.productCode);
							str = MeA.LEFU_CUSTOMERAPP + "fund/getsellinfo";
							String jsonRt = Caller.doPost1(parameters,
									AppContext.getLtLoginKey(), str);
							HqbSellResult hqbSellResult = LefuTMsgParser
									.parseHqbSellResult(jsonRt);
							UIHelper.sendMsgToHandler(handler, 1075,
									hqbSellResult);
						} catch (WSError e) {
							// Mirrors roll-in: server errors come as 1076 with a generic toast.
							// Other exceptions are reported through HANDLE_ERR with code FINAL_ERR.
							UIHelper.sendMsgToHandler(handler, 1076, e);
						} catch (Exception e) {
							MeA.e("final err,", e);
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, new WSError(
									MeA.FINAL_ERR));
						}
					}
				}.start();
			}
		}
	}

	/**
	 * 首页加载数据
	 */
	private void loadDataLxb() {
		if (!MeTools.isNetAvail(this)) {
			MeTools.showToast(this, getString(R.string.no_net_conn));
		} else {
			if (!isSending) {
				MeTools.showDialog(this);
				isSending = true;
				new Thread() {
					public void run() {
						try {
							String str;
							Map<String, String> parameters = new HashMap<String, String>();
							parameters.put("customerNo",
									AppContext.getCustomerNo());
							parameters.put("productCode",
									AppConfig.productCode);
							str = MeA.LEFU_CUSTOMERAPP
									+ "fund/getcustomerinfo";
							String jsonRt = Caller.doPost1(parameters,
									AppContext.getLtLoginKey(), str);
							HqbMainScreenResult shuaxin = LefuTMsgParser
									.parseHQBMainScreenData(jsonRt);
							UIHelper.sendMsgToHandler(handler, 1046, shuaxin);
						} catch (WSError e) {
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
						} catch (Exception e) {
							MeA.e("final err,", e);
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, new WSError(
									MeA.FINAL_ERR));
						}

					}

				}.start();
			}
		}
	}

	private void setOnClickListener(UIHQBProfit profit) {
	}

	protected static final int CHECK_UPDATE_LOG = 0;
}
