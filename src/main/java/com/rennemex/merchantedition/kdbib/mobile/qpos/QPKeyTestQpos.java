/*
 * Drives a bluetooth card reader through test actions from one screen: downloading IC public keys
 * or IC parameters from the host into the reader, flashing a firmware image copied out of raw
 * resources, reading device information and checking the link. The download is a chain of steps.
 * startPublicKeyTrans reads the batch number from the reader, icPKorParamsQuery asks the host for
 * a list of indexes, downloadICPKorParams fetches one entry per index, processICPK or
 * processICParam writes it to the reader, and finishDnlodICPKorParam reports the end. Network
 * steps run on new threads and post their outcome to handler, which starts the next step, so the
 * index fields and currBusiness are shared between threads. currBusiness, set by the button
 * pressed, picks the network management code each message carries.
 */
package com.rennemex.merchantedition.kdbib.mobile.qpos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.AppConfig;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessTransImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvModel;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvTools;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeNaviPage;
import com.landicorp.liu.comm.api.DownloadCallback;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.TreeSet;

/**
 * QPOS读卡器密码下载和测试类
 * 1. 下载公钥和参数
 * 2. 远程更新固件
 * 3. 获取设备信息
 * 4. 检查蓝牙连接状态
 * 
 */
public class QPKeyTestQpos extends Activity implements View.OnClickListener {

	/** 0->ic pk, 1->ic param */
	private int currBusiness = 0;

	/**
	 * Index strings for the public keys, one slot per key, filled by processICPKindex. currPKindex
	 * walks these slots in order and must stay in 0..2, because icPK has the same three slots and
	 * addPKey moves to finishing after the last listed key, the third at most.
	 */
	private String[] indexICPK = new String[3];
	/**
	 * Downloaded key payloads, one per slot of indexICPK, kept as hex text with the two leading
	 * characters of the host reply removed; processICPK turns the current slot into bytes.
	 */
	private String[] icPK = new String[3];
	/**
	 * Slot being downloaded; resetData sets it to 0 and onAddPubKeySucc advances it after each key
	 * is accepted by the reader.
	 */
	private int currPKindex = 0;

	/**
	 * A TreeSet keeps parameter indexes sorted and drops duplicates; downloadICPKorParams takes
	 * first() and removes it, so the set shrinks by one per download and addParam stops the loop
	 * once it is empty.
	 */
	private TreeSet<String> indexICParams = new TreeSet<String>();
	/**
	 * Payload of the parameter downloaded most recently; each download overwrites it before
	 * processICParam reads it.
	 */
	private String icParam;
	/**
	 * 0 means the reader's aid list has not yet been cleared in this run; after the clear it
	 * becomes 1, so later parameters are only added.
	 */
	private int currParamIndex = 0;

	private TextView prgsText;
	private ProgressBar progressBar;
	private TextView resultShow;

	/**
	 * handler clears this at the start of every message and only KERNAL_UPDATE_ING sets it again,
	 * so during firmware transfer the back key is held by the last progress message.
	 */
	private boolean isKeyAction; // 是否在处理key事件，阻止交易过程中按下返回键

	/**
	 * Message codes for handler: the 1xx codes belong to the key and parameter chain, 2xx to the
	 * firmware update and 300 to device info text.
	 */
	private static final int IC_PK_PARAM_QUERY_SUCCESS = 100;
	private static final int IC_PK_PARAM_QUERY_FAILED = 101;
	private static final int IC_PK_PARAM_DNLOD_SUCCESS = 110;
	private static final int IC_PK_PARAM_DNLOD_FAILED = 111;
	private static final int IC_PK_PARAM_FINISH_SUCCESS = 120;
	private static final int IC_PK_PARAM_FINISH_FAILED = 121;
	private static final int IC_PK_PARAM_QUERY_CONTINUE = 199;

	private static final int KERNAL_UPDATE_ING = 200;
	private static final int KERNAL_UPDATE_SUCCESS = 201;
	private static final int KERNAL_UPDATE_FAILED = 202;

	private static final int READ_DEVICE_RESULT = 300;

	/**
	 * Negative codes are posted by the exception handlers of all three network threads; handler
	 * only shows a toast for them and does not call resetData.
	 */
	private static final int TIME_OUT = -1;
	private static final int MAC_ERROR_PHONE = -2;
	private static final int MAC_ERROR_MSG8583 = -3;

