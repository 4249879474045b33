/*
 * Lists the card-reader tool functions and routes each tap to the matching screen.
 * makeFunctionList builds the rows. Initialization is always listed, device binding only when
 * AppContext reports no bound device, and device switching only when the user's comma-separated
 * device-type string holds more than one entry. OnItemListClickListener reads businessType from
 * the row's view holder; for initialization and key loading it picks an activity by the current
 * device type from AppContext. beginRaiseLimit posts operator code, login key and device id on a
 * background thread, and its handler passes the server's reply to processRaiseLimitReturn, which
 * opens a raise-limit screen or shows a toast.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.adptr.ishua.TitleAdapter;
import com.rennemex.merchantedition.kdbib.mobile.bbpos.InitializationBBPOS_BT;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.UploadTool;
import com.rennemex.merchantedition.kdbib.mobile.qpos.QPInitializationQpos;
import com.rennemex.merchantedition.kdbib.mobile.ui.dralero.InitializationDralero;
import com.rennemex.merchantedition.kdbib.mobile.ui.dralero.KeyTestDralero;
import com.rennemex.merchantedition.kdbib.mobile.ui.dl.InitializationDL;
import com.rennemex.merchantedition.kdbib.mobile.ui.ic.InitializationIC;
import com.rennemex.merchantedition.kdbib.mobile.ui.landi.InitializationLandi;
import com.rennemex.merchantedition.kdbib.mobile.ui.landi.KeyTestLandi;
import com.rennemex.merchantedition.kdbib.mobile.ui.mf.InitializationMF;
import com.rennemex.merchantedition.kdbib.mobile.ui.n38.InitializationN38;
import com.rennemex.merchantedition.kdbib.mobile.ui.newland.InitializationNewLand;
import com.rennemex.merchantedition.kdbib.mobile.ui.newland.KeyTestNewLand;
import com.rennemex.merchantedition.kdbib.mobile.ui.ty.InitializationTy;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.TitleItemInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 刷刷功能
 */
public class IshuaFunc extends Activity implements View.OnClickListener {
	private ListView mListView = null;
	private TitleAdapter adapter;
	/**
	 * The what codes used for background replies to the handler.
	 */
	private final static int RAISE_LIMIT_SEARCH_SUCCESS = 1;
	private final static int RAISE_LIMIT_SEARCH_FAILED = 2;
	private final static int NET_CONN_FAILED = 3;

	/**
	 * Created on the thread that builds the activity, so results from the posting thread are
	 * handled there. Every message closes the progress dialog first, and the success message
	 * carries the raw reply string in msg.obj.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			MeTools.closeDialog();
			switch (msg.what) {
			case RAISE_LIMIT_SEARCH_SUCCESS:

				processRaiseLimitReturn((String) msg.obj);

				break;
			case RAISE_LIMIT_SEARCH_FAILED:
				MeTools.showToast(IshuaFunc.this, getString(R.string.error_final_server));
				break;
			case NET_CONN_FAILED:
				MeTools.showToast(IshuaFunc.this, getString(R.string.error_net));
				break;

			}
		};

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_ishua_layout);

		TextView header_title = (TextView) findViewById(R.id.main_head_title);
		header_title.setText(R.string.tool_title_my_ishua);

		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		mListView = (ListView) findViewById(R.id.list1);
		mListView.setOnItemClickListener(new OnItemListClickListener());

		adapter = new TitleAdapter(this);
		adapter.setShowData(makeFunctionList());
		mListView.setAdapter(adapter);

	}

	/**
	 * 返回 IShua功能列表
	 */
	public List<TitleItemInfo> makeFunctionList() {
		List<TitleItemInfo> list = new ArrayList<TitleItemInfo>();

		TitleItemInfo initFunc = new TitleItemInfo(3, 1);
		initFunc.drawableLeftId = R.drawable.initialization;

		TitleItemInfo bindFunc = null;
		// The binding row is added only while no device is bound.
		if (AppContext.isDeviceIsBind() == false) { // 是否需要显示绑定设备
			bindFunc = new TitleItemInfo(7, 2);
			bindFunc.drawableLeftId = R.drawable.bind_device_drawable;
		}

		TitleItemInfo switchFunc = new TitleItemInfo(10, 5);
		switchFunc.drawableLeftId = R.drawable.switch_pos;

		list.add(initFunc);
		if (bindFunc != null) {
			list.add(bindFunc);
		}

		// Example: "M35,ME30" splits into 2 entries, so the switch row is added. A single type
		// such as "M35", or an empty string, splits into 1 entry and the row is left out.
		if (AppContext.getUserDevizeType().split(",").length > 1) {
			list.add(switchFunc);
		}
		return list;
	}

