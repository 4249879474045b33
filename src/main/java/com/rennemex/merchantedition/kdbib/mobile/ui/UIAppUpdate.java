/*
 * Shows an app-update screen that offers update or skip/exit, downloads the new package on a
 * background thread, and checks it before handing it to the system installer. The caller supplies
 * isForce, URL and appMD5 as intent extras, and isForce decides whether leaving the screen exits
 * the whole app or just returns result 2. Tapping update starts download and swaps the choice
 * buttons for a progress panel. The worker thread posts progress through mHandler, which enables
 * the install button at 100%. Install checks that the file exists, that its package name matches
 * this app and that its MD5 equals appMD5, deleting the file and finishing when a check fails.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.Manifest;
import android.app.Activity;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppConfig;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.utils.MPermissionUtils;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.AppManager;
import com.rennemex.merchantedition.kdbib.mobile.MeA;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UIAppUpdate extends Activity implements View.OnClickListener {

    private LinearLayout choseLayout;
    private LinearLayout dnldLayout;

    private TextView updateTips;
    private Button nextOrExitBtn, updateBtn;
    private Button cancelBtn, installBtn;
    private ProgressBar progressbar;
    private TextView fileSize, percentage;

    /**
     * Set from the first three characters of Build.VERSION.RELEASE during download, so "8.1.0"
     * gives 8.1; it stays 0.0 when parsing throws.
     */
    private double version;

    /**
     * Download address from the "URL" extra; in download, new URL(URL) still resolves the type to
     * java.net.URL and the argument to this field.
     */
    private String URL;
    /**
     * Expected digest of the downloaded file, compared against Tools.getFileMd5 before installing.
     */
    private String appMD5;

    private static final int DOWN_UPDATE = 1;
	private Uri fileUri;

	/**
	 * When true, backing out or pressing the next/exit button exits the whole app instead of
	 * returning to the caller.
	 */
	private boolean isForce = false;
	/**
	 * Set once the progress panel is shown, so the back key knows a download may be in progress
	 * and its file must be removed.
	 */
	private boolean isDnldLayout = false;
	/**
	 * Stop signal for the download loop, set only by deleteFile and checked before each read.
	 */
	private boolean interceptFlag = false;
	private boolean userInteracted;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.me_app_update);
		// Cleared again in onStop, so the flag covers the time this screen is visible.
		AppContext.isCheckingUpdate = true;
		initViews();
		Bundle extras = getIntent().getExtras();
		// getBoolean yields false when the key is missing, which selects the optional flow.
		isForce = extras.getBoolean("isForce");
		URL = extras.getString("URL");
		appMD5 = extras.getString("appMD5");
		if (isForce) {
			userInteracted = true;
			forceUpdate();
		} else {
			userInteracted = false;
			optionalUpdate();
		}
	}

	/**
	 * Reached only for touches that no child view consumed; it records the interaction and
	 * consumes the event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		userInteracted = true;
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	private void initViews() {
		choseLayout = (LinearLayout) findViewById(R.id.layout_choice_01);
		dnldLayout = (LinearLayout) findViewById(R.id.layout_dnld_01);

		updateTips = (TextView) findViewById(R.id.updateTips);
		nextOrExitBtn = (Button) findViewById(R.id.nextOrExit_btn);
		updateBtn = (Button) findViewById(R.id.update_btn);
		cancelBtn = (Button) findViewById(R.id.cancel_btn_98);
		installBtn = (Button) findViewById(R.id.install_btn_75);

		nextOrExitBtn.setOnClickListener(this);
		updateBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		installBtn.setOnClickListener(this);

		progressbar = (ProgressBar) findViewById(R.id.apk_dlnd_progress);
		fileSize = (TextView) findViewById(R.id.file_size);
		percentage = (TextView) findViewById(R.id.percentage);
	}

	private void forceUpdate() {
		MeA.i("强制更新。。。。。。。");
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
	 * Hides the tip and choice buttons and shows the progress bar with cancel/install buttons.
	 */
	private void changeLayoutToDnldBtn() {
		isDnldLayout = true;
		updateTips.setVisibility(View.GONE);
		((RelativeLayout) findViewById(R.id.layout_progress)).setVisibility(View.VISIBLE);
		choseLayout.setVisibility(View.GONE);
		dnldLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back deletes any partial download, which also stops the loop, then follows the same exit
		// rule as the next/exit button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			userInteracted = true;
			if (isDnldLayout) {
				deleteFile();
			}
			nextOrExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.nextOrExit_btn:
			nextOrExit();
			break;
		case R.id.update_btn:
			AppContext.setFirstStart(UIAppUpdate.this, false);

                // Storage access is requested at runtime from Android 6.0; on older versions it is
                // granted at install time, so the download starts directly.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    // Request code 1 ties the answer delivered to onRequestPermissionsResult back
                    // to this listener.
                    MPermissionUtils.requestPermissionsResult(UIAppUpdate.this, 1,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            new MPermissionUtils.OnPermissionListener() {
                                @Override
                                public void onPermissionGranted() {
                                    download();
                                    changeLayoutToDnldBtn();
                                }

                                @Override
                                public void onPermissionDenied() {
                                    Tools.showNotify("SD卡未授权");
                                }
                            });
                }else {
                    download();
                    changeLayoutToDnldBtn();
                }

			break;
		case R.id.cancel_btn_98:
			deleteFile();
			nextOrExit();
			break;
		case R.id.install_btn_75:
			// The checks run in order: existence, package name, then digest. Each failure disables
			// install and finishes; only the later two delete the file, since in the first it is
			// already gone.
			if (!checkFile(AppConfig.SAVEFILENAME)) {
				Tools.showNotify(UIAppUpdate.this, "升级包被恶意软件删除，请重新升级下载安装");
				installBtn.setEnabled(false);
				finish();
				break;
			}

			if (!checkPagakgeName(AppConfig.SAVEFILENAME)) {
				Tools.showNotify(UIAppUpdate.this, "升级包被恶意软件篡改，请重新升级下载安装");
				File file = new File(AppConfig.SAVEFILENAME);
				file.delete();
				installBtn.setEnabled(false);
				finish();
				break;
			}

			try {
				File apkFile = new File(AppConfig.SAVEFILENAME);
				// An exception while hashing lands in the catch below and is treated like a digest
				// mismatch.
				String downFileSignatures = Tools.getFileMd5(apkFile);
                A.i("down load apk sig" + downFileSignatures);
				if (!TextUtils.equals(downFileSignatures, appMD5)) {
					Tools.showNotify(UIAppUpdate.this, "升级包被恶意软件篡改，请重新升级下载安装");
					File file = new File(AppConfig.SAVEFILENAME);
					file.delete();
					installBtn.setEnabled(false);
					finish();
					break;
				}
			} catch (Exception e) {
				A.e("signatures check exception");
				Tools.showNotify(UIAppUpdate.this, "升级包被恶意软件篡改，请重新升级下载安装");
				File file = new File(AppConfig.SAVEFILENAME);
				file.delete();
				installBtn.setEnabled(false);
				finish();
				break;
			}
			installApk();
			break;
		default:
			break;
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarded so MPermissionUtils can call the listener registered in onClick.
        MPermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

	public boolean checkFile(String filename) {
		File apkFile = new File(filename);
		if (null != apkFile && apkFile.exists()) {
			return true;
		} else {
			Tools.showNotify(UIAppUpdate.this, "安装包已被恶意软件删除");
			return false;
		}
	}

	public boolean checkPagakgeName(String filename) {

		// Returns null when the file cannot be parsed as a package, which counts as a failed
		// check.
		PackageInfo info = getPackageManager().getPackageArchiveInfo(filename, PackageManager.GET_ACTIVITIES);
		if (info != null) {
            A.i("down load package name" + info.packageName);
            A.i("local package name" + getPackageName());
			if (TextUtils.equals(getPackageName(), info.packageName)) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	private void nextOrExit() {
		if (isForce) {
			AppManager.getInstance().exit();
			return;
		} else {
			// Result code 2 tells the calling activity the user skipped the optional update.
			setResult(2);
			finish();
		}
	}

	private void download() {
        new Thread() {

            @Override
            public void run() {
                HttpURLConnection conn;
                InputStream inStream = null;
                FileOutputStream fs = null;
                String format = null;
                // getContentLength returns -1 when the server sends no length; that case is
                // handled at end of stream.
                int totalSize = 0;
                int len = 0;
                try {
                    URL url = new URL(URL);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    totalSize = conn.getContentLength();
                    MeA.i("apk size:" + totalSize);
                    double size1 = 1024d;
                    double d = size1 * size1;
                    // Megabytes with two decimals, e.g. 5,242,880 bytes / 1,048,576 gives "5.00".
                    format = String.format("%.2f", totalSize / d);
                    inStream = conn.getInputStream();

                    // release strings may be shorter than three characters or not numeric
                    try {
                        version = Double.parseDouble(Build.VERSION.RELEASE.substring(0, 3));
                    } catch (RuntimeException e) {
                    }
                    fs = new FileOutputStream(createFile());
                    // Reads in 1 KB chunks, posting a progress message after each chunk.
                    byte[] bt = new byte[1024];
                    int count = 0;
                    while (true) {
                        if (interceptFlag) {
                            break;
                        }
                        len = inStream.read(bt);
                        // With an unknown size the final 100% message is sent here, using the
                        // received byte count as both sides of the label.
                        if (len < 0) {// end of the stream: without a size from the server, the whole file is in
                            if (totalSize < 0) {
                                String size = String.format("%.2f", count / d);
                                sendMsg(mHandler, DOWN_UPDATE, size + "M/" + size + "M", 100);
                            }
                            break;
                        }
                        count += len;
                        String countSize = String.format("%.2f", count / d);
                        // Float division avoids integer truncation to 0, e.g. 2,621,440 of
                        // 5,242,880 bytes gives 50.
                        int progress = (int) ((float) count / totalSize * 100);
                        sendMsg(mHandler, DOWN_UPDATE, countSize + "M/" + format + "M", progress);

                        fs.write(bt, 0, len);
                        // Ends as soon as the byte count reaches the reported length; this 100%
                        // message is what enables the install button.
                        if (count == totalSize) {
                            sendMsg(mHandler, DOWN_UPDATE, format + "M/" + format + "M", 100);
                            break;
                        }
                    }
                    // Streams are closed here on success and again in finally, which covers the
                    // failure path.
                    fs.flush();
                    inStream.close();
                    fs.close();
                } catch (Exception e) {
                    Tools.showNotify(UIAppUpdate.this, "升级包下载失败，请稍后重试");
                } finally {
                    if (inStream != null) {
                        try {
                            inStream.close();
                        } catch (IOException e) {
                        }
                    }
                    if (fs != null) {
                        try {
                            fs.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }.start();

	}

	private void installApk() {
	    // Logs out before the installer replaces the app.
	    AppContext.logout(this);
		File apkFile = new File(com.rennemex.merchantedition.kdbib.mobile.AppConfig.SAVEFILENAME);
		Intent install = new Intent(Intent.ACTION_VIEW);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			fileUri = FileProvider.getUriForFile(this, "com.rennemex.kdbib.mobile.fileprovider", apkFile);
			install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			fileUri = Uri.fromFile(apkFile);
		}
		// Nothing is launched if the file is gone; the URI built above is then unused.
		if (!apkFile.exists()) {
			return;
		}
		// Needed for the installer to start in its own task.
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		install.setDataAndType(fileUri, "application/vnd.android.package-archive");
		startActivity(install);
		// Exits the app right after handing off to the installer.
		AppManager.getInstance().exit();
	}

	private void deleteFile() {
		// Set before deleting so the download thread stops at its next loop check.
		interceptFlag = true;
		File file = new File(com.rennemex.merchantedition.kdbib.mobile.AppConfig.SAVEFILENAME);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Creates the save directory if needed; FileOutputStream then creates or truncates the file
	 * itself.
	 */
	private File createFile() {
		String path = com.rennemex.merchantedition.kdbib.mobile.AppConfig.SAVEPATH;
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		file = new File(com.rennemex.merchantedition.kdbib.mobile.AppConfig.SAVEFILENAME);
		return file;
	}

	/**
	 * Created on the main thread when the activity is built, so progress messages from the worker
	 * update views on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == DOWN_UPDATE) {
				progressbar.setProgress(msg.arg1);
				// Fallback label when a message carries no text.
				if (msg.obj == null) {
					msg.obj = "0M/0M";
				}
				fileSize.setText((String) msg.obj);
				percentage.setText(msg.arg1 + "%");
				// Only a full 100% enables install.
				if (msg.arg1 == 100)
					installBtn.setEnabled(true);
			}
		}
	};

	/**
	 * Wraps the code, label and percentage into one message posted to the given handler.
	 */
	private void sendMsg(Handler handler, int dowenUpdate, Object obj, int arg1) {
		Message msg = new Message();
		msg.what = dowenUpdate;
		msg.obj = obj;
		msg.arg1 = arg1;
		handler.sendMessage(msg);
	}

	@Override
	protected void onStop() {
		// Releases the flag set in onCreate once the screen is no longer visible.
		AppContext.isCheckingUpdate = false;
		super.onStop();
	}

}
