/*
 * Shows the signature slip image for one order, chosen by the externalId and isElectronic intent
 * extras. getSignPicData runs on a background thread and first looks in a file cache under
 * externalId plus "ELC" or "PAPER". It posts to order/getsignpic only on a cache miss, and caches
 * the image returned. The image is stored in the bitmap field and the main-thread handler is sent
 * 808 to display it, or HANDLE_ERR with a WSError. The zoomable view stays disabled until an image
 * is shown.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.GetSignPicResult;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.http.facade.WSError;
import com.rennemex.merchantedition.kdbib.mobile.utils.FileCache;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.widget.ZoomableImageView;

import java.util.HashMap;
import java.util.Map;

/**
 * 查询签购单
 */
public class UISignPic extends Activity implements View.OnClickListener
{
	
	private ZoomableImageView signpic;
	/**
	 * The worker thread writes this before sending 808, and the handler reads it when showing the
	 * image.
	 */
	private Bitmap bitmap;
	private boolean isElectronic;
	private String externalId;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.me_sign_pic_layout);
		initViews();
		Intent it = this.getIntent();
		// The extras are read before getSignPicData because the worker thread uses them. If
		// isElectronic is missing it defaults to false, which selects "PAPER".
		this.externalId = it.getStringExtra("externalId");
		this.isElectronic = it.getBooleanExtra("isElectronic", false);
		getSignPicData();
    }
	
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.main_head_back)
		{
			this.finish();
		}
	}
	
	private void initViews()
	{
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.ep_sign_pic_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		signpic = (ZoomableImageView) findViewById(R.id.sign_pic_001);
		// Disabled until an image is shown, so there is nothing to zoom while loading or after an
		// error.
		signpic.setEnabled(false);
	}
	
	private void getSignPicData()
	{
		MeTools.showDialog(this);
		new Thread()
		{
			public void run()
			{
				try
				{
					FileCache cache = new FileCache(false);
					String signPicType = "PAPER";
					if(isElectronic){
						signPicType = "ELC";
					}
					// The cache key is the id joined to the type, for example externalId "A1" and
					// electronic gives "A1ELC", so paper and electronic slips are cached apart.
					bitmap = cache.getImage(externalId+signPicType);
					if(bitmap == null)
					{
						Map<String, String> params = new HashMap<String, String>();
						params.put("externalId", externalId);
						params.put("signPicType", signPicType);
						GetSignPicResult result = LefuTMsgParser.parseSignPicData(Caller.doPost2(params, 
								AppContext.getLtLoginKey(),
								"Android",
								MeA.LEFU_CUSTOMERAPP + "order/getsignpic"));
						// When both fields are null this sends SERVER_ERR, then falls through to the
						// final else and also sends 809. The handler then runs twice.
						if(result.errCode == null && result.bitmap == null)
						{
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, new WSError(MeA.SERVER_ERR));
						}
						
						if("waitForSync".equals(result.errCode)){
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, new WSError(809, "waitForSync"));
							
						}else  if("succ".equals(result.errCode)){
							// The bitmap is cached only with both "succ" and a non-null image.
							// "succ" with no image is reported as SERVER_ERR and nothing is stored.
							if(("succ").equals(result.errCode) && result.bitmap != null){
								bitmap = result.bitmap;
								cache.saveBitmap(bitmap, externalId+signPicType);
								UIHelper.sendMsgToHandler(handler, 808);
							}else{
								UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, new WSError(MeA.SERVER_ERR));
							}
						}else{
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, new WSError(809, "waitForSync"));
						}
					}else{
						// On a cache hit the bitmap field is already set, so only the signal is
						// needed.
						UIHelper.sendMsgToHandler(handler, 808);
					}
				}
				catch (WSError err)
				{
					UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, err);
				}
				catch (Exception e)
				{
					MeA.e("final err,", e);
					UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR,new WSError(MeA.FINAL_ERR));
				}
			};
		}.start();
	}
	
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Closed for every message code, so the loading dialog from getSignPicData does not
			// stay open after an error.
			MeTools.closeDialog();
			switch (msg.what)
			{
				case 808:
					signpic.setEnabled(true);
					signpic.setImageBitmap(bitmap);
					break;
				
				case MeA.HANDLE_ERR:
					signpic.setEnabled(false);
					WSError error = (WSError) msg.obj;
					// 809 covers both the server's waitForSync reply and unrecognised codes. It is
					// passed to commErrProcess, while other errors try showCommonErr and fall back
					// to a toast.
					if (error.getErrCode() == 809)
					{
						UIHelper.commErrProcess(UISignPic.this, error);
					}
					else if (!MeTools.showCommonErr(UISignPic.this, error))
					{
						MeTools.showToast(UISignPic.this, error.getMessage());
					}
					break;
			}
		}
	};
	
}
