/*
 * Shows a receipt signature image for the order number passed in the launching intent. onCreate
 * checks the network, shows a progress dialog and starts a thread that builds a RequestGetSignBean
 * from AppContext credentials and hands it to SendMsgThread. That thread looks in FileCache by
 * order number first, and calls BusinessGetSignImpl only when nothing is cached; it then decodes
 * the returned bytes and caches the bitmap. Results reach the screen through handler messages,
 * which close the dialog and either show the bitmap or leave for MeOrderScreen. The bitmap field
 * is written on the worker thread and read in handleMessage.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestGetSignBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseGetSignBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessGetSignImpl;
import com.rennemex.merchantedition.kdbib.mobile.utils.FileCache;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.widget.ZoomableImageView;

/**
 * 小票签字图片查询（从服务器获取）
 */
public class GetSignPic extends Activity {
	private TextView header_title;//标题
	private ZoomableImageView signpic;//签字的图片
	private String orderNo;//订单号
	/**
	 * Set to false just before FileCache is constructed, which is its only use here.
	 */
	private boolean isSave;
	/**
	 * Filled by SendMsgThread from the cache or from the decoded response, and shown by the
	 * handler on success. It can stay null when decoding fails.
	 */
	private Bitmap bitmap;
	RequestGetSignBean requestGetSignBean = null;
	private static final int GETSIGN_RETURN_SUCCESS = 1;
	private static final int GETSIGN_RETURN_FAILED = -1;

	/**
	 * Bound to the looper of the thread that creates the activity, so image updates run there and
	 * not on SendMsgThread. Every message closes the progress dialog first.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			MeTools.closeDialog();
			switch (msg.what) {
			case GETSIGN_RETURN_SUCCESS:
				signpic.setEnabled(true);
				signpic.setImageBitmap(bitmap);
				break;
			case GETSIGN_RETURN_FAILED:
				signpic.setEnabled(false);
				back();
				break;
			}

		}

	};

	/**
	 * Always opens MeOrderScreen and then finishes, so the header button, the back key and failed
	 * requests all end on the same screen.
	 */
	private void back() {
		startActivity(new Intent(GetSignPic.this, MeOrderScreen.class));
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_getsign_layout);
		header_title = (TextView) findViewById(R.id.main_head_title);
		header_title.setText(getString(R.string.getsign));
		signpic = (ZoomableImageView) findViewById(R.id.signpic);
		// Stays disabled until an image has been received.
		signpic.setEnabled(false);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		ImageView back = ((ImageView) findViewById(R.id.main_head_back));
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {

			// finish this activity
			@Override
			public void onClick(View v) {
				back();
			}
		});

		orderNo = this.getIntent().getStringExtra("orderNo");

		// Without a network only a toast is shown. With a network but no orderNo extra, nothing is
		// requested and the image stays empty.
		if (MeTools.isNetAvail(this)) {
			if (orderNo != null) {
				MeTools.showDialog(this);
				new Thread() {
					@Override
					public void run() {
						try {
							requestTrxPurchase(orderNo);
						} catch (Exception e) {
							MeTools.closeDialog();
						}
					}
				}.start();
			}
		} else
			MeTools.toastNoNetWork(this);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed by returning true, so they do nothing on this screen.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Copies device id, login key, MAC key and operator code from AppContext into the request,
	 * adds the order number as data, then sends on a further thread.
	 */
	protected void requestTrxPurchase(String orderNo) {

		requestGetSignBean = new RequestGetSignBean();
		requestGetSignBean.field5 = AppContext.getDevUniqueID();
		requestGetSignBean.loginKey = AppContext.getLoginKey();
		requestGetSignBean.macKey = AppContext.getMacKey();
		requestGetSignBean.operatorCode = AppContext.getOperatorCode();
		requestGetSignBean.setData(orderNo);
		new SendMsgThread(requestGetSignBean, orderNo).start();

	}

	/**
	 * Decodes with the given options when they are present. It returns null for null bytes, and
	 * BitmapFactory also returns null for bytes it cannot decode.
	 */
	private Bitmap getPicFromBytes(byte[] bytes, BitmapFactory.Options opts) {
		if (bytes != null)
			if (opts != null)
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
			else
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		return null;
	}

	private class SendMsgThread extends Thread {
		private String orderNo;
		private RequestGetSignBean requestGetSignBean;

		public SendMsgThread(RequestGetSignBean requestGetSignBean, String orderNo) {
			this.requestGetSignBean = requestGetSignBean;
			this.orderNo = orderNo;
		}

		public void run() {
			String strRspCode = null;

			try {
				isSave = false;
				FileCache fileCache = new FileCache(isSave);
				// A cached image for this order skips the server call entirely.
				bitmap = fileCache.getImage(orderNo);
				if (bitmap == null) {
					BusinessGetSignImpl business = new BusinessGetSignImpl();
					ResponseGetSignBean responseSignBean = business.send(requestGetSignBean);
					strRspCode = responseSignBean.responseCode;
					MeA.i("get signPic resCode:" + strRspCode);

					if ("00".equals(strRspCode)) {
						MeA.i("get signPic data len:<" + responseSignBean.signpic.length + ",bytes>,ohh!!!!!!");
						BitmapFactory.Options o = new BitmapFactory.Options();
						bitmap = getPicFromBytes(responseSignBean.signpic, o);
						// The decoded bitmap is stored under the order number, so later views of
						// the same order are served from the cache.
						fileCache.saveBitmap(bitmap, orderNo);
					} else if ("10".equals(strRspCode) || "04".equals(strRspCode)) {// 交易超时
						MeTools.showToast(GetSignPic.this, GetSignPic.this.getString(R.string.getsign_timeout));
						// The failure message is delayed by 1000 ms, so the timeout toast stays up
						// for a second before back() runs.
						handler.sendEmptyMessageDelayed(GETSIGN_RETURN_FAILED, 1000);

					} else {
						MeTools.showToast(GetSignPic.this, GetSignPic.this.getString(R.string.getsign_error));
						handler.sendEmptyMessage(GETSIGN_RETURN_FAILED);
					}
				}
				handler.sendEmptyMessage(GETSIGN_RETURN_SUCCESS);

			} catch (Exception e) {
				// Catches any exception from the cache or the network call, including a null
				// response.
				MeA.e("get signPic err:", e);
				MeTools.closeDialog();
				MeTools.showToast(GetSignPic.this, GetSignPic.this.getString(R.string.getsign_error));

				handler.sendEmptyMessage(GETSIGN_RETURN_FAILED);
			}
		}
	}

	@Override
	protected void onPause() {
		// Dismisses the progress dialog so it does not stay on screen while the activity is
		// paused.
		MeTools.closeDialog();
		super.onPause();
	}

}
