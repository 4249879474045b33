/*
 * Runs a test screen for a card reader linked to the phone. From it the user can load IC public
 * keys or IC parameters (AIDs) fetched from the host into the reader, flash a firmware image, read
 * device details and check the link. Loading runs as a chain: a button sets currBusiness, the
 * reader's user data supplies the batch number, a query message lists indexes, each index is
 * downloaded and written to the reader, and a finish message closes the job. Network steps run on
 * worker threads and post a code to the handler, whose switch starts the next step on the main
 * thread. The index and content fields carry state between steps until resetData clears them.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.mf;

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
import java.util.List;
import java.util.TreeSet;

/**
 * Acts as its own click listener, so every button on the layout is dispatched through the single
 * onClick switch.
 */
public class KeyTestLandi extends Activity implements View.OnClickListener {
	private TextView resultShow;
	private TextView prgsText;
	private ProgressBar progressBar;

	/**
	 * Message codes posted to the handler; the 1xx codes move the key and parameter chain forward
	 * or end it.
	 */
	private static final int IC_PK_PARAM_QUERY_SUCCESS = 100;
	private static final int IC_PK_PARAM_QUERY_FAILED = 101;
	/**
	 * Negative codes come from any of the three network steps when the send times out or a MAC
	 * check fails; the handler only shows a toast for them.
	 */
	private static final int TIME_OUT = -1;
	private static final int MAC_ERROR_MSG8583 = -3;
	private static final int MAC_ERROR_PHONE= -2;
	private static final int IC_PK_PARAM_QUERY_CONTINUE = 199;
	private static final int IC_PK_PARAM_DNLOD_SUCCESS = 110;
	private static final int IC_PK_PARAM_DNLOD_FAILED = 111;
	private static final int IC_PK_PARAM_FINISH_SUCCESS = 120;
	private static final int IC_PK_PARAM_FINISH_FAILED = 121;
	/**
	 * Set only in onClick before a chain starts; the query, download and finish steps and the
	 * handler all read it to pick the key branch or the parameter branch.
	 */
	private int currBusiness = 0;// 0--pk, 1--param
	
	/**
	 * Each slot holds a TLV string rebuilt by processICPKindex and is sent as switching data in a
	 * key download; a null slot marks the end of the list.
	 */
	private String[] indexICPK = new String[3];// 公钥列表，主要保存tag:9F22的内容
	/**
	 * Slot currPKindex is filled by the download step with the response minus its two-character
	 * prefix, then turned into bytes for the reader.
	 */
	private String[] icPK = new String[3];// 公钥内容，tag:9F06,tag9F22对应的内容，目前只能获取最多3个
	/**
	 * Moves forward only in addPKey's success callback, so download and add always use the same
	 * slot.
	 */
	private int currPKindex = 0;// 添加本次公钥的索引
	/**
	 * The sorted set drops duplicate indexes gathered across several query rounds; downloads take
	 * and remove first(), so it works as a queue, and an empty set tells addParam that every
	 * parameter is done.
	 */
	private TreeSet<String> indexICParams = new TreeSet<String>();// ic参数列表，主要包含每个ic参数的tag:9F06
	private String icParam;// 当前业务的ic参数内容
	private int currParamIndex = 0;// 添加ic参数的标识。为0时先清空aids，清空成功后置为1
	
	/**
	 * KERNAL_UPDATE_ING carries bytes done in arg1 and the total in arg2.
	 */
	private static final int KERNAL_UPDATE_ING = 200;
	private static final int KERNAL_UPDATE_SUCCESS = 201;
	private static final int KERNAL_UPDATE_FAILED = 202;

	private static final int READ_DEVICE_RESULT = 300;