	/**
	 * Clears all per-run download state; called when a run starts and when it finishes or a
	 * download fails, but not when the index query fails.
	 */
	private void resetData() {
		currPKindex = 0;
		indexICPK = new String[3];
		icPK = new String[3];
		indexICParams.clear();
		icParam = "";
		currParamIndex = 0;
	}

	/**
	 * Handler built with the no-argument constructor binds to the looper of the thread that
	 * constructs the activity, so the cases below run there and can touch views; every message
	 * first clears isKeyAction.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			isKeyAction = false;
			switch (msg.what) {
			// The index query succeeded, so the first entry is fetched: indexICPK[currPKindex] for
			// keys, the first set element for parameters.
			case IC_PK_PARAM_QUERY_SUCCESS:
				downloadICPKorParams();
				break;
			// The host reply said more parameter indexes follow, so the query is sent again;
			// indexes gather in the TreeSet because nothing resets it here.
			case IC_PK_PARAM_QUERY_CONTINUE:
				icPKorParamsQuery();
				break;
			// The payload is already stored in icPK or icParam by the download thread; this writes
			// it into the reader.
			case IC_PK_PARAM_DNLOD_SUCCESS:
				if (currBusiness == 0) {
					processICPK();
				} else {
					processICParam();
				}
				break;
			case IC_PK_PARAM_FINISH_SUCCESS:
				// Reset so the next button press starts from an empty state.
				resetData();
				if (currBusiness == 0) {
					MeTools.showToast(QPKeyTestQpos.this,
							"IC_PK_FINISH_SUCCESS");
				} else {
					MeTools.showToast(QPKeyTestQpos.this,
							"IC_PARAMS_FINISH_SUCCESS");
				}
				break;
			case IC_PK_PARAM_FINISH_FAILED:
				resetData();
				if (currBusiness == 0) {
					MeTools.showToast(QPKeyTestQpos.this, "IC_PK_FINISH_FAILED:"
							+ (String) msg.obj);
				} else {
					MeTools.showToast(QPKeyTestQpos.this,
							"IC_PARAMS_FINISH_FAILED:" + (String) msg.obj);
				}
				break;
			// State is not reset here; startPublicKeyTrans resets it on the next attempt.
			case IC_PK_PARAM_QUERY_FAILED:
				MeTools.showToast(QPKeyTestQpos.this, "IC_PK_QUERY_FAILED:"
						+ (String) msg.obj);
				break;
			case IC_PK_PARAM_DNLOD_FAILED:
				resetData();
				MeTools.showToast(QPKeyTestQpos.this,
						"IC_PK_DNLOD_FAILED:" + (String) msg.obj);
				break;
			case KERNAL_UPDATE_FAILED:
				resultShow.setText("kernal update failed, code:" + msg.arg1);
				break;
			// arg1 is the amount sent and arg2 the total; for 512 of 2048 the text reads
			// 512*100/2048 = 25, multiplying first so integer division does not round small ratios
			// down to 0.
			case KERNAL_UPDATE_ING:
				// Set again because the handler cleared it on entry; this keeps the back key
				// blocked while the transfer runs.
				isKeyAction = true;
				progressBar.setProgress(msg.arg1);
				progressBar.setMax(msg.arg2);
				int percent = msg.arg1 * 100 / msg.arg2;
				prgsText.setText(percent + " %");
				break;
			case KERNAL_UPDATE_SUCCESS:
				prgsText.setText("100%");
				resultShow.setText("kernal update success");
				resultShow.invalidate();
				break;
			case READ_DEVICE_RESULT:
				resultShow.setText((String) msg.obj);
				break;
			case TIME_OUT:
				MeTools.showToast(QPKeyTestQpos.this, getString(R.string.error_net));
				break;
			case MAC_ERROR_MSG8583:
				MeTools.showToast(QPKeyTestQpos.this, getString(R.string.error_msg_8583_mac));
				break;
			case MAC_ERROR_PHONE:
				MeTools.showToast(QPKeyTestQpos.this, getString(R.string.error_phone_mac));
				break;
			}
		}
	};

	/**
	 * Builds the screen, makes the result view scrollable, opens the search screen when the reader
	 * is not linked, and routes all buttons to onClick.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_key_test_layout);

		((TextView) findViewById(R.id.main_head_title)).setText("KEY TEST");

		resultShow = (TextView) findViewById(R.id.result_show_01);
		resultShow.setMovementMethod(ScrollingMovementMethod.getInstance());

		prgsText = (TextView) findViewById(R.id.dnld_prgs_text);
		progressBar = (ProgressBar) findViewById(R.id.dnld_prgsbar);
		prgsText.setText("0%");

		// If not linked, the search screen is started on top of this one; this screen stays
		// underneath and is set up anyway.
		boolean iBtConnected = MeTools.checkBtLink(MeDevizeType.M35);
		if (!iBtConnected) {
			Intent iSearchPage = new Intent(this, QPBtSearchQpos.class);
			startActivity(iSearchPage);
		}

		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.add_pk_btn).setOnClickListener(this);
		findViewById(R.id.add_aid_btn).setOnClickListener(this);
		findViewById(R.id.remote_update_btn).setOnClickListener(this);
		findViewById(R.id.read_version_btn).setOnClickListener(this);
		findViewById(R.id.check_bt_link_status_btn).setOnClickListener(this);
	}

	/**
	 * 处理IC 公钥
	 */
	private void processICPK() {
		// Converts the current slot to bytes; for the first slot all keys on the reader are
		// cleared before adding, so keys from earlier runs are removed before this run's first key
		// goes in.
		final byte[] data = MeTools.toByteArray(icPK[currPKindex]);
		if (currPKindex == 0) {
			AppContext.landiMPOS
					.clearPubKey(new BasicReaderListeners.ClearPubKeysListener() {
						@Override
						public void onError(int code, String errMsg) {
							UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED,
									getString(R.string.error_call_dev, ":E17"));
						}

						@Override
						public void onClearPubKeysSucc() {
							addPKey(data);
						}
					});
		} else {
			addPKey(data);
		}
	}

	/**
	 * add pubKey
	 * @param data 公钥数据
	 */
	private void addPKey(byte[] data) {
		// Writes one key; on success advances the slot and fetches the next if it is in range and
		// filled, else ends the run. With two filled slots, after the second add currPKindex is 2,
		// indexICPK[2] is null and finishDnlodICPKorParam is called.
		AppContext.landiMPOS.addPubKey(data, new BasicReaderListeners.AddPubKeyListener() {
			@Override
			public void onError(int code, String errMsg) {
				UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED,
						getString(R.string.error_call_dev, ":E19#")
						+ code);
			}

			@Override
			public void onAddPubKeySucc() {
				currPKindex++;
				// The bound check comes first so indexICPK is never read past its third slot.
				if (currPKindex < 3 && indexICPK[currPKindex] != null) {
					downloadICPKorParams();
				} else {
					finishDnlodICPKorParam();
				}
			}
		});
	}

	/**
	 * 处理IC param
	 */
	private void processICParam() {
		// Same pattern as processICPK for parameters: the reader's aid list is cleared before the
		// first one of a run.
		final byte[] data = MeTools.toByteArray(icParam);
		// 清空aid后，再添加目前的
		if (currParamIndex == 0) {
			AppContext.landiMPOS
			.clearAids(new BasicReaderListeners.ClearAidsListener() {
				@Override
				public void onError(int code, String errMsg) {
					UIHelper.sendMsgToHandler(handler,
							IC_PK_PARAM_DNLOD_FAILED,
							getString(
									R.string.error_call_dev, ":E18#")
									+ code);
				}

				@Override
				public void onClearAidsSucc() {
					addParam(data);
					currParamIndex = 1;
				}
			});
		} else {
			addParam(data);
		}
	}

	/**
	 * add param into device
	 * @param data param data
	 */
	private void addParam(byte[] data) {
		// Writes one parameter; on success fetches the next while indexes remain in indexICParams,
		// otherwise ends the run.
		AppContext.landiMPOS.AddAid(data,
				new BasicReaderListeners.AddAidListener() {
					@Override
					public void onError(int code, String errMsg) {
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED,
								"add aid failed:" + code);

					}

					@Override
					public void onAddAidSucc() {
						if (!indexICParams.isEmpty()) {
							downloadICPKorParams();
						} else {
							finishDnlodICPKorParam();
						}
					}
				});
	}

	/**
	 * 发送结束下载AID或者公钥信息的指令
	 */
	private void finishDnlodICPKorParam() {
		// On a new thread, tells the host the download has ended, using the finish code for the
		// current business. Success needs two checks: the transport responseCode must be "00",
		// then field 39 decoded from the returned 8583 message must also be "00".
		new Thread() {
			public void run() {
				ExtendPayBean bean = new ExtendPayBean();
				UnionPayBean unionPayBean = new UnionPayBean();
				bean.setTransType(TransType.IC_PK_PARAM_FINISH);

				unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
				unionPayBean.setCardAcceptorId(AppContext.getStoreCode());

				unionPayBean.setMsgTypeCode("00");
				unionPayBean.setBatchNo(AppContext.batchNo);
				if (currBusiness == 0) {
					unionPayBean.setNetMngInfoCode("371");
				} else {
					unionPayBean.setNetMngInfoCode("381");
				}
				bean.setUnionPayBean(unionPayBean);

				try {
					byte[] message = PosMessageEncoder.encoding(bean, null);

					// The transport request carries the device id, login key, mac key and operator
					// code from AppContext together with the encoded message.
					RequestTransBean tb = new RequestTransBean();
					tb.field5 = AppContext.getDevUniqueID();
					tb.loginKey = AppContext.getLoginKey();
					tb.macKey = AppContext.getMacKey();
					tb.operatorCode = AppContext.getOperatorCode();
					tb.setData(message);
					ResponseTransBean rTb = new BusinessTransImpl().send(tb);
					if ("00".equals(rTb.responseCode)) {
						UnionPayBean unpayRtn = PosMessageDecoder.decoding(
								rTb.msg8583, null);
						if ("00".equals(unpayRtn.responseCode)) {
							UIHelper.sendMsgToHandler(handler,
									IC_PK_PARAM_FINISH_SUCCESS);
						} else {
							UIHelper.sendMsgToHandler(handler,
									IC_PK_PARAM_FINISH_FAILED,
									"dld,f39:" + unpayRtn.responseCode);
						}
					} else if ("01".equals(rTb.responseCode)
							|| "02".equals(rTb.responseCode)) {// mac error
						UIHelper.sendMsgToHandler(handler,
								IC_PK_PARAM_FINISH_FAILED,
								getString(R.string.error_phone_mac));
					} else {
						UIHelper.sendMsgToHandler(handler,
								IC_PK_PARAM_FINISH_FAILED,
								getString(R.string.error_other_code));
					}
				} catch (TimeOutException e) {
					UIHelper.sendMsgToHandler(handler, TIME_OUT);
				} catch (MacCheckException e) {// 返回的8583串mac验证错误
					if (1 == e.errorType) {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
					} else {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
					}
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(
							handler,
							IC_PK_PARAM_FINISH_FAILED,
							getString(R.string.error_other_code));
				}
			}
		}.start();
	}

	/**
	 * 下载公钥或者参数 发送8583
	 */
	private void downloadICPKorParams() {
		// On a new thread, requests one entry from the host, sending the current index as
		// switching data, and stores the returned payload for the handler to write into the
		// reader.
		new Thread() {
			public void run() {
				ExtendPayBean bean = new ExtendPayBean();
				UnionPayBean unionPayBean = new UnionPayBean();
				bean.setTransType(TransType.IC_PK_PARAM_DOWNLOAD);

				unionPayBean.setCardAcceptorTerminalId(AppContext
						.getTerminalCode());
				unionPayBean.setCardAcceptorId(AppContext.getStoreCode());

				unionPayBean.setMsgTypeCode("00");
				unionPayBean.setBatchNo(AppContext.batchNo);
				if (currBusiness == 0) {
					unionPayBean.setNetMngInfoCode("370");
					// The slot is read as is; addPKey checks that the next slot is filled before
					// calling this.
					unionPayBean.setSwitchingData(indexICPK[currPKindex]);
				} else {
					unionPayBean.setNetMngInfoCode("380");
					// With no indexes left the request is not sent at all and the run fails.
					if (indexICParams.isEmpty()) {
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED,
								"no param index");
						return;
					}
					// first() is the smallest index in sort order; removing it makes the next call
					// take the following one.
					String indexStr = indexICParams.first();
					unionPayBean.setSwitchingData(indexStr);
					indexICParams.remove(indexStr);
				}
				bean.setUnionPayBean(unionPayBean);
				try {
					byte[] message = PosMessageEncoder.encoding(bean, null);

					RequestTransBean tb = new RequestTransBean();
					tb.field5 = AppContext.getDevUniqueID();
					tb.loginKey = AppContext.getLoginKey();
					tb.macKey = AppContext.getMacKey();
					tb.operatorCode = AppContext.getOperatorCode();
					tb.setData(message);
					ResponseTransBean rTb = new BusinessTransImpl().send(tb);
					if ("00".equals(rTb.responseCode)) {
						UnionPayBean unpayRtn = PosMessageDecoder.decoding(
								rTb.msg8583, null);
						if ("00".equals(unpayRtn.responseCode)) {
							String decodData = unpayRtn.getSwitchingData();
							if (decodData != null) {
								if (currBusiness == 0) {
									// The reply must begin with "31"; those two characters are
									// dropped and the rest kept, so "31ABCD" stores "ABCD".
									if (decodData.startsWith("31")) {
										icPK[currPKindex] = decodData
												.substring(2,
														decodData.length());
										UIHelper.sendMsgToHandler(handler,
												IC_PK_PARAM_DNLOD_SUCCESS);
									} else {
										UIHelper.sendMsgToHandler(
												handler,
												IC_PK_PARAM_DNLOD_FAILED,
												"no pk. curr index:"
														+ currPKindex);
									}
								} else {
									if (decodData.startsWith("31")) {
										icParam = decodData.substring(2,
												decodData.length());
										UIHelper.sendMsgToHandler(handler,
												IC_PK_PARAM_DNLOD_SUCCESS);
									} else {
										UIHelper.sendMsgToHandler(
												handler,
												IC_PK_PARAM_DNLOD_FAILED,
												"no pk. curr index:"
														+ currPKindex);
									}
								}
							} else {
								UIHelper.sendMsgToHandler(handler,
										IC_PK_PARAM_DNLOD_FAILED,
										"no pk.. curr index:" + currPKindex);
							}
						} else {
							UIHelper.sendMsgToHandler(handler,
									IC_PK_PARAM_DNLOD_FAILED,
									"dld,f39:" + unpayRtn.responseCode);
						}
					} else if ("01".equals(rTb.responseCode)
							|| "02".equals(rTb.responseCode)) {// mac error
						UIHelper.sendMsgToHandler(handler,
								IC_PK_PARAM_DNLOD_FAILED,
								getString(R.string.error_phone_mac));
					} else {
						UIHelper.sendMsgToHandler(handler,
								IC_PK_PARAM_DNLOD_FAILED,
								getString(R.string.error_other_code));
					}
				} catch (TimeOutException e) {
					UIHelper.sendMsgToHandler(handler, TIME_OUT);
				} catch (MacCheckException e) {// 返回的8583串mac验证错误
					if (1 == e.errorType) {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
					} else {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
					}
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler,
							IC_PK_PARAM_DNLOD_FAILED,
							getString(R.string.error_other_code));
				}
			}
		}.start();
	}

	/**
	 * 开始公钥和参数的下载动作 <br/>
	 */
	private void startPublicKeyTrans() {
		// Resets state, then reads user data from the reader; its first six characters become
		// AppContext.batchNo, which every message of the chain carries, so this must finish before
		// the query is sent.
		resetData();
		AppContext.landiMPOS
				.getUserData(0,
						new BasicReaderListeners.GetUserDataListener() {
							@Override
							public void onError(int code, String errMsg) {
								UIHelper.sendMsgToHandler(handler,
										IC_PK_PARAM_QUERY_FAILED,
										getString(
												R.string.error_call_dev, ":E20#")
												+ code);
							}

							@Override
							public void onGetUserDataSucc(String userData) {
								AppContext.batchNo = userData.substring(0, 6);
								// The reader callback starts a thread that calls
								// icPKorParamsQuery, which starts its own thread for the network
								// work.
								new Thread() {
									public void run() {
										icPKorParamsQuery();
									}
								}.start();
							}
						}, 6000);
	}

	/**
	 * 发8583报文，查询IC公钥/参数索引
	 */
	private void icPKorParamsQuery() {
		// On a new thread, sends a fixed switching-data value with the query code for the current
		// business and reads the prefix of the reply. For keys, "31" fills indexICPK and moves on
		// to download. For parameters, "32" stores indexes and asks again, while "31" or "33"
		// stores them and moves on; any other prefix posts no message.
		new Thread() {
			public void run() {
				ExtendPayBean bean = new ExtendPayBean();
				UnionPayBean unionPayBean = new UnionPayBean();
				bean.setTransType(TransType.IC_PK_PARAM_QUERY);

				unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
				unionPayBean.setCardAcceptorId(AppContext.getStoreCode());

				unionPayBean.setMsgTypeCode("00");
				unionPayBean.setBatchNo(AppContext.batchNo);
				if (currBusiness == 0) {
					unionPayBean.setNetMngInfoCode("372");
				} else {
					unionPayBean.setNetMngInfoCode("382");
				}
				unionPayBean.setSwitchingData("313030");
				bean.setUnionPayBean(unionPayBean);

				try {
					byte[] message = PosMessageEncoder.encoding(bean, null);

					RequestTransBean tb = new RequestTransBean();
					tb.field5 = AppContext.getDevUniqueID();
					tb.loginKey = AppContext.getLoginKey();
					tb.macKey = AppContext.getMacKey();
					tb.operatorCode = AppContext.getOperatorCode();
					tb.setData(message);
					ResponseTransBean rTb = new BusinessTransImpl().send(tb);
					if ("00".equals(rTb.responseCode)) {
						UnionPayBean unpayRtn = PosMessageDecoder.decoding(
								rTb.msg8583, null);
						if ("00".equals(unpayRtn.responseCode)) {
							String decodData = unpayRtn.getSwitchingData();
							if (decodData != null) {
								if (currBusiness == 0) {
									if (decodData.startsWith("31")) {
										processICPKindex(decodData);
										UIHelper.sendMsgToHandler(handler,
												IC_PK_PARAM_QUERY_SUCCESS);
									} else {
										UIHelper.sendMsgToHandler(handler,
												IC_PK_PARAM_QUERY_FAILED,
												"no pk.");
									}
								} else {
									if (decodData.startsWith("32")) {
										processICParamIndex(decodData);
										UIHelper.sendMsgToHandler(handler,
												IC_PK_PARAM_QUERY_CONTINUE);
									} else if (decodData.startsWith("31")
											|| decodData.startsWith("33")) {
										processICParamIndex(decodData);
										UIHelper.sendMsgToHandler(handler,
												IC_PK_PARAM_QUERY_SUCCESS);
									}
								}
							} else {
								UIHelper.sendMsgToHandler(handler,
										IC_PK_PARAM_QUERY_FAILED, "no pk..");
							}
						} else {
							UIHelper.sendMsgToHandler(handler,
									IC_PK_PARAM_QUERY_FAILED,
									"f39:" + unpayRtn.responseCode);
						}
					} else if ("01".equals(rTb.responseCode)
							|| "02".equals(rTb.responseCode)) {// mac error
						UIHelper.sendMsgToHandler(handler,
								IC_PK_PARAM_QUERY_FAILED,
								getString(R.string.error_phone_mac));
					} else {
						UIHelper.sendMsgToHandler(handler,
								IC_PK_PARAM_QUERY_FAILED,
								getString(R.string.error_other_code));
					}
				} catch (TimeOutException e) {
					UIHelper.sendMsgToHandler(handler, TIME_OUT);
				} catch (MacCheckException e) {// 返回的8583串mac验证错误
					if (1 == e.errorType) {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
					} else {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
					}
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler,
							IC_PK_PARAM_QUERY_FAILED,
							getString(R.string.error_other_code));
				}
			}
		}.start();
	}

	/** 提取公钥索引信息（9F06 + 9F22） */
	private void processICPKindex(String decodedData) {
		// Parses the reply after its two-character prefix as TLV items and builds one index string
		// per key: each 9F06 value is written after "9F0605", and the following 9F22 value after
		// "9F2201" closes the entry into the next slot. Tags 9F06 = X then 9F22 = Y give
		// "9F0605X9F2201Y"; parsing stops once all three slots are filled.
		List<TlvModel> tlvModels = TlvTools
				.builderTlvList(decodedData.substring(2, decodedData.length()));
		StringBuilder sb = new StringBuilder();
		int index = 0;
		for (TlvModel model : tlvModels) {
			if ("9F06".equals(model.getTag())) {
				sb.append("9F0605");
				sb.append(model.getValue());
			}
			if ("9F22".equals(model.getTag())) {
				sb.append("9F2201").append(model.getValue());
				indexICPK[index] = sb.toString();
				index++;
				sb = new StringBuilder();
				if (index >= indexICPK.length) {
					break;
				}
			}
		}
	}

	/**
	 * 提取IC参数索引信息，按9F06拆分，跳过含11223344的项
	 */
	private void processICParamIndex(String decodedData) {
		// Splits the reply after its prefix on "9F06" and puts the tag back on each piece.
		// "329F06AA9F06BB" becomes ["", "AA", "BB"]; the empty piece is skipped and "9F06AA" and
		// "9F06BB" are added. Pieces containing "11223344" are left out, and String.split drops
		// trailing empty pieces.
		String[] barr = decodedData.substring(2, decodedData.length()).split(
				"9F06");
		for (int i = 0; i < barr.length; i++) {
			if (!"".equals(barr[i]) && barr[i] != null) {
			} else {
				continue;
			}
			if (!barr[i].contains("11223344")) {
				indexICParams.add("9F06" + barr[i]);
			}
		}
	}

	/**
	 * 获取设备信息
	 */
	private void fetchDeviceInfos() {
		// Both the device details and the error text go out as READ_DEVICE_RESULT, so either ends
		// up in resultShow.
		AppContext.landiMPOS
				.getDeviceInfo(new BasicReaderListeners.GetDeviceInfoListener() {
					@Override
					public void onError(int code, String errMsg) {
						UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT,
								getString(R.string.error_call_dev, ":E21#")
										+ code);
					}

					@Override
					public void onGetDeviceInfoSucc(MPosDeviceInfo info) {
						UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT,
								makeDeviceInfo(info));
					}
				});
	}

	/**
	 * 显示设备信息
	 * @param info MPosDeviceInfo
	 * @return 设备信息文本
	 */
	private String makeDeviceInfo(MPosDeviceInfo info) {
		// One "name:value" pair per line, each ended by a comma except the last.
		StringBuilder sb = new StringBuilder();

		sb.append("userSoftVer:").append(info.userSoftVer).append(",\n");
		sb.append("bootSoftVer:").append(info.bootSoftVer).append(",\n");
		sb.append("clientSN:").append(info.clientSN).append(",\n");
		sb.append("ctrlSoftVer:").append(info.ctrlSoftVer).append(",\n");
		sb.append("deviceSN:").append(info.deviceSN).append(",\n");
		sb.append("filesysSoftVer:").append(info.filesysSoftVer).append(",\n");
		sb.append("hardwareSN:").append(info.hardwareSN).append(",\n");
		sb.append("hardwareVer:").append(info.hardwareVer).append(",\n");
		sb.append("pinpadSN:").append(info.pinpadSN).append(",\n");
		sb.append("productModel:").append(info.productModel).append(",\n");
		sb.append("productType:").append(info.productType);

		return sb.toString();
	}

	/**
	 * 远程更新方法
	 */
	private void remoteUpdate() {
		// The firmware file is copied on the calling thread before the reader is asked to enter
		// update mode; updateFirmware then gets that path, and its progress, error and completion
		// callbacks become the KERNAL_UPDATE_* messages.
		final String path = copyResToSdcard(getApplicationContext());

		AppContext.landiMPOS
				.enterFirmwareUpdateMode(new BasicReaderListeners.EnterFirmwareUpdateModeListener() {
					@Override
					public void onError(int code, String errMsg) {
						UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED,
								getString(R.string.error_call_dev, ":E22#")
										+ code);
					}

					@Override
					public void onEnterFirmwareUpdateModeSucc() {
						AppContext.landiMPOS.updateFirmware(path,
								new DownloadCallback() {
									@Override
									public void onDownloadProgress(
											int num, int total) {
										UIHelper.sendMsgToHandler(handler,
												KERNAL_UPDATE_ING, num,
												total);
									}

									@Override
									public void onDownloadError(int code) {
										UIHelper.sendMsgToHandler(handler,
												KERNAL_UPDATE_FAILED,
												getString(
														R.string.error_call_dev,
														":E23#")
														+ code);
									}

									@Override
									public void onDownloadComplete() {
										UIHelper.sendMsgToHandler(handler,
												KERNAL_UPDATE_SUCCESS);
									}
								});
					}
				});
	}

	/**
	 * 拷贝文件到sd卡
	 * @param context Context
	 * @return String
	 */
	public static String copyResToSdcard(Context context) {
		String strFilePath = "";
		// R.raw is scanned by reflection, and only the one resource with this exact field name is
		// copied, to a ".bin" file under AppConfig.SDCARD_FOLDER. Errors are printed per field and
		// not thrown; if the copy stops partway, the empty string is returned.
		Field[] fields = R.raw.class.getFields();
		// 遍历所有的res/raw下的文件
		for (Field field : fields) {
			try {
				// 获得id
				int rid = context.getResources().getIdentifier(field.getName(),
						"raw", context.getPackageName());
				if (field.getName().equals("d010lefum35x01_071_20140725")) {
					strFilePath = AppConfig.SDCARD_FOLDER + "/" + field.getName()
							+ ".bin";
					BufferedOutputStream fOut = new BufferedOutputStream(
							new FileOutputStream(new File(strFilePath)));
					BufferedInputStream fIn = new BufferedInputStream(context
							.getResources().openRawResource(rid));
					// Copies in 20 KB chunks; read returns -1 at end of stream, which ends the
					// loop.
					byte[] buf = new byte[20 * 1024];
					int len;
					while ((len = fIn.read(buf)) > 0) {
						fOut.write(buf, 0, len);
					}
					fOut.flush();
					fOut.close();
					fIn.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				strFilePath = "";
			}
		}
		return strFilePath;
	}

	/**
	 * 验证蓝牙连接状态
	 * @return 是否已连接
	 */
	private boolean checkBtLink() {
		// Asks the reader object directly whether it is connected, with no callback.
		return AppContext.landiMPOS.isConnected();
	}

	/**
	 * Dispatches the buttons; the two download buttons differ only in the currBusiness value they
	 * set.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			// Records the page to return to before closing this screen.
			AppContext.mEWhichPage = MeNaviPage.MERCHANT;
			QPKeyTestQpos.this.finish();
			break;
		case R.id.add_pk_btn:
			// Set before the chain starts because the background threads read it to pick their
			// network management codes.
			currBusiness = 0;
			if (MeTools.isNetAvail(this)) {
				// Only exceptions thrown while starting the chain are caught here; later errors
				// arrive through reader callbacks and handler messages.
				try {
					startPublicKeyTrans();
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED,
							getString(R.string.error_call_dev, ":E24"));
				}
			} else {
				MeTools.toastNoNetWork(this);
			}
			break;
		case R.id.add_aid_btn:
			currBusiness = 1;
			if (MeTools.isNetAvail(this)) {
				try {
					startPublicKeyTrans();
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED,
							getString(R.string.error_call_dev ,":E24"));
				}
			} else {
				MeTools.toastNoNetWork(this);
			}
			break;
		case R.id.remote_update_btn:
			// Confirmation dialog with only a positive button; closing it in any other way starts
			// nothing.
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setTitle("Are you sure?");
			build.setPositiveButton("sure",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dia, int idx) {
							try {
								// Set before starting so the back key is blocked at once, and
								// cleared again if starting throws.
								isKeyAction = true;
								remoteUpdate();
							} catch (Exception e) {
								isKeyAction = false;
								UIHelper.sendMsgToHandler(handler,
										KERNAL_UPDATE_FAILED,
										getString(
												R.string.error_call_dev, ":E25"));
							}
						}
					});
			build.create();
			build.show();
			break;
		case R.id.read_version_btn:
			try {
				fetchDeviceInfos();
			} catch (Exception e) {
				UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT,
						getString(R.string.error_call_dev, ":E26"));
			}
			break;
		case R.id.check_bt_link_status_btn:
			try {
				boolean isConnected = checkBtLink();
				resultShow.setText("BT is linked:" + isConnected);
			} catch (Exception e) {
				UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT,
						getString(R.string.error_call_dev, ":E261"));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Consumes both volume keys; the back key closes the screen only when isKeyAction is false,
	 * otherwise shows a wait message, and is consumed either way.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 屏蔽音量键
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (isKeyAction) {
				MeTools.showToast(QPKeyTestQpos.this, getString(R.string.waiting));
			} else {
				QPKeyTestQpos.this.finish();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}
}
