/*
 * Wraps one shared BasicReader so callers can drive a card reader through listener callbacks:
 * device search and connection, screen text, key loading, card and PIN input, the EMV/PBOC
 * transaction, MAC, PAN and track reads, user data and firmware update. Most methods fill a
 * parameter object, often with fixed values, and forward it to basicReader; results arrive later
 * on the listener the caller passed in, not as return values. The three-listener startPBOC chains
 * configDOL, startEMVTrade, EMVProcess, inputPin and EMVContinueTrade, starting each step only
 * from the previous step's success callback. onlineDataProcess runs the second half: it configures
 * the response DOL, then calls EMVComplete with issuer data taken from the host's TLV. getInstance
 * must be called first, because building the instance is what initializes the reader with a
 * Context.
 */
package com.landicorp.android.mpos.reader;

import android.content.Context;

import com.landicorp.android.mpos.reader.model.InputPinParameter;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.landicorp.android.mpos.reader.model.PBOCOnlineData;
import com.landicorp.android.mpos.reader.model.StartPBOCParam;
import com.landicorp.android.mpos.reader.util.MposLibUtils;
import com.landicorp.liu.comm.api.DownloadCallback;
import com.landicorp.mpos.reader.BasicReader;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.BasicReaderListeners.AddAidListener;
import com.landicorp.mpos.reader.BasicReaderListeners.AddPubKeyListener;
import com.landicorp.mpos.reader.BasicReaderListeners.CalcMacListener;
import com.landicorp.mpos.reader.BasicReaderListeners.ClearAidsListener;
import com.landicorp.mpos.reader.BasicReaderListeners.ClearPubKeysListener;
import com.landicorp.mpos.reader.BasicReaderListeners.CloseDeviceListener;
import com.landicorp.mpos.reader.BasicReaderListeners.DisplayLinesListener;
import com.landicorp.mpos.reader.BasicReaderListeners.EMVContinueTradeListener;
import com.landicorp.mpos.reader.BasicReaderListeners.EMVProcessListener;
import com.landicorp.mpos.reader.BasicReaderListeners.EncryptPinDataListener;
import com.landicorp.mpos.reader.BasicReaderListeners.EnterFirmwareUpdateModeListener;
import com.landicorp.mpos.reader.BasicReaderListeners.GetDateTimeListener;
import com.landicorp.mpos.reader.BasicReaderListeners.GetDeviceCapabilityListener;
import com.landicorp.mpos.reader.BasicReaderListeners.GetDeviceElectricityListener;
import com.landicorp.mpos.reader.BasicReaderListeners.GetDeviceInfoListener;
import com.landicorp.mpos.reader.BasicReaderListeners.GetPANCipherListener;
import com.landicorp.mpos.reader.BasicReaderListeners.GetPANListener;
import com.landicorp.mpos.reader.BasicReaderListeners.GetTrackDataCipherListener;
import com.landicorp.mpos.reader.BasicReaderListeners.GetTrackDataPlainListener;
import com.landicorp.mpos.reader.BasicReaderListeners.GetUserDataListener;
import com.landicorp.mpos.reader.BasicReaderListeners.InputPinListener;
import com.landicorp.mpos.reader.BasicReaderListeners.LoadMacKeyListener;
import com.landicorp.mpos.reader.BasicReaderListeners.LoadMasterKeyListener;
import com.landicorp.mpos.reader.BasicReaderListeners.LoadPinKeyListener;
import com.landicorp.mpos.reader.BasicReaderListeners.LoadSessionKeyListener;
import com.landicorp.mpos.reader.BasicReaderListeners.LoadTrackKeyListener;
import com.landicorp.mpos.reader.BasicReaderListeners.OpenDeviceListener;
import com.landicorp.mpos.reader.BasicReaderListeners.QuerryKeyInfoListener;
import com.landicorp.mpos.reader.BasicReaderListeners.SetUserDataListener;
import com.landicorp.mpos.reader.BasicReaderListeners.StartEmvTradeListener;
import com.landicorp.mpos.reader.BasicReaderListeners.WaitCardType;
import com.landicorp.mpos.reader.BasicReaderListeners.WaitingCardListener;
import com.landicorp.mpos.reader.model.CardHolderValidationStep;
import com.landicorp.mpos.reader.model.DOLType;
import com.landicorp.mpos.reader.model.EncryptPinData;
import com.landicorp.mpos.reader.model.LoadKeyParameter;
import com.landicorp.mpos.reader.model.MPocCalculateMacDataIn;
import com.landicorp.mpos.reader.model.MPosAID;
import com.landicorp.mpos.reader.model.MPosAddPublicKeyParameter;
import com.landicorp.mpos.reader.model.MPosCardHolderValidResult;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosEMVCompleteResult;
import com.landicorp.mpos.reader.model.MPosEMVContinueTradeResult;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult.CardHolderAuthentication;
import com.landicorp.mpos.reader.model.MPosEMVStartParameter;
import com.landicorp.mpos.reader.model.MPosInputPinDataIn;
import com.landicorp.mpos.reader.model.MPosPBOCOnlineData;
import com.landicorp.mpos.reader.model.MPosSelectApplicationResult;
import com.landicorp.mpos.reader.model.MPosTrackParameter;
import com.landicorp.mpos.reader.model.PANParameter;
import com.landicorp.mpos.reader.model.UserData;
import com.landicorp.mpos.util.BERTLV;
import com.landicorp.mpos.util.StringUtil;
import com.landicorp.mpos.util.TlvUtils;
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceSearchListener;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.dornenex.pos.listener.PBOCStopListener;
import com.zaldalia.p27.lib.lefu.PBOCStartListener;
import com.zaldalia.p27.lib.lefu.StartPBOCResult;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * 对mpos底层交互的接口封装层，提供了对mpos底层进行操作的接口。
 */
