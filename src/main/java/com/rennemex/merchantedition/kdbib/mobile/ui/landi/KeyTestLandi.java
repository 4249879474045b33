/*
 * Runs a test screen that loads IC public keys or AID parameters from the server into the reader
 * through three kinds of ISO 8583 request, and can also push a bundled firmware image to the
 * reader, read its device info and report its link state. A load starts from a button. The
 * reader's user data supplies the batch number, and a query request fills the index list. Each
 * index is then downloaded and written to the reader through its callbacks, and a finish request
 * closes the run. Every network step runs on its own thread and reports only by posting a code to
 * the handler, which picks the next step, so the chain moves one message at a time. The fields
 * holding the current business, indexes and downloaded value are shared between the main thread
 * and these worker threads; resetData clears them on finish, timeout, MAC and download failures.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.landi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.AppConfig;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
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
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

public class KeyTestLandi extends Activity implements View.OnClickListener {

	/**
	 * Message codes for the handler. Negative values are error outcomes, the 1xx group steps the
	 * key and parameter load, the 2xx group reports firmware update progress and result, and 300
	 * carries text for the result view.
	 */
	private static final int MAC_ERROR_PHONE = -2;
	private static final int MAC_ERROR_MSG8583 = -3;
	private static final int TIME_OUT = -1;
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

	private TextView resultShow;
	private TextView prgsText;
	private ProgressBar progressBar;

	/**
	 * Every request method and the handler read this to pick their codes and data: 0 takes the key
	 * path with the three fixed slots, and any other value takes the AID path with the sorted set.
	 * Only the two load buttons set it, and worker threads read it.
	 */
	private int currBusiness = 0; // 0:PK 参数, 1:AID 参数
	// PK 参数的 tlv 参数
	private String[] indexICPK = new String[3];
	/**
	 * Key data downloaded for each slot, kept as hex with its two-character prefix removed; slot i
	 * pairs with the index string in indexICPK[i].
	 */
	private String[] icPK = new String[3];
	/**
	 * Slot being downloaded and written. It advances only after the reader accepts a key, and slot
	 * 0 is the write that clears the reader's public keys first.
	 */
	private int currPKindex = 0;
	// AID 参数的 tlv 参数
	private TreeSet<String> indexICParams = new TreeSet<String>();
	/**
	 * The sorted set above keeps pending AID indexes without duplicates, and each entry leaves it
	 * when it is requested. This field holds only the most recently downloaded AID entry, which is
	 * written before the next download overwrites it.
	 */
	private String icParam;
	/**
	 * 0 means the next AID write first clears the reader's AIDs; the clear callback moves it to 1
	 * so later writes in the same run only add.
	 */
	private int currParamIndex = 0;

	// 是否正在升级
	private boolean isKeyAction = false;

	/**
	 * Returns the load state to its start, so the next press begins with empty slots, an empty
	 * index set and a clear before the first write. currBusiness is left as it is, because the
	 * handler reads it after resetting to choose its toast text.
	 */
	private void resetData(){
		// pk
		currPKindex = 0;
		indexICPK = new String[3];
		icPK = new String[3];
		// param
		indexICParams.clear();
		icParam = "";
		currParamIndex = 0;
	}

	/**
	 * Sets up the views and button listeners. When the link check fails it also opens the
	 * Bluetooth search screen on top, but it still wires this screen's buttons.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_key_test_layout);

		((TextView) findViewById(R.id.main_head_title)).setText("KEY TEST");
		resultShow = (TextView) this.findViewById(R.id.result_show_01);
		// Lets the result view scroll when the device info text is longer than the view.
		resultShow.setMovementMethod(ScrollingMovementMethod.getInstance());
		prgsText = (TextView) findViewById(R.id.dnld_prgs_text);
		progressBar = (ProgressBar) findViewById(R.id.dnld_prgsbar);
		prgsText.setText("0%");

		if (!MeTools.checkBtLink(MeDevizeType.M35)) {
			startActivity(new Intent(KeyTestLandi.this, BtSearchLandi.class));
		}

		this.findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		this.findViewById(R.id.main_head_back).setOnClickListener(this);

		this.findViewById(R.id.add_pk_btn).setOnClickListener(this);
		this.findViewById(R.id.add_aid_btn).setOnClickListener(this);
		this.findViewById(R.id.remote_update_btn).setOnClickListener(this);
		this.findViewById(R.id.read_version_btn).setOnClickListener(this);
		this.findViewById(R.id.check_bt_link_status_btn).setOnClickListener(this);
	}

	// ------------------------------处理handler报文------------------------------------
	private Handler handler = new Handler() {

		// Runs on the main thread and is the only place the load chain moves forward: a download
		// success writes to the reader, a query success requests the first download, and a
		// continue code repeats the query. isKeyAction is cleared for every message, so any result
		// frees the back key; only progress messages set it again.
		@Override
		public void handleMessage(android.os.Message msg) {

			isKeyAction = false;

			switch (msg.what) {
			case TIME_OUT:
				// Terminal outcomes reset the state so that a later press starts fresh; query
				// failures below leave the state untouched.
				resetData();
				MeTools.showToast(KeyTestLandi.this, getString(R.string.error_net));
				break;
			case MAC_ERROR_PHONE:
				resetData();
				MeTools.showToast(KeyTestLandi.this, getString(R.string.error_phone_mac));
				break;
			case MAC_ERROR_MSG8583:
				resetData();
				MeTools.showToast(KeyTestLandi.this, getString(R.string.error_msg_8583_mac));
				break;
			case IC_PK_PARAM_FINISH_SUCCESS:
				resetData();
				String text;
				if (0 == currBusiness) text = "IC_PK_FINISH_SUCCESS";
				else text = "IC_PARAMS_FINISH_SUCCESS";
				MeTools.showToast(KeyTestLandi.this, text);
				break;
			case IC_PK_PARAM_FINISH_FAILED:
				resetData();
				if (0 == currBusiness) text = "IC_PK_FINISH_FAILED:" + msg.obj;
				else text = "IC_PARAMS_FINISH_FAILED:" + msg.obj;
				MeTools.showToast(KeyTestLandi.this, text);
				break;
			case IC_PK_PARAM_DNLOD_SUCCESS:
				// The worker thread stored the downloaded value in icPK or icParam before posting
				// this code, so the write step reads it directly.
				if (0 == currBusiness) processICPK();
				else processICParam();
				break;
			case IC_PK_PARAM_DNLOD_FAILED:
				resetData();
				MeTools.showToast(KeyTestLandi.this, "IC_PK_DNLOD_FAILED:" + msg.obj);
				break;
			case IC_PK_PARAM_QUERY_SUCCESS:
				// The query filled the index list, so the first download starts at slot 0 or at
				// the smallest AID index.
				downloadICPKorParams();
				break;
			case IC_PK_PARAM_QUERY_FAILED:
				MeTools.showToast(KeyTestLandi.this, "IC_PK_QUERY_FAILED:" + msg.obj);
				break;

			case IC_PK_PARAM_QUERY_CONTINUE:
				// The server marked more AID indexes, so the same query is sent again and its
				// indexes are added to the set.
				icPKorParamsQuery();
				break;
			case KERNAL_UPDATE_ING:
				// Keeps the back key blocked while progress keeps arriving.
				isKeyAction = true;
				progressBar.setProgress(msg.arg1);
				progressBar.setMax(msg.arg2);
				// arg1 is the amount done and arg2 the total, and arg2 must not be zero. For
				// example, 512 of 2048 gives 51200 / 2048 = 25, shown as "25 %".
				int percent = (msg.arg1 * 100) / msg.arg2;
				prgsText.setText(percent + " %");
				break;
			case KERNAL_UPDATE_SUCCESS:
				prgsText.setText("100%");
				resultShow.setText("kernal update success");
				resultShow.invalidate();
				break;
			case KERNAL_UPDATE_FAILED:
				resultShow.setText("kernal update failed, code:" + msg.arg1);
				break;
			case READ_DEVICE_RESULT:
				resultShow.setText((String) msg.obj);
				break;
			default:
				break;
			}

		}
	};

	// //////////////////////////////////以下为 PK,AID 参数下载/////////////////////////////////

	private void processICPK() {
		// Writes the key for the current slot after turning its hex text into bytes. On slot 0 the
		// reader's public keys are cleared first, and the add happens inside the clear callback;
		// later slots add directly. A clear error ends the run through the download failure code.
		MeA.i("write pk:" + icPK[currPKindex]);
		final byte[] data = MeTools.toByteArray(icPK[currPKindex]);
		if(0 == currPKindex){
			AppContext.landiMPOS.clearPubKey(new BasicReaderListeners.ClearPubKeysListener() {
				@Override
				public void onError(final int i, final String s) {
					MeA.e("清除公钥失败:errCode" + i + ",msg:" + s);
					UIHelper.sendMsgToHandler(handler,IC_PK_PARAM_DNLOD_FAILED,getString(R.string.error_call_dev,":E17"));
				}

				@Override
				public void onClearPubKeysSucc() {
					MeA.i("清除公钥成功");
					addPKey(data);
				}
			});
		}else{
			addPKey(data);
		}
	}

	/**
	 * Adds one key to the reader. On success it decides whether another download follows or the
	 * finish request is sent, so reader writes and server downloads strictly alternate. An error
	 * posts a download failure with the reader's code appended.
	 */
	private void addPKey(byte[] pk) {
		AppContext.landiMPOS.addPubKey(pk, new BasicReaderListeners.AddPubKeyListener() {
			@Override
			public void onError(final int i, final String s) {
				MeA.e("添加公钥失败:errCode" + i + ",msg:" + s);
				UIHelper.sendMsgToHandler(handler,IC_PK_PARAM_DNLOD_FAILED,getString(R.string.error_call_dev,":E19#") + i);
			}

			@Override
			public void onAddPubKeySucc() {
				MeA.i("添加公钥成功");
				// The next index is downloaded until every filled slot of indexICPK is used, and
				// then the server is told the run has finished.
				currPKindex++;
				if (currPKindex < indexICPK.length && indexICPK[currPKindex] != null) {
					downloadICPKorParams();
				} else {
					finishDnlodICPKorParam();
				}
			}
		});
	}

	/**
	 * Writes the latest downloaded AID entry. The first write of a run clears the reader's AIDs
	 * and adds inside the clear callback, where currParamIndex becomes 1, so each later entry is
	 * only added.
	 */
	private void processICParam() {
		MeA.i("write param:" + icParam);
		final byte[] data = MeTools.toByteArray(icParam);

		if(0 == currParamIndex){
			AppContext.landiMPOS.clearAids(new BasicReaderListeners.ClearAidsListener() {
				@Override
				public void onError(final int i, final String s) {
					MeA.e("清除aids失败:errCode" + i + ",msg:" + s);
					UIHelper.sendMsgToHandler(handler,IC_PK_PARAM_DNLOD_FAILED,getString(R.string.error_call_dev,":E18#") + i);
				}

				@Override
				public void onClearAidsSucc() {
					MeA.i("清除aids成功");
					addParam(data);
					currParamIndex = 1;
				}
			});
		}else{
			addParam(data);
		}

	}

	/**
	 * Adds one AID entry. On success the set decides the next step: an index still pending
	 * triggers another download, and an empty set sends the finish request. Downloads remove their
	 * index when they are built, so the set shrinks by one for each entry.
	 */
	private void addParam(byte[] param) {
		AppContext.landiMPOS.AddAid(param, new BasicReaderListeners.AddAidListener() {
			@Override
			public void onError(final int i, final String s) {
				MeA.e("添加AID失败:errCode" + i + ",msg:" + s);
				UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "addAid,errCode:" + i + ",msg:" + s);
			}

			@Override
			public void onAddAidSucc() {
				MeA.i("添加AID成功");
				if(!indexICParams.isEmpty()){
					downloadICPKorParams();
				}else{
					finishDnlodICPKorParam();
				}
			}
		});
	}

	/**
	 * 终端参数同步完成通知
	 */
	private void finishDnlodICPKorParam() {
		// Tells the server the run is done, with code 371 after keys or 381 after AIDs, and the
		// same terminal, store and batch fields as the other requests. Success needs both the
		// transport response code and the decoded field 39 to be "00". Transport codes 01 or 02
		// show the phone MAC text, and exceptions map to the timeout, MAC or generic codes. Each
		// outcome posts a code that makes the handler reset the state.
		new Thread() {
			@Override
			public void run() {
				ExtendPayBean extendPayBean = new ExtendPayBean();
				UnionPayBean unionPayBean = new UnionPayBean();

				extendPayBean.setTransType(TransType.IC_PK_PARAM_FINISH);

				unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
				unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
				unionPayBean.setMsgTypeCode("00");
				unionPayBean.setBatchNo(AppContext.batchNo);
				if (0 == currBusiness) {
					unionPayBean.setNetMngInfoCode("371");
				} else {
					unionPayBean.setNetMngInfoCode("381");
				}
				extendPayBean.setUnionPayBean(unionPayBean);

				try {
					byte[] iso8583Msg = PosMessageEncoder.encoding(extendPayBean, null);
					// 获取请求报文
					RequestTransBean requestTransBean = new RequestTransBean();
					requestTransBean.field5 = AppContext.getDevUniqueID();
					requestTransBean.loginKey = AppContext.getLoginKey();
					requestTransBean.macKey = AppContext.getMacKey();
					requestTransBean.operatorCode = AppContext.getOperatorCode();
					requestTransBean.setData(iso8583Msg);

					BusinessTransImpl businessTrans = new BusinessTransImpl();
					ResponseTransBean responseTransBean = businessTrans.send(requestTransBean);

					MeA.i("debug-31 keyTest,phoneMsgReturnCode:"
							+ responseTransBean.responseCode);

					if ("00".equals(responseTransBean.responseCode)) {
						UnionPayBean _8583PayBean = PosMessageDecoder.decoding(
								responseTransBean.msg8583, null);
						if ("00".equals(_8583PayBean.responseCode)) {
							UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_SUCCESS);

						} else {
							MeA.i("debug-32 keyTest,field39:"
									+ _8583PayBean.responseCode);
							UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED,
									"dld,f39:" + _8583PayBean.responseCode);
						}
					} else if ("01".equals(responseTransBean.responseCode)
							|| "02".equals(responseTransBean.responseCode)) {
						MeA.e("debug-33 keyTest...");
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED,
								getString(R.string.error_phone_mac));
					} else {
						MeA.e("debug-34 keyTest");
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED,
								getString(R.string.error_other_code));
					}
				} catch (TimeOutException e) {
					MeA.e("debug-35 keyTest", e);
					UIHelper.sendMsgToHandler(handler, TIME_OUT);
				} catch (MacCheckException e) {
					MeA.e("debug-36 keyTest", e);
					// errorType 1 selects the phone MAC message; any other type is reported as an
					// 8583 MAC error.
					if (1 == e.errorType) {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
					} else {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
					}
				} catch (Exception e) {
					MeA.e("debug-37 keyTest", e);
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED,
							getString(R.string.error_other_code));
				}
			}
		}.start();

	}

	/**
	 * 公钥参数同步
	 */
	private void downloadICPKorParams() {
		// Requests one entry's data. For keys it sends the index string of slot currPKindex with
		// code 370; for AIDs it sends the smallest pending index with code 380. A reply whose
		// switching data starts with "31" has those two characters dropped, and the rest is stored
		// for the write step. Any other prefix, a missing value or a nonzero field 39 posts a
		// download failure, which resets the run. The response handling otherwise matches the
		// finish request.
		new Thread() {
			@Override
			public void run() {
				ExtendPayBean extendPayBean = new ExtendPayBean();
				UnionPayBean unionPayBean = new UnionPayBean();

				extendPayBean.setTransType(TransType.IC_PK_PARAM_DOWNLOAD);

				unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
				unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
				unionPayBean.setMsgTypeCode("00");
				unionPayBean.setBatchNo(AppContext.batchNo);

				String currParamdIndex;
				if (0 == currBusiness) {
					unionPayBean.setNetMngInfoCode("370");

					MeA.i("currPKindex:" + indexICPK[currPKindex]);
					// The slot string built by processICPKindex, such as "9F0605A9F2201B", is sent
					// as this request's switching data.
					unionPayBean.setSwitchingData(indexICPK[currPKindex]);
				} else {
					unionPayBean.setNetMngInfoCode("380");

					// The index is removed when the request is built, not when the reader accepts
					// the entry, so a failed download or write does not retry it.
					currParamdIndex = indexICParams.first();
					MeA.i("currParamdIndex:" + currParamdIndex);
					unionPayBean.setSwitchingData(currParamdIndex);

					//取出去 first， 避免重复
					indexICParams.remove(currParamdIndex);
				}

				extendPayBean.setUnionPayBean(unionPayBean);

				try {
					byte[] iso8583Msg = PosMessageEncoder.encoding(extendPayBean, null);
					// 获取请求报文
					RequestTransBean requestTransBean = new RequestTransBean();
					requestTransBean.field5 = AppContext.getDevUniqueID();
					requestTransBean.loginKey = AppContext.getLoginKey();
					requestTransBean.macKey = AppContext.getMacKey();
					requestTransBean.operatorCode = AppContext.getOperatorCode();
					requestTransBean.setData(iso8583Msg);

					BusinessTransImpl businessTrans = new BusinessTransImpl();
					ResponseTransBean responseTransBean = businessTrans.send(requestTransBean);

					MeA.i("debug-1 keyTest,phoneMsgReturnCode:"
							+ responseTransBean.responseCode);

					if ("00".equals(responseTransBean.responseCode)) {
						UnionPayBean _8583PayBean = PosMessageDecoder.decoding(
								responseTransBean.msg8583, null);
						if ("00".equals(_8583PayBean.responseCode)) {
							String switchingData = _8583PayBean.getSwitchingData();

							if (switchingData != null) {
								if (0 == currBusiness) {
									if (switchingData.startsWith("31")) {
										// For example, "31" followed by key hex K leaves K in the
										// current slot.
										icPK[currPKindex] = switchingData.substring(2,
												switchingData.length());
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_SUCCESS);
									} else {
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED,
												"no pk. curr index:" + currPKindex);
									}

								} else {
									if (switchingData.startsWith("31")) {
										icParam = switchingData.substring(2, switchingData.length());
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_SUCCESS);
									} else {
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED,
												"no pk. curr index:" + currPKindex);
									}
								}
							} else {
								UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED,
										"no pk.. curr index:" + currPKindex);
							}

						} else {
							MeA.i("debug-12 keyTest,field39:"
									+ _8583PayBean.responseCode);
							UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED,
									"dld,f39:" + _8583PayBean.responseCode);
						}
					} else if ("01".equals(responseTransBean.responseCode)
							|| "02".equals(responseTransBean.responseCode)) {
						MeA.e("debug-13 keyTest...");
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED,
								getString(R.string.error_phone_mac));
					} else {
						MeA.e("debug-14 keyTest");
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED,
								getString(R.string.error_other_code));
					}
				} catch (TimeOutException e) {
					MeA.e("debug-15 keyTest", e);
					UIHelper.sendMsgToHandler(handler, TIME_OUT);
				} catch (MacCheckException e) {
					MeA.e("debug-16 keyTest", e);
					if (1 == e.errorType) {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
					} else {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
					}
				} catch (Exception e) {
					MeA.e("debug-17 keyTest", e);
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED,
							getString(R.string.error_other_code));

				}
			}
		}.start();
	}

	/**
	 * 开始公钥,参数同步
	 */
	private void startPublicKeyTrans() {
		// Starts a load run by asking the reader for user data; the first six characters of the
		// reply become the batch number that every later request carries. The query then starts
		// from a new thread, and that query starts its own thread for the network call. A reader
		// error posts a query failure without resetting the state.
		AppContext.landiMPOS.getUserData(0, new BasicReaderListeners.GetUserDataListener() {
			@Override
			public void onError(final int i, final String s) {
				MeA.i("流水批次获取失败：code:" + i + "msg" + s);
				UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED,getString(R.string.error_call_dev,":E20#") + i);
			}

			@Override
			public void onGetUserDataSucc(String s) {
				// The reply must be at least six characters long, or substring throws. For
				// example, "000123..." gives batch number "000123".
				AppContext.batchNo = s.substring(0 ,6);
				new Thread() {
					@Override
					public void run() {
						icPKorParamsQuery();
					}
				}.start();
			}
		},6000);
	}

	/**
	 * 公钥,参数下载通知
	 */
	private void icPKorParamsQuery() {

		// Asks the server which entries to load, using code 372 for keys or 382 for AIDs, and
		// always the same fixed switching data. For keys, a "31" reply is parsed into at most
		// three index slots and the download chain starts. For AIDs, a "31" or "33" reply adds its
		// indexes and starts downloading, while "32" adds them and asks again through the handler,
		// so indexes pile up in the set across repeats. An AID reply with any other prefix posts
		// no message.
		new Thread() {
			@Override
			public void run() {
				ExtendPayBean extendPayBean = new ExtendPayBean();
				UnionPayBean unionPayBean = new UnionPayBean();

				extendPayBean.setTransType(TransType.IC_PK_PARAM_QUERY);

				unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
				unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
				unionPayBean.setMsgTypeCode("00");
				unionPayBean.setBatchNo(AppContext.batchNo);

				if (0 == currBusiness) {
					unionPayBean.setNetMngInfoCode("372");
				} else {
					unionPayBean.setNetMngInfoCode("382");
				}

				// 用于标记下载数据起始位置
				unionPayBean.setSwitchingData("313030");
				extendPayBean.setUnionPayBean(unionPayBean);

				try {
					// 获取8583报文
					byte[] iso8583Msg = PosMessageEncoder.encoding(extendPayBean, null);
					// 获取请求报文
					RequestTransBean requestTransBean = new RequestTransBean();
					requestTransBean.field5 = AppContext.getDevUniqueID();
					requestTransBean.loginKey = AppContext.getLoginKey();
					requestTransBean.macKey = AppContext.getMacKey();
					requestTransBean.operatorCode = AppContext.getOperatorCode();
					requestTransBean.setData(iso8583Msg);

					// 业务报文交互
					BusinessTransImpl businessTrans = new BusinessTransImpl();
					ResponseTransBean responseTransBean = businessTrans.send(requestTransBean);

					MeA.i("debug-1 keyTest,phoneMsgReturnCode:"
							+ responseTransBean.responseCode);

					if ("00".equals(responseTransBean.responseCode)) {
						UnionPayBean _8583PayBean = PosMessageDecoder.decoding(
								responseTransBean.msg8583, null);
						if ("00".equals(_8583PayBean.responseCode)) {
							String switchingData = _8583PayBean.getSwitchingData();
							if (switchingData != null) {
								if (0 == currBusiness) {
									if (switchingData.startsWith("31")) {
										processICPKindex(switchingData);
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_SUCCESS);
									} else {
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED,
												"no pk.");
									}
								} else {
									if (switchingData.startsWith("31")
											|| switchingData.startsWith("33")) { // end flag
										processICParamIndex(switchingData);
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_SUCCESS);
									} else if (switchingData.startsWith("32")) {
										processICParamIndex(switchingData);
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_CONTINUE);
									}
								}
							} else {
								UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED,
										"no pk..");
							}

						} else {
							MeA.i("debug-2 keyTest,field39:"
									+ _8583PayBean.responseCode);
							UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED,
									"f39:" + _8583PayBean.responseCode);

						}
					} else if ("01".equals(responseTransBean.responseCode)
							|| "02".equals(responseTransBean.responseCode)) {
						MeA.e("debug-3 keyTest...");
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED,
								getString(R.string.error_phone_mac));
					} else {
						MeA.e("debug-4 keyTest");
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED,
								getString(R.string.error_other_code));

					}
				} catch (TimeOutException e) {
					MeA.e("debug-5 keyTest", e);
					UIHelper.sendMsgToHandler(handler, TIME_OUT);
				} catch (MacCheckException e) {
					MeA.e("debug-6 keyTest", e);
					if (1 == e.errorType) {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
					} else {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
					}
				} catch (Exception e) {
					MeA.e("debug-7 keyTest", e);
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED,
							getString(R.string.error_other_code));
				}
			}
		}.start();
	}


	/**
	 * Builds each key's index string from the TLV list after the two-character prefix. A 9F06
	 * value is buffered behind the fixed text "9F0605", and the next 9F22 value completes it
	 * behind "9F2201" and stores it. For example, 9F06=A then 9F22=B gives "9F0605A9F2201B" in the
	 * next slot. The length digits are fixed text, not the parsed lengths. Slots left unfilled
	 * stay null, which is where addPKey stops the chain.
	 */
	private void processICPKindex(String tempStr) {
		List<TlvModel> tlvModels = TlvTools.builderTlvList(tempStr.substring(2, tempStr.length()));

		StringBuilder pkIndex = new StringBuilder();
		int times = 0;
		for (TlvModel tlv : tlvModels) {

			if ("9F06".equals(tlv.getTag())){
				pkIndex.append("9F0605");
				pkIndex.append(tlv.getValue());
			}

			if ("9F22".equals(tlv.getTag())) {
				pkIndex.append("9F2201");
				pkIndex.append(tlv.getValue());
				// times indexes the fixed three-slot array, one slot per completed 9F06/9F22 pair;
				// pairs past the third are not kept.
				indexICPK[times] = pkIndex.toString();
				times++;
				pkIndex = new StringBuilder();
				if (times >= indexICPK.length) {
					break;
				}
			}
		}

         MeA.i("indexICPK[]:"+ Arrays.toString(indexICPK));
	}

	/**
	 * Splits the text after the prefix on each "9F06" and puts the tag back on every non-empty
	 * piece, so each set entry starts with 9F06. For example, "9F06AA9F06BB" splits into "", "AA"
	 * and "BB", which adds "9F06AA" and "9F06BB". Pieces containing "11223344" are skipped, and
	 * repeated pieces collapse into one set entry.
	 */
	private void processICParamIndex(String tempStr) {

		String[] ic_params = tempStr.substring(2, tempStr.length()).split("9F06");
        for (int i=0; i<ic_params.length; i++){
			if(!"".equals(ic_params[i]) && ic_params[i]!= null && !ic_params[i].contains("11223344")){
				indexICParams.add("9F06" + ic_params[i]);
			}
		}
		MeA.i("indexICParams[]:"+ indexICParams.toString());
	}
	//////////////////////////////////以上为 PK,AID 参数下载/////////////////////////////////


	///////////////////////////////////以下为设备操作///////////////////////////////////////

	private void fetchDeviceInfos(){
		// Asks the reader for its device info and posts either the formatted text or an error text
		// under the same result code, so both end up in the result view.
		AppContext.landiMPOS.getDeviceInfo(new BasicReaderListeners.GetDeviceInfoListener() {
			@Override
			public void onError(int i, String s) {
				MeA.e("getDeviceInfo,errorcode:" + i + ",msg:" + s);
				UIHelper.sendMsgToHandler(handler,READ_DEVICE_RESULT,getString(R.string.error_call_dev,":E21#") + i );
			}

			@Override
			public void onGetDeviceInfoSucc(MPosDeviceInfo info) {
				UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT, makeDeviceInfo(info));
			}
		});

	}

	private String makeDeviceInfo(MPosDeviceInfo info){
		// One "name:value" line per reader field, joined by ",\n"; a null field prints as "null".
		String result = "userSoftVer:" + info.userSoftVer +",\n" + "bootSoftVer:"
				+ info.bootSoftVer +",\n" + "clientSN:" + info.clientSN +",\n"
				+ "ctrlSoftVer:" + info.ctrlSoftVer +",\n" + "deviceSN:"
				+ info.deviceSN +",\n" + "filesysSoftVer:" + info.filesysSoftVer +",\n"
				+ "hardwareSN:" + info.hardwareSN +",\n" + "hardwareVer:"
				+ info.hardwareVer +",\n" + "pinpadSN:" + info.pinpadSN +",\n"
				+ "productModel:" + info.productModel +",\n" + "productType:"
				+ info.productType;
		return result;
	}

	private void remoteUpdate(){
		// The image is copied before update mode is entered, and the update runs inside that
		// mode's success callback, so the reader is asked to update only after it entered the
		// mode.
		final String path = copyResToSdcard(getApplicationContext());
		AppContext.landiMPOS.enterFirmwareUpdateMode(new BasicReaderListeners.EnterFirmwareUpdateModeListener() {
			@Override
			public void onError(int i, String s) {
				MeA.e("enterFirmwareUpdateMode,errorcode:" + i + ",msg:" + s);
				UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED,getString(R.string.error_call_dev,":E22#") + i);
			}

			@Override
			public void onEnterFirmwareUpdateModeSucc() {
				AppContext.landiMPOS.updateFirmware(path, new DownloadCallback() {
					@Override
					public void onDownloadProgress(int i, int i1) {
						// Forwards the done and total counts as arg1 and arg2 for the percentage
						// shown by the handler.
						UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_ING, i, i1);
					}

					@Override
					public void onDownloadError(int i) {
						MeA.e("onDownloadError,errorcode:" + i);
						UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED,getString(R.string.error_call_dev,":E23#") + i);
					}

					@Override
					public void onDownloadComplete() {
						MeA.i("onDownloadComplete...");
						UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_SUCCESS);
					}
				});
			}
		});
	}
    /**
     * Scans every raw resource field by reflection, resolves its id by name, and copies the one
     * whose name matches into the SD card folder under that name with a .bin suffix, 20 KiB at a
     * time.
     */
    public  static String copyResToSdcard(Context mContext) {
		Field[] raw=R.raw.class.getFields();
		String fileName="";
		for(Field r : raw){
			try {
				int id=mContext.getResources().getIdentifier(r.getName(), "raw",
						mContext.getPackageName());


				if(r.getName().equals("d010lefum35x01_071_20140725")){
					fileName=AppConfig.SDCARD_FOLDER+"/"+ r.getName() + ".bin";
					// The folder must already exist, because FileOutputStream does not create
					// directories.
					BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(new File(fileName)));
					BufferedInputStream is = new BufferedInputStream(mContext.getResources().openRawResource(id));
					byte[] buffer = new byte[20*1024];
					// read returns -1 at the end of the stream, which ends the loop.
					for (int count; (count = is.read(buffer)) > 0; ) {
						os.write(buffer, 0, count);
					}
					os.flush();
					os.close();
					is.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// An exception on any field, even one scanned after a successful copy, empties the
				// returned name.
				fileName = "";
			}
		}
		// If no resource matches, or the copy throws, this returns the empty string.
		return fileName;
	}

	/**
	 * Asks the reader object directly, unlike the check in onCreate, which goes through MeTools
	 * with a device type.
	 */
	private boolean checkBtLink(){
		return AppContext.landiMPOS.isConnected();
	}
	///////////////////////////////////以上为设备操作///////////////////////////////////////

	@Override
	public void onClick(View v) {
		// The two load buttons differ only in currBusiness. Loads need the network check to pass,
		// and an exception thrown while starting any action is turned into a handler message with
		// its own error text.
		switch (v.getId()) {
		case R.id.main_head_back:
			AppContext.mEWhichPage = MeNaviPage.MERCHANT;
			finish();
			break;
		case R.id.add_pk_btn:
			currBusiness = 0;
			if (MeTools.isNetAvail(KeyTestLandi.this)) {
				try {
					startPublicKeyTrans();
				}catch (Exception e){
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_call_dev, ":E24"));
				}
			} else {
				MeTools.toastNoNetWork(KeyTestLandi.this);
			}
			break;
		case R.id.add_aid_btn:
			currBusiness = 1;
			if (MeTools.isNetAvail(KeyTestLandi.this)) {
				try {
					startPublicKeyTrans();
				}catch (Exception e){
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_call_dev, ":E24"));
				}
			} else {
				MeTools.toastNoNetWork(KeyTestLandi.this);
			}

			break;
		case R.id.remote_update_btn:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Are you sure?");
			builder.setPositiveButton("sure", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						// Set before the update starts so that the back key is held at once. It is
						// cleared here only if starting throws; otherwise the next handler message
						// clears it.
						isKeyAction = true;
						remoteUpdate();
					} catch (Exception e) {
						isKeyAction = false;
						UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED,getString(R.string.error_call_dev,":E25"));
					}
				}
			});
			builder.create();
			builder.show();

			break;
		case R.id.read_version_btn:
			try {
				fetchDeviceInfos();
			}catch (Exception e){
				UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT, getString(R.string.error_call_dev, ":E26"));
			}
			break;
		case R.id.check_bt_link_status_btn:
			try {
				boolean isLinked = checkBtLink();
				// Shown directly, unlike the other actions, whose results are posted to the
				// handler.
				resultShow.setText("BT is linked:" + isLinked);
				MeA.i("BT is Linked:" + isLinked);
			}catch (Exception e){
				UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT, getString(R.string.error_call_dev, ":E261"));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Volume keys are consumed and do nothing. Back closes the screen unless isKeyAction is set;
	 * then a waiting toast appears and the press is still consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			return true;
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
			return true;

		else if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (isKeyAction) {
				MeTools.showToast(KeyTestLandi.this, getString(R.string.waiting));

			} else {
				this.finish();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Drops the handler reference, so later sends from pending worker threads or reader
		// callbacks can no longer reach this screen's handler.
		handler = null;
		super.onDestroy();
	}

}