	public void beginRaiseLimit() {

		// Without a network only a toast is shown and nothing is posted.
		if (!MeTools.isNetAvail(this)) {
			MeTools.toastNoNetWork(this);
		} else {
			MeTools.showDialog(this);
			new Thread() {
				@Override
				public void run() {
					final UploadTool uploadTool = new UploadTool(MeA.LEFU_MES_NEW + "rlc/as", "android");
					Map<String, String> paramMap = new HashMap<String, String>();
					paramMap.put("operatorCode", AppContext.getOperatorCode());
					paramMap.put("loginKey", AppContext.getLoginKey());
					paramMap.put("phoneMAC", AppContext.getDevUniqueID());
					uploadTool.putParams(paramMap);

					UploadTool.ResponseBody result = uploadTool.post();
					// Success needs HTTP 200 and a non-null body that does not contain "html". A
					// 504 is reported as a network failure, and any other status is reported as a
					// server error.
					if (200 == result.responseCode) {
						if (result.responseMsg == null) {
							handler.sendEmptyMessage(RAISE_LIMIT_SEARCH_FAILED);
						} else {
							if (result.responseMsg.contains("html")) {// 返回 html 视为服务器错误
								MeA.e("beginRaiseLimit, error,return :" + result.responseMsg);
								handler.sendEmptyMessage(RAISE_LIMIT_SEARCH_FAILED);
							} else {
								MeA.i("beginRaiseLimit, return :" + result.responseMsg);
								Message msg = new Message();
								msg.what = RAISE_LIMIT_SEARCH_SUCCESS;
								msg.obj = result.responseMsg;
								// The reply body is handed over unparsed; processRaiseLimitReturn
								// interprets it on the handler's thread.
								handler.sendMessage(msg);
							}
						}

					} else if (504 == result.responseCode) {
						handler.sendEmptyMessage(NET_CONN_FAILED);
					} else {
						handler.sendEmptyMessage(RAISE_LIMIT_SEARCH_FAILED);
					}

				}
			}.start();
		}
	}

	/**
	 * Maps the raw reply string to a screen or a toast. "00" and "01" open RaiseLimitResult with
	 * progress 201 and 200, and "03" opens RaiseLimitRequest with step 100.
	 */
	private void processRaiseLimitReturn(String returnCode) {
		if ("00".equals(returnCode)) {// 有申请单
			Intent intent = new Intent(this, RaiseLimitResult.class);
			intent.putExtra("progress", 201);
			startActivity(intent);

		} else if ("01".equals(returnCode)) // 审核通过
		{
			Intent intent = new Intent(this, RaiseLimitResult.class);
			intent.putExtra("progress", 200);
			startActivity(intent);

		} else if (returnCode != null && returnCode.contains("02"))// "02"
																	// /*审核失败*/
		{
			// Any reply that contains "02" and is not exactly "00" or "01" lands here. Example:
			// "02:xyz" splits into ["02","xyz"], so "xyz" is passed as reason with step 101. A
			// bare "02" has no second part and only shows the server-error toast.
			Intent intent = new Intent(this, RaiseLimitRequest.class);
			String[] splits = returnCode.split(":");
			if (splits != null && splits.length > 1) {
				intent.putExtra("whichStep", 101);
				intent.putExtra("reason", splits[1]);
				startActivity(intent);
			} else {
				MeTools.showToast(this, getString(R.string.error_final_server));
			}

		} else if ("03".equals(returnCode))// "03" 没有申请单
		{
			Intent intent = new Intent(this, RaiseLimitRequest.class);
			intent.putExtra("whichStep", 100);
			startActivity(intent);

		} else if ("E0".equals(returnCode))// "E0": 手机的MAC地址 和用户登录的手机不同
		{
			MeTools.showToast(this, getString(R.string.error_phone_mac));

		} else if ("E2".equals(returnCode))// "E2":凭条信息不全
		{
			MeTools.showToast(this, getString(R.string.raise_limit_not_complete));

		} else {
			// Any other reply, including null, is logged and shown as a server error.
			MeA.e("process returnCode error:" + returnCode);
			MeTools.showToast(this, getString(R.string.error_final_server));
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// For N38 devices the check dialog is switched on while this screen is in front and
		// switched off again in onPause.
		if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
			AppContext.isMeEnableCheckDialog(true, this);
		}
	}