public class LandiMPOS {
	private final byte LOAD_KEY_INDEX = 0; // 向mpos加载密钥占的索引：0

	/**
	 * Singleton holder: getInstance sets it once and hands the same object to every later caller,
	 * so only the Context from the first successful call is kept.
	 */
	private static LandiMPOS mBasicSimpleReader;
	private Context mContext;
	/**
	 * Every operation below goes through this reader; it is protected so subclasses share the same
	 * instance.
	 */
	protected BasicReader basicReader;
	protected long mCommandId;

	/**
	 * Private, so getInstance is the only way in. BasicReader.getInstance() and init(mContext)
	 * both run here, before any forwarding method can be reached.
	 */
	private LandiMPOS(Context context) {
		mContext = context;
		basicReader = BasicReader.getInstance();
		basicReader.init(mContext);
	}

	/**
	 * 获取LandiMPOS对象的唯一途径
	 * @param context
	 * @return 单例对象,创建失败时为null
	 */
	public static synchronized LandiMPOS getInstance(Context context) {
		// Synchronized on the class, so two threads cannot both pass this check and each build an
		// instance.
		if (mBasicSimpleReader != null) {
			return mBasicSimpleReader;
		}

		// Any exception from the constructor, including one from BasicReader.init, is caught here
		// and turns into a null return.
		try {
			mBasicSimpleReader = new LandiMPOS(context);
		} catch (Exception e) {
			// The field goes back to null, so the next getInstance call tries to construct again
			// instead of returning a broken object.
			mBasicSimpleReader = null;
			return mBasicSimpleReader;
		}
		return mBasicSimpleReader;
	}
	/**
	 * 扫描蓝牙设备,
	 * 如需同时查找经典蓝牙和蓝牙低功耗，searchClassicModel与searchBleModel都设置为true
	 * @param deviceSearchListener  搜索回调
	 * @param searchClassicModel    是否搜索经典蓝牙
	 * @param searchBleModel        是否搜索蓝牙低功耗
	 * @param searchTime            搜索时间
	 */
	public void startSearchDev(DeviceSearchListener deviceSearchListener,
			boolean searchClassicModel, boolean searchBleModel, long searchTime) {		
		// Both flags and the search time are forwarded unchanged; found devices are reported
		// through deviceSearchListener, which is where the DeviceInfo for openDevice comes from.
		basicReader.startSearchDev(deviceSearchListener, searchClassicModel, searchBleModel, searchTime);
	}

	/**
	 * 停止扫描蓝牙设备,当出现设备列表的时候需要调用此方法停止扫描设备
	 */
	public void stopSearchDev() {
		basicReader.stopSearchDev();
	}

	/**
	 * Connects to a DeviceInfo, usually one reported by startSearchDev; success or failure comes
	 * back on openDeviceListener, and isConnected reports the link state afterwards.
	 */
	public void openDevice(DeviceInfo deviceInfo, OpenDeviceListener openDeviceListener) {
		basicReader.openDevice(deviceInfo, openDeviceListener);
	}

	/**
	 * 	打断连接设备的过程  
	 */
	public void breakOpenProcess() {
		// Forwarded with no listener, so this method reports nothing back; the result of an
		// interrupted open shows only through the reader's own callbacks.
		basicReader.breakOpenProcess();
	}

	/**
	 * 断开连接
	 * @param closeDeviceListener
	 */
	public void closeDevice(CloseDeviceListener closeDeviceListener) {

		// The result of the disconnect is delivered only on closeDeviceListener.
		basicReader.closeDevice(closeDeviceListener);

	}

	/**
	 * 获取终端时间
	 * @param getDateTimeListener
	 */
	public void getDateTime(GetDateTimeListener getDateTimeListener) {
		// Forwards directly; the terminal's time arrives on the listener.
		basicReader.getDateTime(getDateTimeListener);
	}

    /**
     * 获取设备的功能描述
     * @param getDeviceCapabilityListener
     */
	protected void getDeviceCapability(GetDeviceCapabilityListener getDeviceCapabilityListener) {
		// Protected, so only this class and its subclasses can query capability.
		basicReader.getDeviceCapability(getDeviceCapabilityListener);
	}

	/**
	 * 获取设备的电量信息
	 * 
	 * @param getDeviceElectricityListener
	 */
	public void getDeviceElectricity(GetDeviceElectricityListener getDeviceElectricityListener) {
		// Forwards directly; the battery level arrives on the listener.
		basicReader.getDeviceElectricity(getDeviceElectricityListener);
	}

