/*
 * Lets the user pick a gallery image, runs it through RecogService recognition and hands the
 * outcome back to the caller as extras on this activity's own intent. onCreate opens the picker
 * with request code 9. onActivityResult turns the picked URI into a path, sets static flags on
 * RecogService and binds to it. The connection callback builds the parameters, makes one
 * synchronous getRecogResult call, then unbinds and, unless the call throws, finishes. selectPath
 * is written before binding and read in the callback, so the path must be resolved before
 * bindService.
 */
package com.jf.bankCard_sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.jf.bankcard.camera.Devcode;
import com.jf.ocr.sdk.R;
import com.jf.passport.sdk.utils.SharedPreferencesHelper;

import dalbelia.idcard.android.RecogParameterMessage;
import dalbelia.idcard.android.RecogService;
import dalbelia.idcard.android.ResultMessage;

public class JFChooseIdCard extends Activity {

	/**
	 * Path of the picked image, passed as lpFileName; null when getPath cannot resolve the URI.
	 */
	private String selectPath = "";
	public RecogService.recogBinder recogBinder;
	/**
	 * Used as the main ID only when the stored "nMainId" preference is 3000.
	 */
	private int nMainId = 2;
	/**
	 * Built up as "name:value," pairs; it starts empty and is only ever appended to.
	 */
	private String recogResultString = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		try {
			// Request code 9 is the one onActivityResult acts on; if starting the chooser throws,
			// a toast is shown and the activity is not finished.
			startActivityForResult(Intent.createChooser(intent, "请选择一张图片"), 9);
		} catch (Exception e) {
			Toast.makeText(this, "请安装文件管理器", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("ocr", "====requestCode====" + requestCode);
		Log.e("ocr", "==resultCode======" + resultCode);
		Log.e("ocr", "==data======" + data);

		// Only an OK result for request 9 continues; cancelling finishes without setting a result,
		// and any other result code leaves the activity open.
		if (resultCode == RESULT_OK) {
			if (requestCode == 9) {
				Uri selectPictureUri = data.getData();
				selectPath = getPath(getApplicationContext(), selectPictureUri);
				// These static fields are set before bindService so they are already in place when
				// the binder is obtained.
				RecogService.nMainID = 2;
				RecogService.isRecogByPath = true;
				Intent recogIntent = new Intent(this, RecogService.class);
				bindService(recogIntent, recogConn, Context.BIND_AUTO_CREATE);
			}

		} else if (resultCode == RESULT_CANCELED) {
			finish();
		}
	}

	/**
	 * All recognition work runs inside onServiceConnected; casting the IBinder to
	 * RecogService.recogBinder only works when the service runs in this process.
	 */
	public ServiceConnection recogConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			recogBinder = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			recogBinder = (RecogService.recogBinder) service;
			RecogParameterMessage recogParameterMessage = new RecogParameterMessage();
			recogParameterMessage.nTypeLoadImageToMemory = 0;
			recogParameterMessage.nMainID = SharedPreferencesHelper.getInt(getApplicationContext(), "nMainId", 2);
			recogParameterMessage.nSubID = null;
			recogParameterMessage.GetSubID = true;
			recogParameterMessage.GetVersionInfo = true;

			recogParameterMessage.logo = "";
			recogParameterMessage.userdata = "";
			recogParameterMessage.sn = "";
			recogParameterMessage.authfile = "";
			recogParameterMessage.isCut = true;
			recogParameterMessage.triggertype = 0;
			recogParameterMessage.devcode = Devcode.devCode;

			recogParameterMessage.nProcessType = 7;
			recogParameterMessage.nSetType = 1;
			recogParameterMessage.lpFileName = selectPath;

			recogParameterMessage.isSaveCut = false;
			// A preference of 2 turns on automatic classification restricted to ID cards; 3000 is
			// replaced by nMainId, so 2 is sent without auto-classify; any other value is sent as
			// read.
			if (SharedPreferencesHelper.getInt(getApplicationContext(), "nMainId", 2) == 2) {
				recogParameterMessage.isAutoClassify = true;
				recogParameterMessage.isOnlyClassIDCard = true;
			} else if (SharedPreferencesHelper.getInt(getApplicationContext(), "nMainId", 2)
					== 3000) {
				recogParameterMessage.nMainID = nMainId;
			}
			try {

				ResultMessage resultMessage = recogBinder
						.getRecogResult(recogParameterMessage);

				// Success needs authority, init and image-load codes all 0 and a positive
				// recognition code; codes 0,0,0,2 take this branch, while 0,0,0,0 falls through to
				// the error branch and reports exception6 followed by 0.
				if (0 == resultMessage.ReturnAuthority
						&& 0 == resultMessage.ReturnInitIDCard
						&& 0 == resultMessage.ReturnLoadImageToMemory
						&& 0 < resultMessage.ReturnRecogIDCard) {
					String[] GetFieldName = resultMessage.GetFieldName;
					String[] GetRecogResult = resultMessage.GetRecogResult;

					// Index 0 is skipped and null results are left out; each kept field adds
					// "name:value,", so the text ends with a comma, and GetRecogResult must be at
					// least as long as GetFieldName.
					for (int i = 1; i < GetFieldName.length; i++) {
						if (GetRecogResult[i] != null) {
							if (!recogResultString.equals(""))
								recogResultString = recogResultString
										+ GetFieldName[i] + ":"
										+ GetRecogResult[i] + ",";
							else
								recogResultString = GetFieldName[i] + ":"
										+ GetRecogResult[i] + ",";

						}
					}


					// Extras go on the intent that started this activity, which is handed back as
					// the result; typeflag is always 1 here.
					Intent intent = getIntent();

					intent.putExtra("recogResult", recogResultString);
					intent.putExtra("imagepath", selectPath);
					intent.putExtra("typeflag", 1);
					Log.e("ocr", selectPath);
					setResult(Activity.RESULT_OK, intent);

					finish();

				} else {
					String strRecogResult = "";
					// Stages are checked in the same order as the success test, so the first
					// failing code picks the message; authority -100000, load codes 3 and 1, and
					// recognition code -6 each get their own string.
					if (resultMessage.ReturnAuthority == -100000) {
						strRecogResult = getString(R.string.exception)
								+ resultMessage.ReturnAuthority;
					} else if (resultMessage.ReturnAuthority != 0) {
						strRecogResult = getString(R.string.exception1)
								+ resultMessage.ReturnAuthority;
					} else if (resultMessage.ReturnInitIDCard != 0) {
						strRecogResult = getString(R.string.exception2)
								+ resultMessage.ReturnInitIDCard;
					} else if (resultMessage.ReturnLoadImageToMemory != 0) {
						if (resultMessage.ReturnLoadImageToMemory == 3) {
							strRecogResult = getString(R.string.exception3)
									+ resultMessage.ReturnLoadImageToMemory;
						} else if (resultMessage.ReturnLoadImageToMemory == 1) {
							strRecogResult = getString(R.string.exception4)
									+ resultMessage.ReturnLoadImageToMemory;
						} else {
							strRecogResult = getString(R.string.exception5)
									+ resultMessage.ReturnLoadImageToMemory;

						}
					} else if (resultMessage.ReturnRecogIDCard <= 0) {
						if (resultMessage.ReturnRecogIDCard == -6) {
							strRecogResult = getString(R.string.exception9);
						} else {
							strRecogResult = getString(R.string.exception6)
									+ resultMessage.ReturnRecogIDCard;
						}
					}

					// Errors are also returned with RESULT_OK, so callers tell them apart from
					// success by the "error" extra instead of "recogResult".
					Intent intent = getIntent();

					intent.putExtra("error", strRecogResult);
					setResult(Activity.RESULT_OK, intent);

					finish();
				}

			} catch (Exception e) {
				// A thrown call shows a toast but sets no result and does not finish.
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), getString(R.string.recognized_failed),
						Toast.LENGTH_SHORT).show();
			} finally {
				// Unbinds after every attempt, because the single call is the only use of the
				// connection.
				if (null != recogBinder) {
					unbindService(recogConn);
				}
			}
		}

	};

	/**
	 * Content URIs are resolved through the MediaStore DATA column of the first row, and file URIs
	 * return their path. Any other scheme, an empty cursor or a failed query returns null.
	 */
	public static String getPath(final Context context, final Uri uri) {


		if ("content".equalsIgnoreCase(uri.getScheme())) {
			try {
				Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

				if (cursor.moveToFirst()) {
					return cursor.getString(column_index);
				}
			} catch (Exception e) {
				return null;
			}

		}
		else if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}

		return null;
	}

}