	/**
	 * Called after a finish reply or a download failure so that the next button press starts from
	 * the first index. New arrays replace the old ones; currBusiness is left as it is.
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
	 * Set to true only by the firmware confirm button and by progress messages; onKeyDown reads it
	 * to block the back key.
	 */
	private boolean isKeyAction = false;// 标识密钥相关的功能，在点击返回按钮时，告诉用户稍候
	/**
	 * Built as a field of the activity, so it is bound to the main thread's looper; worker threads
	 * and reader callbacks reach the UI only by posting here.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Cleared first so that any reply, failures included, frees the back key; the progress
			// case sets it again while an update is running.
			isKeyAction = false;
			switch (msg.what) {
			case TIME_OUT:
				MeTools.showToast(KeyTestLandi.this, getString(R.string.error_net));
				break;
			case MAC_ERROR_PHONE:
				MeTools.showToast(KeyTestLandi.this, getString(R.string.error_phone_mac));
				break;
			case MAC_ERROR_MSG8583:
				MeTools.showToast(KeyTestLandi.this, getString(R.string.error_msg_8583_mac));
				break;
			// The query stored the indexes, so the first download starts now, using currPKindex 0
			// or the first entry of the set.
			case IC_PK_PARAM_QUERY_SUCCESS:
				downloadICPKorParams();
				break;
			case IC_PK_PARAM_QUERY_FAILED:
				MeTools.showToast(KeyTestLandi.this, "IC_PK_QUERY_FAILED:"+(String)msg.obj);
				break;
			// Prefix "32" on a parameter query leads here; the indexes from this round are already
			// merged into the set, so another query simply adds more.
			case IC_PK_PARAM_QUERY_CONTINUE:
				icPKorParamsQuery();
				break;
			// The downloaded content is already in icPK or icParam, so the write to the reader
			// runs next.
			case IC_PK_PARAM_DNLOD_SUCCESS:
				if (currBusiness == 0) {
					processICPK();
				} else {
					processICParam();
				}
				break;
			case IC_PK_PARAM_DNLOD_FAILED:
				resetData();// 同FINISH_SUCCESS
				MeTools.showToast(KeyTestLandi.this, "IC_PK_DNLOD_FAILED:"+(String)msg.obj);
				break;
			case IC_PK_PARAM_FINISH_SUCCESS:
				resetData();// 初始化相关全局变量，如公钥、索引 等
				if (currBusiness == 0) {
					MeTools.showToast(KeyTestLandi.this, "IC_PK_FINISH_SUCCESS");
				} else {
					MeTools.showToast(KeyTestLandi.this, "IC_PARAMS_FINISH_SUCCESS");
				}
				break;
			case IC_PK_PARAM_FINISH_FAILED:
				resetData();// 同FINISH_SUCCESS
				if (currBusiness == 0) {
					MeTools.showToast(KeyTestLandi.this, "IC_PK_FINISH_FAILED:"+(String)msg.obj);
				} else {
					MeTools.showToast(KeyTestLandi.this, "IC_PARAMS_FINISH_FAILED:"+(String)msg.obj);
				}
				break;
			case KERNAL_UPDATE_ING:
				isKeyAction = true;// 是密钥动作
				// Progress is set before the max; for example arg1 512 and arg2 2048 give
				// 512*100/2048 = 25, shown as "25 %" by integer division.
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
			case KERNAL_UPDATE_FAILED:
				resultShow.setText("kernal update failed, code:" + msg.arg1);
				break;
			case READ_DEVICE_RESULT:
				// msg.obj is either the text from makeDeviceInfo or an error string built in the
				// click handler or the reader callback.
				resultShow.setText((String) msg.obj);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_key_test_layout);
		TextView mainTitle = (TextView) this
				.findViewById(R.id.main_head_title);
		mainTitle.setText("KEY TEST");
		resultShow = (TextView) findViewById(R.id.result_show_01);
		resultShow.setMovementMethod(ScrollingMovementMethod.getInstance());
		prgsText = (TextView) findViewById(R.id.dnld_prgs_text);
		progressBar = (ProgressBar) findViewById(R.id.dnld_prgsbar);
		prgsText.setText("0%");
		
		// If no link is found, the search screen opens on top, and the setup below still runs so
		// that this screen is ready on return.
		if (!MeTools.checkBtLink(MeDevizeType.M35)) {
			Intent intent = new Intent(this, BtSearchMF.class);
			startActivity(intent);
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
	 * Turns the downloaded key hex for the current slot into bytes. Before the first key the
	 * reader's stored keys are cleared, so keys from earlier runs do not stay; later keys are
	 * added directly.
	 */
	private void processICPK() {// 每添加一个公钥就执行下
		final byte[] data = MeTools.toByteArray(icPK[currPKindex]);// 最多三个公钥，
		
		if (currPKindex == 0) {// 首次添加公钥时才执行清除操作
			AppContext.landiMPOS.clearPubKey(new BasicReaderListeners.ClearPubKeysListener() {
				
				@Override
				public void onError(int errCode, String msg) {
					MeA.e("清除公钥失败:errCode"+errCode+",msg:"+msg);
					// The failure goes through the handler, which calls resetData, so a new press
					// starts a fresh clear-and-add cycle.
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_call_dev, ":E17"));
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
	 * Writes one key to the reader; the success callback then decides whether the chain downloads
	 * the next index or sends the finish message.
	 */
	private void addPKey(byte[] data) {
		AppContext.landiMPOS.addPubKey(data, new BasicReaderListeners.AddPubKeyListener() {
			
			@Override
			public void onError(int errCode, String msg) {
				MeA.e("添加公钥失败:errCode"+errCode+",msg:"+msg);
				UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_call_dev, ":E19#")+errCode);
			}
			
			@Override
			public void onAddPubKeySucc() {
				// After the last listed key (at most three) is added the finish notice is sent;
				// otherwise the next index is downloaded.
				currPKindex++;
				// With two indexes stored, the second success makes currPKindex 2 and finds slot 2
				// null, so finish is sent; with three, the check currPKindex < 3 fails first and
				// the array is never read out of bounds.
				if (currPKindex < 3 && indexICPK[currPKindex] != null) {// 继续下载
					downloadICPKorParams();
				} else {
					finishDnlodICPKorParam();
				}
			}
		});
		
	}

	/**
	 * Writes the current parameter to the reader. currParamIndex 0 means the reader's AID list has
	 * not been cleared in this run; after the clear it is set to 1 and later parameters are added
	 * directly.
	 */
	private void processICParam() {// 每添加一个ic参数就执行下。首次添加ic参数时需要清空
		final byte[] data = MeTools.toByteArray(icParam);
		
		if (currParamIndex == 0) {// 首次添加ic参数时才执行清除操作
			AppContext.landiMPOS.clearAids(new BasicReaderListeners.ClearAidsListener() {
				
				@Override
				public void onError(int errCode, String msg) {
					MeA.e("清除aids失败:errCode"+errCode+",msg:"+msg);
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_call_dev, ":E18#")+errCode);
				}
				
				@Override
				public void onClearAidsSucc() {
					addParam(data);
					// addParam only starts an asynchronous add, so the flag is raised as soon as
					// the clear succeeds, before the add reports back.
					currParamIndex = 1;
				}
			});
		} else {
			addParam(data);
		}
	}
	
	/**
	 * Sends one AID record to the reader. On success the chain goes on while indexes remain in the
	 * set; when the set is empty it sends the finish message.
	 */
	private void addParam(byte[] data) {
		AppContext.landiMPOS.AddAid(data, new BasicReaderListeners.AddAidListener() {
			
			@Override
			public void onError(int errCode, String msg) {
				MeA.e("添加AID失败:errCode"+errCode+",msg:"+msg);
				UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_call_dev, ":E181#")+errCode);
			}
			
			@Override
			public void onAddAidSucc() {
				if (!indexICParams.isEmpty()) {// 继续下载
					downloadICPKorParams();
				} else {
					finishDnlodICPKorParam();
				}
			}
		});
	}
	/**
	 * Tells the host that loading is complete. Finish success or failure reaches the handler,
	 * which resets the state; timeouts and MAC errors post their own codes and only show a toast.
	 */
	private void finishDnlodICPKorParam() {
		new Thread() {
			public void run() {

				ExtendPayBean payBean = new ExtendPayBean();
				UnionPayBean unionBean = new UnionPayBean();
				payBean.setTransType(TransType.IC_PK_PARAM_FINISH);
				unionBean.setCardAcceptorTerminalId(AppContext
						.getTerminalCode());
				unionBean.setCardAcceptorId(AppContext.getStoreCode());
				unionBean.setMsgTypeCode("00");
				unionBean.setBatchNo(AppContext.batchNo);
				if (currBusiness == 0) {
					unionBean.setNetMngInfoCode("371");// 371为公钥
				} else {
					unionBean.setNetMngInfoCode("381");// 381为参数
				}

				payBean.setUnionPayBean(unionBean);

				try {
					// Encodes the payload as an ISO 8583 message; the same request setup is
					// repeated in the query and download steps.
					byte[] msg8583 = PosMessageEncoder.encoding(payBean, null);
					RequestTransBean request = new RequestTransBean();
					request.field5 = AppContext.getDevUniqueID();
					request.loginKey = AppContext.getLoginKey();
					request.macKey = AppContext.getMacKey();
					request.operatorCode = AppContext.getOperatorCode();

					request.setData(msg8583);

					BusinessTransImpl impl = new BusinessTransImpl();
					ResponseTransBean resp = impl.send(request);

					// Two layers of checks: resp.responseCode comes from the transport call, and
					// the decoded message's responseCode, labelled f39, carries the host's
					// verdict. Both must be "00" for success.
					if ("00".equals(resp.responseCode)) {
						UnionPayBean respUnionBean = PosMessageDecoder
								.decoding(resp.msg8583, null);
						if ("00".equals(respUnionBean.responseCode)) {
							UIHelper.sendMsgToHandler(handler,
									IC_PK_PARAM_FINISH_SUCCESS);
						} else {
							UIHelper.sendMsgToHandler(handler,
									IC_PK_PARAM_FINISH_FAILED, "dld,f39:"
											+ respUnionBean.responseCode);
						}

					} else if ("01".equals(resp.responseCode)
							|| "02".equals(resp.responseCode)) {
						// Transport codes "01" and "02" are both reported with the phone MAC error
						// text.
						MeA.e("debug-33 keyTest...");
						UIHelper.sendMsgToHandler(handler,
								IC_PK_PARAM_FINISH_FAILED,
								getString(R.string.error_phone_mac));
					} else {
						MeA.e("debug-34 keyTest");
						UIHelper.sendMsgToHandler(handler,
								IC_PK_PARAM_FINISH_FAILED,
								getString(R.string.error_other_code));
					}
				} catch (TimeOutException e) {
					MeA.e("debug-35 keyTest", e);
					UIHelper.sendMsgToHandler(handler, TIME_OUT);
				} catch (MacCheckException e) {
					MeA.e("debug-36 keyTest", e);
					// 手机mac校验错误
					if (1 == e.errorType) {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
					} else {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
					}
				} catch (Exception e) {
					MeA.e("debug-37 keyTest", e);
					UIHelper.sendMsgToHandler(handler,
							IC_PK_PARAM_FINISH_FAILED,
							getString(R.string.error_other_code));
				}
			}
		}.start();
	}

	/**
	 * Fetches the content for one index. Key mode sends the slot at currPKindex; parameter mode
	 * takes and removes the first entry of the set. A "31" reply is stored and DNLOD_SUCCESS makes
	 * the handler write it to the reader.
	 */
	private void downloadICPKorParams() {

		new Thread() {
			public void run() {

				ExtendPayBean payBean = new ExtendPayBean();
				UnionPayBean unionBean = new UnionPayBean();
				payBean.setTransType(TransType.IC_PK_PARAM_DOWNLOAD);
				unionBean.setCardAcceptorTerminalId(AppContext
						.getTerminalCode());
				unionBean.setCardAcceptorId(AppContext.getStoreCode());

				unionBean.setMsgTypeCode("00");
				unionBean.setBatchNo(AppContext.batchNo);
				if (currBusiness == 0) {
					unionBean.setNetMngInfoCode("370");// ic密钥下载
					unionBean.setSwitchingData(indexICPK[currPKindex]);// 公钥的索引
				} else {
					unionBean.setNetMngInfoCode("380");// ic设备参数下载
					String param9f06 = indexICParams.first();// 集合为空时会出现异常
					unionBean.setSwitchingData(param9f06);
					// Removed before the send, so a failed download does not retry that index; the
					// failure path then clears the set through resetData.
					indexICParams.remove(param9f06);// 取出后即从集合中删除
				}

				payBean.setUnionPayBean(unionBean);

				try {
					byte[] msg8583 = PosMessageEncoder.encoding(payBean, null);
					RequestTransBean request = new RequestTransBean();
					request.field5 = AppContext.getDevUniqueID();
					request.loginKey = AppContext.getLoginKey();
					request.macKey = AppContext.getMacKey();
					request.operatorCode = AppContext.getOperatorCode();

					request.setData(msg8583);

					BusinessTransImpl impl = new BusinessTransImpl();
					ResponseTransBean resp = impl.send(request);

					if ("00".equals(resp.responseCode)) {
						UnionPayBean respUnionBean = PosMessageDecoder
								.decoding(resp.msg8583, null);
						if ("00".equals(respUnionBean.responseCode)) {
							String switchingData = respUnionBean
									.getSwitchingData();// 对于公钥：tag：9f06...,
														// 对于参数：tag：9f06
							if (switchingData != null) {
								if (currBusiness == 0) {// pk
									// The two-character prefix is dropped: a reply "31ABCD" stores
									// "ABCD" in icPK at the current slot.
									if (switchingData.startsWith("31")) {// 31为有密钥
										icPK[currPKindex] = switchingData
												.substring(2,
														switchingData.length());
										UIHelper.sendMsgToHandler(handler,
												IC_PK_PARAM_DNLOD_SUCCESS);
									} else {
										UIHelper
												.sendMsgToHandler(
														handler,
														IC_PK_PARAM_DNLOD_FAILED,
														"no pk. curr index:"
																+ currPKindex);
									}
								} else {// ic参数
									if (switchingData.startsWith("31")) {// 31为有参数
										icParam = switchingData.substring(
												2,
												switchingData
														.length());
										UIHelper.sendMsgToHandler(handler,
												IC_PK_PARAM_DNLOD_SUCCESS);
									} else {
										UIHelper
												.sendMsgToHandler(
														handler,
														IC_PK_PARAM_DNLOD_FAILED,
														"no pk. curr index:"
																+ currPKindex);
									}
								}
							} else {
								// A null switching data with a "00" host code is treated as a
								// failed download.
								UIHelper.sendMsgToHandler(handler,
										IC_PK_PARAM_DNLOD_FAILED,
										"no pk.. curr index:" + currPKindex);
							}
						} else {
							UIHelper.sendMsgToHandler(handler,
									IC_PK_PARAM_DNLOD_FAILED, "dld,f39:"
											+ respUnionBean.responseCode);
						}

					} else if ("01".equals(resp.responseCode)
							|| "02".equals(resp.responseCode)) {
						MeA.e("debug-13 keyTest...");
						UIHelper.sendMsgToHandler(handler,
								IC_PK_PARAM_DNLOD_FAILED,
								getString(R.string.error_phone_mac));
					} else {
						MeA.e("debug-14 keyTest");
						UIHelper.sendMsgToHandler(handler,
								IC_PK_PARAM_DNLOD_FAILED,
								getString(R.string.error_other_code));
					}
				} catch (TimeOutException e) {
					MeA.e("debug-15 keyTest", e);
					UIHelper.sendMsgToHandler(handler, TIME_OUT);
				} catch (MacCheckException e) {
					MeA.e("debug-16 keyTest", e);
					// 手机mac校验错误
					if (1 == e.errorType) {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
					} else {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
					}
				} catch (Exception e) {
					MeA.e("debug-17 keyTest", e);
					UIHelper.sendMsgToHandler(handler,
							IC_PK_PARAM_DNLOD_FAILED,
							getString(R.string.error_other_code));
				}
			}
		}.start();
	}

	/**
	 * Runs for keys and parameters alike. It reads reader user data slot 0 with a 6000 timeout and
	 * takes its first six characters as the batch number that the query, download and finish
	 * messages all carry.
	 */
	private void startPublicKeyTrans() {

		AppContext.landiMPOS.getUserData(0, new BasicReaderListeners.GetUserDataListener() {
			@Override
			public void onError(int i, String s) {
				UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED,
						 getString(R.string.error_call_dev, ":E20#")+i);
			}

			@Override
			public void onGetUserDataSucc(String result) {
				AppContext.batchNo = result.substring(0, 6);
				// The callback does not block on the network; icPKorParamsQuery also starts its
				// own worker thread.
				new Thread() {
					@Override
					public void run() {
						icPKorParamsQuery();
					}
				}.start();

			}
		}, 6000);
	}

	/**
	 * Asks the host which indexes exist. In key mode only a "31" reply goes on to download. In
	 * parameter mode "31" or "33" stores the indexes and starts downloading, "32" stores them and
	 * queries again, and any other prefix posts no message.
	 */
	private void icPKorParamsQuery() {
		new Thread() {
			public void run() {

				ExtendPayBean payBean = new ExtendPayBean();
				UnionPayBean unionBean = new UnionPayBean();
				payBean.setTransType(TransType.IC_PK_PARAM_QUERY);
				unionBean.setCardAcceptorTerminalId(AppContext
						.getTerminalCode());
				unionBean.setCardAcceptorId(AppContext.getStoreCode());
				unionBean.setMsgTypeCode("00");
				unionBean.setBatchNo(AppContext.batchNo);
				if (currBusiness == 0) {
					unionBean.setNetMngInfoCode("372");// 372为ic公钥查询
				} else {
					unionBean.setNetMngInfoCode("382");// 382为ic参数查询
				}
				// A fixed value sent with every query, in both modes.
				unionBean.setSwitchingData("313030");// 31 30 30即是ASCII码的100

				payBean.setUnionPayBean(unionBean);

				try {
					byte[] msg8583 = PosMessageEncoder.encoding(payBean, null);
					RequestTransBean request = new RequestTransBean();
					request.field5 = AppContext.getDevUniqueID();
					request.loginKey = AppContext.getLoginKey();
					request.macKey = AppContext.getMacKey();
					request.operatorCode = AppContext.getOperatorCode();

					request.setData(msg8583);

					BusinessTransImpl impl = new BusinessTransImpl();
					ResponseTransBean resp = impl.send(request);

					if ("00".equals(resp.responseCode)) {
						UnionPayBean respUnionBean = PosMessageDecoder
								.decoding(resp.msg8583, null);
						if ("00".equals(respUnionBean.responseCode)) {
							String switchingData = respUnionBean
									.getSwitchingData();// 需要判断switch是否存在，否则会出异常。
														// pk:tag:9f22,param:tag:9f06
							if (switchingData != null) {
								if (currBusiness == 0) {// 公钥
									if (switchingData.startsWith("31")) {// 有公钥
										// Fills indexICPK before posting, so the handler's
										// download step finds slot 0 set.
										processICPKindex(switchingData);
										UIHelper.sendMsgToHandler(handler,
												IC_PK_PARAM_QUERY_SUCCESS);
									} else {
										UIHelper
												.sendMsgToHandler(handler,
														IC_PK_PARAM_QUERY_FAILED,
														"no pk.");
									}
								} else {// ic参数
									if (switchingData.startsWith("31")
											|| switchingData.startsWith("33")) {// 保存索引后开始下载
										// The indexes are added to the set before the message is
										// posted, so a download never starts on an empty set after
										// a "31" or "33" reply.
										processICParamIndex(switchingData);
										UIHelper.sendMsgToHandler(handler,
												IC_PK_PARAM_QUERY_SUCCESS);
									} else if (switchingData.startsWith("32")) {// 保存索引后继续查询
										processICParamIndex(switchingData);
										UIHelper.sendMsgToHandler(handler,
												IC_PK_PARAM_QUERY_CONTINUE);
									}
								}
							} else {
								UIHelper.sendMsgToHandler(handler,
										IC_PK_PARAM_QUERY_FAILED, "no pk..");
							}
						} else {
							UIHelper.sendMsgToHandler(handler,
									IC_PK_PARAM_QUERY_FAILED, "f39:"
											+ respUnionBean.responseCode);
						}

					} else if ("01".equals(resp.responseCode)
							|| "02".equals(resp.responseCode)) {
						MeA.e("debug-3 keyTest...");
						UIHelper.sendMsgToHandler(handler,
								IC_PK_PARAM_QUERY_FAILED,
								getString(R.string.error_phone_mac));
					} else {
						MeA.e("debug-4 keyTest");
						UIHelper.sendMsgToHandler(handler,
								IC_PK_PARAM_QUERY_FAILED,
								getString(R.string.error_other_code));
					}
				} catch (TimeOutException e) {
					MeA.e("debug-5 keyTest", e);
					UIHelper.sendMsgToHandler(handler, TIME_OUT);
				} catch (MacCheckException e) {
					MeA.e("debug-6 keyTest", e);
					// 手机mac校验错误
					if (1 == e.errorType) {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
					} else {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
					}
				} catch (Exception e) {
					MeA.e("debug-7 keyTest", e);
					UIHelper.sendMsgToHandler(handler,
							IC_PK_PARAM_QUERY_FAILED,
							getString(R.string.error_other_code));
				}
			}
		}.start();

	}

	/**
	 * 此处需要注意。先获取三个，然后前去一个添加。添加完成后，第一次取第一个添加时需先清理。
	 */
	private void processICPKindex(String switchingData) {// tag：9f06..9f22...
		// Drops the two-character "31" status prefix; the rest is parsed as TLV. indexICPK holds
		// three slots, so 9F22 entries past the third are not kept.
		switchingData = switchingData.substring(2, switchingData.length());// 由于是控制符+31先去掉31
		// Parses the rest of the reply into a TLV list; only tags 9F06 and 9F22 are used.
		List<TlvModel> tlvList = TlvTools.builderTlvList(switchingData);
		StringBuilder sbld = new StringBuilder();
		int index = 0;
		for (TlvModel tlv : tlvList) {
			// Each entry is rebuilt with fixed lengths 05 and 01. For example, 9F06 value
			// AABBCCDDEE followed by 9F22 value 01 gives "9F0605AABBCCDDEE9F220101". A 9F06 with
			// no later 9F22 is not stored.
			if ("9F06".equals(tlv.getTag())) {
				sbld.append("9F0605").append(tlv.getValue());
			}
			if ("9F22".equals(tlv.getTag())) {
				sbld.append("9F2201").append(tlv.getValue());
				indexICPK[index] = sbld.toString();
				index++;
				sbld = new StringBuilder();// 下一个
				// Stops at three entries, since slots past the third do not exist.
				if (index >= indexICPK.length) {
					break;
				}
			}
		}
	}

	/**
	 * Splits the reply, minus its two-character prefix, on "9F06" and puts the tag back on each
	 * piece. For example "9F0600AA9F0601BB" splits into "", "00AA" and "01BB", giving "9F0600AA"
	 * and "9F0601BB"; the empty first piece is skipped.
	 */
	private void processICParamIndex(String switchingData) {// 保存参数的index
		switchingData = switchingData.substring(2, switchingData.length());// 由于是控制符+31先去掉31
		String[] data9F06 = switchingData.split("9F06");
		for (int i = 0; i < data9F06.length; i++) {
			if (!"".equals(data9F06[i]) && data9F06[i] != null &&!data9F06[i].contains("11223344")) {// 跳过空项及含11223344的项
				indexICParams.add("9F06" + data9F06[i]);// 由于后台下来的可能只有索引，例如9F06+00,所以我需要整合下，以便确定唯一
			}
		}
	}

	/**
	 * Reads device details from the reader asynchronously; both outcomes post READ_DEVICE_RESULT
	 * with the text to show.
	 */
	private void fetchDeviceInfos() {
		AppContext.landiMPOS.getDeviceInfo(new BasicReaderListeners.GetDeviceInfoListener() {
			@Override
			public void onError(int errCode, String msg) {
				MeA.e("getDeviceInfo,errorcode:"+errCode+",msg:"+msg);
				UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT, getString(R.string.error_call_dev, ":E21#")+errCode);
			}

			@Override
			public void onGetDeviceInfoSucc(MPosDeviceInfo mPosDeviceInfo) {
				UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT, makeDeviceInfo(mPosDeviceInfo));
			}
		});
	}

	/**
	 * Joins the device fields as "name:value", one per line, separated by commas.
	 */
	private String makeDeviceInfo(MPosDeviceInfo deviceInfo) {

		String result = "userSoftVer:" + deviceInfo.userSoftVer + ",\n"
				+ "bootSoftVer:" + deviceInfo.bootSoftVer + ",\n"
				+ "clientSN:" + deviceInfo.clientSN + ",\n"
				+ "ctrlSoftVer:" + deviceInfo.ctrlSoftVer + ",\n"
				+ "deviceSN:" + deviceInfo.deviceSN + ",\n"
				+ "filesysSoftVer:" + deviceInfo.filesysSoftVer + ",\n"
				+ "hardwareSN:" + deviceInfo.hardwareSN + ",\n"
				+ "hardwareVer:" + deviceInfo.hardwareVer + ",\n"
				+ "pinpadSN:" + deviceInfo.pinpadSN + ",\n"
				+ "productModel:" + deviceInfo.productModel + ",\n"
				+ "productType:" + deviceInfo.productType;
		return result;

	}

	/**
	 * Copies the firmware image first, then switches the reader into update mode, then streams the
	 * file. The path from the copy is passed on unchanged even when it is "".
	 */
	private void remoteUpdate() {
		final String path = copyResToSdcard(getApplicationContext());
		AppContext.landiMPOS.enterFirmwareUpdateMode(new BasicReaderListeners.EnterFirmwareUpdateModeListener() {
			@Override
			public void onError(int errCode, String msg) {
				MeA.e("enterFirmwareUpdateMode,errorcode:"+errCode+",msg:"+msg);
				UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED, getString(R.string.error_call_dev, ":E22#")+errCode);
			}

			@Override
			public void onEnterFirmwareUpdateModeSucc() {
				AppContext.landiMPOS.updateFirmware(path, new DownloadCallback() {
					@Override
					public void onDownloadProgress(int i, int i1) {
						// Forwards done and total counts as arg1 and arg2 for the progress bar.
						UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_ING, i, i1);
					}

					@Override
					public void onDownloadError(int errCode) {
						MeA.e("onDownloadError,errorcode:" + errCode);
						UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED, getString(R.string.error_call_dev, ":E23#") + errCode);
					}

					@Override
					public void onDownloadComplete() {
						UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_SUCCESS);
					}
				});
			}
		});
	}


	/**
	 * Copies the one raw resource with this exact name into the SD card folder as .bin and returns
	 * its path. If no raw field matches, or the copy throws, it returns "".
	 */
	public static String copyResToSdcard(Context ctx) {

		// Walks every field of the generated raw resource class by reflection and resolves each
		// name to its id; only the field with the exact name is copied.
		Field[] fields = R.raw.class.getFields();
		int resID;
		String fileFulPath = "";
		for (Field field : fields) {
			try {
				resID = ctx.getResources().getIdentifier(field.getName(),
						"raw", ctx.getPackageName());
				if (field.getName().equals(
						"d010lefum35x01_071_20140725")) {
					fileFulPath = AppConfig.SDCARD_FOLDER
							+ "/" + field.getName() + ".bin";
					BufferedOutputStream os = new BufferedOutputStream(
							new FileOutputStream(new File(fileFulPath)));

					BufferedInputStream in = new BufferedInputStream(ctx
							.getResources().openRawResource(resID));

					// Copies in 20 KB blocks until read returns no more bytes.
					byte[] buf = new byte[20 * 1024];
					int size;
					while ((size = in.read(buf)) > 0) {
						os.write(buf, 0, size);
					}
					os.flush();
					os.close();
					in.close();

				}
			} catch (Exception e) {

				e.printStackTrace();
				// Any exception, during the match or on another field, sets the returned path back
				// to "".
				fileFulPath = "";
			}
		}
		return fileFulPath;
	}

	/**
	 * Asks the reader connection directly; used by the link-status button.
	 */
	private boolean checkBtLink() {
		return AppContext.landiMPOS.isConnected();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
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
				// Runs on the main thread and shows the result right away rather than going
				// through the handler.
				boolean isLink = checkBtLink();
				resultShow.setText("BT is linked:" + isLink);
			} catch (Exception e) {
				UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT,
						getString(R.string.error_call_dev, ":E261"));
			}

			break;

		case R.id.add_pk_btn:// 添加公钥，下载/查询/轮询等
			// Must be set before the chain starts, since every later step reads it.
			currBusiness = 0; // pk
			if (MeTools.isNetAvail(this)) {
				try {
					startPublicKeyTrans();
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler,
							IC_PK_PARAM_QUERY_FAILED,
							getString(R.string.error_call_dev, ":E24"));
				}

			} else {
				MeTools.toastNoNetWork(this);
			}
			break;

		case R.id.add_aid_btn:// 添加参数。下载/查询/轮询等
			currBusiness = 1; // param
			if (MeTools.isNetAvail(this)) {
				try {
					// The parameter chain uses the same entry point; currBusiness alone makes the
					// later steps send the parameter codes.
					startPublicKeyTrans();
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler,
							IC_PK_PARAM_QUERY_FAILED,
							getString(R.string.error_call_dev, ":E24"));
				}

			} else {
				MeTools.toastNoNetWork(this);
			}
			break;

		case R.id.remote_update_btn:// 远程更新内核
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Are you sure?");
			builder.setPositiveButton("sure",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							try {
								// Set before the update starts so the back key is blocked from the
								// first moment; it is cleared again if remoteUpdate throws
								// synchronously.
								isKeyAction = true;// 密钥动作
								remoteUpdate();
							} catch (Exception e) {
								isKeyAction = false;
								UIHelper.sendMsgToHandler(handler,
										KERNAL_UPDATE_FAILED,
										getString(R.string.error_call_dev, ":E25"));
							}
						}
					});
			builder.create();
			builder.show();
			break;

		case R.id.main_head_back:// 返回商户页面
			// Records the page to show next before this screen closes.
			AppContext.mEWhichPage = MeNaviPage.MERCHANT;
			this.finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Volume keys are swallowed. While isKeyAction is true the back key only shows a wait toast;
	 * otherwise it closes the screen. Returning true keeps the system from handling the back key
	 * again.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {// 屏蔽音量键
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {// 屏蔽音量键
			return true;
		}
		if (KeyEvent.KEYCODE_BACK == keyCode) {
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
		handler = null;
		super.onDestroy();
	}

}