	/**
	 * 获取设备硬件信息
	 * 
	 * @param getDeviceInfoListener
	 */
	public void getDeviceInfo(final GetDeviceInfoListener getDeviceInfoListener) {

		// The fixed byte 0 is the same value getUserData passes when it reads device info for the
		// clientSN.
		basicReader.getDeviceInfo(getDeviceInfoListener, (byte) 0);

	}

	/**
	 * 判断设备是否已经连接上
	 * 
	 * @return  true 连接中    false 已断开
	 */
	public boolean isConnected() {
		// Synchronous, unlike the other calls here: the answer comes straight from the reader, not
		// through a listener.
		return basicReader.isConnected();
	}

	/**
	 * 获取库的版本号
	 * 
	 */
	protected String getLibVersion() {
		// Static lookup on BasicReader, so it needs no connection.
		return BasicReader.getLibVersion();
	}
	/**
	 *  指定行号/列号显示,用来显示数据,弹出消息,交易过程中的提示信息
	 * @param line  mpos行数
	 * @param col   mpos列数
	 * @param lineType 显示内容
	 * @param displayLinesListener 用户显示结果的回调函数
	 */

	public void displayLines(int line, int col, String lineType, boolean flash, int row, DisplayLinesListener displayLinesListener) {
		// flash and row are passed through with line, col and the text, in the same order the
		// reader takes them.
		basicReader.displayLines(line, col, lineType, flash, row,  displayLinesListener);
	}
	/**
	 *  查询密钥信息
	 *
	 */
	public void querryKeyInfo(QuerryKeyInfoListener querryKeyInfoListener) {
		// Forwards directly; the key information arrives on the listener.
		basicReader.querryKeyInfo(querryKeyInfoListener);
	}
	/**
	 * 下载MAC密钥-帧机制
	 * @param masterIndex 主密钥的索引号
	 * @param data		  MAC密钥密文数据
	 * @param loadMacKeyListener
	 */
	public void loadMacKey(Byte masterIndex,byte[] data,LoadMacKeyListener loadMacKeyListener) {
		
		// The MAC, PIN and session key loaders all use key ID 0, and the track key loader uses 1;
		// besides the reader call, that is the only difference among the four builders.
		LoadKeyParameter p = new LoadKeyParameter();
		p.setMasterKeyIndex(masterIndex);               //主密钥
		p.setKey(data);                                 //MAC密文
		p.setKeyID((byte)0);
		basicReader.loadMacKey(p, loadMacKeyListener);
	}
	/**
	 * 下载PIN密钥-帧机制
	 * @param masterIndex 主密钥的索引号
	 * @param data		 pin密钥密文数据
	 * @param loadPinKeyListener
	 */
	public void loadPinKey(Byte masterIndex,byte[] data,LoadPinKeyListener loadPinKeyListener){
		LoadKeyParameter p = new LoadKeyParameter();
		p.setMasterKeyIndex(masterIndex);
		p.setKey(data);
		p.setKeyID((byte)0);
		basicReader.loadPinKey(p, loadPinKeyListener);
	}

	/**
	 * 下载TRACK密钥-帧机制
	 * @param masterIndex 主密钥的索引号
	 * @param data		 track密钥密文数据
	 * @param loadTrackKeyListener
	 */
	public void loadTrackKey(Byte masterIndex,byte[] data,LoadTrackKeyListener loadTrackKeyListener){
		// Same builder as the other key loads, but key ID 1 is set before loadTrackKey.
		LoadKeyParameter p = new LoadKeyParameter();
		p.setMasterKeyIndex(masterIndex);
		p.setKey(data);
		p.setKeyID((byte)1);
		basicReader.loadTrackKey(p, loadTrackKeyListener);
	}

	/**
	 * 下载会话密钥-帧机制
	 * @param masterIndex 主密钥的索引号
	 * @param data		   会话密钥密文数据
	 * @param loadSessionKeyListener
	 */
	public void loadSessionKey(Byte masterIndex,byte[] data,LoadSessionKeyListener loadSessionKeyListener){
		// Same parameter shape as loadMacKey, key ID 0, sent through loadSessionKey.
		LoadKeyParameter p = new LoadKeyParameter();
		p.setMasterKeyIndex(masterIndex);
		p.setKey(data);
		p.setKeyID((byte)0);
		basicReader.loadSessionKey(p, loadSessionKeyListener);
	}


	public void waitingCard(WaitCardType types, String hint, int timeOut, WaitingCardListener waitingCardListener){
		// The caller's hint is sent along with a fixed second text, and timeOut is forwarded
		// unchanged.
		basicReader.waitingCard(types, hint, "交易", timeOut, waitingCardListener);
	}

	public void inputPin(InputPinParameter input, InputPinListener inputPinListener) {
		MPosInputPinDataIn inputPinDataIn = new MPosInputPinDataIn();
		// The new object from the previous line is replaced by the helper's result. Two fixed
		// bytes, 1 and 0, go in front. The timeout is cast to byte, which keeps only the low 8
		// bits: 60 stays 60, but 200 becomes -56. The amount string goes through
		// StringUtil.hexStringToBytes.
		inputPinDataIn = MposLibUtils.createMPosInputPinDataIn((byte) 1,
				(byte) 0, (byte)input.getTimeout(), StringUtil.hexStringToBytes(input.getAmount()), input.getCardNO());
		basicReader.inputPin(inputPinDataIn, inputPinListener);
	}

