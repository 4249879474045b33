/*
 * Presenter that saves a new gesture password. setGesture joins the drawn point codes into a
 * string, sends it to the server on a background thread, and the handler reports the outcome. On
 * success the view is told at once. One second later the gesture is stored locally and the
 * navigation screen replaces the current one. On failure the pattern is cleared and the view's
 * mismatch limit is set to 5.
 */
package com.rennemex.merchantedition.kdbib.mobile.widget;

import com.rennemex.kdbib.mobile.widget.UserModel;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.ui.MeUINavi;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;

import java.util.List;

public class PstGestureSet extends BasePersenter {
	private IGestureSetView mGestureSetView;

	private UserModel mUserModel;

	/**
	 * The joined code string built by setGesture. The worker thread and both success cases read
	 * it.
	 */
	private StringBuffer gesture;

	private static final int REQ_SUCCESS = 100;
	private static final int REQ_FIALED = -100;
	private static final int REQ_SUCCESS2 = 200;

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			isSending = false;
			MeTools.closeDialog();
			switch (msg.what) {
			case REQ_SUCCESS:
				mGestureSetView.setHandSuccess(gesture.toString());
				Message msg2 = Message.obtain();
				msg2.what = REQ_SUCCESS2;
				// The delayed step goes through the handler field, so destroy within that second
				// removes it and the screen switch never happens.
				handler.sendMessageDelayed(msg2, 1000);
				break;

			case REQ_FIALED:
				MeTools.showToast(mGestureSetView, mGestureSetView.getString(R.string.error_request,
						((Exception) msg.obj).getMessage()));
				mGestureSetView.getGlv().clearAnswer();
				mGestureSetView.getGlv().setUnMatchExceedBoundary(5);
				break;

			// Sent by the REQ_SUCCESS branch one second later.
			case REQ_SUCCESS2:
				AppContext.setGesture(mGestureSetView, gesture.toString());
				AppConfig2.logError("PstGestureSet====isLoginStatus+"
						+ AppContext.isLoginStatus());
				Intent intent = new Intent(mGestureSetView, MeUINavi.class);
				mGestureSetView.startActivity(intent);
				mGestureSetView.finish();
				break;
			}
		};
	};

	public PstGestureSet(IGestureSetView gestureSetView) {
		mGestureSetView = gestureSetView;
		mUserModel = new UserModel(mGestureSetView);
	}

	public void setGesture(List<Integer> pwdList) {
		if (isSending)
			return;

		isSending = true;
		MeTools.showDialog(mGestureSetView);
		gesture = new StringBuffer();
		// Null codes are skipped and the rest are joined with no separator, e.g. [1, 4, null, 7]
		// gives "147".
		for (Integer code : pwdList) {
			if (code != null) {
				gesture.append(code);
			}
		}

		new Thread() {
			public void run() {
				try {
					AppConfig2.logError("设置密码到服务器：");
					mUserModel.setGesture("Y", "N", gesture.toString());
					UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, REQ_FIALED, e);
				}
			};
		}.start();
	}

	public void reset() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mGestureSetView.getGlv().reset();
			}
		}, 500L);
	}

	@Override
	public void destroy() {
		handler.removeCallbacksAndMessages(null);
		handler = null;
	}

}
