/*
 * Shows a dialog that prints the device model and the SDK version string as colored HTML text for
 * an adaptability test. Test stores the activity in a static field, builds the view and queues the
 * appends. Each append and clear runs on the UI thread through runOnUiThread and concatenates onto
 * the shared lastinfo string, so messages appear in the order they were posted.
 */
package com.mf.mpos.adapetest;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mf.mpos.pub.Controler;

/**
 * 适配性测试
 */
public class CAdapeTest {
	static TextView mTextView;
	static ScrollView svResult;
	/**
	 * Accumulated HTML shown in mTextView; Test resets it to empty before appending, because a
	 * null would be concatenated as the text "null".
	 */
	static String lastinfo;
	static Activity mContext;

	/**
	 * Reparses the whole accumulated HTML on each call instead of appending to the view, so the
	 * cost of each call grows with the total text length.
	 */
	private static void appendhtml(final String msg) {
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				lastinfo += msg;
				mTextView.setText(Html.fromHtml(lastinfo));

			}
		});

	}

	private static void clear() {
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mTextView.setText("");
				lastinfo = "";
			}
		});
	}

	private static void appendtitle(String s) {
		// Each helper adds markup around its text; for example, appendtitle("x") appends
		// "<br><b>x</b>", which puts the bold title on a new line.
		s = "<br><b>" + s + "</b>";
		appendhtml(s);
	}

	private static void appendtext(String s) {
		s = "<br>" + s;
		appendhtml(s);
	}

	private static void appendsucc(String s) {
		s = "<br><font color='#006400'>" + s + "</font>";
		appendhtml(s);
	}

	private static void appendwaring(String s) {
		s = "<br><font color='#8B4513'>" + s + "</font>";
		appendhtml(s);
	}

	private static void appenderr(String s) {
		s = "<h1><font color='#8B0000'>" + s + "</font><h1>";
		appendhtml(s);
	}

	/**
	 * Builds a horizontal row that holds mTextView and a fixed red label side by side, inside a
	 * RelativeLayout that matches the parent width; mTextView must exist before any queued append
	 * runs.
	 */
	private static View initview() {
		RelativeLayout rlRoot = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(sl);

		mTextView = new TextView(mContext);
		TextView tv2 = new TextView(mContext);
		tv2.setText("222");
		tv2.setTextColor(Color.RED);

		LinearLayout.LayoutParams lp_tv = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mTextView.setLayoutParams(lp_tv);
		tv2.setLayoutParams(lp_tv);
		layout.addView(mTextView);
		layout.addView(tv2);
		rlRoot.addView(layout, lp);
		return rlRoot;
	}

	public static void Test(Activity context) {
		// mContext must be set before initview and the appends, because both of them read it.
		mContext = context;
		View view = initview();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		lastinfo = "";
		appendwaring(android.os.Build.MODEL);
		appendwaring(Controler.SDKVer());
		appendwaring(android.os.Build.MODEL);
		appendwaring(Controler.SDKVer());
		appendwaring(android.os.Build.MODEL);
		appendwaring(Controler.SDKVer());
		appendwaring(android.os.Build.MODEL);
		appendwaring(Controler.SDKVer());
		appendwaring(android.os.Build.MODEL);
		appendwaring(Controler.SDKVer());
		appendwaring(android.os.Build.MODEL);
		appendwaring(Controler.SDKVer());
		appendwaring(android.os.Build.MODEL);
		appendwaring(Controler.SDKVer());
		builder.setTitle("适配性测试").setView(view).show();
	}

}