	/**
	 * 添加应用
	 * @param aidTlv aid参数,tlv格式
	 * @param addAidListener
	 */
	public void AddAid(byte[] aidTlv, AddAidListener addAidListener){
		// parseAid gets a freshly allocated 4-byte array along with the caller's TLV, and its
		// result is sent to the reader as is.
		MPosAID mPosAID = MposLibUtils.parseAid(new byte[4], aidTlv);
		basicReader.AddAid(mPosAID, addAidListener);
	}
	/**
	 * 添加公钥
	 * @param pubKeyTlv 公钥参数,tlv格式
	 * @param addPubKeyListener
	 */
	public void addPubKey(byte[] pubKeyTlv, AddPubKeyListener addPubKeyListener){
		MPosAddPublicKeyParameter publicKeyParameter = new MPosAddPublicKeyParameter();
		// As in AddAid, the object made on the line above is replaced by the parser's result,
		// built from a fresh 4-byte array and the TLV.
		publicKeyParameter = MposLibUtils.parsePublicKey(new byte[4], pubKeyTlv);
		basicReader.addPubKey(publicKeyParameter, addPubKeyListener);
	}

	/**
	 * 清空apps
	 * @param clearAidsListener
	 */
	public void clearAids(ClearAidsListener clearAidsListener){
		basicReader.clearAids(clearAidsListener);
	}


	/**
	 *  清空公钥
	 * @param clearPubKeysListener
	 */
	public void clearPubKey(ClearPubKeysListener clearPubKeysListener){
		// The fixed byte 2 is passed with every clear request; the caller cannot choose another
		// value.
		basicReader.clearPubKey((byte)2,clearPubKeysListener);
	}
	
	/**
	 * Runs the whole card flow up to online authorization. processListener sees only the
	 * EMVProcess success; every error in the chain and the final result go to pbocStartListener.
	 */
	public void startPBOC(final StartPBOCParam param, final EMVProcessListener processListener,final PBOCStartListener pbocStartListener){
		// Kept final because the nested callbacks read the authorized amount from it later, when
		// they build the PIN request.
		final MPosEMVStartParameter emvStartPatamter = new MPosEMVStartParameter();
		emvStartPatamter.setAuthorizedAmount(param.getAuthorizedAmount());
	    emvStartPatamter.setDate(param.getDate());
	    emvStartPatamter.setForbidContactCard(param.isForbidContactCard());
	    emvStartPatamter.setForbidContactlessCard(param.isForbidContactlessCard());
	    emvStartPatamter.setForbidMagicCard(param.isForbidMagicCard());
	    // forceOnline is copied only when the caller set it; otherwise the start parameter keeps
	    // its own default.
	    if(param.getForceOnline()!=null){
	    	emvStartPatamter.setForceOnline(param.getForceOnline());
	    }
	    emvStartPatamter.setOtherAmount(param.getOtherAmount());
	    emvStartPatamter.setTime(param.getTime());
	    emvStartPatamter.setTransactionType(param.getTransactionType());
	    
		// These 20 tags are set as the online DOL before the trade starts; the getDol() value
		// passed on as IC card data comes from the reader after this configuration.
		List<String> tags = new ArrayList<String>();
		tags.add("9F26");
		tags.add("9F27");
		tags.add("9F10");
		tags.add("9F37");
		tags.add("9F36");
		tags.add("95");
		tags.add("9A");
		tags.add("9C");
		tags.add("9F02");
		tags.add("5F2A");
		tags.add("82");
		tags.add("9F1A");
		tags.add("9F03");
		tags.add("9F33");
		tags.add("9F34");
		tags.add("9F35");
		tags.add("9F1E");
		tags.add("84");
		tags.add("9F09");
		tags.add("9F41");
		// Each following reader call is made inside the previous success callback, so the DOL is
		// always configured before startEMVTrade runs.
		basicReader.configDOL(DOLType.ONLINE_DOL, tags, new BasicReaderListeners.ConfigDolListener() {
			
			@Override
			public void onError(int errorCode, String message) {
				pbocStartListener.onError(errorCode, message);
			}
			
			@Override
			public void onConfigDolSucc() {
				basicReader.startEMVTrade(emvStartPatamter, new StartEmvTradeListener() {
					
					@Override
					public void onStartEmvTradeSucc(MPosSelectApplicationResult result) {
						// The selection result is not inspected on this path; EMVProcess is
						// started with a null first argument as soon as selection reports success.
						basicReader.EMVProcess(null, new BasicReaderListeners.EMVProcessListener() {
							
							@Override
							public void onError(int errorCode, String message) {
								pbocStartListener.onError(errorCode, message);
							}
							
							@Override
							public void onEMVProcessSucc(final MPosEMVProcessResult emvProcessResult) {
								// The caller gets the card data, such as the PAN, before PIN entry
								// begins, and that PAN then goes into the PIN request.
								processListener.onEMVProcessSucc(emvProcessResult);
								MPosInputPinDataIn inputPinDataIn = new MPosInputPinDataIn();
								// The PIN timeout is fixed at 60 here. The amount comes from the
								// start parameter and the card number from the process result.
								inputPinDataIn = MposLibUtils.createMPosInputPinDataIn((byte) 1,
										(byte) 0, (byte)60, StringUtil.hexStringToBytes(emvStartPatamter.getAuthorizedAmount()), emvProcessResult.getPan());
								
								basicReader.inputPin(inputPinDataIn, new BasicReaderListeners.InputPinListener() {
									
									@Override
									public void onError(int errorCode, String message) {
										// Error 36355 alone is not treated as a failure: the trade
										// continues without a PIN block, and the result carries IC
										// card data but no pwdData. Every other inputPin error
										// ends the flow on pbocStartListener.
										if(errorCode==36355){//免密
											MPosCardHolderValidResult cardHolderValidResult = new MPosCardHolderValidResult();
											cardHolderValidResult.setStep(CardHolderValidationStep.COMPLETE);
								            cardHolderValidResult.setWay(CardHolderAuthentication.ONLINE_PIN_AUTH);
								            basicReader.EMVContinueTrade(cardHolderValidResult, new EMVContinueTradeListener() {
												
												@Override
												public void onError(int errorCode, String message) {
													pbocStartListener.onError(errorCode, message);
												}
												
												@Override
												public void onEMVContinueTradeSucc(MPosEMVContinueTradeResult continueTradeResult) {
													StartPBOCResult startResult = new StartPBOCResult();
													startResult.setICCardData(continueTradeResult.getDol());
													pbocStartListener.onPBOCStartSuccess(startResult);
												}
											});
										}else{
											pbocStartListener.onError(errorCode, message);
										}
									}
									
									@Override
									public void onInputPinSucc(byte[] pwdData) {
										// Both the PIN and the no-PIN paths report the cardholder
										// step as COMPLETE with way ONLINE_PIN_AUTH.
										MPosCardHolderValidResult cardHolderValidResult = new MPosCardHolderValidResult();
										cardHolderValidResult.setStep(CardHolderValidationStep.COMPLETE);
							            cardHolderValidResult.setWay(CardHolderAuthentication.ONLINE_PIN_AUTH);
							            basicReader.EMVContinueTrade(cardHolderValidResult, new EMVContinueTradeListener() {
											
											@Override
											public void onError(int errorCode, String message) {
												pbocStartListener.onError(errorCode, message);
											}
											
											@Override
											public void onEMVContinueTradeSucc(MPosEMVContinueTradeResult continueTradeResult) {
												StartPBOCResult startResult = new StartPBOCResult();
												// pwdData is the block returned by inputPin,
												// captured from the enclosing callback.
												startResult.setPwdData(pwdData);
												startResult.setICCardData(continueTradeResult.getDol());
												pbocStartListener.onPBOCStartSuccess(startResult);
											}
										});
									}
								});
						        
							}
						});
					}
					
					@Override
					public void onError(int errorCode, String message) {
						pbocStartListener.onError(errorCode, message);
					}
				});
			}
		});
	}

