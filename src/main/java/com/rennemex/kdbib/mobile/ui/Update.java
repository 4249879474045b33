/*
 * Shows an available app update from the AppUpdate passed in the launching intent, downloads the
 * package on a pool thread, and reports progress to the UI thread through a Handler. Once progress
 * reaches 100 the install button is enabled; pressing it checks that the file exists, that its
 * package name matches this app and that its MD5 equals the expected one, then hands it to the
 * system installer. In forced mode the cancel icon is hidden and leaving exits the whole app;
 * otherwise leaving finishes with result code 2. The download thread and the UI thread share
 * interceptFlag, which stops the download loop.
 */
package com.rennemex.kdbib.mobile.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppConfig;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.AppManager;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.utils.MPermissionUtils;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.okhttp.responseBean.AppUpdate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 检测是否需要更新
 *
 */
public class Update extends BasicActivity implements View.OnClickListener {

	/**
	 * Message code for progress updates: arg1 carries the percentage and obj carries a
	 * "written/total" megabyte string.
	 */
	private static final int DOWN_UPDATE = 1;
	private TextView mTvVersionCode;
	private TextView mTvUpdateContent;
	private Button mBtUpdate;
	private Button mBtInstall;
	private RelativeLayout mRlprogress;
	private ProgressBar progressbar;
	private TextView mTvRate;
	private TextView mTvPercent;
	private double version;
	private Uri fileUri;
	private boolean isForce;
	private boolean forceFlag;
	/**
	 * Set once the progress layout replaces the update notes; from then on, cancel or back also
	 * stops the download and deletes the partial file.
	 */
	private boolean isDnldLayout;
	private AppUpdate result;
	private ImageView mIvCancel;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update);
		Init();
	}

	private void Init() {
		mTvVersionCode = (TextView) findViewById(R.id.tv_update_code);
		mTvUpdateContent = (TextView) findViewById(R.id.tv_update_context);
		mBtUpdate = (Button) findViewById(R.id.bt_update_immediately);
		mBtInstall = (Button) findViewById(R.id.bt_intall_immediately);
		mIvCancel = (ImageView) findViewById(R.id.iv_cancel);

		mRlprogress = (RelativeLayout) findViewById(R.id.layout_progress);
		progressbar = (ProgressBar) findViewById(R.id.pb_update_down_load_progress);
		mTvRate = (TextView) findViewById(R.id.tv_update_file_size);
		mTvPercent = (TextView)findViewById(R.id.tv_update_percentage);

		mBtUpdate.setOnClickListener(this);
		mBtInstall.setOnClickListener(this);
		mIvCancel.setOnClickListener(this);

		// Must be present: the version text, the download URL and the MD5 check all dereference
		// it.
		result = (AppUpdate)getIntent().getSerializableExtra("result");

		isForce = getIntent().getBooleanExtra("isForce", false);
		// Raised while this screen exists and cleared in onStop.
		AppContext.isCheckingUpdate = true;
		if(isForce){
			forceFlag = true;
			forceUpdate();
		}else{
			forceFlag = false;
			optionalUpdate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes every touch that no view handles, so taps outside the controls do nothing.
		forceFlag = true;
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_update_immediately:
			AppContext.setFirstStart(this,false);
			// On API 23 and above, storage permission is requested at runtime and the download
			// starts only in the grant callback; a denial leaves the screen unchanged.
			if(Integer.valueOf(Build.VERSION.SDK_INT) >= 23) {
				MPermissionUtils.requestPermissionsResult(this, 1,
						new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}
						, new MPermissionUtils.OnPermissionListener() {
					@Override
					public void onPermissionGranted() {
						download();
						changeLayoutToDnldBtn();
					}
					@Override
					public void onPermissionDenied() {
						Tools.showNotify(Update.this, "SD卡未授权");
					}
				});
			}else {
				download();
				changeLayoutToDnldBtn();
			}
			break;
		case R.id.bt_intall_immediately:
			// Three checks run in order: existence, package name, then MD5 against result.appMD5;
			// each failure finishes the activity, and the last two also delete the file.
			if(!checkFile(AppConfig.SAVEFILENAME)) {
				Tools.showNotify(this, "升级包被恶意软件删除，请重新升级下载安装");
				mBtInstall.setEnabled(false);
				finish();
				return;
			}

			if(!checkPagakgeName(AppConfig.SAVEFILENAME)) {
				Tools.showNotify(this,"升级包被恶意软件篡改，请重新升级下载安装" );
				new File(AppConfig.SAVEFILENAME).delete();
				mBtInstall.setEnabled(false);
				finish();
				return;
			}

			try {
				String getFileSigMD5 = Tools.getFileMD5(new File(AppConfig.SAVEFILENAME));
				A.i("down load apk sig" + getFileSigMD5);
				if(!TextUtils.equals(getFileSigMD5, result.appMD5)) {
					Tools.showNotify(this,"升级包被恶意软件篡改，请重新升级下载安装" );
					new File(AppConfig.SAVEFILENAME).delete();
					mBtUpdate.setEnabled(false);
					finish();
					return;
				}
			} catch (Exception e) {
				A.e("signatures check exception");
				Tools.showNotify(this,"升级包被恶意软件篡改，请重新升级下载安装" );
				new File(AppConfig.SAVEFILENAME).delete();
				mBtInstall.setEnabled(false);
				finish();
				return;
			}

			installApk();
			break;
		case R.id.iv_cancel:
			if(isDnldLayout){
				deleteFile();
			}
			nextOrExit();
			break;
		default:
			break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Forwarding is needed so the listener registered in onClick gets called.
		MPermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * 安装apk
	 */
	private void installApk() {
		// The user is logged out before the installer is launched.
		AppContext.logout(this);//取消登录
		File apkfile = new File(AppConfig.SAVEFILENAME);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		// From API 24, file URIs can't be shared with other apps, so a content URI from the
		// FileProvider authority is used with a read grant.
		if(Build.VERSION.SDK_INT >= 24){//7.0之后

			fileUri = FileProvider.getUriForFile(this, "com.rennemex.kdbib.mobile.fileprovider", apkfile);

			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}else {
			fileUri = Uri.fromFile(apkfile);
		}
		// If the file is missing, nothing is launched and the app stays open.
		if (!apkfile.exists()) {
			return;
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
		startActivity(intent);
		// The whole app exits right after handing the package to the installer.
		AppManager.getInstance().exit();
	}

	/**
	 * 强制更新
	 */
	private void forceUpdate() {
		A.i("强制更新。。。。。。。");
		mTvVersionCode.setText(getString(R.string.update_code,result.appNewVer));
		mTvUpdateContent.setText(result.appUpdateContent);
		mIvCancel.setVisibility(View.GONE);
	}

	/**
	 * 可选更新
	 */
	private void optionalUpdate() {
		mTvVersionCode.setText(getString(R.string.update_code,result.appNewVer));
		mTvUpdateContent.setText(result.appUpdateContent);
		mIvCancel.setVisibility(View.VISIBLE);
	}

	/**
	 * 改变布局显示
	 */
	private void changeLayoutToDnldBtn() {
		isDnldLayout = true;
		mTvUpdateContent.setVisibility(View.GONE);
		mBtUpdate.setVisibility(View.GONE);
		mRlprogress.setVisibility(View.VISIBLE);
		mBtInstall.setVisibility(View.VISIBLE);
		// Stays disabled until the handler receives a progress of exactly 100.
		mBtInstall.setEnabled(false);
	}

	private boolean interceptFlag = false;
	/**
	 * Created with the main looper, so handleMessage runs on the UI thread while the download
	 * thread posts to it through sendMsg.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				// 进度条显示
				progressbar.setProgress(msg.arg1);
				String i;
				// A message without text shows zero of zero megabytes.
				if(msg.obj == null){
					i = "0M/0M";
				}else{
					i = (String)msg.obj;
				}
				mTvRate.setText(i);
				mTvPercent.setText(msg.arg1 + "%");
				if (msg.arg1 == 100) {
					mBtInstall.setEnabled(true);
					mBtInstall.setBackgroundResource(R.drawable.selector_trans_to_trans_stroke_red);
					mBtInstall.setTextColor(getResources().getColor(R.color.red_text));
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 开启线程下载最新版本
	 */
	private void download() {
		AppContext.mPool.execute(new Thread() {

			public void run() {
				// 删除已经下载apk
				File file = new File(AppConfig.SAVEPATH);
				if (file.exists()) {
					Tools.deleteDir(file);
				}
				final String serviceUrl = result.appUpdateURL;
				InputStream is = null;
				int apkSize = 0;
				FileOutputStream fos = null;
				String formatInitialM = "0M";
				try {
					URL url = new URL(serviceUrl);
					HttpURLConnection urlConnection = (HttpURLConnection) url
							.openConnection();
					urlConnection.connect();
					// getContentLength gives -1 when the server sends no length.
					apkSize = urlConnection.getContentLength();
					A.i("apk size:" + apkSize);
					// Total size in megabytes to two decimals, e.g. 5,242,880 bytes gives "5.00".
					formatInitialM = String.format("%.2f", apkSize / (1024 * 1024.0));
					is = urlConnection.getInputStream();
					int count = 0;
					// 只取版本号前三位，较短的版本号（如 "10"）整体解析
					String release = Build.VERSION.RELEASE;
					version = Tools.parse(release.length() > 3 ? release.substring(0, 3) : release);

					fos = new FileOutputStream(createFile());
					byte[] buffer = new byte[1024];
					// The flag is checked before each read, so setting it from the UI thread stops
					// the loop at the next chunk.
					while (!interceptFlag) {// 循环读取
						int numRead = is.read(buffer);
						if (numRead < 0) {// end of the stream: without a size from the server, the whole file is in
							if (apkSize < 0) {
								String formatM = String.format("%.2f", count / (1024 * 1024.0));
								sendMsg(mHandler, DOWN_UPDATE, formatM+"M/"+formatM+"M", 100);
							}
							break;
						}
						count += numRead;
						String formatWriteM = String.format("%.2f", count / (1024 * 1024.0));
						// Progress is sent before the chunk is written, e.g. 2,621,440 of
						// 5,242,880 bytes gives 50.
						sendMsg(mHandler, DOWN_UPDATE, formatWriteM+"M/"+formatInitialM+"M", (int) ((float) count
								/ apkSize * 100));

						fos.write(buffer, 0, numRead);

						// Reaching the declared size ends the loop and reports 100 with
						// total/total text, which enables the install button.
						if (count == apkSize) {
							sendMsg(mHandler, DOWN_UPDATE, formatInitialM+"M/"+formatInitialM+"M", 100); //设置进度条显示100
							break;
						}
					}
					fos.flush();
					is.close();
					fos.close();

				} catch (Exception e) {
					// Any connect, read or write failure shows a message; unless 100 was already
					// reported, the install button stays disabled.
					Tools.showNotify(Update.this, "升级包下载失败，请稍后重试");
				} finally {
					try {
						if (is != null) {
							is.close();
						}
						if (fos != null) {
							fos.close();
						}
					} catch (IOException ex) {
						// A failure while closing the streams just ends the thread.
						return;
					}
				}
			}
		});
	}

	/**
	 * Makes sure the save directory exists; the file itself is created when FileOutputStream opens
	 * it.
	 */
	private File createFile() {
		File file = new File(AppConfig.SAVEPATH);
		if (!file.exists()) {
			file.mkdirs();
		}
		return new File(AppConfig.SAVEFILENAME);
	}

	/**
	 * Packs the code, text and percentage into a new Message and queues it on the given handler.
	 */
	private void sendMsg(Handler handler, int what, Object obj, int arg1) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = obj;
		msg.arg1 = arg1;
		handler.sendMessage(msg);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back does the same as the cancel icon, so in forced mode, where that icon is hidden,
			// back still exits the whole app.
			forceFlag = true;
			if(isDnldLayout){
				deleteFile();
			}
			nextOrExit();
			return true;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean checkFile(String apkname) {

		File file = new File(apkname);
		// Shows its own notice on failure, so the caller's notice follows it.
		if (file != null && file.exists()) {
			return true;
		}
		Tools.showNotify(this,"安装包已被恶意软件删除");
		return false;
	}

	public boolean checkPagakgeName(String apkName) {

		PackageManager pm = this.getPackageManager();
		// Parses the downloaded archive itself; an unreadable file gives null and counts as a
		// mismatch.
		PackageInfo info = pm.getPackageArchiveInfo(apkName, PackageManager.GET_ACTIVITIES);
		if (info != null) {
			A.i("down load package name"+info.packageName);
			A.i("local package name"+getPackageName());
			return TextUtils.equals(getPackageName(), info.packageName);
		}

		return false;
	}

	private void deleteFile(){
		// The flag is set before deleting so the download thread stops writing to the removed
		// file.
		interceptFlag = true;
		File file = new File(AppConfig.SAVEFILENAME);
		if (file.exists())file.delete();
	}

	private void nextOrExit(){
		if(isForce){
			AppManager.getInstance().exit();
		}else{
			// Result code 2 tells the caller the user skipped the optional update.
			setResult(2);
			finish();
		}
	}

	@Override
	protected void onStop() {
		// Cleared whenever the screen stops, including while the installer is in front.
		AppContext.isCheckingUpdate = false;
		super.onStop();
	}
}
