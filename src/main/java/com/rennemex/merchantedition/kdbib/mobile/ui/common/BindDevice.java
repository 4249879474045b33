/*
 * Runs the flow that binds a card reader to the logged-in merchant: pick a device type, read the
 * reader's serial number (SN), then post SN and merchant code to the server. onCreate opens
 * ChoseDevice for a result, and onActivityResult passes an accepted type to prepareForBind. That
 * method either opens a type-specific Bluetooth search page for a result or, for N38, turns on
 * device checking and listens for a broadcast. Whichever way the SN arrives, it goes into
 * receiveSN and a READ_SN_SUCCESS message to the handler, which shows the bind button. onClick
 * checks the connection, submitBind calls bind, and on success the page moves to IshuaFunc after a
 * three-second delay.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.bbpos.BtSearchBTbbpos;
import com.rennemex.merchantedition.kdbib.mobile.qpos.QPBtSearchQpos;
import com.rennemex.merchantedition.kdbib.mobile.ui.dralero.BtSearchDralero;
import com.rennemex.merchantedition.kdbib.mobile.ui.dl.BtSearchDL;
import com.rennemex.merchantedition.kdbib.mobile.ui.ic.BtSearchIC;
import com.rennemex.merchantedition.kdbib.mobile.ui.landi.BtSearchLandi;
import com.rennemex.merchantedition.kdbib.mobile.ui.mf.BtSearchMF;
import com.rennemex.merchantedition.kdbib.mobile.ui.newland.BtSearchNewLand;
import com.rennemex.merchantedition.kdbib.mobile.ui.ty.BtSearchTy;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeNaviPage;
import com.rennemex.merchantedition.kdbib.okhttp.JsonGenericsSerializator;
import com.rennemex.merchantedition.kdbib.okhttp.OkHttpUtils;
import com.rennemex.merchantedition.kdbib.okhttp.callback.GenericsCallback;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.BaseResponseBean;

import okhttp3.Call;

/**
 * 绑定设备
 */
public class BindDevice extends Activity implements View.OnClickListener {

	/**
	 * Hidden while a bind request runs and when a device is already bound, shown once an SN is
	 * read, and shown again after a failed request.
	 */
	private Button bindBtn;
	private TextView bindText, bindText2;

	/**
	 * Message codes read by the handler's switch in handleMessage.
	 */
	private final static int BIND_SUCCESS = 0;
	private final static int BIND_FAILED = -1;
	private final static int READ_SN_SUCCESS = 1;
	/**
	 * This is only a message code, not a time; the three-second delay is passed to
	 * sendMessageDelayed where the message is posted.
	 */
	private final static int BACK_DELAY_1000 = 100;

	/**
	 * Request codes that let onActivityResult tell a chooser result from a Bluetooth search
	 * result.
	 */
	public static final int BT_SEARCH_REQUEST_CODE = 90483;
	public static final int BT_CHOOSE_REQUEST_CODE = 90755;