	/**
	 * 
	 * @param param  相关参数
	 * @param startEmvListener  回调
	 */
	public void startPBOC(StartPBOCParam param,final EMVProcessListener startEmvListener){

		// Lighter variant: it starts the trade only, with no DOL configuration, EMVProcess or PIN
		// entry. Use continuePBOC afterwards to finish cardholder verification.
		MPosEMVStartParameter emvStartPatamter = new MPosEMVStartParameter();
		emvStartPatamter.setAuthorizedAmount(param.getAuthorizedAmount());
		emvStartPatamter.setDate(param.getDate());
		emvStartPatamter.setForbidContactCard(param.isForbidContactCard());
		emvStartPatamter.setForbidContactlessCard(param.isForbidContactlessCard());
		emvStartPatamter.setForbidMagicCard(param.isForbidMagicCard());
		if(param.getForceOnline()!=null){
			emvStartPatamter.setForceOnline(param.getForceOnline());
		}
		emvStartPatamter.setOtherAmount(param.getOtherAmount());
		emvStartPatamter.setTime(param.getTime());
		emvStartPatamter.setTransactionType(param.getTransactionType());

		basicReader.startEMVTrade(emvStartPatamter, new StartEmvTradeListener() {
			@Override
			public void onStartEmvTradeSucc(MPosSelectApplicationResult selectApplicationResult) {
				// Any selection result other than SELECT_COMPLETE ends the call with error 65535,
				// and onEMVProcessSucc is never called.
				if (selectApplicationResult.getResult() != MPosSelectApplicationResult.SelectApplication.SELECT_COMPLETE) {
					startEmvListener.onError(65535, "MEV交易失败");
					return;
				}
				// Copies five card fields from the selection result into an MPosEMVProcessResult,
				// so this caller receives the same type the full flow hands to processListener.
				MPosEMVProcessResult mPosEMVProcessResult = new MPosEMVProcessResult();
				mPosEMVProcessResult.setCardHolderName(selectApplicationResult.getCardHolderName());
				mPosEMVProcessResult.setPan(selectApplicationResult.getPan());
				mPosEMVProcessResult.setPanSerial(selectApplicationResult.getPanSerial());
				mPosEMVProcessResult.setTrack2(selectApplicationResult.getTrack2());
				mPosEMVProcessResult.setExpireData(selectApplicationResult.getExpireDate());
				startEmvListener.onEMVProcessSucc(mPosEMVProcessResult);

			}

			@Override
			public void onError(int errorCode, String message) {
				startEmvListener.onError(errorCode, message);
			}
		});
	}

