/*
 * Shows today's orders for the bound terminal with daily totals and remaining credit, lets a row
 * be voided or re-signed, and starts settlement of the current batch. Orders come either from a
 * POST query or, when AppContext.updateOrders is false, from a file cache keyed by terminal code.
 * Both paths end in a GET_ORDERS_SUCCESS message, which the main-thread handler turns into header
 * text and adapter rows. Row clicks and the pay button first make sure the selected device type
 * has a link, opening a search screen with request code 201, 202 or 203 when it does not, and
 * onActivityResult resumes the same action. Settlement reads a batch and trace number from the
 * device through a per-device callback, then a worker thread sends the settle request and opens
 * Payment on success.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.welvimex.tech.api.dao.EventListener;

import com.dralero.xysmpos.MPOSControllerCallback;
import com.dspread.xpos.QPOSService;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.adptr.ishua.BusinessElement;
import com.rennemex.merchantedition.kdbib.mobile.adptr.ishua.OrderAdapter;
import com.rennemex.merchantedition.kdbib.mobile.bbpos.BTBBPOSSign;
import com.rennemex.merchantedition.kdbib.mobile.bbpos.BtSearchBTbbpos;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.ishua.OrderSettleListBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestOrderSettleListBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseOrderSettleListBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessOrderSettleListImpl;
import com.rennemex.merchantedition.kdbib.mobile.nfc.NFCSign;
import com.rennemex.merchantedition.kdbib.mobile.qpos.QPBtSearchQpos;
import com.rennemex.merchantedition.kdbib.mobile.qpos.QPSign;
import com.rennemex.merchantedition.kdbib.mobile.ui.dralero.BtSearchDralero;
import com.rennemex.merchantedition.kdbib.mobile.ui.dralero.STSign;
import com.rennemex.merchantedition.kdbib.mobile.ui.dl.BtSearchDL;
import com.rennemex.merchantedition.kdbib.mobile.ui.dl.DLSign;
import com.rennemex.merchantedition.kdbib.mobile.ui.ic.BtSearchIC;
import com.rennemex.merchantedition.kdbib.mobile.ui.ic.ICSign;
import com.rennemex.merchantedition.kdbib.mobile.ui.landi.BtSearchLandi;
import com.rennemex.merchantedition.kdbib.mobile.ui.landi.LDSign;
import com.rennemex.merchantedition.kdbib.mobile.ui.mf.BtSearchMF;
import com.rennemex.merchantedition.kdbib.mobile.ui.mf.MFSign;
import com.rennemex.merchantedition.kdbib.mobile.ui.n38.N38Sign;
import com.rennemex.merchantedition.kdbib.mobile.ui.newland.BtSearchNewLand;
import com.rennemex.merchantedition.kdbib.mobile.ui.newland.NLSign;
import com.rennemex.merchantedition.kdbib.mobile.ui.ty.BtSearchTy;
import com.rennemex.merchantedition.kdbib.mobile.ui.ty.TYSign;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.merchantedition.kdbib.mobile.widget.PullToRefreshView;
import com.rennemex.merchantedition.kdbib.okhttp.JsonGenericsSerializator;
import com.rennemex.merchantedition.kdbib.okhttp.OkHttpUtils;
import com.rennemex.merchantedition.kdbib.okhttp.callback.GenericsCallback;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.queryOrdersDealerBan;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.newland.controller.Listener.FetchUserDataListener;
import com.dornenex.pos.listener.GetUserDataListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

import okhttp3.Call;

public class MeOrderScreen extends Activity implements View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
	private TextView leftView;
	private TextView todayDeal;
	private PullToRefreshView mPullToRefreshView;
	private ListView listView;
	/**
	 * Rows shown by the adapter; setViewData points this at the response's own orderList, so rows
	 * appended here also grow orderInfos.
	 */
	private List<queryOrdersDealerBan.OrderList> infos;
	/**
	 * Latest page of rows from a query; GET_MORE_SUCCESS appends it to infos.
	 */
	private List<queryOrdersDealerBan.OrderList> infoMores;
	/**
	 * Last full response, from the network or the cache; setViewData rewrites its today fields in
	 * place and updateCache writes it out.
	 */
	private queryOrdersDealerBan orderInfos;
	private OrderAdapter adapter;
	/**
	 * Row picked by the last list click, kept so onActivityResult can finish a void or re-sign
	 * after a device search screen returns.
	 */
	private BusinessElement busElemt;

	/**
	 * Message codes for handler; the negative ones are failures, and every code first closes the
	 * progress dialog.
	 */
	private static final int GET_ORDERS_SUCCESS = 0x0001;
	private static final int GET_MORE_SUCCESS = 0x0002;
	private static final int REQUEST_FAILED = -0x0001;
	private static final int DEV_INTERACT_ERR = -0x0066;
	private static final int NO_MORE_ORDERS = 0x0003;

	/**
	 * Set while an order query is in flight so startQueryOrders drops repeat calls; the handler
	 * clears it on any message.
	 */
	private boolean isLoading = false;
	private boolean isOrdering = false;

    /**
     * Listener handed to the Qpos service in readBatchNoSysNo; its onQposIdResult continues the
     * settle flow.
     */
    private QPOSService.QPOSServiceListener initlistener = new MyQPOSServiceListener();


	/**
	 * Built on the activity's main thread during construction, so messages posted from network or
	 * device callbacks run here on the UI thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Runs first for every message, so each failure or success path ends the dialog and
			// unblocks the next query.
			MeTools.closeDialog();
			isLoading = false;
			switch(msg.what){
			case DEV_INTERACT_ERR:
				// arg1 == 555 marks a device timeout
				if (msg.arg1==555){
					MeTools.showToast(MeOrderScreen.this, getString(R.string.error_device_out));
				}else{
					// With no text object the toast is empty rather than failing on a null cast.
					MeTools.showToast(MeOrderScreen.this,
							msg.obj == null? "": (String) msg.obj);
				}
				break;
			case REQUEST_FAILED:
				MeTools.showToast(MeOrderScreen.this, getString(R.string.request_failed));
				mPullToRefreshView.onFooterRefreshComplete();
				break;
			case GET_ORDERS_SUCCESS:
				// updateOrders is true only after a network load (or a cache miss that fell back
				// to one), so cache reads do not rewrite the cache; setViewData clears the flag
				// afterwards.
				if (AppContext.updateOrders)updateCache();
				setViewData();
				break;
			case GET_MORE_SUCCESS:
				// infoMores may be null if no page has loaded yet; the adapter is still refreshed
				// and the footer closed.
				if (infoMores != null) {
					for (queryOrdersDealerBan.OrderList x : infoMores) {
						infos.add(x);
					}
				}
				adapter.notifyDataSetChanged();
				mPullToRefreshView.onFooterRefreshComplete();
				// Scrolls to the new last row, e.g. with 20 old and 10 new rows it selects
				// position 29.
				listView.setSelection(infos.size() - 1);
				break;
			case NO_MORE_ORDERS:
				MeTools.showToast(MeOrderScreen.this, getString(R.string.no_more_orders));
				mPullToRefreshView.onFooterRefreshComplete();
				break;
			}
		}
	};

	/**
	 * Persists orderInfos on a worker thread so file I/O stays off the UI thread; the key combines
	 * a fixed prefix with the terminal code, keeping caches for different terminals apart.
	 */
	private void updateCache() {
		new Thread(){
			@Override
			public void run() {
				MeA.i("update order list cache");
				MeTools.writeFile(MeOrderScreen.this, "o-l-f"+AppContext.getTerminalCode(), orderInfos);
			}
		}.start();
	}
	/**
	 * Loads the cached response on a worker thread with the same key as updateCache; a miss falls
	 * back to a network query run from that thread.
	 */
	private void readFromCache() {
		new Thread(){
			@Override
			public void run() {
				MeA.i("read from order list cache");
				Object obj = MeTools.readFile(MeOrderScreen.this, "o-l-f" + AppContext.getTerminalCode());
				// No cache yet: the flag is set so the fresh result gets written back after it
				// arrives.
				if (obj==null){
					AppContext.updateOrders = true;
					startQueryOrders();
				}else{
					// The cached object must be a queryOrdersDealerBan as written by updateCache,
					// else the cast throws on this thread.
					orderInfos = (queryOrdersDealerBan) obj;
					UIHelper.sendMsgToHandler(handler, GET_ORDERS_SUCCESS);
				}
			}
		}.start();
	}
	/**
	 * Copies orderInfos into the two header lines and the list, writing normalized values back
	 * into the response object.
	 */
	private void setViewData() {
		// Clearing the flag makes the next onResume read the cache instead of querying again.
		AppContext.updateOrders = false;
		// Null counts and sums become "?", the same placeholder setupViews shows before any data.
		orderInfos.orderTodayInfo.todayCount=isNullToUnkown(orderInfos.orderTodayInfo.todayCount);
		orderInfos.orderTodayInfo.todaySum=isNullToUnkown(orderInfos.orderTodayInfo.todaySum);
		todayDeal.setText(formatText(R.string.deal_today,
				orderInfos.orderTodayInfo.todayCount,
				orderInfos.orderTodayInfo.todaySum));
		orderInfos.orderTodayInfo.creditDayLeft= isNullToUnkown(orderInfos.orderTodayInfo.creditDayLeft);
		orderInfos.orderTodayInfo.creditMonthLeft=isNullToUnkown(orderInfos.orderTodayInfo.creditMonthLeft);
		// The exact text "-99999.99" is swapped for the left_day_month_none string; any other
		// value, including "?", is shown as is.
		if(orderInfos.orderTodayInfo.creditDayLeft.equals("-99999.99")){
			orderInfos.orderTodayInfo.creditDayLeft = this.getString(R.string.left_day_month_none);
		}else{
			orderInfos.orderTodayInfo.creditDayLeft = orderInfos.orderTodayInfo.creditDayLeft;
		}
		if(orderInfos.orderTodayInfo.creditMonthLeft.equals("-99999.99")){
			orderInfos.orderTodayInfo.creditMonthLeft = this.getString(R.string.left_day_month_none);
		}else{
			orderInfos.orderTodayInfo.creditMonthLeft = orderInfos.orderTodayInfo.creditMonthLeft;
		}
		leftView.setText(formatText(R.string.left_day_month,
				orderInfos.orderTodayInfo.creditDayLeft,
				orderInfos.orderTodayInfo.creditMonthLeft));
		// Shares the response's list rather than copying it, so later appends in GET_MORE_SUCCESS
		// reach orderInfos too.
		infos = orderInfos.orderTodayInfo.orderList;
		adapter.setOrderInfos(infos);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Fills a two-argument string resource and colors each inserted value by finding its text
	 * again in the result.
	 */
	private SpannableStringBuilder formatText(int resId, String str1, String str2){
		String text = getString(resId, str1, str2);
		int indx1 = text.indexOf(str1);
		int indx2;
		// For equal values the first and last matches are used so the two spans differ; e.g. "?"
		// and "?" from setupViews color the first and the last "?" in the text.
		if (str1.equals(str2)){
			indx2 = text.lastIndexOf(str2);
		}else{
			indx2 = text.indexOf(str2);
		}

		SpannableStringBuilder spb = new SpannableStringBuilder(text);
		// EXCLUSIVE_INCLUSIVE lets text typed at a span's end take the same color.
		spb.setSpan(new ForegroundColorSpan(Color.rgb(0xff, 0x6c, 0x00)), indx1, indx1+str1.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		spb.setSpan(new ForegroundColorSpan(Color.rgb(0xff, 0x6c, 0x00)), indx2, indx2+str2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		return spb;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_order_layout);
		setupViews();
	}

	/**
	 * Each time the screen comes back the list is refreshed, from the network when a load is
	 * pending and from the cache otherwise.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (AppContext.updateOrders)startQueryOrders();
		else readFromCache();
	}

	@Override
	protected void onPause() {
		// Closes any progress dialog before the activity leaves the foreground.
		MeTools.closeDialog();
		super.onPause();
	}

	/****************************************************************
	 * Query orders.
	 */
	private void startQueryOrders() {
		// A query already in flight makes this a no-op, e.g. when the touch listener and a header
		// pull fire together.
		if(isLoading){
			return;
		}
		isLoading = true;
		if(!MeTools.isNetAvail(this)){// 检查网络是否可用
			// Each early return clears the flag again, since no handler message will follow to
			// reset it.
			isLoading = false;
			MeTools.toastNoNetWork(this);
			return;
		}
		if (!AppContext.isDeviceIsBind()){
			isLoading = false;
			MeTools.showToast(this, getString(R.string.bind_one_device_tip));
			return;
		}
		if (!AppContext.isInitSuccess()){
			isLoading = false;
			MeTools.showToast(this, getString(R.string.init_device_tips));
			return;
		}
		// The dialog stays up until a handler message or a failure path in queryOrders closes it.
		MeTools.showDialog(this);
		queryOrders();
	}
	/**
	 * Posts the order query. Success with an order list, even an empty one, posts
	 * GET_ORDERS_SUCCESS.
	 */
	public void queryOrders(){
		// Without a merchant number and terminal code there is nothing to query, so the dialog and
		// the loading flag are released here.
		if (TextUtils.isEmpty(AppContext.getCustomerNo())
				|| TextUtils.isEmpty(AppContext.getTerminalCode())){
			MeTools.showToast(this, "获取数据失败");
			MeTools.closeDialog();
			isLoading = false;
			return;
		}
		try{
			// POSTs loginKey, merchantCode and terminalNO; the callback parses the body into
			// queryOrdersDealerBan.
			String url = MeA.LEFU_CUSTOMERAPP_NEW+"order/queryOrders";
			MeA.i("merchantCode"+AppContext.getCustomerNo()
					+"phoneMAC"+AppContext.getDevUniqueID()+"operatorCode"+ AppContext.getOperatorCode());
			OkHttpUtils.post()
					.url(url)
					.addParams("loginKey",AppContext.getLtLoginKey())
					.addParams("merchantCode",AppContext.getCustomerNo())
					.addParams("terminalNO",AppContext.getTerminalCode())
					.build()
					.execute(new GenericsCallback<queryOrdersDealerBan>(new JsonGenericsSerializator()) {
						@Override
						public void onError(Call call, Exception e, int id) {
							MeTools.closeDialog();
							MeA.e("StateInfo,failed:", e);
							UIHelper.sendMsgToHandler(handler, REQUEST_FAILED);
						}
						@Override
						public void onResponse(queryOrdersDealerBan response, int id) {
							MeTools.closeDialog();
							// Empty errCode and errMsg means the server handled the call; success
							// must then be the text "true", trimmed.
							if (TextUtils.isEmpty(response.errCode) && TextUtils.isEmpty(response.errMsg)) {
								if (!TextUtils.isEmpty(response.success) && response.success.trim().equals("true")) {
									if(response !=null&& response.orderTodayInfo !=null && response.orderTodayInfo.orderList !=null){
										orderInfos = response;
										// infoMores is only replaced by a non-empty list, so an
										// empty result keeps the previous page.
										if (response.orderTodayInfo.orderList.size() > 0) {
											infoMores = response.orderTodayInfo.orderList;
										}
										// Setting the flag here makes the handler write this
										// response to the cache before showing it.
										AppContext.updateOrders = true;
										UIHelper.sendMsgToHandler(handler, GET_ORDERS_SUCCESS);
									} else {
										UIHelper.sendMsgToHandler(handler, REQUEST_FAILED);
									}
								} else {
									String msg = !TextUtils.isEmpty(response.reason) ? response.reason : "";
									MeTools.showToast(MeOrderScreen.this,msg);
									UIHelper.sendMsgToHandler(handler, REQUEST_FAILED);
								}
							} else {
								// Server-side error: a long toast shows errMsg or a fixed
								// fallback, and the loading flag is cleared directly since no
								// message is posted.
								String errmsg =!TextUtils.isEmpty(response.errMsg) ? response.errMsg : "系统异常!";
								Toast.makeText(MeOrderScreen.this, errmsg, Toast.LENGTH_LONG).show();
								isLoading = false;
							}
						}
					});

		}catch (Exception e) {
			// Only reached when building or sending the request throws; the dialog is closed so
			// the screen is not blocked.
			MeTools.closeDialog();
			MeA.e("queryOrders--error-"+e);
		}
	}

	private void setupViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.tool_title_order);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		// The M188 type gets no pay button in the header; every other type shows it with the
		// btn_pay label.
		if(AppContext.getMeCurrDevizeType()==MeDevizeType.M188){
			findViewById(R.id.main_head_right_text).setVisibility(View.GONE);
		}else{
			TextView right_text = (TextView) findViewById(R.id.main_head_right_text);
			right_text.setVisibility(View.VISIBLE);
			right_text.setText(R.string.btn_pay);
			right_text.setOnClickListener(this);
		}

		todayDeal = (TextView) findViewById(R.id.today_deal_text01);
		leftView = (TextView) findViewById(R.id.left);

		// Placeholder "?" values until setViewData fills in real figures.
		todayDeal.setText(formatText(R.string.deal_today, "?", "?"));
		leftView.setText(formatText(R.string.left_day_month, "?", "?"));
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);

		listView = (ListView) findViewById(R.id.order_list);
		// infos is still null here; setViewData later hands the adapter the loaded list through
		// setOrderInfos.
		adapter = new OrderAdapter(this, infos);
		listView.setAdapter(adapter);
		// Touching an empty list retries the query, with isLoading keeping repeat touches from
		// stacking requests.
		listView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (adapter.getCount() == 0) {
					startQueryOrders();
				}
				// Returning false leaves the touch to the list, so scrolling and clicks still
				// work.
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.main_head_back:
			finish();
			break;
		// Pay button: settlement needs a bound and initialized device and, per device type, a live
		// link.
		case R.id.main_head_right_text:
			Intent intent;
			if(!AppContext.isDeviceIsBind()){
				MeTools.showToast(MeOrderScreen.this, getString(R.string.bind_one_device_tip));
				return;
			}
			if(!AppContext.isInitSuccess()){
				MeTools.showToast(this, getString(R.string.init_device_tips));
				return;
			}
			// N38 uses the posExist flag instead of a link check and shows a tip when the device
			// is absent.
			if(AppContext.getMeCurrDevizeType() == MeDevizeType.N38){
				if(!AppContext.posExist){
					MeTools.showToast(this, getString(R.string.connect_device_tips));
					return;
				}else{
					startSettle();
				}
			}else if(AppContext.getMeCurrDevizeType() == MeDevizeType.M35 ||
					AppContext.getMeCurrDevizeType() == MeDevizeType.LD18){
				// M35 and LD18 share the M35 link check and search screen; code 203 brings the
				// flow back to startSettle through onActivityResult.
				if(!MeTools.checkBtLink(MeDevizeType.M35)){
					intent = new Intent(this, BtSearchLandi.class);
					intent.putExtra("REQUEST_CODE", 203);
					startActivityForResult(intent, 203);
				}else{
					startSettle();
				}
			}else if(AppContext.getMeCurrDevizeType() == MeDevizeType.C821){
				if(!MeTools.checkBtLink(MeDevizeType.C821)){
					intent = new Intent(this, BtSearchDralero.class);
					intent.putExtra("REQUEST_CODE", 203);
					startActivityForResult(intent, 203);
				}else{
					startSettle();
				}
			}else if(AppContext.getMeCurrDevizeType() == MeDevizeType.ME30){
				if(!MeTools.checkBtLink(MeDevizeType.ME30)){
					intent = new Intent(this, BtSearchNewLand.class);
					intent.putExtra("REQUEST_CODE", 203);
					startActivityForResult(intent, 203);
				}else{
					startSettle();
				}
			}else if(AppContext.getMeCurrDevizeType() == MeDevizeType.M188){
				// M188 is checked through btBbposConnectState rather than checkBtLink.
				if(!AppContext.btBbposConnectState){
					intent = new Intent(this, BtSearchBTbbpos.class);
					intent.putExtra("REQUEST_CODE", 203);
					startActivityForResult(intent, 203);
				}else{
					startSettle();
				}
			}
			else if(AppContext.getMeCurrDevizeType() == MeDevizeType.TY){
				if(!MeTools.checkBtLink(MeDevizeType.TY)){
					intent = new Intent(this, BtSearchTy.class);
					intent.putExtra("REQUEST_CODE", 203);
					startActivityForResult(intent, 203);
				}else{
					startSettle();
				}
			}else if(AppContext.getMeCurrDevizeType() == MeDevizeType.MF){
				if(!MeTools.checkBtLink(MeDevizeType.MF)){
					intent = new Intent(this, BtSearchMF.class);
					intent.putExtra("REQUEST_CODE", 203);
					startActivityForResult(intent, 203);
				}else{
					startSettle();
				}
			}else if(AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos){
				if(!MeTools.checkBtLink(MeDevizeType.Qpos)){
					intent = new Intent(this, QPBtSearchQpos.class);
					intent.putExtra("REQUEST_CODE", 203);
					startActivityForResult(intent, 203);
				}else{
					startSettle();
				}
			}
			else if(AppContext.getMeCurrDevizeType() == MeDevizeType.IC){
			if(!MeTools.checkBtLink(MeDevizeType.IC)){
				intent = new Intent(this, BtSearchIC.class);
				intent.putExtra("REQUEST_CODE", 203);
				startActivityForResult(intent, 203);
			}else{
				startSettle();
			}
		}
			else if(AppContext.getMeCurrDevizeType() == MeDevizeType.DL){
				if(!MeTools.checkBtLink(MeDevizeType.DL)){
					intent = new Intent(this, BtSearchDL.class);
					intent.putExtra("REQUEST_CODE", 203);
					startActivityForResult(intent, 203);
				}else{
					startSettle();
				}
			}
			break;
		// Any other view is treated as an order row carrying a BusinessElement tag.
		default:
			try {
				busElemt = (BusinessElement) v.getTag();
				MeA.i("busElemt-----" + busElemt.busType);
			} catch (ClassCastException e) {
				// A tag of another type means a non-row view was clicked, so nothing happens.
				MeA.i("not order clicked!");
				return;
			}
			// Saved in busElemt before this call so a device search started here can resume on the
			// same row.
			busEnvCheck(busElemt);
			break;
		}
	}

	/**
	 * Routes a clicked row to void (busType 1) or re-sign (busType 2), inserting a device search
	 * with code 201 or 202 when the link is down; other busType values do nothing.
	 */
	private void busEnvCheck(BusinessElement busElemt) {
		// NFC_YHK orders go straight to re-signing, skipping the init and device link checks
		// below.
		if ("NFC_YHK".equals(busElemt.order.businessType)) {
			reSign(busElemt.order);
			return;
		}
		// Every other order needs an initialized device before either action.
		if (!AppContext.isInitSuccess()) {
			MeTools.showToast(this,	getString(R.string.init_device_tips));
			return;
		}
		Intent intent;
		if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
			if (!AppContext.posExist) {
				MeTools.showToast(this,	getString(R.string.connect_device_tips));
				return;
			}
			// N38 has no search screen here; a present device goes straight to the action.
			if (busElemt.busType == 1) {
				purchaseVoidProcess(busElemt.order);
			} else if (busElemt.busType == 2) {
				reSign(busElemt.order);
			}
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35
				|| AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
			// M35 and LD18 both test the M35 link; the request code picks which action
			// onActivityResult runs after a successful search.
			if (!MeTools.checkBtLink(MeDevizeType.M35)) {
				if (busElemt.busType == 1) {
					intent = new Intent(this, BtSearchLandi.class);
					intent.putExtra("REQUEST_CODE", 201);
					startActivityForResult(intent, 201);
				} else if (busElemt.busType == 2) {
					intent = new Intent(this, BtSearchLandi.class);
					intent.putExtra("REQUEST_CODE", 202);
					startActivityForResult(intent, 202);
				}
			} else {
				if (busElemt.busType == 1) {
					purchaseVoidProcess(busElemt.order);
				} else if (busElemt.busType == 2) {
					reSign(busElemt.order);
				}
			}
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {
			if (!MeTools.checkBtLink(MeDevizeType.C821)) {
				if (busElemt.busType == 1) {
					intent = new Intent(this, BtSearchDralero.class);
					intent.putExtra("REQUEST_CODE", 201);
					startActivityForResult(intent, 201);
				} else if (busElemt.busType == 2) {
					intent = new Intent(this, BtSearchDralero.class);
					intent.putExtra("REQUEST_CODE", 202);
					startActivityForResult(intent, 202);
				}
			} else {
				if (busElemt.busType == 1) {
					purchaseVoidProcess(busElemt.order);
				} else if (busElemt.busType == 2) {
					reSign(busElemt.order);
				}
			}
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
			if (!MeTools.checkBtLink(MeDevizeType.ME30)) {
				if (busElemt.busType == 1) {
					intent = new Intent(this, BtSearchNewLand.class);
					intent.putExtra("REQUEST_CODE", 201);
					startActivityForResult(intent, 201);
				} else if (busElemt.busType == 2) {
					intent = new Intent(this, BtSearchNewLand.class);
					intent.putExtra("REQUEST_CODE", 202);
					startActivityForResult(intent, 202);
				}
			} else {
				if (busElemt.busType == 1) {
					purchaseVoidProcess(busElemt.order);
				} else if (busElemt.busType == 2) {
					reSign(busElemt.order);
				}
			}
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M188) {
			// M188 again relies on its connect-state flag instead of checkBtLink.
			if(!AppContext.btBbposConnectState){
				if(busElemt.busType == 1){
					intent = new Intent(this, BtSearchBTbbpos.class);
					intent.putExtra("REQUEST_CODE", 201);
					startActivityForResult(intent, 201);
				}else if(busElemt.busType == 2){
					intent = new Intent(this, BtSearchBTbbpos.class);
					intent.putExtra("REQUEST_CODE", 202);
					startActivityForResult(intent, 202);
				}
			}else{
				if (busElemt.busType == 1) {
					purchaseVoidProcess(busElemt.order);
				} else if (busElemt.busType == 2) {
					reSign(busElemt.order);
				}
			}
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
			if(!MeTools.checkBtLink(MeDevizeType.TY)){
				if(busElemt.busType == 1){
					intent = new Intent(this, BtSearchTy.class);
					intent.putExtra("REQUEST_CODE", 201);
					startActivityForResult(intent, 201);
				}else if(busElemt.busType == 2){
					intent = new Intent(this, BtSearchTy.class);
					intent.putExtra("REQUEST_CODE", 202);
					startActivityForResult(intent, 202);
				}
			}else{
				if (busElemt.busType == 1) {
					purchaseVoidProcess(busElemt.order);
				} else if (busElemt.busType == 2) {
					reSign(busElemt.order);
				}
			}
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.MF) {
			if(!MeTools.checkBtLink(MeDevizeType.MF)){
				if(busElemt.busType == 1){
					intent = new Intent(this, BtSearchMF.class);
					intent.putExtra("REQUEST_CODE", 201);
					startActivityForResult(intent, 201);
				}else if(busElemt.busType == 2){
					intent = new Intent(this, BtSearchMF.class);
					intent.putExtra("REQUEST_CODE", 202);
					startActivityForResult(intent, 202);
				}
			}else{
				if (busElemt.busType == 1) {
					purchaseVoidProcess(busElemt.order);
				} else if (busElemt.busType == 2) {
					reSign(busElemt.order);
				}
			}
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
			if(!MeTools.checkBtLink(MeDevizeType.Qpos)){
				if(busElemt.busType == 1){
					intent = new Intent(this, QPBtSearchQpos.class);
					intent.putExtra("REQUEST_CODE", 201);
					startActivityForResult(intent, 201);
				}else if(busElemt.busType == 2){
					intent = new Intent(this, QPBtSearchQpos.class);
					intent.putExtra("REQUEST_CODE", 202);
					startActivityForResult(intent, 202);
				}
			}else{
				if (busElemt.busType == 1) {
					purchaseVoidProcess(busElemt.order);
				} else if (busElemt.busType == 2) {
					reSign(busElemt.order);
				}
			}
		}
		else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
			if(!MeTools.checkBtLink(MeDevizeType.IC)){
				if(busElemt.busType == 1){
					intent = new Intent(this, BtSearchIC.class);
					intent.putExtra("REQUEST_CODE", 201);
					startActivityForResult(intent, 201);
				}else if(busElemt.busType == 2){
					intent = new Intent(this, BtSearchIC.class);
					intent.putExtra("REQUEST_CODE", 202);
					startActivityForResult(intent, 202);
				}
			}else{
				if (busElemt.busType == 1) {
					purchaseVoidProcess(busElemt.order);
				} else if (busElemt.busType == 2) {
					reSign(busElemt.order);
				}
			}
		}
		else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {
			if(!MeTools.checkBtLink(MeDevizeType.DL)){
				if(busElemt.busType == 1){
					intent = new Intent(this, BtSearchDL.class);
					intent.putExtra("REQUEST_CODE", 201);
					startActivityForResult(intent, 201);
				}else if(busElemt.busType == 2){
					intent = new Intent(this, BtSearchDL.class);
					intent.putExtra("REQUEST_CODE", 202);
					startActivityForResult(intent, 202);
				}
			}else{
				if (busElemt.busType == 1) {
					purchaseVoidProcess(busElemt.order);
				} else if (busElemt.busType == 2) {
					reSign(busElemt.order);
				}
			}
		}
		else {
			// Device types with no branch above act at once with no link check.
			if (busElemt.busType == 1) {
				purchaseVoidProcess(busElemt.order);
			} else if (busElemt.busType == 2) {
				reSign(busElemt.order);
			}
		}
	}

	/**
	 * Opens the signing screen for an order: NFC_YHK orders use NFCSign whatever the device, other
	 * orders use the sign screen for the current device type.
	 */
	private void reSign(queryOrdersDealerBan.OrderList order) {
		Intent intent = null;
		if("NFC_YHK".equals(order.businessType)){
			intent = new Intent(this, NFCSign.class);
		}else if(AppContext.getMeCurrDevizeType() == MeDevizeType.M35
				|| AppContext.getMeCurrDevizeType() == MeDevizeType.LD18){
			intent = new Intent(this, LDSign.class);
		}else if(AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
			intent = new Intent(this, N38Sign.class);
		}else if(AppContext.getMeCurrDevizeType() == MeDevizeType.C821){
			intent = new Intent(this, STSign.class);
		}else if(AppContext.getMeCurrDevizeType() == MeDevizeType.ME30){
			intent = new Intent(this, NLSign.class);
		}else if(AppContext.getMeCurrDevizeType() == MeDevizeType.M188) {
			intent = new Intent(this, BTBBPOSSign.class);
		} else if(AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
			intent = new Intent(this, TYSign.class);
		} else if(AppContext.getMeCurrDevizeType() == MeDevizeType.MF) {
			intent = new Intent(this, MFSign.class);
		} else if(AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
			intent = new Intent(this, QPSign.class);
		}
		else if(AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
			intent = new Intent(this, ICSign.class);
		}
		else if(AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {
			intent = new Intent(this, DLSign.class);
		}

		// A locally stored signature file name for this order number decides signFlag below.
		MeA.i("read sign-pic data from local, key:"+"sign_pic_"+order.orderNo);
		String sign_pic_filename = AppContext.commonReadData(this,"sign_pic_"+order.orderNo);
		MeA.i("read sign-pic data from local, value:"+sign_pic_filename);

		// signFlag 1: no signature stored locally yet
		if (TextUtils.isEmpty(sign_pic_filename)) {
			intent.putExtra("signFlag", 1);
		} else {
			intent.putExtra("signFlag", 0);
		}
		// The whole order is passed as a Serializable under toSignOrderInfo for the sign screen.
		Bundle data = new Bundle();
		data.putSerializable("toSignOrderInfo", order);
		intent.putExtras(data);
		startActivity(intent);
	}

	/**
	 * Stores the order's amount, batch, trace, order and card numbers in AppContext statics, then
	 * opens RepealCheck with the order as extras.
	 */
	private void purchaseVoidProcess(queryOrdersDealerBan.OrderList order) {
		// Both void and display amounts go through MeTools.formatAmount; amountForShow keeps the
		// raw order amount.
		AppContext.purchaseVoidAmount = MeTools.formatAmount(order.amount);
		AppContext.purchaseVoidbatchNo = order.batchNo;
		AppContext.purchaseVoidTrackNo = order.traceNo;
		AppContext.purchaseVoidOrderNo = order.orderNo;
		AppContext.debitCardNoForShow = order.cardNo;
		AppContext.amount = MeTools.formatAmount(order.amount);
		AppContext.amountForShow = order.amount;
		MeA.e("---order---"+order);
		MeA.e("---AppContext.purchaseVoidTrackNo---"+AppContext.purchaseVoidTrackNo);
		// orderId, amount and the full order go along as extras in addition to the statics above.
		Intent intent = new Intent(this, RepealCheck.class);
		intent.putExtra("orderId", order.orderId);
		intent.putExtra("amount", order.amount);
		intent.putExtra("orderInfo", order);
		startActivity(intent);
	}

	/**
	 * Checks the network, shows the dialog and reads the device counters on a worker thread; the
	 * dialog closes in settle or in the handler on a device error.
	 */
	private void startSettle() {
		if(!MeTools.isNetAvail(this)){// 检查网络是否可用
			MeTools.toastNoNetWork(this);
			return;
		}
		MeTools.showDialog(this);
		new Thread(){
			@Override
			public void run() {
				readBatchNoSysNo();
			}
		}.start();
	}

	/**
	 * Reads the batch number and trace number stored on the device, then settles.
	 */
	private void readBatchNoSysNo(){
		// Each device branch reads a stored string whose leading part is the batch number and the
		// rest the trace number, then calls settle; failures post DEV_INTERACT_ERR with a short
		// tag and code.
		if(AppContext.getMeCurrDevizeType() == MeDevizeType.N38){
			// Success needs error 0 and a non-null msg; the first 6 characters become the batch
			// number and everything after them the trace number.
			AppContext.deviceDao.readDataFromTerminal(0, 6, new EventListener.ReadDataListener() {
				@Override
				public void readData(int error, String msg) {
					if (error == 0 && msg != null) {
						AppContext.batchNo = msg.substring(0, 6);
						AppContext.systemTrackingNumber = msg.substring(6, msg.length());
						settle();
					}else{
						// The tag ":N60" is formatted into error_call_dev for the toast.
						UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR
								, getString(R.string.error_call_dev,":N60"));
					}
				}
				@Override
				public void isTimeout(boolean timeout) {
					if (timeout){
						// Only a true timeout posts; the handler reads the 555 marker as a device
						// timeout.
						UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
					}
				}
			});
		}else if(AppContext.getMeCurrDevizeType() == MeDevizeType.M35
				|| AppContext.getMeCurrDevizeType() == MeDevizeType.LD18){
			AppContext.landiMPOS.getUserData(0, new BasicReaderListeners.GetUserDataListener() {
				@Override
				public void onGetUserDataSucc(String userData) {
					MeA.i("读取批次号流水号成功" + userData);
					// Fixed 6-and-6 split, e.g. "000123000456" gives batch "000123" and trace
					// "000456"; shorter data makes substring throw.
					AppContext.batchNo = userData.substring(0, 6);
					AppContext.systemTrackingNumber = userData.substring(6, 12);
					settle();
				}
				@Override
				public void onError(int code, String error) {
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, ":E61" + code);
				}
			}, 6000);
		}else if(AppContext.getMeCurrDevizeType() == MeDevizeType.C821){
			// Same 6-and-6 split as above on the data returned by getUserDefinedDataOne.
			AppContext.controller.getUserDefinedDataOne(new MPOSControllerCallback() {
				@Override
				public void onGetDataOneSuc(String data) {
					AppContext.batchNo = data.substring(0, 6);
					AppContext.systemTrackingNumber = data.substring(6, 12);
					settle();
				}
				@Override
				public void onError(int code, String message) {
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, ":E62" + code);
				}
			});
		}else if(AppContext.getMeCurrDevizeType() == MeDevizeType.ME30){
			AppContext.newLandPos.fetchUserData(1, new FetchUserDataListener() {
				@Override
				public void result(String userData, int code) {
					// Nonzero codes are mapped through mEMsgCodeMap for the NL code type before
					// being shown.
					if (code == 0) {
						AppContext.batchNo = userData.substring(0, 6);
						AppContext.systemTrackingNumber = userData.substring(6, 12);
						settle();
					} else {
						UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
								":E63" + AppContext.mEMsgCodeMap.getByCode(code, CodeType.NL));
					}
				}
			});
		} else if(AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
			AppContext.lfMposApi.TYMposGetUserData(0, new GetUserDataListener() {
				@Override
				public void onGetUserDataSucc(String userData) {
					MeA.i("读取批次号流水号成功" + userData);
					// Empty data falls back to "000001000001", which the half split below turns
					// into "000001" and "000001".
					if(TextUtils.isEmpty(userData)){
						userData = "000001000001";
					}
					// Splits at half the length, e.g. 12 characters give 6 and 6, while 11 give a
					// 5-character batch and a 6-character trace.
					int len = userData.length();
					AppContext.batchNo = userData.substring(0, len/2);
					AppContext.systemTrackingNumber = userData.substring(len/2, userData.length());
					settle();
				}
				@Override
				public void onError(int code, String error) {
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, ":E62" + code);
				}
			}, 6000);
		} else if(AppContext.getMeCurrDevizeType() == MeDevizeType.MF) {
			AppContext.mfapi.MfgetUserData(0, new com.mf.mpos.lefu.GetUserDataListener() {
				@Override
				public void onGetUserDataSucc(String userData) {
					MeA.i("读取批次号流水号成功" + userData);
					if(TextUtils.isEmpty(userData)){
						userData = "000001000001";
					}
					int len = userData.length();
					AppContext.batchNo = userData.substring(0, len/2);
					AppContext.systemTrackingNumber = userData.substring(len/2, userData.length());
					settle();
				}
				@Override
				public void onError(int code, String error) {
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, ":E62" + code);
				}
			}, 6000);
		} else if(AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
			// For Qpos, settle runs from onQposIdResult when the id callback arrives.
			AppContext.qpos.initListener(initlistener);
			// getQposId answers through initlistener, which must be installed first.
			AppContext.qpos.getQposId();
		}
		else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
			// Same empty fallback and half split as the TY and MF branches.
			AppContext.AcApi.acI21bGetUserData(0, new com.dornenex.pos.listener.GetUserDataListener() {
				@Override
				public void onGetUserDataSucc(String  userData) {
					MeA.i("读取批次号流水号成功" + userData);
					if(TextUtils.isEmpty(userData)){
						userData = "000001000001";
					}
					int len = userData.length();
					AppContext.batchNo = userData.substring(0, len/2);
					AppContext.systemTrackingNumber = userData.substring(len/2, userData.length());
					settle();
				}
				@Override
				public void onError(int code, String error) {
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, ":E62" + code);
				}
			}, 6000);
		}
		else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {
			// Same empty fallback and half split; a failure is also logged with its code and
			// description.
			AppContext.dlController.getUserData(0, new  com.zaldalia.p27.lib.lefu.GetUserDataListener() {
				@Override
				public void onGetUserDataSucc(String  userData) {
					MeA.i("读取批次号流水号成功" + userData);
					if(TextUtils.isEmpty(userData)){
						userData = "000001000001";
					}
					int len = userData.length();
					AppContext.batchNo = userData.substring(0, len/2);
					AppContext.systemTrackingNumber = userData.substring(len/2, userData.length());
					settle();
				}
				@Override
				public void onError(int code, String error) {
					MeA.i("读取批次号失败" + "errCode:"+code+",errDesc:"+error);
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, ":E62" + code);
				}
			}, 6000);
		}


	}

	/**
	 * Sends the settle request for AppContext.batchNo on a new thread, so device callbacks that
	 * call it never block on the network.
	 */
	private void settle(){
		MeA.i(" 结算。  #READ BATCH NO FOR REQUEST PAYING LIST:"+ AppContext.batchNo);
		new Thread(){
			@Override
			public void run() {
				// Uses the plain login key and MAC key, while queryOrders sends the Lt login key.
				RequestOrderSettleListBean paybeans = new RequestOrderSettleListBean();
				paybeans.field5 = AppContext.getDevUniqueID();
				paybeans.loginKey = AppContext.getLoginKey();
				paybeans.macKey = AppContext.getMacKey();
				paybeans.operatorCode = AppContext.getOperatorCode();
				paybeans.setData(AppContext.getTerminalCode(), AppContext.batchNo);
				try {
					BusinessOrderSettleListImpl card = new BusinessOrderSettleListImpl();
					MeA.i("debug-" + "1 order");
					// send runs synchronously on this worker thread.
					ResponseOrderSettleListBean respont = card.send(paybeans);
					MeA.i("debug-" + "1 order" + ",responseCode" + respont.responseCode);
					// "00" opens Payment with the returned settle list; "01" or "02" shows the
					// phone MAC error; any other code shows request_failed.
					if ("00".equals(respont.responseCode)) {
						OrderSettleListBean settleOrders = respont.orderListBean;
						MeA.i("debug-" + "1 order" + ",OrderSettleListBean" + settleOrders);
						Intent intent = new Intent(MeOrderScreen.this, Payment.class);
						intent.putExtra("orders", settleOrders);
						MeOrderScreen.this.startActivity(intent);
					} else if("01".equals(respont.responseCode) || "02".equals(respont.responseCode)) {
						MeTools.showToast(MeOrderScreen.this,getString(R.string.error_phone_mac));
					}
					else {
						MeA.i("结算请求失败返回---"+ respont.responseCode);
						MeTools.showToast(MeOrderScreen.this,getString(R.string.request_failed));
					}
				} catch (Exception e) {
					MeA.i("结算请求异常---"+ e);
					MeTools.showToast(MeOrderScreen.this,getString(R.string.request_failed));
				}finally{
					// Closes the dialog on every outcome, including exceptions from send.
					MeTools.closeDialog();
				}
			}
		}.start();

	}


	/**
	 * Unlike startQueryOrders there is no bind check and no loading flag, so each footer pull
	 * sends its own request.
	 */
	private void startMoreOrder() {
		if(!MeTools.isNetAvail(this)){// 检查网络是否可用
			MeTools.toastNoNetWork(this);
			return;
		}
		if (!AppContext.isInitSuccess()){
			MeTools.showToast(this, getString(R.string.init_device_tips));
			return;
		}
		MeTools.showDialog(this);
		moreOrder();
	}
	/**
	 * Pages from the orderId of the last loaded row; with no loaded row the footer is just closed.
	 */
	public void moreOrder(){
		// Nothing loaded means no orderId to page from, so only the dialog and footer are closed.
		if(infos == null || infos.isEmpty()){
			MeTools.closeDialog();
			mPullToRefreshView.onFooterRefreshComplete();
			return;
		}
		// The last row must carry an orderId, and the merchant number and terminal code must be
		// set, to build the query.
		if(TextUtils.isEmpty(infos.get(infos.size() - 1).orderId) ||
				TextUtils.isEmpty(AppContext.getCustomerNo())
				|| TextUtils.isEmpty(AppContext.getTerminalCode())){
			MeTools.showToast(this, "获取数据失败");
			MeTools.closeDialog();
			mPullToRefreshView.onFooterRefreshComplete();
			return;
		}
		try{
			MeA.i("orderId---->"+infos.get(infos.size() - 1).orderId
					+"merchantCode"+AppContext.getCustomerNo()+"terminalNO"+AppContext.getTerminalCode()
					+"phoneMAC"+AppContext.getDevUniqueID()
					+"operatorCode"+ AppContext.getOperatorCode());
			// GET with every parameter joined into the URL; the last loaded orderId marks where
			// the next page begins.
			OkHttpUtils.get().url(MeA.LEFU_MES + "queryOrdersMore?orderId="+infos.get(infos.size() - 1).orderId+"&merchantCode="+AppContext.getCustomerNo()
							+"&terminalNO="+AppContext.getTerminalCode()+"&loginKey="+AppContext.getLoginKey() +"&phoneMAC="+AppContext.getDevUniqueID()+"&operatorCode="+ AppContext.getOperatorCode()
					).build()
					.execute(new GenericsCallback<queryOrdersDealerBan>(new JsonGenericsSerializator()) {
						@Override
						public void onError(Call call, Exception e, int id) {
							MeTools.closeDialog();
							MeA.e("StateInfo,failed:", e);
							UIHelper.sendMsgToHandler(handler, REQUEST_FAILED);
						}
						@Override
						public void onResponse(queryOrdersDealerBan response, int id) {
							MeTools.closeDialog();
							if (TextUtils.isEmpty(response.errCode) && TextUtils.isEmpty(response.errMsg)) {
								// Paging reads orderTodayMoreInfo rather than orderTodayInfo.
								if (response.success.trim().equals("true")) {
									if(response !=null&& response.orderTodayMoreInfo !=null && response.orderTodayMoreInfo.orderList !=null){
										// Only a non-empty page goes to the handler to append; an
										// empty or missing list just closes the footer here.
										if (response.orderTodayMoreInfo.orderList.size() > 0) {
											infoMores = response.orderTodayMoreInfo.orderList;
											UIHelper.sendMsgToHandler(handler, GET_MORE_SUCCESS);
										}else{
											mPullToRefreshView.onFooterRefreshComplete();
										}
									}else{
										mPullToRefreshView.onFooterRefreshComplete();
									}
								} else {
									UIHelper.sendMsgToHandler(handler, REQUEST_FAILED);
								}
							} else {
								// Server error text, or a fixed fallback, is shown and the footer
								// closed; the list is left as it was.
								String errmsg =!TextUtils.isEmpty(response.errMsg) ? response.errMsg : "系统异常!";
								Toast.makeText(MeOrderScreen.this, errmsg, Toast.LENGTH_LONG).show();
								mPullToRefreshView.onFooterRefreshComplete();
							}
						}
					});

		}catch (Exception e) {
			MeTools.closeDialog();
			MeA.e("queryOrders--error--"+e);
		}
	}

	/**
	 * Pulling up past the last row pages more orders.
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		startMoreOrder();
	}

	/**
	 * Pulling down reloads from the network; the header is closed after 1000 ms with a timestamp,
	 * whether or not the query has finished.
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		startQueryOrders();
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullToRefreshView.onHeaderRefreshComplete(String.format(getString(R.string.refresh_at),
						new Date().toLocaleString()));
				mPullToRefreshView.onHeaderRefreshComplete();
			}
		}, 1000L);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 201: void purchase, 202: re-sign, 203: settlement
		if(resultCode == RESULT_OK){
			// Runs only on RESULT_OK, so a cancelled search leaves the action undone; 201 and 202
			// reuse busElemt from the last row click.
			if(requestCode == 201){
				purchaseVoidProcess(busElemt.order);
			}else if(requestCode == 202){
				reSign(busElemt.order);
			}else if(requestCode == 203){
				startSettle();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}
	/**
	 * Null becomes "?", the same placeholder setupViews shows before data arrives.
	 */
	private static String isNullToUnkown(String obj){
		return obj == null ? "?" : obj;
	}

    /**
     * Qpos callbacks for this screen: onQposIdResult continues settlement and onError reports a
     * device error; every other callback is empty.
     */
    class MyQPOSServiceListener implements QPOSService.QPOSServiceListener{

        @Override
        public void onQposIdResult(Hashtable<String, String> posIdTable) {
			// Stores the isKeyboard value from the id table in AppContext.
			AppContext.qposisKeyboard = posIdTable.get("isKeyboard");
			String str = posIdTable.get("merchantId");
			// With no merchantId, batch and trace both become "000000" and settlement still
			// proceeds.
			if (str == null || "".equals(str)) {
				AppContext.batchNo = "000000";
				AppContext.systemTrackingNumber = "000000";
				settle();
			} else {
				// Fixed 6-and-6 split of merchantId, e.g. "000123000456" gives batch "000123" and
				// trace "000456".
				AppContext.batchNo = str.substring(0, 6);
				AppContext.systemTrackingNumber = str.substring(6, 12);
				MeA.i("batchno--结算--" + AppContext.batchNo);
				MeA.i("systemTrackingNumber" +"--结算--"+ AppContext.systemTrackingNumber);
				settle();
			}
        }
        @Override
        public void onRequestWaitingUser() {
        }
        @Override
        public void onReturnCustomConfigResult(boolean isSuccess, String result) {

        }
        @Override
        public void onReturnSetMasterKeyResult(boolean isSuccess) {

        }
        @Override
        public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> batchAPDUResults) {

        }
        @Override
        public void onBluetoothBonded() {

        }
        @Override
        public void onBluetoothBondFailed() {

        }
        @Override
        public void onBluetoothBonding() {

        }
        @Override
        public void onBluetoothBondTimeout() {

        }
        @Override
        public void onReturnReversalData(String tlv) {

        }

        @Override
        public void onQposInfoResult(Hashtable<String, String> posInfoData) {

        }



        @Override
        public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {

        }

        @Override
        public void onRequestFinalConfirm() {

        }

        @Override
        public void onRequestOnlineProcess(String tlv) {

        }

        @Override
        public void onRequestTime() {

        }

        @Override
        public void onRequestDisplay(QPOSService.Display displayMsg) {

        }

        @Override
        public void onGetCardNoResult(String cardNo) {

        }

        @Override
        public void onRequestIsServerConnected() {

        }

        @Override
        public void onRequestQposConnected() {

        }

        @Override
        public void onRequestQposDisconnected() {

        }

        @Override
        public void onRequestNoQposDetected() {

        }

        @Override
        public void onError(QPOSService.Error errorState) {
			// The error state's text is appended after the ":E62" tag and shown as a device error
			// toast.
			UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, ":E62" + errorState);

        }

        @Override
        public void onRequestSelectEmvApp(ArrayList<String> appList) {

        }

        @Override
        public void onRequestSetAmount() {

        }

        @Override
        public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {

        }

        @Override
        public void onSetParamsResult(boolean isSuccess, Hashtable<String, Object> paramsTable) {

        }



        @Override
        public void onReturnGetPinResult(Hashtable<String, String> result) {

        }

        @Override
        public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult updateInformationResult) {

        }

        @Override
        public void onReturnDownloadRsaPublicKey(HashMap<String, String> map) {

        }

        @Override
        public void onRequestCalculateMac(String calMac) {

        }

        @Override
        public void onConfirmAmountResult(boolean isSuccess) {

        }

        @Override
        public void onPinKey_TDES_Result(String response) {

        }

        @Override
        public void onGetInputAmountResult(boolean isSuccess, String amount) {

        }

        @Override
        public void onUpdateMasterKeyResult(boolean isSuccess, Hashtable<String, String> masterKeyResultTable) {

        }

        @Override
        public void onCbcMacResult(String result) {

        }

        @Override
        public void onGetPosComm(int mod, String amount, String posid) {

        }

        @Override
        public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult result) {

        }

        @Override
        public void onEmvICCExceptionData(String tr31) {

        }

        @Override
        public void onReturnSetSleepTimeResult(boolean isSuccess) {

        }

        @Override
        public void onReturnApduResult(boolean isSuccess, String result, int arg2) {

        }

        @Override
        public void onReturnPowerOffIccResult(boolean isSuccess) {

        }

        @Override
        public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLen) {

        }

        @Override
        public void onReturnNFCApduResult(boolean isSuccess, String apdu, int apduLen) {

        }

        @Override
        public void onReturnPowerOnNFCResult(boolean isSuccess, String ksn, String atr, int atrLen) {

        }

        @Override
        public void onReturnPowerOffNFCResult(boolean isSuccess) {

        }

        @Override
        public void onRequestSetPin() {

        }

        @Override
        public void onRequestSignatureResult(byte[] arg0) {

        }

        @Override
        public void onRequestBatchData(String tlv) {

        }

        @Override
        public void onRequestTransactionLog(String string) {

        }

		@Override
		public void onLcdShowCustomDisplay(boolean arg0) {

        }

        @Override
        public void onReturniccCashBack(Hashtable<String, String> arg0) {

        }

        @Override
        public void onReadBusinessCardResult(boolean b, String s) {

        }

        @Override
        public void onWriteBusinessCardResult(boolean b) {

        }


    }
}
