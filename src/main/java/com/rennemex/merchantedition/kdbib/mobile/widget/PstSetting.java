package com.rennemex.merchantedition.kdbib.mobile.widget;

import com.rennemex.kdbib.mobile.widget.UserModel;
import android.os.Handler;
import android.os.Message;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;

public class PstSetting extends BasePersenter {

	private UserModel mUserModel;
	private ISettingsView mSettingView;

	private static final int REQ_SUCCESS = 100;
	private static final int REQ_SUCCESS2 = 200;
	private static final int REQ_FIALED = -100;
	private static final int REQ_SUCCESS3 = 300;
	
	private String flag;

	/**
	 * Every result closes the dialog and clears the busy flag; REQ_SUCCESS2 also saves the flag
	 * locally, and a failure is shown with its reason.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			isSending = false;
			MeTools.closeDialog();
			switch (msg.what) {
			case REQ_SUCCESS:
				mSettingView.checkPwdSuccess();
				break;
			// Only this case stores the flag with AppContext.
			case REQ_SUCCESS2:
				isSending = false;
				MeTools.closeDialog();
				AppContext.setIsGesture(mSettingView, flag);
				break;
			case REQ_FIALED:
				MeTools.showToast(mSettingView, mSettingView.getString(R.string.error_request,
						((Exception) msg.obj).getMessage()));
				break;
			}
		};
	};

	public PstSetting(ISettingsView settingsview) {
		mSettingView = settingsview;
		mUserModel = new UserModel(mSettingView);
	}

	public void passwdCheck(String pwd) {
		if (isSending)
			return;

		isSending = true;
		MeTools.showDialog(mSettingView);
		final String pwd2 = pwd;
		new Thread() {
			public void run() {
				try {
					mUserModel.passwordCheck(pwd2);
					UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, REQ_FIALED, e);
				}
			};
		}.start();

	}

	/**
	 * One request at a time; a call made while one is in flight is ignored.
	 */
	public void setGesture(final String flag) {
		if (isSending)
			return;

		isSending = true;
		MeTools.showDialog(mSettingView);

		new Thread() {
			public void run() {
				try {
					mUserModel.setGesture(flag, "", "");
					// Stored only after the server call returns, so a failed call keeps the old
					// value.
					PstSetting.this.flag = flag;
					// This sends REQ_SUCCESS, so the view gets checkPwdSuccess and the flag is not
					// saved through REQ_SUCCESS2.
					UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, REQ_FIALED, e);
				}
			};
		}.start();

	}

	@Override
	public void destroy() {
		// The model is dropped first, so a worker thread still running may find it null.
		mUserModel = null;
		handler.removeCallbacksAndMessages(null);
		handler = null;

	}
}