	/**
	 *  继续进行交易
	 * @param input 如果是联机PIN时不为null,否则为null,联机PIN时需要录入PIN,否则不需要
	 * @param continueListener
	 */
	public void continuePBOC(InputPinParameter input, final PBOCStartListener continueListener) {

		// With a non-null input the PIN is entered first; with null, EMVContinueTrade is called at
		// once and pwdData stays null.
		if(input != null){
			MPosInputPinDataIn inputPinDataIn = new MPosInputPinDataIn();
			inputPinDataIn = MposLibUtils.createMPosInputPinDataIn((byte) 1,
					(byte) 0, (byte)input.getTimeout(), StringUtil.hexStringToBytes(input.getAmount()), input.getCardNO());

			basicReader.inputPin(inputPinDataIn, new BasicReaderListeners.InputPinListener() {
				@Override
				public void onError(int errorCode, String message) {
					// Same rule as in startPBOC: 36355 continues the trade with pwdData explicitly
					// null, and any other error goes to continueListener.
					if(errorCode==36355){//免密
						MPosCardHolderValidResult cardHolderValidResult = new MPosCardHolderValidResult();
						cardHolderValidResult.setStep(CardHolderValidationStep.COMPLETE);
						cardHolderValidResult.setWay(CardHolderAuthentication.ONLINE_PIN_AUTH);
						basicReader.EMVContinueTrade(cardHolderValidResult, new EMVContinueTradeListener() {

							@Override
							public void onError(int errorCode, String message) {
								continueListener.onError(errorCode, message);
							}

							@Override
							public void onEMVContinueTradeSucc(MPosEMVContinueTradeResult continueTradeResult) {
								StartPBOCResult startResult = new StartPBOCResult();
								startResult.setPwdData(null);
								startResult.setICCardData(continueTradeResult.getDol());
								continueListener.onPBOCStartSuccess(startResult);
							}
						});
					}else{
						continueListener.onError(errorCode, message);
					}
				}

				@Override
				public void onInputPinSucc(byte[] pinblock) {
					MPosCardHolderValidResult cardHolderValidResult = new MPosCardHolderValidResult();
					cardHolderValidResult.setStep(CardHolderValidationStep.COMPLETE);
					cardHolderValidResult.setWay(CardHolderAuthentication.ONLINE_PIN_AUTH);
					basicReader.EMVContinueTrade(cardHolderValidResult, new EMVContinueTradeListener() {

						@Override
						public void onError(int errorCode, String message) {
							continueListener.onError(errorCode, message);
						}

						@Override
						public void onEMVContinueTradeSucc(MPosEMVContinueTradeResult continueTradeResult) {
							StartPBOCResult startResult = new StartPBOCResult();
							// The PIN block from onInputPinSucc is captured here and returned
							// together with the DOL data.
							startResult.setPwdData(pinblock);
							startResult.setICCardData(continueTradeResult.getDol());
							continueListener.onPBOCStartSuccess(startResult);
						}
					});
				}
			});

		}else{
			// No-PIN path: it still reports COMPLETE with ONLINE_PIN_AUTH, like the PIN paths.
			MPosCardHolderValidResult cardHolderValidResult = new MPosCardHolderValidResult();
			cardHolderValidResult.setStep(CardHolderValidationStep.COMPLETE);
			cardHolderValidResult.setWay(CardHolderAuthentication.ONLINE_PIN_AUTH);
			basicReader.EMVContinueTrade(cardHolderValidResult, new EMVContinueTradeListener() {

				@Override
				public void onError(int errorCode, String message) {
					continueListener.onError(errorCode, message);
				}

				@Override
				public void onEMVContinueTradeSucc(MPosEMVContinueTradeResult continueTradeResult) {
					StartPBOCResult startResult = new StartPBOCResult();
					startResult.setPwdData(null);
					startResult.setICCardData(continueTradeResult.getDol());
					continueListener.onPBOCStartSuccess(startResult);
				}
			});
		}
	}
	
