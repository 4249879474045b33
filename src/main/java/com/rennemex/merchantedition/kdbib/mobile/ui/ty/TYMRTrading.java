/*
 * Runs a mobile-recharge card payment screen. On creation it checks the network and the
 * card-reader link, starts a 60-second on-screen countdown and, on a worker thread, builds an ISO
 * 8583 request from card and terminal values held in AppContext. It encodes and sends that request
 * through BusinessMRImpl, then decodes the reply. The worker thread never touches views: it
 * reports each outcome as a message code to the handler, which switches to the result layout. The
 * sending flag is shared by the handler, the key handling and the MAC routine, and it blocks Back
 * until a result is shown.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.ty;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessMRImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.merchantedition.kdbib.mobile.ui.MeUINavi;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MobileRechargeScreen;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeNaviPage;
import com.dornenex.pos.listener.CalcMacListener;

import java.io.UnsupportedEncodingException;

public class TYMRTrading extends Activity implements View.OnClickListener, InteractWithPos {

	/**
	 * Message codes the worker thread posts to the handler; TRADE_FAILED and TRADE_AFTER_FAILED
	 * carry an optional String in msg.obj.
	 */
	private static final int TRADE_SUCCESS = 0;
	private static final int TRADE_FAILED = -1;
	private static final int TIME_OUT = -2;
	private static final int MAC_ERROR_PHONE = -6;
	private static final int MAC_ERROR_MSG8583 = -7;
	private static final int TRADE_AFTER_FAILED = -101;

	/**
	 * mac keeps the value last returned by generateMacWithPos, and oldMac is written by the reader
	 * callback; a new result is recognised only when the two differ.
	 */
	private String mac = null;
	private String oldMac = null;

	/**
	 * Starts true, so Back is refused from creation until startBusiness or the handler clears it.
	 */
	private boolean sending = true;

	private RelativeLayout sjczSendingLayout; // 交易提示界面

	private RelativeLayout sjczResultLayout; // 交易结果界面
	private RelativeLayout rl_sjcz;
	private TextView countDown; // 倒计时
	private TextView sjczResult; // 交易失败交易成功
	private TextView tv_state;  //交易成功状态

	private ImageView imv_sjcz; //交易成功失败logo图标
	private MyCountDown mc;
	private ResponseTransBean responseTransBean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_sjcz_sending_layout);
		setupView();
		startBusiness();
	}

	private void setupView() {
		sjczSendingLayout = (RelativeLayout) findViewById(R.id.sjcz_ing_layout);
		sjczResultLayout = (RelativeLayout) findViewById(R.id.sjcz_result_layout);
		rl_sjcz = (RelativeLayout) findViewById(R.id.rl_sjcz);
		countDown = (TextView) findViewById(R.id.second_change);
		sjczResult = (TextView) findViewById(R.id.sjcz_result_001);
		tv_state = (TextView) findViewById(R.id.tv_state);
		imv_sjcz = (ImageView) findViewById(R.id.imv_sjcz);

		findViewById(R.id.swipe_continue).setOnClickListener(this);
		findViewById(R.id.result_back).setOnClickListener(this);
	}

	private void startBusiness() {
		if (MeTools.isNetAvail(this)) {
			// 网络可以时才发送数据
			if (MeTools.checkBtLink(MeDevizeType.TY)) {
				// The countdown is 60000 ms long with 1000 ms ticks, and runs alongside the
				// network call on the worker thread.
				mc = new MyCountDown(60000, 1000);
				mc.start();
				sending = true;
				new Thread() {
					@Override
					public void run() {
						try {
							sendTradeData();
						} catch (Exception e) {
							// Any exception that escapes sendTradeData ends as a failure whose
							// text is the concatenation ":E45".
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E"
									+ 45);
						}
					}
				}.start();
			} else {
				sending = false;
				tradeFailedStatus(getString(R.string.device_out));
			}
		} else {
			sending = false;
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

	/**
	 * Fills the request from AppContext, sends it, and turns each outcome into exactly one handler
	 * message for every branch it handles, including timeouts, MAC check errors and other
	 * exceptions.
	 */
	private void sendTradeData() {
		try {
			UnionPayBean unionPayDataBean = new UnionPayBean();
			// field4金额
			unionPayDataBean.setAmount(AppContext.amount);
			// field11系统跟踪号
			unionPayDataBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			// field22,刷卡方式
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
				// When pinBlock equals this fixed string, no PIN (field 52) or field 53 is set;
				// otherwise both are sent. The IC branch follows the same rule.
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					// 磁条卡免密刷卡时
					unionPayDataBean.setPosEntryModeCode("022");
				} else {
					unionPayDataBean.setPosEntryModeCode("021");
					// field52,密码
					unionPayDataBean.setPin(AppContext.pinBlock);
					// 传了field52，就要发field53
					unionPayDataBean.setSecurityControlInfo("2000000000000000");
				}
			} else if ("IC_CARD".equals(AppContext.cardType)) {
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					// IC卡免密刷卡时
					unionPayDataBean.setPosEntryModeCode("052");
				} else {
					unionPayDataBean.setPosEntryModeCode("051");
					unionPayDataBean.setPosPinCaptureCode("12");
					// field52,密码
					unionPayDataBean.setPin(AppContext.pinBlock);
					// 传了field52，就要发field53
					unionPayDataBean.setSecurityControlInfo("2000000000000000");
				}
				//field2
				unionPayDataBean.setPan(AppContext.debitCardNoField2);
				// field 14 卡有效期
				unionPayDataBean.setDateExpiration(AppContext.validity);
				// field 23 卡序列号
				unionPayDataBean.setCardSequenceNumber(AppContext.panSerial);
				// field 55 IC卡芯片数据
				unionPayDataBean.setICSystemRelated(AppContext.field55);
				// 网络管理信息码
				unionPayDataBean.setNetMngInfoCode("000");
				// 终端读取能力
				unionPayDataBean.setTerminalAbility("5");
				// IC卡条件代码
				unionPayDataBean.setCardConditionCode("0");
				MeA.i( "23--- set -----------------55== set" );
			}
			// field25，正常交易
			unionPayDataBean.setPosConditionCode("00");
			// field35
			unionPayDataBean.setTrack2(AppContext.track2Data);
			// field37，检索参考号
			unionPayDataBean.setRetrievalReferenceNumber(AppContext.rechargeId);
			// field41 终端编号
			unionPayDataBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			// field42，商户编号
			unionPayDataBean.setCardAcceptorId(AppContext.getStoreCode());
			// field48额外信息
			unionPayDataBean.setAdditionalData48(AppContext.phonenumber);
			// field49，货币代码
			unionPayDataBean.setCurrencyCode("156");
			// Processing code and message type code are fixed for every recharge request this
			// screen sends.
			unionPayDataBean.setProcessCode("003000");
			unionPayDataBean.setMsgTypeCode("22");
			// field60 批次号
			unionPayDataBean.setBatchNo(AppContext.batchNo);

			ExtendPayBean epb = new ExtendPayBean();
			epb.setUnionPayBean(unionPayDataBean);
			epb.setTransType(TransType.MOBILE_CHARGE);
			// 封装8583报文
			byte[] dataByte = PosMessageEncoder.encoding(epb, this);
			// 将8583数据封装在RequestTransBean中发送出去,并且将终端唯一ID号封装到bean的field5
			RequestTransBean bean = new RequestTransBean();
			// Besides the encoded bytes, the outer request carries the device ID, login key, MAC
			// key and operator code.
			bean.field5 = AppContext.getDevUniqueID();
			bean.loginKey = AppContext.getLoginKey();
			bean.macKey = AppContext.getMacKey();
			bean.operatorCode = AppContext.getOperatorCode();
			bean.setData(dataByte);
			BusinessMRImpl mrimpl = new BusinessMRImpl();
			responseTransBean = mrimpl.send(bean);
			// 如果是01、02，表示MAC校验有问题
			if ("00".equals(responseTransBean.responseCode)) {
				UnionPayBean recvdata = PosMessageDecoder.decoding(
						responseTransBean.msg8583, this);
				// An outer "00" only means the transport layer accepted the reply; success also
				// needs the decoded 8583 response code to be "00". Any other code is turned into
				// display text through mEMsgCodeMap under CodeType.RCG.
				if ("00".equals(recvdata.responseCode)) {
					handler.sendEmptyMessage(TRADE_SUCCESS);
				} else {
					// 取交易失败原因
					String tag = AppContext.mEMsgCodeMap.getByCode(
							recvdata.getResponseCode(),
							CodeType.RCG);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, tag);
				}
			} else if ("01".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_phone_mac));
			} else if ("02".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_phone_mac));
			}else if("10".equals(responseTransBean.responseCode)){
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_trade_time_out));
			}
		} catch (TimeOutException e) {
			// 超时或者无网络
			MeA.e("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			// Mac校验异常
			MeA.e("Trading failed-2", e);
			// errorType 1 is reported as a phone MAC error, and every other errorType as an 8583
			// message MAC error.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			MeA.e("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
					getString(R.string.error_other_code));
		}
	}

	/**
	 * Stops the countdown and replaces the sending layout with the success result. It must run on
	 * the UI thread, which is why it is reached only through the handler.
	 */
	private void tradeSuccessStatus() {
		sending = false;
		if(mc != null){
			mc.cancel();
		}
		sjczSendingLayout.setVisibility(View.INVISIBLE);
		sjczResultLayout.setVisibility(View.VISIBLE);

		tv_state.setText("预计10分钟到账，充值高峰可能会有延迟");
		imv_sjcz.setBackgroundResource(R.drawable.suc);
		sjczResult.setText(R.string.sjcz_pay_result_ok);
		sjczResult.setTextColor(getResources().getColor(R.color.login_orange));

		rl_sjcz.setBackgroundResource(R.drawable.traded_success_bg);
	}

	private void tradeFailedStatus(String error) {
		sending = false;
		if(mc != null){
			mc.cancel();
		}
		sjczSendingLayout.setVisibility(View.INVISIBLE);
		sjczResultLayout.setVisibility(View.VISIBLE);

		// TextUtils.isEmpty also covers null, so a missing reason is formatted into
		// cz_result_failed as an empty string.
		if (TextUtils.isEmpty(error)) {
			error = "";
		}
		String str = getString(R.string.cz_result_failed, error);
		imv_sjcz.setBackgroundResource(R.drawable.wrong);
		sjczResult.setText(str);
		tv_state.setVisibility(View.INVISIBLE);
		sjczResult.setTextColor(getResources().getColor(R.color.black));

		rl_sjcz.setBackgroundResource(R.drawable.check_blank_bg);
	}
	/**
	 * Shown only when the countdown ends after a reply has arrived. It keeps the success title and
	 * colour, hides the icon, and puts the given text into tv_state. It leaves sending unchanged.
	 */
	private void tradeFailedStatusCZZ(String error) {
		AppContext.DisplayDev("充值中...");
		if(mc != null){
			mc.cancel();
		}
		sjczSendingLayout.setVisibility(View.INVISIBLE);
		sjczResultLayout.setVisibility(View.VISIBLE);

		if (TextUtils.isEmpty(error)) {
			error = "";
		}
		String str = error;
		sjczResult.setText(R.string.sjcz_pay_result_ok);
		tv_state.setText(str);
		imv_sjcz.setVisibility(View.GONE);
		sjczResult.setTextColor(getResources().getColor(R.color.login_orange));

		rl_sjcz.setBackgroundResource(R.drawable.traded_success_bg);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 再次刷卡
		case R.id.swipe_continue: {
			Intent intent = new Intent(this, MobileRechargeScreen.class);
			startActivity(intent);
			MeTools.resetDevice(MeDevizeType.TY);
			this.finish();
		}
			break;
		// 一键返回
		case R.id.result_back: {
			Intent intent = new Intent(this, MeUINavi.class);
			AppContext.mEWhichPage = MeNaviPage.TOOL;
			startActivity(intent);
			this.finish();
		}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed so they do nothing here. While sending, Back only shows a
		// toast; afterwards it goes to the navigation screen on the TOOL page, the same as
		// result_back.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (sending) {
				// 屏蔽后退按键
				MeTools.showToast(this, getString(R.string.trading));
			} else {
				Intent intent = new Intent(this, MeUINavi.class);
				AppContext.mEWhichPage = MeNaviPage.TOOL;
				startActivity(intent);
				this.finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public String generateMacWithPos(String sourceString) {
		/** 第一步，使用sdk的方法生成mac数据 */
		// 原数据后面补8个字节0x00
		String toCalMac = sourceString + "0000000000000000";
		byte[] macdatain = MeTools.hexString2ByteArray(toCalMac);
		AppContext.lfMposApi.TYMposCalculateMac(macdatain,
				new CalcMacListener() {
					@Override
					public void onCalcMacSucc(byte[] outMacData) {
						try {
							// The reader's output bytes are read as US-ASCII text, and that text
							// becomes the MAC string.
							oldMac = new String(outMacData, "US-ASCII");
						} catch (UnsupportedEncodingException e) {
						}
					}

					@Override
					public void onError(int errorCode, String errorMessage) {
					}
				});
		// 轮询等待回调给出新的mac值
		int index = 0;
		while (index <= 100) {
			try {
				Thread.sleep(200);
				if (oldMac != null) {
					if (!oldMac.equals(mac)) {
						// 新的mac值，子线程已经计算出来了
						mac = oldMac;
						break;
					}
				}
				index++;
			} catch (InterruptedException e) {
				sending = false;
			}
		}
		return mac;
	}

	/**
	 * Created as a field while the activity is constructed on the main thread, so handleMessage
	 * runs there and may update views.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Every result clears sending first, so Back works again once any outcome is
			// displayed.
			sending = false;

			switch (msg.what) {
			// 交易成功
			case TRADE_SUCCESS: {
				tradeSuccessStatus();
			}
				break;
			case TRADE_FAILED: {
				String info = "";
				if (msg.obj == null) {
					info = "";
				} else {
					info = (String) msg.obj;
				}
				tradeFailedStatus(info);
			}
				break;
			case TRADE_AFTER_FAILED: {
				String info = "";
				if (msg.obj == null) {
					info = "";
				} else {
					info = (String) msg.obj;
				}
				tradeFailedStatus(info);
			}
				break;
			// 超时
			case TIME_OUT: {
				// A timeout is shown as the operator-timeout text wrapped around the network error
				// text.
				tradeFailedStatus(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));
			}
				break;
			case MAC_ERROR_PHONE: {
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
			}
				break;
			case MAC_ERROR_MSG8583: {
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
			}
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		// 空资源后才关闭
		handler = null;
		super.onDestroy();
	}

	class MyCountDown extends CountDownTimer {
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the fraction, so 59400 ms remaining is shown as 59.
			long lastTime = millisUntilFinished / 1000;
			countDown.setText(lastTime+"");
		}

		@Override
		public void onFinish() {
			countDown.setText("0");
			if(mc != null){
				mc.cancel();
			}
			// The in-progress message appears only if a reply with a non-empty response code was
			// received before the 60 s ran out. Otherwise only the countdown text changes.
			if(responseTransBean != null && !TextUtils.isEmpty(responseTransBean.responseCode)){
				tradeFailedStatusCZZ("请致电客服查询最终状态");
			}
		}
	}
}
