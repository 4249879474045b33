package com.rennemex.merchantedition.kdbib.mobile.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.rennemex.kdbib.AppContext;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.ui.MeUINavi;
import com.rennemex.merchantedition.kdbib.mobile.ui.UILeShouYin;

public class MyWebChromeClient extends WebChromeClient {
	private Activity act;
	private Handler mHandler;
	private ProgressBar progressBar;
	public MyWebChromeClient(Activity act,Handler mHandler) {
		super();
		this.act = act;
		this.mHandler = mHandler;
	}
	public MyWebChromeClient(Activity act, ProgressBar progressBar) {
		super();
		this.act = act;
		this.progressBar = progressBar;
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		ConsoleMessage.MessageLevel ml = consoleMessage.messageLevel();
		ConsoleMessage.MessageLevel.ERROR.compareTo(ml);
		return super.onConsoleMessage(consoleMessage);
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message,
			JsResult result) {
		result.confirm();
		return true;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message,
			JsResult result) {
		if(!TextUtils.isEmpty(message)){
			String[] title = message.split(":");
			String funcname = title.length > 0 ? title[title.length-1] : "";
			String[] infos = funcname.split("\\|");
			String[]infos_pic = message.split("\\|");
			MeA.i("message++++++"+message);
			if(message.contains("close:leshouyin")){
				if(AppContext.isNotification){
					Intent intent = new Intent(act,MeUINavi.class);
					act.startActivity(intent);
					act.finish();
				}
				else{
					act.finish();
				}
				result.confirm();
			}else if(message.contains("paybycard:leshouyin")){
				Message msg = new Message();
				msg.what = U.LSY_SWIP_CARD;
				Bundle data = new Bundle();
						if(infos.length > 4 && infos[1] != null && infos[2] != null){
							data.putString("device", infos[1]);
							data.putString("amount", infos[2]);
							data.putString("feeAmount", infos[3]);
							data.putString("tradeRates", infos[4]);
						}
				msg.setData(data);
				mHandler.sendMessage(msg);
				result.confirm();
			}else if(message.contains("goto:leshouyin")){
				Intent intent = new Intent(act,UILeShouYin.class);
				AppContext.isFromMain = false;
				AppContext.lsy_url = MeA.LEFU_CUSTOMERAPP
						+ "/lsycustomerorder/pageToLsyBuyComplite?postType="+AppContext.lsy_Device+"&customer="+AppContext.getCustomerNo()+"&loginKey="+AppContext.getLtLoginKey();
				act.startActivity(intent);
				act.finish();
				result.confirm();
			}else if(message.contains("mobile|native")){
				Message msg = new Message();
				msg.what = U.QRCODE_DOWN_IMAGE;
				Bundle data = new Bundle();
				if(infos_pic.length > 2 && infos_pic[2] != null){
					data.putString("image_url", infos_pic[2]);
				}
				msg.setData(data);
				mHandler.sendMessage(msg);
				result.confirm();
			}else{
				result.confirm();
			}
		}else{
			result.confirm();
		}
		return true;
	}
	
	@Override
	public void onReceivedTitle(WebView view, String title) {
		act.setTitle(title);
		super.onReceivedTitle(view, title);
	}

	@Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (progressBar != null) {
        	if(newProgress == 100){  
        		progressBar.setVisibility(View.GONE);
            }else{  
            	if (progressBar.getVisibility() == View.GONE){  
            		progressBar.setVisibility(View.VISIBLE); 
            	}
            	progressBar.setProgress(newProgress); 
            }  
        	act.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress*100);
        	
        }
        super.onProgressChanged(view, newProgress);
    }	
	
}