	/**
	 * Takes the host's response and completes the EMV transaction. processListener may be null,
	 * and every callback checks it, so with null the outcome is silently dropped.
	 */
	public void onlineDataProcess(PBOCOnlineData data,final PBOCOnlineDataProcessListener processListener){
		// Final so the DOL callback can fill it once the host TLV has been parsed.
		final MPosPBOCOnlineData mpocOnlineData = new MPosPBOCOnlineData();
		// Copies the two caller fields into a new object; the callbacks read only this copy.
		final  PBOCOnlineData finalOnlineData = new  PBOCOnlineData();
		finalOnlineData.setAuthRespCode(data.getAuthRespCode());
		finalOnlineData.setOnlineData(data.getOnlineData());
		
		// The 20 online-DOL tags plus 4F, 9B, 50 and 5F34, 24 in all, set as the response DOL;
		// getResponDOL() in the completion result reflects this list.
		List<String> tags = new ArrayList<String>();
    	tags.add("9F26");
    	tags.add("9F27");
    	tags.add("9F10");
    	tags.add("9F37");
    	tags.add("9F36");
    	tags.add("95");
    	tags.add("9A");
    	tags.add("9C");
    	tags.add("9F02");
    	tags.add("5F2A");
    	tags.add("82");
    	tags.add("9F1A");
    	tags.add("9F03");
    	tags.add("9F33");
    	tags.add("9F34");
    	tags.add("9F35");
    	tags.add("9F1E");
    	tags.add("84");
    	tags.add("9F09");
    	tags.add("9F41");
    	tags.add("4F");
    	tags.add("9B");
    	tags.add("50");
    	tags.add("5F34");
    	basicReader.configDOL(DOLType.RESPONSE_DOL, tags, new BasicReaderListeners.ConfigDolListener() {
		    
    		@Override
			public void onError(int errorCode, String message) {
				if(processListener!=null){
					processListener.onError(errorCode, message);
				}
			}
    		
		    @Override
		    public void onConfigDolSucc() {
				// Parses the host's online data into a tag-to-TLV table; tags 91, 71 and 72 are
				// looked up from it below.
				Hashtable<String, BERTLV> hashtable = TlvUtils.parseTLV(finalOnlineData.getOnlineData());
				BERTLV tlv91 = hashtable.get("91");
				byte[] tlv91b = tlv91 != null ? tlv91.getValueBytes() : null;
				// When tag 91 has at least 2 bytes, the whole value becomes the issuer
				// authentication data and its last two bytes become the response code. For a
				// 10-byte value, bytes at index 8 and 9 are copied. A missing or shorter tag 91
				// falls back to the caller's authRespCode and leaves issuer authentication unset.
				if (tlv91b != null && tlv91b.length >= 2) {
					mpocOnlineData.setIssuerAuthentication(tlv91b);
					byte[] rspCode = new byte[2];
					System.arraycopy(tlv91b, tlv91b.length - 2, rspCode, 0, 2);
					mpocOnlineData.setAuthorizationRespCode(rspCode);
				} else {
					mpocOnlineData.setAuthorizationRespCode(finalOnlineData.getAuthRespCode());
				}
				    // Tags 71 and 72 are passed as scripts only when present; absent tags leave
				    // the script fields unset.
				    BERTLV tlv71 = hashtable.get("71");
				    if(tlv71!=null){
				    	mpocOnlineData.setScript71(tlv71.getValueBytes());
				    }
				    BERTLV tlv72 = hashtable.get("72");
				    if(tlv72!=null){
				    	mpocOnlineData.setScript72(tlv72.getValueBytes());
				    }
				    // EMVComplete starts only after the TLV fields have been applied, inside the
				    // DOL success callback, so the response DOL is configured first.
				    basicReader.EMVComplete(mpocOnlineData, new BasicReaderListeners.EMVCompleteListener() {
							
						@Override
						public void onError(int errorCode, String message) {
							if(processListener!=null){
								processListener.onError(errorCode, message);
							}
						}
							@Override
							public void onEMVCompleteSucc(MPosEMVCompleteResult completeResult) {
								OnlineDataProcessResult processResult = new OnlineDataProcessResult();
								processResult.setICCardData(completeResult.getResponDOL());
								if(processListener!=null){
									processListener.onPBOCOnlineDataProcess(processResult);
								}
							}
					});
		    }
		});
	}

	
	/**
	 * Maps EMVStop's two outcomes directly onto stopListener; unlike onlineDataProcess, there is
	 * no null check on the listener.
	 */
	public void PBOCStop(final PBOCStopListener stopListener){
		basicReader.EMVStop(new BasicReaderListeners.EMVStopListener() {
			
			@Override
			public void onError(int errorCode, String message) {
				stopListener.onError(errorCode, message);
			}
			
			@Override
			public void onEMVStopSucc() {
				stopListener.onPBOCStopSuccess();
			}
		});
	}
	
	
	/**
	 *  获取密文型磁道信息
	 * @param getTrackDataCipherListener
	 */
	public void getTrackDataCipher(GetTrackDataCipherListener getTrackDataCipherListener) {
		// All track parameters here are fixed: PAN cache 1, timeout 96, key index 1, manufacturer
		// code 1. getTrackDataPlain sets the same values except the manufacturer code.
		MPosTrackParameter trackParameter = new MPosTrackParameter();
		trackParameter.setPanCache((byte) 1);                      //PAN取用方式
		trackParameter.setTimeout((byte) 96);
		trackParameter.setTrackKeyIndex((byte) 1);                 //索引号
		trackParameter.setManufacturerCode((byte) 1);
		basicReader.getTrackDataCipher(trackParameter, getTrackDataCipherListener);

	}
	