	@Override
	protected void onPause() {
		// Closes any open progress dialog before the activity pauses.
		MeTools.closeDialog();
		super.onPause();
		if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
			AppContext.isMeEnableCheckDialog(false, this);
		}
	}

	class OnItemListClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
			// Assumes every row view's tag is a TitleAdapter.ViewHolder; its businessType selects
			// the action.
			TitleAdapter.ViewHolder holder = (TitleAdapter.ViewHolder) view.getTag();
			int key = holder.businessType;

			switch (key) {
			case 1: {// 设备初始化
				// The dialog is shown and then closed at the end of this case around the dispatch.
				// An unbound device only gets a tip.
				MeTools.showDialog(IshuaFunc.this);
				if (AppContext.isDeviceIsBind() == false) {// 需要绑定设备才能操作

					MeTools.showToast(IshuaFunc.this, getString(R.string.bind_one_device_tip));
				} else {
					MeA.e("AppContext.getCurrDevizeType()---------->" + AppContext.getMeCurrDevizeType());

					if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38)
					{
						// N38 also needs AppContext.posExist, otherwise a connect tip is shown.
						// The other listed types open their initialization screen directly, and a
						// type not listed starts nothing.
						if (AppContext.posExist)
							startActivity(new Intent(IshuaFunc.this, InitializationN38.class));
						else
							MeTools.showToast(IshuaFunc.this, getString(R.string.connect_device_tips));
					} else if ((AppContext.getMeCurrDevizeType() == MeDevizeType.M35) || (AppContext.getMeCurrDevizeType() == MeDevizeType.LD18))
					{
						startActivity(new Intent(IshuaFunc.this, InitializationLandi.class));
					} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821)
					{
						startActivity(new Intent(IshuaFunc.this, InitializationDralero.class));
					} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30)
					{
						startActivity(new Intent(IshuaFunc.this, InitializationNewLand.class));
					} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M188)
						startActivity(new Intent(IshuaFunc.this, InitializationBBPOS_BT.class));
					else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY)
						startActivity(new Intent(IshuaFunc.this, InitializationTy.class));
					else if (AppContext.getMeCurrDevizeType() == MeDevizeType.MF)
						startActivity(new Intent(IshuaFunc.this, InitializationMF.class));
					else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos)
						startActivity(new Intent(IshuaFunc.this, QPInitializationQpos.class));
					else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC)
						startActivity(new Intent(IshuaFunc.this, InitializationIC.class));
					else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL)
						startActivity(new Intent(IshuaFunc.this, InitializationDL.class));
				}
				MeTools.closeDialog();
			}
				break;
			case 2: {// 绑定设备
				startActivity(new Intent(IshuaFunc.this, BindDevice.class));
				// Binding also finishes this activity after starting BindDevice.
				IshuaFunc.this.finish();
			}
				break;
			case 4: {// 秘钥灌装
				// Key loading has a screen only for M35 or LD18, C821 and ME30; for any other type
				// the tap does nothing.
				if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35 || (AppContext.getMeCurrDevizeType() == MeDevizeType.LD18))
				{
					startActivity(new Intent(IshuaFunc.this, KeyTestLandi.class));
				} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {
					startActivity(new Intent(IshuaFunc.this, KeyTestDralero.class));
				} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
					startActivity(new Intent(IshuaFunc.this, KeyTestNewLand.class));
				}

			}
				break;
			case 5: {
				String s = AppContext.getUserDevizeType();
				MeA.i("商户下的机器devTypes----------->" + s);
				String[] strs = s.split(",");
				Intent intent = new Intent(IshuaFunc.this, ChoseDevice.class);
				// The split types are passed as a CharSequence array extra under "deviceTypes";
				// the cast works because Java arrays are covariant.
				intent.putExtra("deviceTypes", (CharSequence[]) strs);
				startActivity(intent);

			}
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Only the header back button is handled here, and it simply finishes this screen.
		int key = v.getId();
		switch (key) {
		case R.id.main_head_back: {
			finish();
		}
			break;
		}
	}

}
