package com.rennemex.merchantedition.kdbib.mobile.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

public class ProgressBarForNet {
	
	private ProgressBar barCircle;
	private Activity context;

	public ProgressBarForNet(Activity context){
		
		this.context = context;
		this.barCircle = new ProgressBar(context, null,android.R.attr.progressBarStyleInverse);
		ViewGroup mContentParent = (ViewGroup)context.getWindow().getDecorView(); 
		
		android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
		params.width = 80;
		params.height = 80;
		params.gravity = Gravity.CENTER;
		this.barCircle.setLayoutParams(params);
		mContentParent.addView(this.barCircle);
		
		this.barCircle.setX(context.getWindow().getWindowManager().getDefaultDisplay().getWidth() / 2 - 40);
		this.barCircle.setY(context.getWindow().getWindowManager().getDefaultDisplay().getHeight() / 2);
		this.barCircle.setVisibility(View.INVISIBLE);
	}
	public void showCircleBar(){
		
		if(netAvailableOrnot()){
			
			barCircle.setVisibility(View.VISIBLE);
			
		}else {
			
			Toast.makeText(context, "", Toast.LENGTH_LONG).show();
		}
	}
	public void disShowCircleBar(){
		
		barCircle.setVisibility(View.INVISIBLE);
	}
	private boolean netAvailableOrnot() {

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {

			return false;
		} else {
			NetworkInfo[] infos = cm.getAllNetworkInfo();
			if (infos != null && infos.length > 0) {

				for (int i = 0; i < infos.length; i++) {

					if (infos[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			} else {
				return false;
			}
		}
		return false;
	}
}