	/**
	 * Created with no Looper while the activity is being built, so it is tied to the main thread
	 * and each case may update views directly; every message first closes any progress dialog.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MeTools.closeDialog();
			switch (msg.what) {
			case BIND_SUCCESS:
				MeTools.showToast(BindDevice.this, getString(R.string.bind_device_tips_2));
				bindText.setText(R.string.bind_device_tips_2);
				bindText2.setVisibility(View.VISIBLE);

				// 保存绑定设备信息
				AppContext.setDeviceIsBind(BindDevice.this, true);
				// The current type is saved by its toString name, then the device is set up for
				// that type, as in the success path of bind's onResponse.
				AppContext.setUserDevizeType(BindDevice.this, AppContext.getMeCurrDevizeType().toString());
				AppContext.initMeDevice(BindDevice.this, AppContext.getMeCurrDevizeType());

				// 延时返回
				Message backMsg = new Message();
				backMsg.what = BACK_DELAY_1000;
				// Posts BACK_DELAY_1000 three seconds (3 * 1000 ms) later, so the success text
				// stays on screen before the page is left.
				handler.sendMessageDelayed(backMsg, 3 * 1000);
				break;
			case BIND_FAILED:
				bindText2.setVisibility(View.INVISIBLE);
				// msg.obj must be a String, because it is cast and formatted into the string
				// resource.
				if (AppContext.isDeviceIsBind()) {
					MeTools.showToast(BindDevice.this, getString(R.string.bind_only_one_device, (String) msg.obj));
				} else {
					MeTools.showToast(BindDevice.this, getString(R.string.bind_device_tips_1, (String) msg.obj));
					bindText.setText(getString(R.string.bind_device_tips_1, (String) msg.obj));
				}
				break;
			case READ_SN_SUCCESS:
				// receiveSN must already be set when this message runs; both senders assign it
				// before sendMessage.
				AppContext.setSn(BindDevice.this, receiveSN);
				MeTools.showToast(BindDevice.this, getString(R.string.bind_device_tips_0));
				bindText.setText(receiveSN);
				bindBtn.setVisibility(View.VISIBLE);
				break;
			case BACK_DELAY_1000:
				// finish() removes this page, so Back from IshuaFunc does not come back here.
				startActivity(new Intent(BindDevice.this, IshuaFunc.class));
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_bind_device_layout);
		setupViews();

		// Type labels offered by the chooser; the chosen label comes back in the "chooseDev" extra
		// and is checked in onActivityResult.
		CharSequence[] mdevTypes = new CharSequence[] { "N38", "M35", "C821", "ME30", "M188", "TY633", "A19","LD18","IC","DL"};
		Intent intent = new Intent(this, ChoseDevice.class);
		intent.putExtra("needInitDev", false);
		intent.putExtra("deviceTypes", mdevTypes);
		// The chooser opens on every create, even when setupViews has already shown that a device
		// is bound.
		startActivityForResult(intent, BT_CHOOSE_REQUEST_CODE);

	}

	/**
	 * 根据当前设备类型进入对应的蓝牙搜索页面，N38则注册设备检测广播
	 */

	private void prepareForBind() {
		// Each branch reads the current type from AppContext; M35 and LD18 share the Landi search
		// page. Each search page gets its request code as the "REQUEST_CODE" extra, and its result
		// is handled in onActivityResult.
		if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35 || AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
			
			Intent landiSearchIntent = new Intent(this, BtSearchLandi.class);
			landiSearchIntent.putExtra("REQUEST_CODE", BT_SEARCH_REQUEST_CODE);
			startActivityForResult(landiSearchIntent, BT_SEARCH_REQUEST_CODE);

		
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {

			Intent draleroIntent = new Intent(this, BtSearchDralero.class);
			draleroIntent.putExtra("REQUEST_CODE", BT_SEARCH_REQUEST_CODE);
			startActivityForResult(draleroIntent, BT_SEARCH_REQUEST_CODE);
			
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {

			Intent newlandIntent = new Intent(this, BtSearchNewLand.class);
			newlandIntent.putExtra("REQUEST_CODE", BT_SEARCH_REQUEST_CODE);
			startActivityForResult(newlandIntent, BT_SEARCH_REQUEST_CODE);

		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {

			// 开启设备检测
			AppContext.isMeEnableCheckDialog(true, BindDevice.this);
			AppContext.isBinding = true;
			IntentFilter deviceIntentFilter = new IntentFilter();
			deviceIntentFilter.addAction("check_ok_action");
			// A non-null checkDeviceNoti shows that N38 set-up ran, and onResume and onDestroy
			// depend on that.
			checkDeviceNoti = new CheckDeviceNoti();
			// From API 33 an export flag can be given; RECEIVER_NOT_EXPORTED stops broadcasts from
			// other apps reaching this receiver.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(checkDeviceNoti, deviceIntentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(checkDeviceNoti, deviceIntentFilter);
			}
			
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M188) {
			Intent bbposIntent = new Intent(this, BtSearchBTbbpos.class);
			bbposIntent.putExtra("REQUEST_CODE", BT_SEARCH_REQUEST_CODE);
			startActivityForResult(bbposIntent, BT_SEARCH_REQUEST_CODE);
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
			Intent tyIntent = new Intent(this, BtSearchTy.class);
			tyIntent.putExtra("REQUEST_CODE", BT_SEARCH_REQUEST_CODE);
			startActivityForResult(tyIntent, BT_SEARCH_REQUEST_CODE);
		}else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
			Intent qposIntent = new Intent(this, QPBtSearchQpos.class);
			qposIntent.putExtra("REQUEST_CODE", BT_SEARCH_REQUEST_CODE);
			startActivityForResult(qposIntent, BT_SEARCH_REQUEST_CODE);
		}else if (AppContext.getMeCurrDevizeType() == MeDevizeType.MF) {
			Intent mfIntent = new Intent(this, BtSearchMF.class);
			mfIntent.putExtra("REQUEST_CODE", BT_SEARCH_REQUEST_CODE);
			startActivityForResult(mfIntent, BT_SEARCH_REQUEST_CODE);
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
			Intent icIntent = new Intent(this, BtSearchIC.class);
			icIntent.putExtra("REQUEST_CODE", BT_SEARCH_REQUEST_CODE);
			startActivityForResult(icIntent, BT_SEARCH_REQUEST_CODE);
		}else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {
			Intent dlIntent = new Intent(this, BtSearchDL.class);
			dlIntent.putExtra("REQUEST_CODE", BT_SEARCH_REQUEST_CODE);
			startActivityForResult(dlIntent, BT_SEARCH_REQUEST_CODE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The null check keeps the first onResume, which runs before the chooser returns, from
		// turning on device checking.
		if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38 && null != checkDeviceNoti) {
			// 开启设备检测
			AppContext.isMeEnableCheckDialog(true, BindDevice.this);
			AppContext.isBinding = true;
		}
	}

	@Override
	protected void onPause() {

		// Any open progress dialog is closed before the page goes to the background.
		MeTools.closeDialog();

		// Only N38 turns on device checking, so only N38 needs it turned off here. Returning to
		// the page turns it on again in onResume once prepareForBind has registered the receiver.
		if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
			// 关闭设备检测
			AppContext.isMeEnableCheckDialog(false, BindDevice.this);
			AppContext.isBinding = false;
		}
		super.onPause();
	}

