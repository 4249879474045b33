/*
 * Offers an app update, then downloads, checks and installs the new APK. The intent extras
 * isForce, URL and appMD5 choose the mode and the source. In forced mode the second button exits
 * the whole app; in optional mode it closes this screen with result code 2. A background thread
 * downloads the file and posts progress to mHandler on the UI thread, which enables the install
 * button at 100 percent. Before installing, the file must exist, carry this app's package name and
 * match appMD5; any failed check deletes the file and closes the screen.
 */
package com.rennemex.kdbib.mobile.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppConfig;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.AppManager;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.utils.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UIAppUpdate extends BasicActivity implements View.OnClickListener {
	/**
	 * Message code for progress updates; mHandler handles only this code.
	 */
	private static final int DOWN_UPDATE = 1;

	/**
	 * 下载apk链接
	 */
	private String URL = null;
	/**
	 * 更新apk md5 签名
	 */
	private String appMD5 = null;

	/**
	 * android 版本
	 */
	private double version;

	/**
	 * 安装包是否强制更新
	 */
	private boolean isForce = false;

	/**
	 * 是否用户操作过客户端
	 */
	private boolean userTouched;

	/**
	 * layout show Choice Button for update
	 */
	private LinearLayout choseLayout;

	/**
	 * true then Download layout is shown
	 */
	private boolean isDnldLayout = false;

	/**
	 * layout show Download for update
	 */
	private LinearLayout dnldLayout;

	private ProgressBar progressbar;
	/**
	 * TextView showing file real time received from network
	 */
	private TextView fileSize;

	/**
	 * 升级提示语句
	 */
	private TextView updateTips;

	/** 安装升级软件 */
	private Button update_btn;

	/** 强制升级/取消升级 */
	private Button cancelBtn;
	/** 不升级/退出系统 退出登录 */
	private Button nextOrExitBtn;

	private Button installBtn;

	private TextView percentage;

	/**
	 * 是否中断下载
	 */
	private boolean interceptFlag = false;

	/**
	 * Returns whether an APK exists at apkPath and shows a notice when it doesn't; onClick then
	 * shows its own notice as well.
	 */
	public boolean checkFile(String apkPath) {
		File file = new File(apkPath);

		if (file == null || file.exists() == false) {

			Tools.showNotify(this, "\u5b89\u88c5\u5305\u5df2\u88ab\u6076\u610f\u8f6f\u4ef6\u5220\u9664");
			return false;
		}

		return true;
	}

	/**
	 * Reads the archive's package info without installing it; the result is true only when the
	 * archive can be parsed and its package name equals this app's, so an unreadable or non-APK
	 * file gives false.
	 */
	public boolean checkPagakgeName(String apkPath) {

		boolean result = false;
		PackageManager pm = getPackageManager();
		PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath,
				PackageManager.GET_ACTIVITIES);
		if (packageInfo != null) {

			A.i("down load package name"
					+ packageInfo.packageName);
			A.i("local package name" + getPackageName());

			result = TextUtils.equals(getPackageName(),
					packageInfo.packageName);
		}

		return result;
	}

	/**
	 * 监听下载更新进度
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// arg1 carries the percentage and obj a "done/total" size text in megabytes; a missing
			// text shows as zero sizes.
			if (msg.what == DOWN_UPDATE) {
				// 设置文本框下载大小
				progressbar.setProgress(msg.arg1);
                String size = null;
                if (msg.obj == null) {
                    size = "0M/0M";
                } else {
                    size = (String) msg.obj;
                }
                fileSize.setText(size);
				// 设置下载百分比
				percentage.setText(msg.arg1 + "%");
				// Install is enabled only when 100 arrives, which the download thread sends when
				// the byte count reaches the declared length, or at end of stream when no length
				// was given.
				if (msg.arg1 == 100) {
					installBtn.setEnabled(true);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_update);

		// Stays true while this screen is shown and is cleared in onStop.
		AppContext.isCheckingUpdate = true;

		initViews();
		Bundle bundle = getIntent().getExtras();
		// The activity must be started with extras, since getExtras returns null otherwise and
		// this line would throw.
		isForce = bundle.getBoolean("isForce");
		URL = bundle.getString("URL");
		appMD5 = bundle.getString("appMD5");

		if (isForce) {
			userTouched = true;
			forceUpdate();
		} else {
			userTouched = false;
			optionalUpdate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes touches that no view handled and records that the user interacted.
		userTouched = true;
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	private void initViews() {

		// All four buttons share this activity as their click listener and are told apart by id in
		// onClick.
		choseLayout = (LinearLayout) this.findViewById(R.id.layout_choice_01);
		dnldLayout = (LinearLayout) this.findViewById(R.id.layout_dnld_01);

		updateTips = (TextView) this.findViewById(R.id.updateTips);

		nextOrExitBtn = (Button) this.findViewById(R.id.nextOrExit_btn);
		update_btn = (Button) this.findViewById(R.id.update_btn);
		cancelBtn = (Button) this.findViewById(R.id.cancel_btn_98);
		installBtn = (Button) this.findViewById(R.id.install_btn_75);

		nextOrExitBtn.setOnClickListener(this);
		update_btn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		installBtn.setOnClickListener(this);

		progressbar = (ProgressBar) this.findViewById(R.id.apk_dlnd_progress);
		fileSize = (TextView) this.findViewById(R.id.file_size);
		percentage = (TextView) this.findViewById(R.id.percentage);

	}

	private void forceUpdate() {
		A.i("\u5f3a\u5236\u66f4\u65b0\u3002\u3002\u3002\u3002\u3002\u3002\u3002");
		nextOrExitBtn.setText(R.string.app_update_btn_exit);
		updateTips.setText(R.string.app_update_force);
		updateTips.setTextColor(Color.RED);
	}

	private void optionalUpdate() {

		nextOrExitBtn.setText(R.string.app_update_btn_next);
		updateTips.setText(R.string.app_update_optional);
		updateTips.setTextColor(Color.BLACK);
	}

	/**
	 * 切换到开始下载更新按钮布局
	 */
	private void changeLayoutToDnldBtn() {
		// Marks the download phase so that the back key also removes the partial file.
		isDnldLayout = true;

		updateTips.setVisibility(View.GONE);
		View progressStatus = findViewById(R.id.layout_progress);
		progressStatus.setVisibility(View.VISIBLE);
		choseLayout.setVisibility(View.GONE);
		dnldLayout.setVisibility(View.VISIBLE);

	}

	/**
	 * 退出更新
	 * */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			userTouched = true;

			// deleteFile also sets interceptFlag, so a running download stops before its next
			// read.
			if (isDnldLayout) {
				deleteFile();
			}
			nextOrExit();

		} else {
			return super.onKeyDown(keyCode, keyEvent);
		}
		return true;
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		// Cancel stops the download and removes the file before leaving or exiting.
		case R.id.cancel_btn_98:

			deleteFile();
			nextOrExit();
			break;
		case R.id.nextOrExit_btn:
			nextOrExit();
			break;
		case R.id.update_btn:
			// Clears the first-start flag before the download phase begins.
			AppContext.setFirstStart(UIAppUpdate.this, false);
			changeLayoutToDnldBtn();
			download();
			break;
		case R.id.install_btn_75:
			// 校验升级包是否存在、包名及MD5

			if (!checkFile(AppConfig.SAVEFILENAME)) {

				Tools.showNotify(this, "\u5347\u7ea7\u5305\u88ab\u6076\u610f\u8f6f\u4ef6\u5220\u9664\uff0c\u8bf7\u91cd\u65b0\u5347\u7ea7\u4e0b\u8f7d\u5b89\u88c5");
				installBtn.setEnabled(false);
				finish();
				return;
			}

			// Rejects an APK whose package name differs from this app's and deletes it.
			if (!checkPagakgeName(AppConfig.SAVEFILENAME)) {

				Tools.showNotify(this, "\u5347\u7ea7\u5305\u88ab\u6076\u610f\u8f6f\u4ef6\u7be1\u6539\uff0c\u8bf7\u91cd\u65b0\u5347\u7ea7\u4e0b\u8f7d\u5b89\u88c5");

				File file = new File(AppConfig.SAVEFILENAME);
				if (file != null && file.exists()) {
					file.delete();
				}
				installBtn.setEnabled(false);
				finish();
				return;
			}
			
			// The hash is compared by exact string equality, so appMD5 must use the same text
			// format that Tools.getFileMd5 returns.
			try {
				String apkSig = Tools.getFileMd5(new File(
						AppConfig.SAVEFILENAME));

				A.i("down load apk sig" + apkSig);
				if (!TextUtils.equals(apkSig, appMD5)) {

					Tools.showNotify(this, "\u5347\u7ea7\u5305\u88ab\u6076\u610f\u8f6f\u4ef6\u7be1\u6539\uff0c\u8bf7\u91cd\u65b0\u5347\u7ea7\u4e0b\u8f7d\u5b89\u88c5");

					File file = new File(AppConfig.SAVEFILENAME);
					if (file != null && file.exists()) {
						file.delete();
					}
					installBtn.setEnabled(false);
					finish();
					return;
				}
			} catch (Exception e) {
				// Any error while hashing is treated like a mismatch: the file is deleted and the
				// screen closes.
				A.e("signatures check exception");

				File file = new File(AppConfig.SAVEFILENAME);
				if (file != null && file.exists()) {
					file.delete();
				}
				installBtn.setEnabled(false);
				finish();
				return;
			}

			installApk();
			break;
		default:
			break;
		}
	}

	/**
	 * 不升级/退出系统 退出登录
	 */
	private void nextOrExit() {
		// Forced mode leaves no way to skip the update, so it exits the app; optional mode returns
		// result code 2 to the caller.
		if (isForce) {
			AppManager.getInstance().exit();
		} else {

			this.setResult(2);
			finish();
		}
	}

	/**
	 * 开始下载
	 * 
	 */
	private void download() {
		// Network and file work run off the UI thread; every UI update goes through mHandler.
		new Thread() {
			public void run() {

				// check the downloaded file and delete it.
				File cacheFolder = new File(AppConfig.SAVEPATH);
				// The whole save folder is removed first, so no earlier APK survives; createFile
				// makes the folder again.
				if (cacheFolder.exists()) {
					Tools.deleteDir(cacheFolder);
				}

				FileOutputStream fos = null;
				InputStream is = null;
				try {
					URL url = new URL(URL);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.connect();

					// check file data
					final int length = conn.getContentLength();
					A.i("apk size:" + length);
					// getContentLength gives -1 when the server sends no size. The total is shown
					// in megabytes with two decimals, for example 5242880 bytes gives "5.00".
					String fileSize = String.format("%.2f", (length / (1024.0D * 1024.0D)));

					is = conn.getInputStream();
					// Takes at most the first three characters of the release string, for example
					// "8.1.0" becomes "8.1" and "9" stays "9".
					version = Tools.parse(Build.VERSION.RELEASE.substring(0, Math.min(3, Build.VERSION.RELEASE.length())));
					fos = new FileOutputStream(createFile());

					int count = 0;
					byte buf[] = new byte[1024];

					do {
						// A cancel takes effect between reads, not during one.
						if (interceptFlag) {
							break;
						}
						int numread = is.read(buf);
						if (numread < 0) {// end of the stream: without a size from the server, the whole file is in
							if (length < 0) {
								String size = String.format("%.2f", (count / (1024.0D * 1024.0D))) + "M";
								sendMsg(mHandler, DOWN_UPDATE, size + "/" + size, 100);
							}
							break;
						}
						count += numread;

						// 待处理的下载文件大小
						String file = String.format("%.2f", (count / (1024.0D * 1024.0D)));
						// For example, 1572864 bytes read of 5242880 gives "1.50M/5.00M".
						String complete = file + "M/" + fileSize + "M";

						// 用消息将下载信息传给进度条，对进度条进行更新
						int completePer = (int) ((float) count / length * 100.0F);

						// The percentage is truncated: 1572864 of 5242880 gives 30.
						sendMsg(mHandler, DOWN_UPDATE, complete,
								completePer);

						// Progress is posted before the chunk is written to the file.
						fos.write(buf, 0, numread);

						// The loop stops as soon as the declared length is reached, without
						// waiting for end of stream.
						if (count == length) {
							complete = fileSize + "M/" + fileSize + "M";
							sendMsg(mHandler, DOWN_UPDATE, complete, 100);
							break;
						}
					} while (true);

					fos.flush();
					is.close();
					fos.close();

				} catch (Exception e1) {
					// 下载失败时提示并关闭流
					Tools.showNotify(UIAppUpdate.this, "\u5347\u7ea7\u5305\u4e0b\u8f7d\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
				} finally {

					try {
						if (is != null) {
							is.close();
						}

						if (fos != null) {
							fos.close();
						}
					} catch (IOException e) {
						// An error while closing ends the thread without a notice.
						return;
					}
				}
			}
		}.start();
	}

	/**
	 * 安装APK文件
	 */
	private void installApk() {
		// The user is logged out before the installer takes over.
		AppContext.logout(UIAppUpdate.this);

		File apkfile = new File(AppConfig.SAVEFILENAME);
		if (!apkfile.exists()) {
			return;
		}

		Intent i = new Intent(Intent.ACTION_VIEW);
		// A new task is needed because the installer runs outside this app's task.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri apkUri = Uri.parse("file://" + apkfile.toString());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {// a file:// address can't leave the app from 7.0 on
			// The content URI comes from the app's FileProvider, and the read grant lets the
			// installer open the file.
			apkUri = FileProvider.getUriForFile(this, "com.rennemex.kdbib.mobile.fileprovider", apkfile);
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		i.setDataAndType(apkUri, "application/vnd.android.package-archive");
		startActivity(i);

		// The app exits once the installer has been started.
		AppManager.getInstance().exit();
	}

	private void deleteFile() {
		// The flag is set before the delete so the download thread stops writing to the file.
		interceptFlag = true;
		File file = new File(AppConfig.SAVEFILENAME);
		if (file != null && file.exists()) {
			file.delete();
		}
	}

	/**
	 * Makes sure the save folder exists and returns the fixed target path of the APK.
	 */
	private File createFile() {
		File saveFolder = new File(AppConfig.SAVEPATH);
		// 首先进行判断。判断是否存在sd路径文件
		if (!saveFolder.exists()) {
			saveFolder.mkdirs();
		}
		return new File(AppConfig.SAVEFILENAME);
	}

	/**
	 * 增加发送信息的方法
	 * 
	 * @param handler
	 * @param what
	 *            发送信息的代号
	 * @param message
	 *            传递信息
	 * @param x
	 *            传递整数类型变量
	 */
	private void sendMsg(Handler handler, int what, Object message, int x) {
		// The message carries the code in what, the size text in obj and the percentage in arg1.
		Message msg = new Message();
		msg.what = what;
		msg.obj = message;
		msg.arg1 = x;
		handler.sendMessage(msg);
	}

	@Override
	protected void onStop() {
		// Clears the flag that onCreate set.
		AppContext.isCheckingUpdate = false;
		super.onStop();
	}
}
