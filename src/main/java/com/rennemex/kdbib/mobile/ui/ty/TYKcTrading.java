/*
 * Runs one card purchase against the host and then moves to either the signature screen or the
 * failure screen. onCreate checks the network and reader link, then starts a 60-second countdown
 * and a background thread. That thread builds an ISO 8583 purchase from values held in AppContext,
 * sends it and decodes the reply. Every outcome comes back to the UI thread as a message code on
 * handler. For IC cards, the host's response code and IC data are first handed back to the card
 * reader, and on success the reader's returned data is repacked into a field 55 string for
 * signing. The sending flag, written by both threads, decides whether Back or the countdown's end
 * may leave the screen.
 */
package com.rennemex.kdbib.mobile.ui.ty;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.kdbib.mobile.client.business.BusinessKcAccountImol;
import com.rennemex.kdbib.mobile.client.core1.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvModel;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvTools;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.kdbib.mobile.ui.UIKcSuccessOrFail;
import com.rennemex.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.mobile.widget.ContactDialog;
import com.dornenex.pos.listener.CalcMacListener;
import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.dornenex.pos.listener.PBOCStopListener;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.dornenex.pos.PBOCOnlineData;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class TYKcTrading extends BasicActivity implements View.OnClickListener,
        InteractWithPos {

    /**
     * Message codes carried in msg.what; each has its own case in handler.handleMessage.
     */
    private static final int TRADE_SUCCESS = 100;
	private static final int TRADE_FAILED = -100;
    private static final int MAC_ERROR_PHONE = -600;
	private static final int MAC_ERROR_MSG8583 = -700;
	private static final int START_SIGN = 300;
	private static final int TIME_OUT = -200;
	private static final int TRADE_AFTER_FAILED = -101;
    /**
     * Keeps its initial value unless a host reply is decoded, and tradeFailedProcess hands
     * whatever it holds to the reader.
     */
    private String responseCode = "99";
    /**
     * IC data from the host reply, passed to the reader in tradeSuccessProcess.
     */
    private String ICSystemRelated;
    /**
     * Settlement date and retrieval reference (next field) are concatenated into uniqueSrc for the
     * signature screen.
     */
    private String dateSettlement;
    private String retrievalReferenceNumber;

    /**
     * Cancelled on each exit path (beginSignProcess, tradeFailedStatus, tradeFailedProcess) so it
     * cannot fire after the screen has moved on.
     */
    private MyCountDown mc;
	private TextView countDown;

    /**
     * True while the host request is outstanding; handleMessage clears it on any message, and
     * onKeyDown and MyCountDown.onFinish read it.
     */
    private boolean sending = true;

	/**
	 * Hex form of the data the reader returns after online processing; makeSignIC55 parses it.
	 */
	private String TCvalue;
	/**
	 * Result of makeSignIC55; beginSignProcess prefers it to AppContext.field55 when it is
	 * non-empty.
	 */
	private String field55ForSign;
	/**
	 * Shows the countdown's remaining seconds.
	 */
	private TextView second;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_layout);
        // setupView must run before startBusiness, because the timer started there writes to
        // second on each tick.
        setupView();
        startBusiness();
    }

    private void startBusiness() {
        if (Tools.isNetAvail(this)) {
            if (Tools.checkBtLink(DevizeType.TY)) {
            	// 60000 ms in total, ticking every 1000 ms; on a failure path the screen leaves
            	// before the timer can finish.
            	mc = new MyCountDown(60000, 1000);
				mc.start();
                sending = true;
				// The network exchange runs off the UI thread. Results reach the UI only through
				// handler messages.
				new Thread() {
                    @Override
                    public void run() {
                        try {
                            sendTradeData();
                        } catch (Exception e) {
                        	// sendTradeData catches its own exceptions inside its send block, so
                        	// this catch only sees failures while the request beans are built.
                        	UIHelper.sendMsgToHandler(handler,
                                    TRADE_FAILED, ":E45");
                        }
                    }
                }.start();

            } else {
				// 刷卡器断开
				tradeFailedStatus(getString(R.string.device_out));
            }
        } else {
			// 无网络连接
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }


    /**
     * Created during construction on the main thread, so every case runs on the UI thread. The
     * flag is cleared before dispatch, which lets Back and the timer leave once any result has
     * arrived.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
			sending = false;
            switch (msg.what) {
                case TRADE_SUCCESS:
                	tradeSuccessProcess();
                    break;
                case TRADE_AFTER_FAILED:
                	// Used when notifying the reader of a failure itself threw, so it goes
                	// straight to the failure screen without a second reader call.
                	tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                	break;
                case TRADE_FAILED:
                	// Goes through tradeFailedProcess so that an IC card's reader is told of the
                	// host's decision first.
                	tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case TIME_OUT:
                	tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                	break;
                case MAC_ERROR_PHONE:
                	tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                    break;
                case START_SIGN:
                	beginSignProcess();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 做线上交易，用以生成联机密文
     */
	private void sendTradeData() {
        // Builds the request from AppContext state set by earlier screens. Every outcome ends in
        // exactly one handler message: TRADE_SUCCESS, TRADE_FAILED, TIME_OUT or one of the two MAC
        // codes.
        ExtendPayBean bean = new ExtendPayBean();
        UnionPayBean ubean = new UnionPayBean();
        bean.setTransType(TransType.PURCHASE);
        ubean.setProcessCode("000000");
        ubean.setAmount(AppContext.amount);
        ubean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
    	// 刷卡
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
		    if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
		    	// 无密码
		    	ubean.setPosEntryModeCode("022");
		    } else {
		    	// 有密码
		        ubean.setPosEntryModeCode("021");
		        ubean.setPin(AppContext.pinBlock);
		        // 加密方式
		        ubean.setSecurityControlInfo("2000000000000000");
		    }
        } else if ("IC_CARD".equals(AppContext.cardType)) {
        	// IC卡
        	if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
		    	// 无密码
		    	ubean.setPosEntryModeCode("052");
		    } else {
		    	// 有密码
		    	ubean.setPosEntryModeCode("051");
		    	ubean.setPosPinCaptureCode("12");
		    	ubean.setPin(AppContext.pinBlock);
		    	ubean.setSecurityControlInfo("2000000000000000");
		    }
        	// The chip-only fields (PAN, expiry, sequence number, field 55) are sent only for IC
        	// cards.
        	ubean.setPan(AppContext.debitCardNoField2);
        	ubean.setDateExpiration(AppContext.validity);
        	ubean.setCardSequenceNumber(AppContext.panSerial);
        	ubean.setICSystemRelated(AppContext.field55);
        	ubean.setNetMngInfoCode("000");
        	ubean.setTerminalAbility("5");
        	ubean.setCardConditionCode("0");
        }

        ubean.setPosConditionCode("00");
        ubean.setTrack2(AppContext.track2Data);
        ubean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        ubean.setCardAcceptorId(AppContext.getStoreCode());
        ubean.setCurrencyCode("156");
        ubean.setMsgTypeCode("22");
        // 批次号
        ubean.setBatchNo(AppContext.batchNo);
        // 操作员号
        ubean.setOperator("01 ");
        // The custom field carries the current location data from AppContext.
        ubean.setCustomField632(AppContext.getLocateData());

        bean.setUnionPayBean(ubean);
		try {
		    // 调用在线接口进行交易
			byte[] encoding = PosMessageEncoder.encoding(bean, this);

            // A transport wrapper that carries the encoded message together with the device ID and
            // session keys.
            RequestTransBean transBean = new RequestTransBean();

            transBean.field5 = AppContext.getDevUniqueID();
            transBean.loginKey = AppContext.getLoginKey();
            transBean.macKey = AppContext.getMacKey();
            transBean.operatorCode = AppContext.getOperatorCode();

            transBean.setData(encoding);

            BusinessKcAccountImol imol = new BusinessKcAccountImol();
            // 记录最后一次交易的后台处理时间
            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean resTransBean = imol.send(transBean);
            // 记录最后一次交易的后台处理时间
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;

            // There are two levels of result. The wrapper's responseCode says whether the exchange
            // worked; only "00" lets the ISO 8583 reply be decoded and its own responseCode
            // checked. A wrapper code of "01" or "02" is shown with the phone-MAC error text.
            if ("00".equals(resTransBean.responseCode)) {
                UnionPayBean ubeanRes = PosMessageDecoder.decoding(
                		resTransBean.msg8583, this);
                // Both values are stored before the check, so the failure path can still pass the
                // host code to the reader.
                responseCode = ubeanRes.responseCode;
                ICSystemRelated = ubeanRes.ICSystemRelated;
                if ("00".equals(responseCode)) {
                	// 交易完成进入签名流程
                    dateSettlement = ubeanRes.getDateSettlement();
                    dateSettlement = dateSettlement == null ? "1111" : dateSettlement;
                    retrievalReferenceNumber = ubeanRes
                            .getRetrievalReferenceNumber();
                    retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757"
                            : retrievalReferenceNumber;
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else {
                	// Turns the host response code into display text through msgCodeMap.
                	String errMsg = AppContext.msgCodeMap.getByCode(responseCode,
                			CodeType.TRANS);
                	AppConfig2.logInfo("debug-98 errorMsg:" + errMsg);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errMsg);
                }
            } else if ("01".equals(resTransBean.responseCode) || "02".equals(resTransBean.responseCode)) {
            	AppConfig2.logError("Trading-0");
            	UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            } else {
            	AppConfig2.logError("Trading-1");
            	UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
			AppConfig2.logError("Trading-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
        	AppConfig2.logError("Trading-3", e);
        	if (1 == e.errorType) {
        		UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
        	} else {
        		UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
        	}
        } catch (Exception e) {
        	AppConfig2.logError("Trading-4", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    /**
     * Runs on the UI thread after START_SIGN or TRADE_SUCCESS. For IC cards it falls back to
     * AppContext.field55 when field55ForSign is empty, for example when the reader returned no
     * data or makeSignIC55 failed. uniqueSrc is the settlement date followed by the reference, so
     * "0315" and "123456789012" give "0315123456789012".
     */
    private void beginSignProcess() {
		AppContext.updateOrders = true;
        Intent bintent = new Intent(this, TYSign.class);
        if ("IC_CARD".equals(AppContext.cardType)) {
        	if (TextUtils.isEmpty(field55ForSign)) {
        		bintent.putExtra("field55ForSign", AppContext.field55);
        	} else {
        		bintent.putExtra("field55ForSign", field55ForSign);
        	}
        }
        bintent.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
        bintent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
        if (mc != null) {
            mc.cancel();
        }
        bintent.putExtra("activity_flag", "kc");
        // finish follows, so Back on the signature screen does not return here.
        startActivity(bintent);
        finish();
    }


	/**
	 * For IC cards the reader is driven on a new thread. Every outcome there ends in START_SIGN,
	 * whether an exception, a reader error, null data, or either result of the stop call. Magnetic
	 * cards go straight to signing.
	 */
	private void tradeSuccessProcess() {
		if ("IC_CARD".equals(AppContext.cardType)) {
			new Thread() {
				public void run() {
					try {
						PBOCOnlineData data = new PBOCOnlineData();
						data.setAuthRespCode(responseCode);
						data.setOnlineData(ICSystemRelated);
						AppConfig2.logInfo("responseCode:" + responseCode + "ICSystemRelated:" + ICSystemRelated);
						// 发送联机数据至刷卡器
						onlineProcessSucc(data);
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, START_SIGN);
					}
				};
			}.start();
		} else {
			beginSignProcess();
		}
	}

	/**
	 * For IC cards, the reader is told the host code on a background thread, and its listener only
	 * logs. The failure screen opens right away, without waiting for the reader.
	 */
	private void tradeFailedProcess(String msg) {
		if ("IC_CARD".equals(AppContext.cardType)) {
			new Thread() {
				public void run() {
					try {
						PBOCOnlineData data = new PBOCOnlineData();
						AppConfig2.logError("-=-=-=-=-=-=error:" + responseCode);
						data.setAuthRespCode(responseCode);
						AppContext.lfMposApi.TYMposOnlineDataProcess(data, new PBOCOnlineDataProcessListener() {
							@Override
							public void onPBOCOnlineDataProcess(
									OnlineDataProcessResult arg0) {
							}

							@Override
							public void onError(int arg0, String arg1) {
								AppConfig2.logInfo("arg1++++++==" + arg1);
							}
						});
					} catch (Exception e) {
						AppConfig2.logError("onlineDataProcess error:", e);
						UIHelper.sendMsgToHandler(handler,
								TRADE_AFTER_FAILED, getString(R.string.transaction_error));
					}
				};
			}.start();
		}

		sending = false;
		tradeFailedStatus(msg);

		if (mc != null) {
			mc.cancel();
		}
	}

	/**
	 * Called on the worker thread from tradeSuccessProcess. field55ForSign is built before
	 * START_SIGN is sent, so beginSignProcess sees it. The reader's session is stopped before
	 * signing whenever data came back.
	 */
	private void onlineProcessSucc(PBOCOnlineData data) {
		AppContext.lfMposApi.TYMposOnlineDataProcess(data, new PBOCOnlineDataProcessListener() {
			@Override
			public void onPBOCOnlineDataProcess(
					OnlineDataProcessResult arg0) {
				byte[] finalData = arg0.getICCardData();
				if (finalData == null) {
					UIHelper.sendMsgToHandler(handler, START_SIGN);
				} else {
					TCvalue = ISO8583Utile.bytesToHexString(finalData);
					//组包field55 for sign
					field55ForSign = makeSignIC55();
					AppContext.lfMposApi.TYMposPBOCStop(new PBOCStopListener() {
						@Override
						public void onPBOCStopSuccess() {
							UIHelper.sendMsgToHandler(handler,
									START_SIGN);
						}

						@Override
						public void onError(int arg0, String arg1) {
							UIHelper.sendMsgToHandler(handler,
									START_SIGN);
						}
					});
				}
			}

			@Override
			public void onError(int arg0, String arg1) {
				UIHelper.sendMsgToHandler(handler, START_SIGN);
			}
		});
	}


	/**
	 * Parses TCvalue into a TLV map and writes nine tags in a fixed order. Each is written as the
	 * tag, a two-hex-digit length and the value, or as the tag plus "00" when that tag is absent.
	 * For the fixed-length tags a constant length is written without checking the value. res stays
	 * empty if anything throws.
	 */
	private String makeSignIC55(){
		String res = "";
		try {
			StringBuilder sb = new StringBuilder();
			Map<String,TlvModel> map = TlvTools.builderTlvMap(TCvalue);
			TlvModel model = map.get("9F26");
			if (model != null) {
				sb.append("9F2608").append(model.getValue());
			} else {
				sb.append("9F2600");
			}
			model = map.get("95");
			if (model != null) {
				sb.append("9505").append(model.getValue());
			} else {
				sb.append("9500");
			}
			model = map.get("4F");
			if (model != null) {
				// For 4F, the value's bytes are hex-encoded again, and the length written is the
				// character count of that hex string, formatted by StringFillLeftZero to width 2.
				String value = ISO8583Utile.bytesToHexString(model.getValue().getBytes());
				String length = ISO8583Utile.StringFillLeftZero(Integer.toHexString(value.length()).toUpperCase(), 2);
				sb.append("4F").append(length).append(value);
			} else {
				sb.append("4F00");
			}
			model = map.get("5F34");
			// 5F34 is written under length 02, with its value passed through StringFillLeftZero at
			// width 4.
			String value = model == null ? null : model.getValue();
			if (value != null) {
				sb.append("5F3402").append(ISO8583Utile.StringFillLeftZero(value, 4));
			} else {
				sb.append("5F3400");
			}
			model = map.get("9B");
			value = model == null ? null : model.getValue();
			if (value != null) {
				sb.append("9B02").append(value);
			} else {
				sb.append("9B00");
			}
			model = map.get("9F36");
			if (model != null) {
				sb.append("9F3602").append(model.getValue());
			} else {
				sb.append("9F3600");
			}
			model = map.get("82");
			if (model != null) {
				sb.append("8202").append(model.getValue());
			} else {
				sb.append("8200");
			}
			model = map.get("9F37");
			if (model != null) {
				sb.append("9F3704").append(model.getValue());
			} else {
				sb.append("9F3700");
			}
			model = map.get("50");
			if (model != null) {
				value = model.getValue();
				int len = value.length();
				// The byte length is half the character count, rounded up: 7 characters give 4 and
				// 8 give 4. It is then written as uppercase hex, so 20 characters give 10, shown
				// as "A".
				len = len%2 == 0 ? len/2 : (len/2+1);
				String valueLength = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len).toUpperCase(), 2);
				sb.append("50").append(valueLength).append(value);
			} else {
				sb.append("5000");
			}
			res = sb.toString();
		} catch (Exception e) {
			// On failure the empty result makes beginSignProcess fall back to AppContext.field55.
			AppConfig2.logError("TC value error data:" + TCvalue);
		}
		AppConfig2.logInfo("field55 for sign:" + res);
		return res;
	}


    @Override
    public String generateMacWithPos(String data) {
        byte[] src = Tools.hexString2ByteArray(data + "0000000000000000");
        AppContext.lfMposApi.TYMposCalculateMac(src, new CalcMacListener() {
            @Override
            public void onCalcMacSucc(byte[] arg0) {
                try {
                	oldMac = new String(arg0,"US-ASCII");
                } catch (UnsupportedEncodingException e) {

                }
            }

            @Override
            public void onError(int arg0, String arg1) {

            }
        });

		// 等待刷卡器回调新的MAC；被中断的等待不计次数
		int interval = 100;
		// Counts 0 through 100, so there are at most 101 counted sleeps of 200 ms each, about 20.2
		// seconds.
		for (int i = 0; i <= interval; ) {
			try {
				Thread.sleep(200);
				if (oldMac != null) {
					if (!oldMac.equals(mac)) {
						mac = oldMac;
						break;
					}
				}
				i++;
			} catch (InterruptedException e) {
			}
		}
        return mac;
    }

	/**
	 * 判断是否需要上送基站定位信息，同一天内需主要到以下规则
	 * (1)当天是6:00-12:00时段内第一次交易(只适用于第一次交易)
	 * (2)当天是12:00-18:00时段内第一次交易(只适用于第一次交易)
	 * (3)当天是18:00-6:00时段内第一次交易(每日需总送此数据)
	 */
	private boolean needSendBaseStationInfo() {
		boolean needSend = false;
		String sendTime = AppContext.getLastLocateTime();
		AppConfig2.logInfo("field63 sendTime:" + sendTime);
		if ("".equals(sendTime)) {
			AppContext.setLastLocateTime(this);
			needSend = true;
			AppConfig2.logInfo("no send time saved! sending..");
		} else {
			//判断是否为当天
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			String nowDate = sdf.format(new Date());
			String sendDate = sendTime.split(" ")[0];
			if (!nowDate.equals(sendDate)) {
				AppContext.setLastLocateTime(this);
				needSend = true;
				AppConfig2.logInfo("no current day! sending..");
			} else {
				//上次发送时间(基站请求时间)
				SimpleDateFormat timeSDF = new SimpleDateFormat("HH:mm:ss", Locale.US);
				String sendTimeStr = sendTime.split(" ")[1];
				Date lastTime = null;
				Date nowTime = null;
				Date threshold_6 = null;
				Date threshold_12 = null;
				Date threshold_18 = null;
				try {
					lastTime = timeSDF.parse(sendTimeStr);
					nowTime = timeSDF.parse(timeSDF.format(new Date()));
					threshold_18 = timeSDF.parse("18:00:00");
					threshold_12 = timeSDF.parse("12:00:00");
					threshold_6 = timeSDF.parse("06:00:00");
				} catch (ParseException e) {
					AppConfig2.logError("Trading-6", e);
				}
				//以 6:00 12:00 18:00作为界限,判断是否需要上送基站信息
				//上次发送时间大于18:00不送
				if (threshold_18.compareTo(lastTime) == -1) {
					needSend = false;
					AppConfig2.logInfo("send time > 18:00!");
				//上次发送时间小于18:00大于12:00
				} else if(threshold_12.compareTo(lastTime) == -1) {
					if (threshold_18.compareTo(nowTime) == -1) {
						needSend = true;
						AppContext.setLastLocateTime(this);
						AppConfig2.logInfo("send time 12:00 - 18:00 and now time > 18:00 sending..");
					} else {
						needSend = false;
						AppConfig2.logInfo("send time 12:00 - 18:00 and now time < 18:00");
					}
				//上次发送时间小于12:00大于6:00
				} else if (threshold_6.compareTo(lastTime) == -1) {
					if (threshold_12.compareTo(nowTime) == -1) {
						needSend = true;
						AppContext.setLastLocateTime(this);
						AppConfig2.logInfo("send time 06:00 - 12:00 and now time > 12:00  sending..");
					} else {
						needSend = false;
						AppConfig2.logInfo("send time 06:00 - 12:00 and now time < 12:00");
					}
				//上次发送时间< 6:00
				} else {
					needSend = false;
				}
			}
		}
		return needSend;
	}

	/**
	 * Common exit to the result screen with state "fail". It is also reached directly from
	 * startBusiness before any thread starts, which is why it clears sending and cancels the timer
	 * itself.
	 */
	private void tradeFailedStatus(String msg) {
		AppContext.updateOrders = true;
		// 交易失败
		sending = false;
		if (mc != null) {
			mc.cancel();
		}
		Intent ifail = new Intent(this,UIKcSuccessOrFail.class);
		ifail.putExtra("state", "fail");
		ifail.putExtra("errMsg", msg);
		startActivity(ifail);
		finish();
	}

    private void setupView() {
        second = ((TextView) findViewById(R.id.second));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Same routing as Back when no trade is in flight: ConsumeScreen, with VIP content for
            // flags S or Y.
            case R.id.swipe_continue:
                if (TextUtils
                        .equals("S", AppContext.getVipFlag()) || TextUtils
                        .equals("Y", AppContext.getVipFlag())) {
                    Intent intent = new Intent(this, ConsumeScreen.class);
                    intent.putExtra("content", AppContext.getVipContent());
                    startActivity(intent);
                } else {
                    startActivity(new Intent(this, ConsumeScreen.class));
                }

                finish();
                break;
			case R.id.contact:
				new ContactDialog(this, R.style.check_device_dialog).show();
				break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both volume keys are consumed, so they have no effect on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }

        // Back is swallowed while a trade is in flight; otherwise it returns to the consume screen,
        // passing VIP content for flags S or Y.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
        	if (sending) {
        		Tools.showToast(this, getString(R.string.trading));
        	} else {
        		if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils
                    .equals("Y", AppContext.getVipFlag())) {
                    Intent intent = new Intent(this, ConsumeScreen.class);
                    intent.putExtra("content", AppContext.getVipContent());
                    startActivity(intent);
                } else {
                    startActivity(new Intent(this, ConsumeScreen.class));
                }
                finish();
        	}
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * An inner class, so it reads the activity's mc, second and sending fields directly.
     */
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds left, rounded down: 45300 ms shows 45.
            long cd = millisUntilFinished / 1000;
            second.setText(cd + "");
        }

        @Override
        public void onFinish() {
            second.setText(0 + "");
            if (mc != null) {
                mc.cancel();
            }
            // While the request is still in flight the screen stays open, so a late host answer
            // still reaches the handler and the network timeout reports any failure.
            if (sending) {
                return;
            }
            // Reached only once a result has cleared sending. Failure paths cancel the timer
            // first, so this normally means no later exit has already run.
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }
    }

    @Override
    protected void onDestroy() {
    	handler = null;
    	super.onDestroy();
    };

	/**
	 * mac is the last MAC returned by generateMacWithPos, and oldMac is the newest value from the
	 * reader's callback thread. The poll compares the two.
	 */
	private String mac = null;
    private String oldMac = null;

}