	private void setupViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.bind_device_title);

		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		bindBtn = (Button) findViewById(R.id.bind_sure);
		bindBtn.setOnClickListener(this);

		bindText = (TextView) findViewById(R.id.bind_feedback_tip);
		bindText2 = (TextView) findViewById(R.id.bind_feedback_tip02);

		// 设备已绑定时提示并隐藏绑定按钮
		if (AppContext.isDeviceIsBind()) {
			bindText.setText(R.string.bind_device_already);
			bindBtn.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed, so they do nothing on this page.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) { // 音量降低键
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) { // 音量调高键
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Like the header back button, this sets the navigation page to MERCHANT before
			// finishing.
			AppContext.mEWhichPage = MeNaviPage.MERCHANT;
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.main_head_back:
			AppContext.mEWhichPage = MeNaviPage.MERCHANT;
			finish();
			break;
		case R.id.bind_sure:
			// 判断设备连接情况，提交sn和商户号进行绑定
			if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
				if (AppContext.posExist)
					submitBind();
				else {
					MeTools.showToast(this, getString(R.string.connect_device_tips));
				}
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35 || AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
				// 判断M35蓝牙连接情况
				if (MeTools.checkBtLink(MeDevizeType.M35)) {
					submitBind();
				} else {
					MeTools.showToast(this, getString(R.string.connect_device_tips));
				}
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {
				if (MeTools.checkBtLink(MeDevizeType.C821)) {
					submitBind();
				} else {
					MeTools.showToast(this, getString(R.string.connect_device_tips));
				}
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
				// 判断ME30蓝牙连接情况
				if (MeTools.checkBtLink(MeDevizeType.ME30)) {
					submitBind();
				} else {
					MeTools.showToast(this, getString(R.string.connect_device_tips));
				}
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M188) {
				if (AppContext.btBbposConnectState) {
					submitBind();
				} else {
					MeTools.showToast(this, getString(R.string.connect_device_tips));
				}
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
				if (MeTools.checkBtLink(MeDevizeType.TY)) {
					submitBind();
				} else {
					MeTools.showToast(this, getString(R.string.connect_device_tips));
				}
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.MF) {
				if (MeTools.checkBtLink(MeDevizeType.MF)) {
					submitBind();
				} else {
					MeTools.showToast(this, getString(R.string.connect_device_tips));
				}
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
				if (MeTools.checkBtLink(MeDevizeType.Qpos)) {
					submitBind();
				} else {
					MeTools.showToast(this, getString(R.string.connect_device_tips));
				}
			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
				if (MeTools.checkBtLink(MeDevizeType.IC)) {
					submitBind();
				} else {
					// For IC and DL, a stored SN in AppContext still lets the request go ahead
					// when no link is found; the request itself sends receiveSN.
					if(!TextUtils.isEmpty(AppContext.getSn())){
						submitBind();
					}else {
						MeTools.showToast(this, getString(R.string.connect_device_tips));
					}
					
				}
			}else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {
				if (MeTools.checkBtLink(MeDevizeType.DL)) {
					submitBind();
				} else {
					if(!TextUtils.isEmpty(AppContext.getSn())){
						submitBind();
					}else {
						MeTools.showToast(this, getString(R.string.connect_device_tips));
					}
					
				}
			}
			break;

		default:
			break;
		}
	}

	// 提交绑定申请
	private void submitBind() {
		// The network check comes first, so the dialog and the hidden button only happen when a
		// request will really be sent.
		if (MeTools.isNetAvail(this)) {
			MeTools.showDialog(BindDevice.this);
			// Hiding the button blocks a second tap while the request runs; the error and failure
			// branches of the callback show it again.
			bindBtn.setVisibility(View.GONE);
			// 提交服务端
			bind(receiveSN, AppContext.getCustomerNo());
		} else {
			MeTools.toastNoNetWork(this);
		}

	}

	/**
	 * 绑定设备
	 */
	public void bind(String sn, String merchantCode) {
		String urlAdd = MeA.LEFU_MES_NEW+ "machineBind/bindding";    //绑定设备
		// An empty SN or merchant code stops here with a toast, and no request is sent.
		if (TextUtils.isEmpty(sn) || TextUtils.isEmpty(merchantCode)) {
			MeTools.closeDialog();
			MeTools.showToast(this, "获取数据失败");
			return;
		}
		// The SN and merchant code go as form parameters in a POST, and the reply is parsed into
		// BaseResponseBean.
		OkHttpUtils.post().url(urlAdd).addParams("sn", sn).addParams("merchantCode", merchantCode).build()
				.execute(new GenericsCallback<BaseResponseBean>(new JsonGenericsSerializator()) {

					@Override
					public void onError(Call call, Exception e, int i) {
						MeTools.closeDialog();
						bindBtn.setVisibility(View.VISIBLE);
						if (AppContext.isDeviceIsBind()) {
							MeTools.showToast(BindDevice.this,
									getString(R.string.bind_only_one_device));
						} else {
							MeTools.showToast(BindDevice.this,
									getString(R.string.bind_device_tips_1, getString(R.string.error_final_server)));
							bindText.setText(getString(R.string.bind_device_tips_1, getString(R.string.error_final_server)));
						}
					}

					@Override
					public void onResponse(BaseResponseBean response, int i) {
						MeTools.closeDialog();
						// Empty errCode and errMsg mean the server handled the request; the
						// outcome then comes from success and reason. For example, success "false"
						// with reason "X" and no device bound gives a toast "X" and a
						// bind_device_tips_1 text made with "X".
						if (TextUtils.isEmpty(response.errCode) && TextUtils.isEmpty(response.errMsg)) {

							// Only the exact string "true" counts as success; a null or other
							// value takes the failure branch.
							if (!TextUtils.isEmpty(response.success) && response.success.equals("true")) {
								MeTools.showToast(BindDevice.this, getString(R.string.bind_device_tips_2));
								bindText.setText(R.string.bind_device_tips_2);
								bindText2.setVisibility(View.VISIBLE);

								// 保存绑定设备信息
								AppContext.setDeviceIsBind(BindDevice.this, true);
								AppContext.setUserDevizeType(BindDevice.this, AppContext.getMeCurrDevizeType().toString());
								AppContext.initMeDevice(BindDevice.this, AppContext.getMeCurrDevizeType());

								// 延时返回
								Message backMsg = new Message();
								backMsg.what = BACK_DELAY_1000;
								handler.sendMessageDelayed(backMsg, 3 * 1000);
							} else {
								bindBtn.setVisibility(View.VISIBLE);
								bindText2.setVisibility(View.INVISIBLE);
								// Starts empty, so a missing reason still gives a formatted
								// message with nothing filled in.
								String newErrMsg = "";
								if (!TextUtils.isEmpty(response.reason)) {
									newErrMsg = response.reason;
								}
								if (AppContext.isDeviceIsBind()) {
									MeTools.showToast(BindDevice.this, getString(R.string.bind_only_one_device, newErrMsg));
								} else {
									MeTools.showToast(BindDevice.this, newErrMsg);
									bindText.setText(getString(R.string.bind_device_tips_1, newErrMsg));
								}
							}

						} else {
							// Fallback text used when the server sends an errCode but no errMsg.
							String errMsg = "系统异常!";

							if (!TextUtils.isEmpty(response.errMsg))
								errMsg = response.errMsg;
							Toast.makeText(BindDevice.this, errMsg, Toast.LENGTH_LONG).show();
							bindBtn.setVisibility(View.VISIBLE);
						}
					}
				});

	}

	/**
	 * Written by CheckDeviceNoti or by a search result, then read by the READ_SN_SUCCESS case and
	 * by submitBind.
	 */
	private String receiveSN;
	private CheckDeviceNoti checkDeviceNoti;

	@Override
	protected void onDestroy() {

		// The receiver is only registered for N38 after prepareForBind, so both the type and the
		// null check guard the unregister; any exception is logged rather than thrown.
		if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
			try {
				if (null != checkDeviceNoti) {
					unregisterReceiver(checkDeviceNoti); // 反注册广播
				}
			} catch (Exception e) {
				MeA.e("unregisterReceiver ", e);
			}

		}
		super.onDestroy();
	}

	public class CheckDeviceNoti extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The SN comes in the "g-s" extra and is stored in receiveSN before the message is
			// sent.
			String sn = intent.getStringExtra("g-s");
			MeA.i("接受广播sn" + sn);
			if (action.equals("check_ok_action")) {
				// 通知已读取到SN
				Message backMsg = new Message();
				backMsg.what = READ_SN_SUCCESS;
				receiveSN = sn;
				handler.sendMessage(backMsg);
			}
		}
	}

	/**
	 * 处理选择设备和蓝牙搜索页面返回的结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// 807631 is the chooser's success result; "NULL" as chooseDev means no machine was picked,
		// and any other label outside the list gets an unsupported-device toast.
		if (requestCode == BT_CHOOSE_REQUEST_CODE && resultCode == 807631) {
			String chooseDev = data.getStringExtra("chooseDev");
			MeA.i("choose deviceType:" + chooseDev);
			if( "LD18".equals(chooseDev)||"M35".equals(chooseDev)||"C821".equals(chooseDev)||"N38".equals(chooseDev)||"ME30".equals(chooseDev)
					||"M188".equals(chooseDev)||"TY633".equals(chooseDev)||"A19".equals(chooseDev)||"IC".equals(chooseDev)||"DL".equals(chooseDev)){
				prepareForBind();
			}else if("NULL".equals(chooseDev)){
				//即没有选择机器
				MeTools.showToast(this, getString(R.string.chose_divice_title));
			}else{
				MeTools.showToast(this, "不支持此机具");
			}
		}else if (requestCode == BT_SEARCH_REQUEST_CODE 
				&& (resultCode == 904831 
				|| resultCode == 904352 
				|| resultCode == 904363 
				|| resultCode == 904833
				|| resultCode == 904831
				|| resultCode == 906666)) {
			MeA.i("data:" + data);
			// A null data means no SN came back, so the user is asked to connect the device.
			if (data == null) {
			MeTools.showToast(this, getString(R.string.conn_bt_divice_tips));
			} else {
				String sn = data.getStringExtra("sn");
				MeA.i("onActivityResult...from BtSearch, sn:" + sn);
				// 通知已读取到SN
				Message backMsg = new Message();
				backMsg.what = READ_SN_SUCCESS;
				// receiveSN is set before the message is sent so that the handler reads the new
				// value.
				receiveSN = sn;
				handler.sendMessage(backMsg);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
