/*
 * Presenter that checks a gesture password on a background thread and reports the result to the
 * lock view through a handler. passwdCheck uses the inherited isSending flag to drop calls while a
 * check is running, and the handler clears that flag on either result. reset clears the drawn
 * pattern after a delay. destroy removes pending messages and nulls the handler, so reset must not
 * be called after destroy.
 */
package com.rennemex.merchantedition.kdbib.mobile.widget;

import com.rennemex.kdbib.mobile.widget.UserModel;
import android.os.Handler;
import android.os.Message;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;

public class PstGestureLock extends BasePersenter {
	private IGestureLockView mGestureLockView;

	private UserModel mUserModel;
	private static final int REQ_SUCCESS = 100;
	private static final int REQ_FIALED = -100;

	/**
	 * Runs on the thread that built the presenter; it clears the busy flag and dialog for every
	 * result. Success reaches the view, and a failure is shown with its reason.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			isSending = false;
			MeTools.closeDialog();
			if (msg.what == REQ_SUCCESS) {

				mGestureLockView.checkSuccess();
			} else if (msg.what == REQ_FIALED) {
				MeTools.showToast(mGestureLockView, mGestureLockView.getString(R.string.error_request,
						((Exception) msg.obj).getMessage()));
			}
		}
	};

	public PstGestureLock(IGestureLockView gestureLockView) {
		mGestureLockView = gestureLockView;
		mUserModel = new UserModel(mGestureLockView);
	}

	public void passwdCheck(String pwd) {
		if (isSending)
			return;
		isSending = true;
		final String pwd2 = pwd;
		new Thread() {
			public void run() {
				try {
					AppConfig2.logError("检查手势密码是否正确：");
					mUserModel.passwordCheck(pwd2);
					// Success is sent only if passwordCheck returns without throwing. Any
					// exception becomes the failure message, with the exception in obj for the
					// toast text.
					UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, REQ_FIALED, e);
				}
			};
		}.start();
	}

	public void reset() {
		// This posts to the same handler, so destroy also cancels a pending reset. The pattern is
		// cleared 500 ms later on the handler's thread.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mGestureLockView.getGlvView().reset();
			}
		}, 500L);
	}

	@Override
	public void destroy() {
		handler.removeCallbacksAndMessages(null);
		handler = null;
	}

}
