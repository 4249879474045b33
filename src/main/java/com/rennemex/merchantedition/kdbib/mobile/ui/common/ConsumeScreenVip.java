/*
 * Amount-entry screen for a VIP consume transaction: it checks the typed amount, network, device
 * binding and the card reader's link, then opens the swipe-and-PIN screen for the current device
 * type. Each step shares state through AppContext: the amount strings, device type, VIP flag and a
 * shared location client. Control goes from the OK button to startConsume, which either posts
 * REQ_SUCCESS to the handler at once or opens a Bluetooth search screen whose RESULT_OK posts it
 * later. The handler then launches the device screen and, at most once per 30 minutes, starts a
 * one-shot location fix.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.bbpos.BTbbposSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.bbpos.BtSearchBTbbpos;
import com.rennemex.merchantedition.kdbib.mobile.qpos.QPBtSearchQpos;
import com.rennemex.merchantedition.kdbib.mobile.qpos.QPSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.dralero.BtSearchDralero;
import com.rennemex.merchantedition.kdbib.mobile.ui.dralero.STSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.dl.BtSearchDL;
import com.rennemex.merchantedition.kdbib.mobile.ui.dl.DLSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.ic.BtSearchIC;
import com.rennemex.merchantedition.kdbib.mobile.ui.ic.ICSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.landi.BtSearchLandi;
import com.rennemex.merchantedition.kdbib.mobile.ui.landi.LDSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.listener.NoDoubleClickListener;
import com.rennemex.merchantedition.kdbib.mobile.ui.mf.BtSearchMF;
import com.rennemex.merchantedition.kdbib.mobile.ui.mf.MFSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.n38.N38SwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.newland.BtSearchNewLand;
import com.rennemex.merchantedition.kdbib.mobile.ui.newland.NLSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.ui.ty.BtSearchTy;
import com.rennemex.merchantedition.kdbib.mobile.ui.ty.TYSwipAndPIN;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.kdbib.mobile.widget.VipDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class ConsumeScreenVip extends Activity implements View.OnClickListener
{

	/**
	 * Amount field; AmountTextWatcher filters its edits and onResume refills it from
	 * AppContext.amountForShow.
	 */
	private EditText inputAmount;
	/**
	 * Last text the watcher accepted, written back into the field when a new edit fails the
	 * pattern.
	 */
	private String amount = "";
	/**
	 * Listener this screen registered on the shared AppContext.locClient; kept so it can be
	 * unregistered in locate and onDestroy.
	 */
	private BDLocationListener locListener;
	/**
	 * Message code for a failed request; the handler shows msg.obj as a toast.
	 */
	private static final int REQ_FIALED = -100;
	/**
	 * Message code that makes the handler open the swipe screen and then maybe start locating.
	 */
	private static final int REQ_SUCCESS = 100;
	private RelativeLayout vipLayout;
	private Button vipBtn;
	/**
	 * Created on the first showVipDialog call and reused after that.
	 */
	private VipDialog vipDialog;
	private int selectPisition = 0;
	/**
	 * Text shown in the VIP dialog, read from the launching intent's "content" extra.
	 */
	private String vipContent;

	/**
	 * Lets the caller of showVipDialog react to the positive button after the dialog has been
	 * dismissed.
	 */
	public interface DialogCallBack
	{
		public void onClickPositiveButton();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_consume_layout_vip);
		setupViews();
	}

	/**
	 * Runs on the main thread, so both outcomes can touch views; each message first closes any
	 * progress dialog MeTools opened.
	 */
	private Handler handler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			MeTools.closeDialog();
			switch (msg.what)
			{
			case REQ_SUCCESS:
				processSucc();
				// Locating starts only after the swipe screen has been launched, so the location
				// fix never delays the payment flow.
				beginLoc();
				break;

			case REQ_FIALED:
				// A null obj becomes an empty toast text instead of failing the String cast.
				String obj = (msg.obj == null) ? "" : (String) msg.obj;
				MeTools.showToast(ConsumeScreenVip.this, obj);
				break;

			}
		}

	};

	/**
	 * Maps the current device type to its swipe-and-PIN activity; each one gets businessType 21.
	 * M35 and LD18 share LDSwipAndPIN. A type not listed here launches nothing.
	 */
	private void processSucc()
	{
		if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38)
		{
			Intent intent = new Intent(ConsumeScreenVip.this,
					N38SwipAndPIN.class);
			intent.putExtra("businessType", 21);
			startActivity(intent);
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35
				|| AppContext.getMeCurrDevizeType() == MeDevizeType.LD18)
		{
			Intent intent = new Intent(ConsumeScreenVip.this,
					LDSwipAndPIN.class);
			intent.putExtra("businessType", 21);
			startActivity(intent);
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821)
		{
			Intent intent = new Intent(ConsumeScreenVip.this,
					STSwipAndPIN.class);
			intent.putExtra("businessType", 21);
			startActivity(intent);
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30)
		{
			Intent intent = new Intent(ConsumeScreenVip.this,
					NLSwipAndPIN.class);
			intent.putExtra("businessType", 21);
			startActivity(intent);
		} else if(AppContext.getMeCurrDevizeType() == MeDevizeType.M188){
			Intent intent = new Intent(ConsumeScreenVip.this,
					BTbbposSwipAndPIN.class);
			intent.putExtra("businessType", 21);
			startActivity(intent);
		}else if(AppContext.getMeCurrDevizeType() == MeDevizeType.TY){
			Intent intent = new Intent(ConsumeScreenVip.this,
					TYSwipAndPIN.class);
			intent.putExtra("businessType", 21);
			startActivity(intent);
		}
		else if(AppContext.getMeCurrDevizeType() == MeDevizeType.MF){
			Intent intent = new Intent(ConsumeScreenVip.this,
					MFSwipAndPIN.class);
			intent.putExtra("businessType", 21);
			startActivity(intent);
		}else if(AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos){
			Intent intent = new Intent(ConsumeScreenVip.this,
					QPSwipAndPIN.class);
			intent.putExtra("businessType", 21);
			startActivity(intent);
		}else if(AppContext.getMeCurrDevizeType() == MeDevizeType.IC){
			Intent intent = new Intent(ConsumeScreenVip.this,
					ICSwipAndPIN.class);
			intent.putExtra("businessType", 21);
			startActivity(intent);
		}else if(AppContext.getMeCurrDevizeType() == MeDevizeType.DL){
			Intent intent = new Intent(ConsumeScreenVip.this,
					DLSwipAndPIN.class);
			intent.putExtra("businessType", 21);
			startActivity(intent);
		}
		
	}

	/**
	 * Wires the header, VIP controls, OK button and amount field; runs once, from onCreate.
	 */
	@SuppressLint("NewApi")
	private void setupViews()
	{
		MeA.i("普通交易输入交易金额界面");
		TextView title = (TextView) findViewById(R.id.main_head_title);
		title.setText(R.string.tool_consume_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.vip_info).setOnClickListener(this);
		vipBtn = (Button) findViewById(R.id.vip_click);
		vipBtn.setOnClickListener(this);
		vipLayout = (RelativeLayout) findViewById(R.id.vip_flag);
		// VIP flags "S" and "Y" both give the VIP look and an enabled VIP button; "N" gives the
		// plain look and a disabled button.
		if (TextUtils.equals("S", AppContext.getVipFlag()))
		{
			vipLayout.setBackgroundResource(R.drawable.bg_vip);
			findViewById(R.id.vip_image).setVisibility(View.VISIBLE);
			vipBtn.setEnabled(true);
		} else if (TextUtils.equals("Y", AppContext.getVipFlag()))
		{
			vipLayout.setBackgroundResource(R.drawable.bg_vip);
			findViewById(R.id.vip_image).setVisibility(View.VISIBLE);
			vipBtn.setEnabled(true);
		} else if (TextUtils.equals("N", AppContext.getVipFlag()))
		{
			vipLayout.setBackgroundColor(getResources().getColor(
					R.color.non_vip));
			findViewById(R.id.vip_image).setVisibility(View.GONE);
			vipBtn.setEnabled(false);
		} else
		{
			// 其他情况都按非vip处理
			vipLayout.setBackgroundColor(getResources().getColor(
					R.color.non_vip));
			vipBtn.setEnabled(false);
			findViewById(R.id.vip_info).setVisibility(View.INVISIBLE);

			findViewById(R.id.vip_image).setVisibility(View.GONE);
		}
		vipContent = getIntent().getStringExtra("content");
		TextView record = (TextView) findViewById(R.id.main_head_right_text);
		record.setVisibility(View.VISIBLE);
		record.setText(R.string.tool_order_title);
		record.setOnClickListener(this);
		// NoDoubleClickListener keeps a fast double tap from starting two transactions.
		findViewById(R.id.ok).setOnClickListener(new NoDoubleClickListener()
		{
			@Override
			public void onNoDoubleClick(View v)
			{
				System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
				// GPS must be on before a consume starts; otherwise the user gets the dialog that
				// asks to enable it.
				if (MeTools.gpsIsOpen(ConsumeScreenVip.this))
				{
					startConsume();
				} else
				{
					MeTools.showOpenGPSDialog(ConsumeScreenVip.this);
				}
			}
		});
		inputAmount = (EditText) findViewById(R.id.consume_input_edit);
		inputAmount
				.addTextChangedListener(new AmountTextWatcher(inputAmount));
		TextView merChant = (TextView) findViewById(R.id.consume_to_merchant);
		merChant.setText(AppContext.getCustomerName());
	}
	
	/**
	 * vip_click and vip_info open the same dialog. Its callback is empty, so the positive button
	 * only dismisses it.
	 */
	@Override
	public void onClick(View v)
	{
		final int id = v.getId();
		switch (id)
		{
		case R.id.main_head_back:
			finish();
			break;

		case R.id.main_head_right_text:
			Intent intent = new Intent(ConsumeScreenVip.this, MeOrderScreen.class);
			startActivity(intent);
			break;
		case R.id.vip_click:
		case R.id.vip_info:
			showVipDialog(this, new DialogCallBack()
			{

				@Override
				public void onClickPositiveButton()
				{
				}
			});
			break;
		}
	}

	/**
	 * Does nothing for a null context or while the dialog is already showing, so repeated taps
	 * cannot stack dialogs.
	 */
	private void showVipDialog(final Activity context, final DialogCallBack callBack)
	{
		if (context == null)
			return;
		if (vipDialog != null && vipDialog.isShowing())
			return;
		final VipDialog.Builder builder = new VipDialog.Builder(context);

		builder.setPositiveButton(context.getResources().getString(R.string.vip_ok),
				new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				callBack.onClickPositiveButton();
			}
		});
		// The dialog is built once with vipContent; later calls show that same instance again.
		if (vipDialog == null)
			vipDialog = builder.create(vipContent);
		vipDialog.show();

	}
	/**
	 * 校验交易金额，校验设备配置调用不同的组件
	 */
	private void startConsume()
	{
		// The checks run in a fixed order: amount, network, device binding. The first failure
		// shows its feedback and stops the flow.
		if (checkMoney() == false)
			return;
		if (!MeTools.isNetAvail(this))
		{
			MeTools.toastNoNetWork(this);
			return;
		}
		if (!AppContext.isDeviceIsBind())
		{
			MeTools.showToast(this, getString(R.string.bind_one_device_tip));
			return;
		}
		// Stores the amount before branching: amountForShow keeps the typed text for onResume to
		// restore, and amount holds the form MeTools.formatAmount gives for the transaction.
		AppContext.amountForShow = inputAmount.getText().toString();
		AppContext.amount = MeTools.formatAmount(AppContext.amountForShow);
		// 如果是N38，直接后续操作
		if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38)
		{
			// N38 has no Bluetooth check; it only needs AppContext.posExist to be set.
			if (!AppContext.posExist)
			{
				MeTools.showToast(this, getString(R.string.connect_device_tips));
				return;
			} else
			{
				AppContext.amountForShow = inputAmount.getText().toString();
				AppContext.amount = MeTools
						.formatAmount(AppContext.amountForShow);
				UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
			}
		} else
		// 其他设备需要检测蓝牙连接
		{
			AppContext.amountForShow = inputAmount.getText().toString();
			AppContext.amount = MeTools.formatAmount(AppContext.amountForShow);
			// M35 and LD18 both check the link with MeDevizeType.M35.
			if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35
					|| AppContext.getMeCurrDevizeType() == MeDevizeType.LD18)
			{
				if (!MeTools.checkBtLink(MeDevizeType.M35))
				{
					Intent it = new Intent(this, BtSearchLandi.class);
					it.putExtra("REQUEST_CODE", 200);
					// Request code 200 goes to the search screen; onActivityResult does not check
					// the code and proceeds on any RESULT_OK.
					startActivityForResult(it, 200);
				} else
				{
					UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
				}

			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821)
			{
				if (!MeTools.checkBtLink(MeDevizeType.C821))
				{
					Intent it = new Intent(this, BtSearchDralero.class);
					it.putExtra("REQUEST_CODE", 200);
					startActivityForResult(it, 200);
				} else
				{
					UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
				}

			} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30)
			{
				if (!MeTools.checkBtLink(MeDevizeType.ME30))
				{
					Intent it = new Intent(this, BtSearchNewLand.class);
					it.putExtra("REQUEST_CODE", 200);
					startActivityForResult(it, 200);
				} else
				{
					UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
				}
			}else if(AppContext.getMeCurrDevizeType() == MeDevizeType.M188){
				// M188 checks the AppContext.btBbposConnectState flag instead of
				// MeTools.checkBtLink.
				if(!AppContext.btBbposConnectState){
					Intent it = new Intent(this, BtSearchBTbbpos.class);
					it.putExtra("REQUEST_CODE", 200);
					startActivityForResult(it, 200);
				}else {
					UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
				}
			}else if(AppContext.getMeCurrDevizeType() == MeDevizeType.TY){
				if(!MeTools.checkBtLink(MeDevizeType.TY)){
					Intent it = new Intent(this, BtSearchTy.class);
					it.putExtra("REQUEST_CODE", 200);
					startActivityForResult(it, 200);
				}else {
					UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
				}
			}else if(AppContext.getMeCurrDevizeType() == MeDevizeType.MF){
				if(!MeTools.checkBtLink(MeDevizeType.MF)){
					Intent it = new Intent(this, BtSearchMF.class);
					it.putExtra("REQUEST_CODE", 200);
					startActivityForResult(it, 200);
				}else {
					UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
				}
			}else if(AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos){
				if(!MeTools.checkBtLink(MeDevizeType.Qpos)){
					Intent it = new Intent(this, QPBtSearchQpos.class);
					it.putExtra("REQUEST_CODE", 200);
					startActivityForResult(it, 200);
				}else {
					UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
				}
			}else if(AppContext.getMeCurrDevizeType() == MeDevizeType.DL){
				if(!MeTools.checkBtLink(MeDevizeType.DL)){
					Intent it = new Intent(this, BtSearchDL.class);
					it.putExtra("REQUEST_CODE", 200);
					startActivityForResult(it, 200);
				}else {
					UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
				}
			}else if(AppContext.getMeCurrDevizeType() == MeDevizeType.IC){
				if(!MeTools.checkBtLink(MeDevizeType.IC)){
					Intent it = new Intent(this, BtSearchIC.class);
					it.putExtra("REQUEST_CODE", 200);
					startActivityForResult(it, 200);
				}else {
					UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
				}
			}
		}

	}

	/**
	 * Shakes the field and returns false for empty text, a trailing ".", a zero value, or a
	 * leading zero not followed by "."; for example "", "12.", "0.00" and "05" are rejected and
	 * "0.5" passes.
	 */
	private boolean checkMoney()
	{

		if(TextUtils.isEmpty(inputAmount.getText().toString()))
		{	
			//控件抖动
			Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			inputAmount.startAnimation(shake);
			return false;
		}else if(inputAmount.getText().toString().endsWith("."))
		{
			//控件抖动
			Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			inputAmount.startAnimation(shake);
			return false;
		}else if(0 == Double.parseDouble(inputAmount.getText().toString()))
        {
            //控件抖动
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            inputAmount.startAnimation(shake);
            return false;
        }else if(inputAmount.getText().toString().startsWith("0") && !inputAmount.getText().toString().startsWith("0."))
        {
            //控件抖动
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            inputAmount.startAnimation(shake);
            return false;
        }

		return true;
	}

	/**
	 * Refills the field with the saved amount each time the screen returns, with the cursor at the
	 * end so typing continues after it.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38)
		{
			// For N38 the device check dialog is enabled only while this screen is in the
			// foreground; onPause turns it off again.
			AppContext.isMeEnableCheckDialog(true, this);
		}
		inputAmount.setText(AppContext.amountForShow);
		if (!TextUtils.isEmpty(AppContext.amountForShow))
		{
			inputAmount.setSelection(AppContext.amountForShow.length());
		}
	}
	
	@Override
	protected void onPause()
	{
		MeTools.closeDialog();
		super.onPause();
		if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38)
		{
			AppContext.isMeEnableCheckDialog(false, this);
		}
	}
	
	/**
	 * A RESULT_OK from a Bluetooth search screen continues the consume as if the link had been up.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK)
		{
			UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy()
	{
		// Pending messages are removed first so a queued REQ_SUCCESS cannot open a swipe screen
		// after this activity is gone.
		handler.removeCallbacksAndMessages(null);
		handler = null;
		// The location client lives in AppContext and outlives this screen, so this screen's
		// listener must come off it here.
		if (AppContext.locClient != null && locListener != null)
			AppContext.locClient.unRegisterLocationListener(locListener);
		super.onDestroy();
	}

	/**
	 * Keeps the field matching digits with an optional "." and at most two decimals. An edit that
	 * does not match is undone by writing back the last accepted text; for example, typing
	 * "12.345" after "12.34" restores "12.34". That write fires onTextChanged again with matching
	 * text, so it settles.
	 */
	private class AmountTextWatcher implements TextWatcher
	{
		/**
		 * Accepts forms such as "7", "7.", "7.5" and "7.55", and rejects "7.555", ".5" and
		 * letters.
		 */
		private static final String regEx = "^[0-9]+([.]{1}|[.]{1}[0-9]{1,2})?$";
		private Pattern pat = Pattern.compile(regEx);
		private EditText et;

		public AmountTextWatcher(EditText et)
		{
			this.et = et;
		}

		@Override
		public void onTextChanged(CharSequence text, int start, int before,
				int count)
		{
			// Clearing the field is allowed and does not change the saved amount.
			if (TextUtils.isEmpty(text))
				return;
			if(pat.matcher(text.toString()).find())
			{
				amount = text.toString();
			}else{
				if("0.00".equals(text.toString()))
				{
					et.setText("0.0");
					et.setSelection(3);
				}else{
					et.setText(amount);
					et.setSelection(amount.length());
				}
			}
		}

		@Override
		public void afterTextChanged(Editable editable)
		{

		}

		@Override
		public void beforeTextChanged(CharSequence text, int start, int count,
				int after)
		{

		}
	}
	/**
	 * Starts a location request only when needLocate finds the saved fix missing or stale.
	 */
	private void beginLoc()
	{
		if (needLocate())
			locate();
	}

	/**
	 * Creates the shared client on first use, replaces this screen's old listener with a new one,
	 * and starts a high-accuracy gcj02 request without an address. The listener stops the client
	 * after its first result. Any exception from the SDK is logged and ignored.
	 */
	private void locate()
	{
		try
		{
			if (AppContext.locClient == null)
				AppContext.locClient = new LocationClient(AppContext.appContext);
			if (AppContext.locClient != null)
			{
				// A new listener is registered on every call, replacing this screen's previous one.
				if (locListener != null)
					AppContext.locClient.unRegisterLocationListener(locListener);
				locListener = new BDLocationListener()
						{
							@Override
							public void onReceiveLocation(BDLocation bdLocation)
							{
								// A fix with a zero latitude or longitude counts as no fix; the
								// saved time is cleared so the next consume tries again.
								if (bdLocation.getLatitude() != 0
										&& bdLocation.getLongitude() != 0)
								{
									// Five decimals per coordinate after a "T" prefix, e.g.
									// 31.2304, 121.4737 becomes "T31.23040|121.47370".
									String loc = "T" + String.format("%.5f",
											bdLocation.getLatitude()) + "|"
											+ String.format("%.5f",
													bdLocation.getLongitude());
									MeA.i("## latitude,lontitude: "
											+ loc);
									AppContext.setLocateData(
											ConsumeScreenVip.this, loc);
									AppContext.setLastLocateTime(ConsumeScreenVip.this);
								} else
								{
									AppContext.clearLastLocateTime(ConsumeScreenVip.this);
									AppContext.setLocateData(
											ConsumeScreenVip.this, "");
								}
								if (AppContext.locClient != null
										&& AppContext.locClient.isStarted())
								{
									MeA.i("## locClient.stop..");
									AppContext.locClient.stop();
								}
							}
						};
				AppContext.locClient.registerLocationListener(locListener);
				LocationClientOption option = new LocationClientOption();
				option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy); // 设置定位模式
				option.setCoorType("gcj02");
				option.setScanSpan(1);// 设置发起定位请求的间隔时间
				option.setIsNeedAddress(false);
				AppContext.locClient.setLocOption(option);
				AppContext.locClient.start();
			}
		} catch (Exception e)
		{
			MeA.e("## locate SDK err", e);
		}
	}

	/**
	 * Decides from the last saved locate time whether a new location fix is due.
	 */
	private boolean needLocate()
	{
		//计算上次发送的时间
		String lastTime = AppContext.getLastLocateTime();
		MeA.i("## loc lastTime:"+lastTime);
		// An empty saved time means no fix has been stored, or the last one failed, so locating is
		// needed.
		if("".equals(lastTime))
		{
			MeA.i("## no send time saved! locating..");
			return true;
		}else{
			//相差超过30分钟
			try 
			{
				SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				Date dtLast = sf.parse(lastTime);
				Date nowTime = new Date();
				// Whole minutes, rounded down: last 10:00:00 and now 10:29:59 gives 29, so no
				// locating; 10:30:00 gives 30 and starts it.
				long diffMin = (nowTime.getTime()-dtLast.getTime())/(1000*60);
				if(diffMin>=30)
				{
					MeA.i("## minutes >= 30! locating..");
					return true;
				}else{
					MeA.i("## minutes < 30! ignore..");
					return false;
				}
			} catch (ParseException e) 
			{
				MeA.e("calcute locate time err", e);
				// A saved time that cannot be parsed is treated as recent, so no locating is
				// started.
				return false;
			}
		}
	}
}
