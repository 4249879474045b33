package com.rennemex.kdbib.mobile.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.mobile.model.MobileExtraserverModel;
import com.rennemex.kdbib.okhttp.responseBean.CreditInfoForUpLoad;
import com.rennemex.kdbib.okhttp.responseBean.JSONEntity;
import com.rennemex.kdbib.okhttp.retrofit.SimpleObserver;

import java.util.HashMap;
import java.util.Map;

/**
 * After a credit card was repaid for the first time, binds that card to the merchant (the extra
 * "infoForUpload" that the repayment screen hands over) in the background, then stops.
 */
public class UpLoadCreditCardInfoService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// Without an intent or its card there is nothing to bind, so this start ends at once and
		// nothing is sent.
		CreditInfoForUpLoad info = intent == null ? null
				: (CreditInfoForUpLoad) intent.getSerializableExtra("infoForUpload");
		if (info == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("bankCode", info.bankCode);
		map.put("bankName", info.bankName);
		map.put("bankCardNo", info.bankCardNo);
		map.put("holderName", info.holderName);
		map.put("operateType", "ADD");
		// As the card edit screen does: the ID suffix only for a card that asks for one.
		if ("Y".equals(info.hasIdentityCard)) {
			map.put("idNoSuffixSix", info.idNoSuffixSix);
		}
		MobileExtraserverModel.getInstance().creditCardBind(map, new SimpleObserver<JSONEntity>() {
			@Override
			public void onParse(JSONEntity result) {
				AppConfig2.logInfo("upload credit card: " + (result == null ? null : result.getReturnCode()));
				// stopSelf(startId) stops the service only if no later start came in, so an upload
				// still out for a newer card keeps it running.
				stopSelf(startId);
			}

			@Override
			public void onError(Throwable e) {
				AppConfig2.logError("upload credit card", e);
				stopSelf(startId);
			}
		});
		// Not sticky: if the process dies before the answer comes, the bind is not sent again.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