	/**
	 * 获取明文型磁道信息
	 * @param getTrackDataPlainListener
	 */
	public void  getTrackDataPlain(GetTrackDataPlainListener getTrackDataPlainListener) {
		// Same fixed values as getTrackDataCipher, without a manufacturer code, sent through
		// getTrackDataPlain.
		MPosTrackParameter trackParameter = new MPosTrackParameter();
		trackParameter.setPanCache((byte) 1);                      //PAN取用方式
		trackParameter.setTimeout((byte) 96);
		trackParameter.setTrackKeyIndex((byte) 1);                 //索引号
	
		basicReader.getTrackDataPlain(trackParameter, getTrackDataPlainListener);
	}
	/**
	 * 计算Mac
	 * @param data
	 * @param calcMacListener
	 */
	public void calculateMac(byte[] data,CalcMacListener calcMacListener) {
		
		// The MAC key index is fixed at 0, the same slot the key-load methods use as key ID 0, and
		// the manufacturer code is 1; only the data comes from the caller.
		MPocCalculateMacDataIn p=new MPocCalculateMacDataIn();
		p.setMacKeyIndex((byte) 0);                                 //密钥索引
		p.setMacDataIn(data); 
		p.setManufacturerCode((byte) 1);
		basicReader.calculateMac(p, calcMacListener);

	}
	/**
	 * 获取明文pan
	 * @param getPANListener
	 */
	public void getPANPlain(GetPANListener getPANListener) {
		
		// Fixed values: manufacturer code 1, force-swipe 0, data key index 1.
		PANParameter p = new PANParameter();
		p.setManufacturerCode((byte) 1);
		p.setForceSwipe((byte) 0);
		p.setDataKeyIndex((byte) 1);
		basicReader.getPANPlain(p, getPANListener);
	}
	/**
	 * 获取密文pan
	 * @param getPANCipherListener
	 */
	public void getPANCipher(GetPANCipherListener getPANCipherListener) {
		PANParameter p = new PANParameter();
		p.setManufacturerCode((byte) 1);
		p.setForceSwipe((byte) 0);
		p.setDataKeyIndex((byte) 1);
		p.setManufacturerCode((byte) 0);
		basicReader.getPANCipher(p, getPANCipherListener);
	}

	/**
		启动固件升级
	 * @param enterFirmwareUpdateModeListener
	 */
	public void enterFirmwareUpdateMode(EnterFirmwareUpdateModeListener enterFirmwareUpdateModeListener) {
		// Forwards directly; the result of entering update mode arrives on the listener.
		basicReader.enterFirmwareUpdateMode(enterFirmwareUpdateModeListener);
	}

	/**
		更新固件程序
	 * @param updateFilePath          固件相对路径
	 * @param downloadCallback
	 */
	public void updateFirmware(String updateFilePath, DownloadCallback downloadCallback){
		// The file path is forwarded unchanged, and progress and outcome come through
		// downloadCallback.
		basicReader.updateFirmware(updateFilePath, downloadCallback);
	}
	
	/**
	 * @param type                  0:存批次号,1:存交易流水
	 * @param data                  要存储的数据
	 * @param setUserDataListener   结果回调
	 */
	public  void setUserData(final int type, final String data, final SetUserDataListener setUserDataListener,int effectivetime ){
		try {
			final UserData userData = new UserData();
			// Type 0 stores data as the batch number and type 1 as the trace number. Any other
			// type still sends a UserData with neither field set. effectivetime is forwarded as
			// is.
			if (type == 0) {
				userData.setBatchNo(data);

			}else if (type == 1) {
				userData.setTraceNo(data);
			}
			basicReader.setTraceNO(userData, setUserDataListener,effectivetime);
		} catch (Exception e) {
			 
		}
	}
	
	/**
	 *  获取用户数据
	 * @param type                          1:获取设备的clientSN,其他类型从设备读取对应的用户数据
	 * @param traceNoListener               结果回调
	 */
	public void getUserData(final int type,final GetUserDataListener traceNoListener,int effectivetime) {
		// Type 1 never reaches the user-data store: it reads device info with byte 0 and returns
		// clientSN, and effectivetime is unused on this path. Every other type, including 0, goes
		// to getTraceNO.
		if(type==1){
			basicReader.getDeviceInfo(new GetDeviceInfoListener() {

				@Override
				public void onGetDeviceInfoSucc(MPosDeviceInfo deviceInfo) {
					traceNoListener.onGetUserDataSucc(deviceInfo.clientSN);
				}

				@Override
				public void onError(int errorCode, String message) {
					traceNoListener.onError(errorCode, message);
				}
			}, (byte)0);
		}else{
			basicReader.getTraceNO(type, traceNoListener,effectivetime);
		}
	}
	/**
	 *  加密pin
	 */
	public void encryptPin(EncryptPinData encryptPinData,EncryptPinDataListener encryptPinDataListener) {
		// The EncryptPinData is passed through unchanged; the result arrives on the listener.
		basicReader.encryptPin(encryptPinData, encryptPinDataListener);
	}
	public void loadMasterKey(Byte keyindex, byte[] keyData, LoadMasterKeyListener loadMasterKeyListener){
		// Unlike the other key loads, no LoadKeyParameter is built: the index and key bytes go to
		// the reader as given.
		basicReader.loadMasterKey(keyindex, keyData, loadMasterKeyListener);
	}

	public void cancleTrade(){
		// Takes no listener, so nothing reports whether the cancel took effect; any pending
		// operation reports through its own callbacks.
		basicReader.cancelExchange();
	}
}
