package com.zaldalia.p27.lib.lefu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;
import com.zaldalia.p27.lib.inter.BlueStateListener;
import com.zaldalia.p27.lib.model.BlueManager;
import com.zaldalia.p27.lib.util.DCCharUtils;
import com.zaldalia.p27.lib.util.DCPackageOrder;

import java.util.HashMap;
import java.util.Map;

@SuppressLint({ "HandlerLeak" })
public class CDCSwiperControolerForLeFu {
	private static String TAG="CDCSwiperControolerForLeFu";

	private Thread mThread =null;

	private BlueManager mBlueManager = null;
	private DcBleDevice mDcDevice = null;

	private static CalcMacListener mCalcMacListener=null;
	private static CloseDeviceListener mCloseDeviceListener=null;
	private static DeviceInfo mDeviceInfo=null;
	private static DeviceSearchListener mDeviceSearchListener=null;
	private static EMVProcessListener mEMVProcessListener=null;
	private static GetDeviceElectricityListener mGetDeviceElectricityListener=null;
	private static GetDeviceInfoListener mGetDeviceInfoListener=null;
	private static GetEncPinblockListener mGetEncPinblockListener=null;
	private static GetPANListener mGetPANListener=null;
	private static GetTrackDataPlainListener mGetTrackDataPlainListener=null;
	private static GetUserDataListener mGetUserDataListener=null;
	private static LoadMacKeyListener mLoadMacKeyListener=null;
	private static LoadMasterKeyListener mLoadMasterKeyListener=null;
	private static LoadPinKeyListener mLoadPinKeyListener=null;
	private static OpenDeviceListener mOpenDeviceListener=null;
	private static PBOCOnlineDataProcessListener mPBOCOnlineDataProcessListener=null;
	private static PBOCStartListener mPBOCStartListener=null;
	private static SetUserDataListener mSetUserDataListener=null;
	private static WaitingCardListener mWaitingCardListener=null;

	private  Map<String, String> resMap=null;
	private Map<String, String> cardInfos=null;
	private  int mSwiperTimeOut = 0; // 默认寻卡超时
	private  boolean isTransfering=false;
	private  char mCardType='\u0003';
	private  int mTransType=0;
	private  String mAmount=null;
	private String mCardNumber=null;

	private  String pbocResult=null;
	private  String pbocData=null;
	private  byte[] mMacSourceData=null;
	private  byte[] mKeyData=null;
	private int typeOfInput=0;

	public static final String DCSWIPER_RETURN_MAP_KEY_CARDNUMBER = "CARDNUMBER";

	public static final String DCSWIPER_RETURN_MAP_KEY_TRACK1 				="TRACK1";
	public static final String DCSWIPER_RETURN_MAP_KEY_TRACK1LENGTH			="TRACK1LENGTH";

	public static final String DCSWIPER_RETURN_MAP_KEY_TRACK2 				="TRACK2";
	public static final String DCSWIPER_RETURN_MAP_KEY_TRACK2LENGTH			="TRACK2LENGTH";

	public static final String DCSWIPER_RETURN_MAP_KEY_TRACK3 				="TRACK3";
	public static final String DCSWIPER_RETURN_MAP_KEY_TRACK3LENGTH			="TRACK3LENGTH";

	public static final String DCSWIPER_RETURN_MAP_KEY_ICDATA					="ICDATA";
	public static final String DCSWIPER_RETURN_MAP_KEY_EXPIRED				="EXPIRED";
	public static final String DCSWIPER_RETURN_MAP_KEY_CRDSQN					="CRDSQN";
	public static final String DCSWIPER_RETURN_MAP_KEY_KSN					="KSN";	// KSN
	public static final String DCSWIPER_RETURN_MAP_KEY_RANDOM					="RANDOM";
	public static final String DCSWIPER_RETURN_MAP_KEY_NEEDPIN					="NEEDPIN"; // 是否进行输密码
	public static final String DCSWIPER_RETURN_MAP_KEY_ICCARDFLAG				="ICCARDFLAG";
	public static final String DCSWIPER_RETURN_MAP_KEY_TERMINALSN				="TERMINALSN"; // 设备序列号

	public CDCSwiperControolerForLeFu (Context ctx){
		if(ctx == null){
			DCCharUtils.showLogE(TAG,"ctx is null");
			return;
		}
		mBlueManager = BlueManager.creatBlueManager(ctx.getApplicationContext(), blueListener);
	}



	public void startSearchDev(DeviceSearchListener listener,boolean scanUsb, boolean scanBluetooth, long timeout) {
		DCCharUtils.showLogD(TAG,"startSearchDev");
		mDeviceSearchListener=listener;
		mBlueManager.startDiscovery();
	}

	public void stopSearchDev() {
		DCCharUtils.showLogD(TAG,"stopSearchDev");
		mBlueManager.stopDiscovery();
	}

	public void openDevice(DeviceInfo identification, OpenDeviceListener listener) {
		DCCharUtils.showLogD(TAG,"openDevice");
		if(identification == null||listener == null){
			DCCharUtils.showLogE(TAG,"param is null");
			return;
		}
		mOpenDeviceListener = listener;
		mDeviceInfo = identification;
		mBlueManager.startConnect(mDeviceInfo.getIdentifier(),20*1000L);
	}

	public void closeDevice(CloseDeviceListener listener) {
		DCCharUtils.showLogD(TAG,"closeDevice");
		mCloseDeviceListener = listener;
		cancleSwipe();
		mBlueManager.disconnectDevice();
	}

	public boolean isConnected() {
		DCCharUtils.showLogD(TAG,"isConnected");
		return mBlueManager.isConnected();
	}

	public void getDeviceElectricity(GetDeviceElectricityListener listener) {
		DCCharUtils.showLogD(TAG,"getDeviceElectricity");
		mGetDeviceElectricityListener = listener;

		if(!mBlueManager.isConnected()){
			DCCharUtils.showLogE(TAG,"!mBlueManager.isConnected()");
			return;
		}
		if(isTransfering){
			DCCharUtils.showLogE(TAG,"isTransfering is true");
			return;
		}
		isTransfering=true;
		Map<String, String> electricityMap=mBlueManager.getElectricity();
		isTransfering=false;

		if(electricityMap == null){
			DCCharUtils.showLogE(TAG,"dealOpenDevice...resMap is null");
			return;
		}
		String state =electricityMap.get("0000");
		if ("0001".equals(state)) {
			DCCharUtils.showLogE(TAG,"TRADE_VALUE_EXCEPTION_ERROR");
			return;
		}
		if ("0002".equals(state)) {
			DCCharUtils.showLogE(TAG,"TRADE_VALUE_EXCEPTION_OUTTIME");
			return;
		}
		String temp = electricityMap.get("01");
		DeviceElectricity electricity = DeviceElectricity.BAD_BATTERY;
		if(temp.equals("0000")||temp.equals("0001")||temp.equals("0002")){
			electricity = DeviceElectricity.NEED_CHARGE;

		}else if(temp.equals("0003")||temp.equals("0004")||temp.equals("0005")){
			electricity = DeviceElectricity.NORMAL_BATTERY;

		}else if(temp.equals("0006")||temp.equals("0007")){
			electricity = DeviceElectricity.HIGH_BATTERY;

		}

		if(temp .equals( "0008")){
			electricity = DeviceElectricity.FULL_BATTERY;

		}
		mGetDeviceElectricityListener.onGetDeviceElectricitySucc(electricity);
	}

	public void getDeviceInfo(GetDeviceInfoListener listener) {
		DCCharUtils.showLogD(TAG,"getDeviceInfo");
		mGetDeviceInfoListener = listener;
		//检测参数合法
		if(!mBlueManager.isConnected()){
			//设备没有连接
			if(mGetDeviceInfoListener != null)
			mGetDeviceInfoListener.onError(CDcErrorCode.ERROR_DEVICE_NOTE_CONNECT, "设备没有连接");
			return;
		}
		if(isTransfering){
			//设备正在通信中
			mGetDeviceInfoListener.onError(CDcErrorCode.ERROR_TRANSMITING, "设备正在通信中");
			return;
		}
		isTransfering = true;
		Map<String, String> deviceInfo = mBlueManager.getDeviceInfo();
		isTransfering = false;
		if(deviceInfo == null){
			DCCharUtils.showLogD(TAG,"dealOpenDevice...resMap is null");
			mGetDeviceInfoListener.onError(CDcErrorCode.ERROR_PARAM, "参数错误");
			return;
		}
		String state = deviceInfo.get("0000");
		if("0001".equals(state)){
			mGetDeviceInfoListener.onError(CDcErrorCode.ERROR_NULL_DATA, "返回数据为空");
			return;
		}
		if("0002".equals(state)){
			mGetDeviceInfoListener.onError(CDcErrorCode.ERROR_TIMEOUT, "通讯超时");
			return;
		}
		MPosDeviceInfo info=new MPosDeviceInfo();
		info.clientSN = deviceInfo.get("06");
		mGetDeviceInfoListener.onGetDeviceInfoSucc(info);
	}

	public void getUserData(int dataIndex, GetUserDataListener listener, int isLong) {
		DCCharUtils.showLogD(TAG,"getDeviceInfo");
		mGetUserDataListener = listener;
		//检测参数合法
		if(!mBlueManager.isConnected()){
			//设备没有连接
			mGetUserDataListener.onError(CDcErrorCode.ERROR_DEVICE_NOTE_CONNECT, "设备没有连接");
			return;
		}
		if(isTransfering){
			//设备正在通信中
			mGetUserDataListener.onError(CDcErrorCode.ERROR_TRANSMITING, "设备正在通信中");
			return;
		}
		if(dataIndex != 0&&dataIndex != 1){
			DCCharUtils.showLogD(TAG,"getUserData...resMap is null");
			mGetUserDataListener.onError(CDcErrorCode.ERROR_PARAM, "参数错误");
			return;
		}
		Map<String, String> resMap=null;
		isTransfering = true;

		if(dataIndex == 0){
			//读用户数据
			resMap =  mBlueManager.readUserInfo(dataIndex);
		}else if(dataIndex == 1){
			//获取设备序列号
			resMap = mBlueManager.getDeviceInfo();
		}
		isTransfering = false;
		if(resMap == null){
			DCCharUtils.showLogD(TAG,"getUserData...resMap is null");
			mGetUserDataListener.onError(CDcErrorCode.ERROR_PARAM, "参数错误");
			return;
		}
		String state = resMap.get("0000");
		if("0001".equals(state)){
			mGetUserDataListener.onError(CDcErrorCode.ERROR_NULL_DATA, "返回数据为空");
			return;
		}
		if("0002".equals(state)){
			mGetUserDataListener.onError(CDcErrorCode.ERROR_TIMEOUT, "通讯超时");
			return;
		}
		if(dataIndex == 0){
			String data = resMap.get("01");
			mGetUserDataListener.onGetUserDataSucc(data);
		}else if(dataIndex == 1){
			String sn=resMap.get("06");
			mGetUserDataListener.onGetUserDataSucc(sn);
		}
	}

	public void setUserData(int dataIndex, String data, SetUserDataListener listener, int isLong) {
		DCCharUtils.showLogD(TAG,"getDeviceInfo");
		mSetUserDataListener = listener;
		//检测参数合法
		if(!mBlueManager.isConnected()){
			//设备没有连接
			mSetUserDataListener.onError(CDcErrorCode.ERROR_DEVICE_NOTE_CONNECT, "设备没有连接");
			return;
		}
		if(isTransfering){
			//设备正在通信中
			mSetUserDataListener.onError(CDcErrorCode.ERROR_TRANSMITING, "设备正在通信中");
			return;
		}
		isTransfering=true;
		boolean state = mBlueManager.writeUserInfo(dataIndex+1,data);
		isTransfering=false;
		if(state){
			mSetUserDataListener.onSetUserDataSucc();
		}else{
			mSetUserDataListener.onError(CDcErrorCode.ERROR_DEVICE_WRITE_USERDATA, "写用户数据失败");
		}
	}

	public void PBOCStop(PBOCStopListener listener) {

	}

	public void getDateTime(GetDateTimeListener listener) {

	}

	public void getTrackDataCipher(GetTrackDataCipherListener listener) {

	}

	public void loadQrcodePubKey(byte[] hexbinary, LoadQrCodePublicKeyListener listener) {

	}

	public void waitingCard(WaitCardType type, String amount, String oName, int timeoutSeconds,WaitingCardListener listener) {
		DCCharUtils.showLogD(TAG,"enter startSwiper ......");
		if(listener == null){
			DCCharUtils.showLogE(TAG,"listener == null");
			return;
		}
		mWaitingCardListener=listener;
		// 检测参数合法
		if(!mBlueManager.isConnected()){
			//设备没有连接
			mWaitingCardListener.onError(CDcErrorCode.ERROR_DEVICE_NOTE_CONNECT, "设备没有连接");
			return;
		}
		if(isTransfering){
			//设备正在通信中
			mWaitingCardListener.onError(CDcErrorCode.ERROR_TRANSMITING, "设备正在通信中");
			return;
		}
		if (type == WaitCardType.MAGNETIC_CARD) {
			mCardType = '\u0001';
		}
		else if(type == WaitCardType.IC_CARD){
			mCardType = '\u0002';
		}
		else if(type == WaitCardType.MAGNETIC_IC_CARD){
			mCardType = '\u0003';
		}
		this.mSwiperTimeOut = timeoutSeconds;
		if (amount != null && !"".equals(amount)) {
			mAmount = amount;
		} else {
			mAmount = "000000000000";
		}
		isTransfering=true;
		new Thread(new Runnable() {

			@Override
			public void run() {
				if(mBlueManager!=null){
					resMap= mBlueManager.startCSwiper(mCardType,mSwiperTimeOut);
					DCCharUtils.showLogD(TAG,"startCSwiper end......");
					mHandler.sendEmptyMessage(1014);
				}else{
					isTransfering=false;
					DCCharUtils.showLogE(TAG,"startCSwiper... m_blueManager is null");
				}
			}
		}).start();
	}

	public void getPANPlain(GetPANListener listener) {
		DCCharUtils.showLogD(TAG,"enter getPANPlain ......");
		mGetPANListener=listener;
		// 检测参数合法
		if(!mBlueManager.isConnected()){
			//设备没有连接
			mGetPANListener.onError(CDcErrorCode.ERROR_DEVICE_NOTE_CONNECT, "设备没有连接");
			return;
		}
		if(isTransfering){
			//设备正在通信中
			mGetPANListener.onError(CDcErrorCode.ERROR_TRANSMITING, "设备正在通信中");
			return;
		}
		if (this.cardInfos != null
				&& this.cardInfos
				.get(DCSWIPER_RETURN_MAP_KEY_CARDNUMBER) != null) {
			String pan = this.cardInfos
					.get(DCSWIPER_RETURN_MAP_KEY_CARDNUMBER);
			mGetPANListener.onGetPANSucc(pan);
			this.cardInfos.put(DCSWIPER_RETURN_MAP_KEY_CARDNUMBER, null);
			return;
		}
		isTransfering=true;
		new Thread(new Runnable() {

			@Override
			public void run() {
				resMap = mBlueManager.getCardNumber();
				mHandler.sendEmptyMessage(1022);
			}
		}).start();
	}

	public void loadMasterKey(Byte mainKeyIndex, byte[] keyData,
							  LoadMasterKeyListener listener) {
		DCCharUtils.showLogD(TAG,"enter loadMasterKey ......");
		mLoadMasterKeyListener=listener;
		// 检测参数合法
		if(!mBlueManager.isConnected()){
			//设备没有连接
			mLoadMasterKeyListener.onError(CDcErrorCode.ERROR_DEVICE_NOTE_CONNECT, "设备没有连接");
			return;
		}
		if(isTransfering){
			//设备正在通信中
			mLoadMasterKeyListener.onError(CDcErrorCode.ERROR_TRANSMITING, "设备正在通信中");
			return;
		}
		mKeyData = new byte[keyData.length];
		System.arraycopy(keyData, 0, mKeyData, 0, keyData.length);
		isTransfering=true;
		new Thread(new Runnable() {

			@Override
			public void run() {
				if(mBlueManager.loadMainKey(0,mKeyData,null)){
					mHandler.sendEmptyMessage(1069);
				}else{
					mHandler.sendEmptyMessage(1070);
				}
			}
		}).start();
	}

	public void loadPinKey(Byte mainKeyIndex, byte[] keyData,
						   LoadPinKeyListener listener) {
		DCCharUtils.showLogD(TAG,"enter loadPinKey ......");
		mLoadPinKeyListener=listener;
		// 检测参数合法
		if(!mBlueManager.isConnected()){
			//设备没有连接
			mLoadPinKeyListener.onError(CDcErrorCode.ERROR_DEVICE_NOTE_CONNECT, "设备没有连接");
			return;
		}
		if(isTransfering){
			//设备正在通信中
			mLoadPinKeyListener.onError(CDcErrorCode.ERROR_TRANSMITING, "设备正在通信中");
			return;
		}
		mKeyData = new byte[keyData.length];
		System.arraycopy(keyData, 0, mKeyData, 0, keyData.length);
		isTransfering=true;
		new Thread(new Runnable() {

			@Override
			public void run() {
				if(mBlueManager.loadPinKey(mKeyData)){
					mHandler.sendEmptyMessage(1065);
				}else{
					mHandler.sendEmptyMessage(1066);
				}
			}
		}).start();
	}

	public void loadMacKey(Byte mainKeyIndex, byte[] keyData,LoadMacKeyListener listener) {
		DCCharUtils.showLogD(TAG,"enter loadMacKey ......");
		mLoadMacKeyListener=listener;
		// 检测参数合法
		if(!mBlueManager.isConnected()){
			//设备没有连接
			mLoadMacKeyListener.onError(CDcErrorCode.ERROR_DEVICE_NOTE_CONNECT, "设备没有连接");
			return;
		}
		if(isTransfering){
			//设备正在通信中
			mLoadMacKeyListener.onError(CDcErrorCode.ERROR_TRANSMITING, "设备正在通信中");
			return;
		}
		mKeyData =new byte[keyData.length];
		System.arraycopy(keyData, 0, mKeyData, 0, keyData.length);
		isTransfering=true;
		new Thread(new Runnable() {

			@Override
			public void run() {
				if(mBlueManager.loadMacKey(mKeyData)){
					mHandler.sendEmptyMessage(1067);
				}else{
					mHandler.sendEmptyMessage(1068);
				}
			}
		}).start();
	}

	public void loadTrackKey(Byte mainKeyIndex, byte[] keyData,
							 LoadTrackKeyListener listener) {
		DCCharUtils.showLogD(TAG,"enter loadTrackKey ......");
		// 检测参数合法
		if(!mBlueManager.isConnected()){
			return;
		}
		if(isTransfering){
			return;
		}

	}

	public void inputPin(InputPinParameter param,
						 InputPinListener listener) {
		DCCharUtils.showLogD(TAG,"enter encryptPin ......");
	}

	public void getEncPinblock(String cardNumberHex,GetEncPinblockListener listener) {
		DCCharUtils.showLogD(TAG, "enter getEncPinblock ......");
		mGetEncPinblockListener = listener;
		// 检测参数合法
		if (!mBlueManager.isConnected()) {
			//设备没有连接
			mGetEncPinblockListener.onError(CDcErrorCode.ERROR_DEVICE_NOTE_CONNECT, "设备没有连接");
			return;
		}
		if (isTransfering) {
			//设备正在通信中
			mGetEncPinblockListener.onError(CDcErrorCode.ERROR_TRANSMITING, "设备正在通信中");
			return;
		}
		// 磁条卡输入为1，IC卡输入为0
		if (mCardType == '\u0001') {
			typeOfInput = 1;
		} else if (mCardType == '\u0002') {
			typeOfInput = 0;
		} else {
			mGetEncPinblockListener.onError(2001, "卡类型错误");
			return;
		}
		final String pinBlockStr = DCPackageOrder
				.getPinBlockNoPan(cardNumberHex);
		isTransfering = true;
		new Thread(new Runnable() {

			@Override
			public void run() {
				resMap = mBlueManager.getPinBlock(
						DCCharUtils.hexString2ByteArray(pinBlockStr),
						typeOfInput);
				mHandler.sendEmptyMessage(1044);

			}
		}).start();
	}

	public void calculateMac(final byte[] macSrcData,CalcMacListener listener) {
		DCCharUtils.showLogD(TAG,"enter calcMac ......");
		mCalcMacListener=listener;
		// 检测参数合法
		if(!mBlueManager.isConnected()){
			//设备没有连接
			mCalcMacListener.onError(CDcErrorCode.ERROR_DEVICE_NOTE_CONNECT, "设备没有连接");
			return;
		}
		if(isTransfering){
			//设备正在通信中
			mCalcMacListener.onError(CDcErrorCode.ERROR_TRANSMITING, "设备正在通信中");
			return;
		}
		if (macSrcData == null) {
			DCCharUtils.showLogE(TAG,"macSourceData == null");
			return;
		}
		mMacSourceData = new byte[macSrcData.length];
		System.arraycopy(macSrcData, 0, mMacSourceData, 0, macSrcData.length);
		isTransfering = true;
		new Thread(new Runnable() {

			@Override
			public void run() {
				resMap=mBlueManager.calcMac(1, mMacSourceData, true);
				mHandler.sendEmptyMessage(1050);
			}
		}).start();
	}

	public void getTrackDataPlain(GetTrackDataPlainListener listener) {
		DCCharUtils.showLogD(TAG,"enter getTrackDataPlain ......");
		if(listener == null){
			DCCharUtils.showLogE(TAG,"listener == null");
			return;
		}
		mGetTrackDataPlainListener = listener;
		// 检测参数合法
		if (!mBlueManager.isConnected()) {
			//设备没有连接
			mGetTrackDataPlainListener.onError(CDcErrorCode.ERROR_DEVICE_NOTE_CONNECT, "设备没有连接");
			return;
		}
		if (isTransfering) {
			//设备正在通信中
			mGetTrackDataPlainListener.onError(CDcErrorCode.ERROR_TRANSMITING, "设备正在通信中");

			return;
		}
		if (this.cardInfos != null
				&& this.cardInfos
				.get(DCSWIPER_RETURN_MAP_KEY_TRACK2) != null) {
			String track1 = cardInfos.get(DCSWIPER_RETURN_MAP_KEY_TRACK1);
			String track2 = cardInfos.get(DCSWIPER_RETURN_MAP_KEY_TRACK2);
			String track3 = cardInfos.get(DCSWIPER_RETURN_MAP_KEY_TRACK3);
			listener.onGetTrackDataPlainListener(track1, track2, track3);
			cardInfos.put(DCSWIPER_RETURN_MAP_KEY_TRACK1, null);
			cardInfos.put(DCSWIPER_RETURN_MAP_KEY_TRACK2, null);
			cardInfos.put(DCSWIPER_RETURN_MAP_KEY_TRACK3, null);
			DCCharUtils.showLogD(TAG,"enter getTrackDataPlain, read cardInfos buffer. Now return.");
			return;
		}
		isTransfering = true;
		new Thread(new Runnable() {
			public void run() {
				DCCharUtils.showLogD(TAG,"enter getTrackDataPlain, mBlueManager.getCardNumber().");
				resMap = mBlueManager.getCardNumber();
				mHandler.sendEmptyMessage(1072);
			}
		}).start();
	}

	public void startPBOC(StartPBOCParam param,EMVProcessListener emvlistener, PBOCStartListener listener) {
		DCCharUtils.showLogD(TAG,"enter startPBOC ......");
		mEMVProcessListener=emvlistener;
		mPBOCStartListener=listener;
		// 检测参数合法
		if(!mBlueManager.isConnected()){
			//设备没有连接
			mEMVProcessListener.onError(CDcErrorCode.ERROR_DEVICE_NOTE_CONNECT, "设备没有连接");
			return;
		}
		if(isTransfering){
			//设备正在通信中
			mEMVProcessListener.onError(CDcErrorCode.ERROR_TRANSMITING, "设备正在通信中");
			return;
		}
		if (param == null) {
			DCCharUtils.showLogE(TAG,"startPBOCParam is null");
			return;
		}
		if (!TextUtils.equals(mAmount, param.authorizedAmount)) {
			DCCharUtils.showLogE(TAG,"mAmount != startPBOCParam.authorizedAmount");
			mPBOCStartListener.onError(CDcErrorCode.ERROR_PARAM, "两次金额输入不一致");
			return;
		}
		if (param.authorizedAmount.length() != 12) {
			DCCharUtils.showLogE(TAG,"startPBOCParam.authorizedAmount.length() != 12");
			mPBOCStartListener.onError(CDcErrorCode.ERROR_PARAM, "金额长度不正确");
			return;
		}
		if ( (param.transactionType.byteValue() != 0x02) && (param.transactionType.byteValue() != 0x04 )) {
			DCCharUtils.showLogE(TAG,"mAmount != startPBOCParam.authorizedAmount");
			DCCharUtils.showLogE(TAG,"startPBOCParam.transactionType::"+param.transactionType);
			mPBOCStartListener.onError(CDcErrorCode.ERROR_PARAM, "交易类型设置不正确");
			return;
		}

		mCardType = '\u0002';
		mTransType = param.transactionType.byteValue();
		isTransfering = true;
		new Thread(new Runnable() {
			public void run() {
				DCCharUtils.showLogD(TAG,"dealPBOCStandTrans before..."+String.valueOf(mTransType));
				resMap = mBlueManager.dealPBOCStandTrans(mTransType, mAmount);
				mHandler.sendEmptyMessage(1026);
			}
		}).start();
	}

	public void onlineDataProcess(PBOCOnlineData onlineData,PBOCOnlineDataProcessListener listener) {
		DCCharUtils.showLogD(TAG,"enter onlineDataProcess ......");
		mPBOCOnlineDataProcessListener=listener;
		if (!mBlueManager.isConnected()) {
			//设备没有连接
			mPBOCOnlineDataProcessListener.onError(CDcErrorCode.ERROR_DEVICE_NOTE_CONNECT, "设备没有连接");
			return;
		}
		if (isTransfering) {
			//设备正在通信中
			mPBOCOnlineDataProcessListener.onError(CDcErrorCode.ERROR_TRANSMITING, "设备正在通信中");
			return;
		}
		pbocResult = onlineData.authRespCode;
		pbocData = onlineData.onlineData;
		isTransfering = true;
		new Thread(new Runnable() {
			public void run() {
				resMap = mBlueManager.dealPBOCStandTrans_Two(pbocResult, pbocData);
				mHandler.sendEmptyMessage(1028);
			}
		}).start();
	}

	public void cancleTrade() {
		isTransfering = false;
		cancleTrade_onlySend();
	}

	private void cancleSwipe() {
		DCCharUtils.showLogD(TAG,"enter cancleSwipe...");
		cancleTrade_onlySend();
	}

	private BlueStateListener blueListener = new BlueStateListener() {
		@Override
		public void scanDeviceState(int state, DcBleDevice dcdevice) {
			DCCharUtils.showLogD(TAG,"state::"+state);
			if(state == 1){
				if(mHandler != null){
					mDcDevice = dcdevice;
					mHandler.sendEmptyMessage(1063);
				}
			}else if(state == 0){
				if(mHandler != null){
					mHandler.sendEmptyMessage(1064);
				}
			}
		}

		@Override
		public void conDeviceState(int state, DcBleDevice dcBleDevice) {
			DCCharUtils.showLogD(TAG,"state::"+state);
			if(state == 1){
				if(mHandler != null){
					mHandler.sendEmptyMessage(1001);
				}
			}else if(state == 0){//连接失败
				if(mHandler != null){
					mHandler.sendEmptyMessage(1002);
				}
			}else{
				if(mHandler != null){
					mHandler.sendEmptyMessage(1004);
				}
			}
		}

		@Override
		public void deviceNoConnect() {
			if(mHandler != null){
				mHandler.sendEmptyMessage(1003);
			}
		}
	};

	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// 搜索到设备
				case 1063:
					DCCharUtils.showLogD(TAG,"DcConstant.STATE_SCAN_SUCCESS");
					mDeviceInfo = new DeviceInfo();
					mDeviceInfo.setDevChannel("BLUETOOTH");
					mDeviceInfo.setIdentifier(mDcDevice.getAddress());
					mDeviceInfo.setName(mDcDevice.getDeviceName());
					if(mDeviceSearchListener != null){
						mDeviceSearchListener.discoverOneDevice(mDeviceInfo);
					}else{
						DCCharUtils.showLogE(TAG,"mDeviceSearchListener == null");
					}
					break;
				// 搜索结束
				case 1064:
					DCCharUtils.showLogD(TAG,"DcConstant.STATE_SCAN_OVER");
					if(mDeviceSearchListener != null){
						mDeviceSearchListener.discoverComplete();
					}
					break;
				// 连接成功
				case 1001:
					mOpenDeviceListenerOpenSucc();
					isTransfering = false;
					break;
				// 连接失败
				case 1002:
					isTransfering = false;
					mOpenDeviceListener.onError(CDcErrorCode.ERROR_DEVICE_CONNECT_FAILED, new String("设备连接失败"));
					break;
				// 设备没有连接
				case 1003:
					isTransfering = false;
					mOpenDeviceListener.onError(CDcErrorCode.ERROR_DEVICE_NOTE_CONNECT, new String("设备没有连接"));
					break;
				// 连接断开
				case 1004:
					isTransfering=false;
					DCCharUtils.showLogD(TAG,"DcConstant.STATE_DISCONNECTED");
					if(mCloseDeviceListener != null){
						mCloseDeviceListener.closeSucc();
					}
					mClearMemory();
					break;
				// 等待刷卡返回
				case 1014:
					isTransfering=false;
					dealOpenDevice(resMap);
					break;
				// 读取卡号
				case 1021:
					isTransfering=true;
					new Thread(new Runnable() {
						@Override
						public void run() {
							resMap = mBlueManager.getCardNumber();
							mHandler.sendEmptyMessage(1022);
						}
					}).start();
					break;
				// 卡号返回
				case 1022:
					isTransfering=false;
					cardInfos = getUPCardNumberTLV(resMap);
					if(cardInfos != null){
						mCardType = '\u0001';
						String pan = cardInfos.get(DCSWIPER_RETURN_MAP_KEY_CARDNUMBER);
						mGetPANListener.onGetPANSucc(pan);
						cardInfos.put(DCSWIPER_RETURN_MAP_KEY_CARDNUMBER, null);
					}
					break;
				// 取消交易
				case 1024:
					isTransfering=false;
					mThread = new Thread(new Runnable() {
						@Override
						public void run() {
							mBlueManager.cancleTrans_onlySend();
						}
					});
					mThread.start();
					break;
				case 1025:
					break;
				// PBOC标准交易返回
				case 1026:
					isTransfering=false;
					cardInfos = dealPBOCTransTLV(resMap);
					if(cardInfos != null){
						mCardType = '\u0002';
						cardInfos.put(DCSWIPER_RETURN_MAP_KEY_ICCARDFLAG, "01");
						//提交数据
						MPosEMVProcessResult result=new MPosEMVProcessResult();
						result.setTrack2(cardInfos
								.get(DCSWIPER_RETURN_MAP_KEY_TRACK2));
						result.setExpireData(cardInfos
								.get(DCSWIPER_RETURN_MAP_KEY_EXPIRED));
						result.setPanSerial(cardInfos
								.get(DCSWIPER_RETURN_MAP_KEY_CRDSQN));
						mEMVProcessListener.onEMVProcessSucc(result);
						byte[] icData = DCCharUtils.hexString2ByteArray(cardInfos.get(DCSWIPER_RETURN_MAP_KEY_ICDATA));
						StartPBOCResult rst=new StartPBOCResult();
						rst.setICCardData(icData);
						mPBOCStartListener.onPBOCStartSuccess(rst);
						cardInfos.put(DCSWIPER_RETURN_MAP_KEY_CARDNUMBER, null);
						cardInfos.put(DCSWIPER_RETURN_MAP_KEY_TRACK1, null);
						cardInfos.put(DCSWIPER_RETURN_MAP_KEY_TRACK2, null);
						cardInfos.put(DCSWIPER_RETURN_MAP_KEY_TRACK3, null);
					}
					break;
				// 联机数据处理返回
				case 1028:
					isTransfering=false;
					dealPBOCTransTwoTLV(resMap);
					break;
				// PinBlock返回
				case 1044:
					isTransfering=false;
					dealPinBlock(resMap);
					break;
				case 1069:
					isTransfering=false;
					mLoadMasterKeyListener.onLoadMasterKeySucc();
					break;
				case 1070:
					isTransfering=false;
					mLoadMasterKeyListener.onError(CDcErrorCode.ERROR_LOAD_KEY_FAILED,new String("导入MainKey失败"));
					break;
				case 1067:
					isTransfering=false;
					mLoadMacKeyListener.onLoadMacKeySucc();
					break;
				case 1068:
					isTransfering=false;
					mLoadMacKeyListener.onError(CDcErrorCode.ERROR_LOAD_KEY_FAILED, new String("导入MacKey失败"));
					break;
				// MAC返回
				case 1050:
					isTransfering=false;
					dealMacTLV(resMap);
					break;
				// 明文磁道返回
				case 1072:
					isTransfering=false;
					cardInfos = getTrackInfoTLV(resMap);
					if(cardInfos != null){
						mCardType = '\u0001';
						DCCharUtils.showLogD(TAG,"before->mGetTrackDataPlainListener.onGetTrackDataPlainListener");
						mGetTrackDataPlainListener
								.onGetTrackDataPlainListener(cardInfos.get(DCSWIPER_RETURN_MAP_KEY_TRACK1),
										cardInfos.get(DCSWIPER_RETURN_MAP_KEY_TRACK2),
										cardInfos.get(DCSWIPER_RETURN_MAP_KEY_TRACK3));
						cardInfos.put(DCSWIPER_RETURN_MAP_KEY_TRACK1, null);
						cardInfos.put(DCSWIPER_RETURN_MAP_KEY_TRACK2, null);
						cardInfos.put(DCSWIPER_RETURN_MAP_KEY_TRACK3, null);
					}
					break;
				case 1065:
					isTransfering=false;
					mLoadPinKeyListener.onLoadPinKeySucc();
					break;
				case 1066:
					isTransfering=false;
					mLoadPinKeyListener.onError(CDcErrorCode.ERROR_LOAD_KEY_FAILED, new String("导入PinKey失败"));
					break;
				default:
					break;
			}


		}

	};

	private Map<String, String> getTrackInfoTLV(Map<String, String> tMap) {
		Map<String, String> returnMap = new HashMap<String, String>();
		DCCharUtils.showLogD(TAG,"getTrackInfoTLV...");

		String ret = tMap.get("0000");
		if ("0001".equals(ret)) {
			mGetTrackDataPlainListener.onError(CDcErrorCode.ERROR_NULL_DATA, "返回数据为空");
			return null;
		}
		if ("0002".equals(ret)) {
			mGetTrackDataPlainListener.onError(CDcErrorCode.ERROR_TIMEOUT, "通讯超时");
			return null;
		}

		if("0003".equals(ret)){
			mGetTrackDataPlainListener.onError(CDcErrorCode.ERROR_OPERATE_CARD,"磁条卡操作错误");
			return null;
		}

		if("0005".equals(ret)){
			mGetTrackDataPlainListener.onError(CDcErrorCode.ERROR_NEED_SWIPE_ICCARD,"复合卡，请插入IC卡");
			return null;
		}

		String v1 = tMap.get("01");
		DCCharUtils.showLogE(TAG, "getTrackInfoTLV. v1 = " + v1);
		if (v1 != null && !"00".equals(v1)) {// 00表示成功读到卡号
			if (mGetTrackDataPlainListener != null) {
				DCCharUtils.showLogE(TAG, "00.equals(v1)");
				mGetTrackDataPlainListener.onError(CDcErrorCode.ERROR_READ_CARDNUMBER, "读卡号错误");
			} else {
				DCCharUtils.showLogE(TAG, "mGetTrackDataPlainListener is null");
			}
			return null;
		}
		String v4 = tMap.get("04");
		if (v4 != null) {
			returnMap.put(DCSWIPER_RETURN_MAP_KEY_RANDOM, v4);
			String v5 = tMap.get("05");
			if (v5 != null) {
				mCardNumber = v5.replaceAll("F", "");
				if (mCardNumber == null) {
					mGetTrackDataPlainListener.onError(CDcErrorCode.ERROR_READ_CARDNUMBER, "读卡号错误");
					return null;
				}
				returnMap.put(DCSWIPER_RETURN_MAP_KEY_CARDNUMBER, mCardNumber);
			}
			String v6 = tMap.get("06");
			if (v6 != null) {
				returnMap.put(DCSWIPER_RETURN_MAP_KEY_EXPIRED, v6);
				String v8 = tMap.get("08");
				if (v8 != null) {
					if (v8 == null || "00".equals(v8) || "FF".equals(v8)) {
						mGetTrackDataPlainListener.onError(CDcErrorCode.ERROR_READ_TRACK2,"读卡二磁道错误");
						return null;
					}
				}
				String v9 = tMap.get("09");
				if (v9 != null) {
					if (v9 == null || "00".equals(v9) || "FF".equals(v9)) {
					}
				}
				String v0A = tMap.get("0A");
				if (v0A != null && v0A.length() > 0) {
					returnMap.put(DCSWIPER_RETURN_MAP_KEY_TRACK2, v0A);
					returnMap.put(DCSWIPER_RETURN_MAP_KEY_TRACK2LENGTH, String.valueOf(v0A.length()));
				}
				String v0B = tMap.get("0B");
				if (v0B != null && v0B.length() > 0) {
					returnMap.put(DCSWIPER_RETURN_MAP_KEY_TRACK3, v0B);
					returnMap.put(DCSWIPER_RETURN_MAP_KEY_TRACK3LENGTH, String.valueOf(v0B.length()));
				}
				returnMap.put(DCSWIPER_RETURN_MAP_KEY_NEEDPIN, "01");

				returnMap.put(DCSWIPER_RETURN_MAP_KEY_ICCARDFLAG, "00");
			} else {
				mGetTrackDataPlainListener.onError(CDcErrorCode.ERROR_READ_CARDNUMBER, "读卡号错误");
				return null;
			}
		} else {
			if (mGetTrackDataPlainListener != null) {
				mGetTrackDataPlainListener.onError(CDcErrorCode.ERROR_READ_CARDNUMBER, "读卡号错误");
			} else {
				DCCharUtils.showLogE(TAG, "mGetTrackDataPlainListener is null");
			}
			return null;
		}
		return returnMap;
	}

	private Map<String, String> getUPCardNumberTLV(Map<String, String> tMap) {
		Map<String, String> returnMap = new HashMap<String, String>();
		DCCharUtils.showLogD(TAG,"getUPCardNumberTLV...");

		String ret = tMap.get("0000");
		if ("0001".equals(ret)) {
			mGetPANListener.onError(CDcErrorCode.ERROR_NULL_DATA, "返回数据为空");
			return null;
		}
		if ("0002".equals(ret)) {
			mGetPANListener.onError(CDcErrorCode.ERROR_TIMEOUT, "通讯超时");
			return null;
		}

		if("0003".equals(ret)){
			mGetPANListener.onError(CDcErrorCode.ERROR_OPERATE_CARD,"磁条卡操作错误");
			return null;
		}

		if("0005".equals(ret)){
			mGetPANListener.onError(CDcErrorCode.ERROR_NEED_SWIPE_ICCARD,"复合卡，请插入IC卡");
			return null;
		}

		String v1 = tMap.get("01");
		DCCharUtils.showLogE(TAG, "getUPCardNumberTLV. v1 = " + v1);
		if (v1 != null && !"00".equals(v1)) {// 00表示成功读到卡号
			if (mGetPANListener != null) {
				DCCharUtils.showLogE(TAG, "00.equals(v1)");
				mGetPANListener.onError(CDcErrorCode.ERROR_READ_CARDNUMBER, "读卡号错误");
			} else {
				DCCharUtils.showLogE(TAG, "mGetPANListener is null");
			}
			return null;
		}
		String v4 = tMap.get("04");
		if (v4 != null) {
			returnMap.put(DCSWIPER_RETURN_MAP_KEY_RANDOM, v4);
			String v5 = tMap.get("05");
			if (v5 != null) {
				mCardNumber = v5.replaceAll("F", "");
				if (mCardNumber == null) {
					mGetPANListener.onError(CDcErrorCode.ERROR_READ_CARDNUMBER, "读卡号错误");
					return null;
				}
				returnMap.put(DCSWIPER_RETURN_MAP_KEY_CARDNUMBER, mCardNumber);
			}
			String v6 = tMap.get("06");
			if (v6 != null) {
				returnMap.put(DCSWIPER_RETURN_MAP_KEY_EXPIRED, v6);
				String v8 = tMap.get("08");
				if (v8 != null) {
					if (v8 == null || "00".equals(v8) || "FF".equals(v8)) {
						mGetPANListener.onError(CDcErrorCode.ERROR_READ_TRACK2,"读卡二磁道错误");
						return null;
					}
				}
				String v9 = tMap.get("09");
				if (v9 != null) {
					if (v9 == null || "00".equals(v9) || "FF".equals(v9)) {
					}
				}
				String v0A = tMap.get("0A");
				if (v0A != null && v0A.length() > 0) {
					returnMap.put(DCSWIPER_RETURN_MAP_KEY_TRACK2, v0A);
					returnMap.put(DCSWIPER_RETURN_MAP_KEY_TRACK2LENGTH, String.valueOf(v0A.length()));
				}
				String v0B = tMap.get("0B");
				if (v0B != null && v0B.length() > 0) {
					returnMap.put(DCSWIPER_RETURN_MAP_KEY_TRACK3, v0B);
					returnMap.put(DCSWIPER_RETURN_MAP_KEY_TRACK3LENGTH, String.valueOf(v0B.length()));
				}
				returnMap.put(DCSWIPER_RETURN_MAP_KEY_NEEDPIN, "01");

				returnMap.put(DCSWIPER_RETURN_MAP_KEY_ICCARDFLAG, "00");
			} else {
				mGetPANListener.onError(CDcErrorCode.ERROR_READ_CARDNUMBER, "读卡号错误");
				return null;
			}
		} else {
			if (mGetPANListener != null) {
				mGetPANListener.onError(CDcErrorCode.ERROR_READ_CARDNUMBER, "读卡号错误");
			} else {
				DCCharUtils.showLogE(TAG, "mGetPANListener is null");
			}
			return null;
		}
		return returnMap;
	}

	private void dealOpenDevice(Map<String, String> tMap) {
		DCCharUtils.showLogD(TAG,"dealOpenDevice...20160623_1538");
		if(resMap == null){
			DCCharUtils.showLogD(TAG,"dealOpenDevice...resMap is null");
			mWaitingCardListener.onError(CDcErrorCode.ERROR_NULL_DATA, "返回数据为空");
			return;
		}
		String state = tMap.get("0000");
		if ("0001".equals(state)) {
			DCCharUtils.showLogE(TAG,"TRADE_VALUE_EXCEPTION_ERROR");
			mWaitingCardListener.onError(CDcErrorCode.ERROR_NULL_DATA, "返回数据为空");
			return;
		}
		if ("0002".equals(state)) {
			DCCharUtils.showLogE(TAG,"TRADE_VALUE_EXCEPTION_OUTTIME");
			mWaitingCardListener.onError(CDcErrorCode.ERROR_TIMEOUT, "通讯超时");
			return;
		}
		if ("0006".equals(state)) {
			DCCharUtils.showLogE(TAG,"TRADE_VALUE_CANCLETRADE_FROM_APP");
			mWaitingCardListener.onError(CDcErrorCode.ERROR_TRADE_CANCLE, "交易取消");
			return;
		}
		DCCharUtils.showLogD(TAG,"state = TRADE_VALUE_SUCCESS");
		DCCharUtils.showLogD(TAG,"isCancleTrade != true");
		String v1 = tMap.get("01");
		DCCharUtils.showLogD(TAG,"tMap.get(01)->"+tMap.get("01"));
		if(v1!=null){
			if( v1.charAt(0) == '\u0002'){
				if(!isTransfering){
					DCCharUtils.showLogD(TAG,"ic卡：v1.charAt(0) == 0x02");
					mCardType = '\u0002';
					mWaitingCardListener.onWaitingCardSucc(CardType.IC_CARD);
				}else{
					DCCharUtils.showLogE(TAG,"isTransfering :(..");
				}
			}else if(v1.charAt(0) == '\u0001'){
				if(!isTransfering){
					mCardType = '\u0001';
					DCCharUtils.showLogD(TAG,"磁条卡：v1.charAt(0) == 0x01");
					mWaitingCardListener.onWaitingCardSucc(CardType.MAGNETIC_CARD);
				}else{
					DCCharUtils.showLogE(TAG,"isTransfering :(..");
				}
			}else{
				DCCharUtils.showLogD(TAG,"tMap.get(01)->"+tMap.get("01") );
				mWaitingCardListener.onError(CDcErrorCode.ERROR_FAILED, "等待刷卡失败");
				return;
			}
		}else{
			DCCharUtils.showLogE(TAG,"tMap.get(1) failed");
		}

	}

	private Map<String, String> dealPBOCTransTLV(Map<String, String> tMap) {
		DCCharUtils.showLogD(TAG,"dealPBOCTransTLV...");
		Map<String, String> returnMap = new HashMap<String, String>();
		String ret = tMap.get("0000");
		if ("0001".equals(ret)) {
			mEMVProcessListener.onError(CDcErrorCode.ERROR_NULL_DATA, "返回数据为空");
			return null;
		}
		if ("0002".equals(ret)) {
			mEMVProcessListener.onError(CDcErrorCode.ERROR_TIMEOUT, "通讯超时");
			return null;
		}

		if("0003".equals(ret)){
			mEMVProcessListener.onError(CDcErrorCode.ERROR_OPERATE_CARD,"卡操作错误");
			return null;
		}

		String track2Str = tMap
				.get("57");
		if (track2Str != null) {
			returnMap.put(
					DCSWIPER_RETURN_MAP_KEY_TRACK2LENGTH,
					String.valueOf(track2Str.length()));
			returnMap.put(
					DCSWIPER_RETURN_MAP_KEY_TRACK2,
					track2Str);

			String cardNumberStr = tMap
					.get("5A");
			if (cardNumberStr != null) {
				mCardNumber = cardNumberStr.replaceAll("F", "");

				if(mCardNumber == null||"".equals(mCardNumber)){
					mEMVProcessListener.onError(CDcErrorCode.ERROR_READ_CARDNUMBER, "读卡号错误");
					return null;
				}



				returnMap.put(
						DCSWIPER_RETURN_MAP_KEY_CARDNUMBER,
						mCardNumber);
			}

			String cardSequenceStr = tMap
					.get("5F34");
			if (cardSequenceStr != null&&!"".equals(cardSequenceStr)) {
				returnMap.put(
						DCSWIPER_RETURN_MAP_KEY_CRDSQN,
						cardSequenceStr);
			}else{
				returnMap.put(
						DCSWIPER_RETURN_MAP_KEY_CRDSQN,
						"00");
			}

			String validityStr = tMap
					.get("5F24");
			if (validityStr != null&&!"".equals(validityStr)) {
				returnMap.put(
						DCSWIPER_RETURN_MAP_KEY_EXPIRED,
						validityStr);
			}else{
				returnMap.put(
						DCSWIPER_RETURN_MAP_KEY_EXPIRED,
						"00");
			}

			// 设备标签DF75
			String pcbocTag = tMap
					.get("DF75");
			if (pcbocTag != null) {
				if ("09".equals(pcbocTag)) {
					String region_55_Str = tMap
							.get("55");
					DCCharUtils.showLogD(TAG,"region_55_Str::"+region_55_Str);
					returnMap.put(
							DCSWIPER_RETURN_MAP_KEY_ICDATA,
							region_55_Str);
					returnMap.put(
							DCSWIPER_RETURN_MAP_KEY_NEEDPIN,
							"01");
				} else if ("03".equals(pcbocTag)) {
					String region_55_Str = tMap
							.get("55");
					DCCharUtils.showLogD(TAG,"region_55_Str::"+region_55_Str);
					byte[] region_55_hexStr = DCCharUtils
							.hexString2ByteArray(region_55_Str);
					returnMap.put(
							DCSWIPER_RETURN_MAP_KEY_ICDATA,
							new String(DCCharUtils
									.ByteToCharArray(region_55_hexStr)));
					returnMap.put(
							DCSWIPER_RETURN_MAP_KEY_NEEDPIN,
							"00");
				} else if ("02".equals(pcbocTag)) {
					mEMVProcessListener.onError(CDcErrorCode.ERROR_TRADE_REFUSE,"交易决绝");
					return null;
				} else if ("05".equals(pcbocTag)) {
					mEMVProcessListener.onError(30031,"服务不允许");
					return null;
				} else {
					mEMVProcessListener.onError(CDcErrorCode.ERROR_TRADE_ABNORMAL,"交易异常");
					return null;
				}
			}
			return returnMap;
		} else {
			mEMVProcessListener.onError(CDcErrorCode.ERROR_READ_TRACK2,"读二磁道错误");
			return null;
		}
	}

	private void dealPBOCTransTwoTLV(Map<String, String> tMap) {
		DCCharUtils.showLogD(TAG,"dealPBOCTransTwoTLV...");
		String ret = tMap.get("0000");
		if ("0001".equals(ret)) {
			mPBOCOnlineDataProcessListener.onError(CDcErrorCode.ERROR_NULL_DATA, "返回数据为空");
			return;
		}
		if ("0002".equals(ret)) {
			mPBOCOnlineDataProcessListener.onError(CDcErrorCode.ERROR_TIMEOUT, "通讯超时");
			return;
		}


		OnlineDataProcessResult result =  new OnlineDataProcessResult();
		result.setICCardData(tMap.get("cardReturn"));
		mPBOCOnlineDataProcessListener.onPBOCOnlineDataProcess(result);

	}

	private void dealMacTLV(Map<String, String> tMap) {
		String ret = tMap.get("0000");
		DCCharUtils.showLogD(TAG,"dealMacTLV...");
		if ("0001".equals(ret)) {
			mCalcMacListener.onError(
					CDcErrorCode.ERROR_NULL_DATA, "返回数据为空");
			return;
		} else if ("0002".equals(ret)) {
			mCalcMacListener.onError(
					CDcErrorCode.ERROR_TIMEOUT, "通讯超时");
			return;
		}
		String mac = tMap.get("01");
		byte[] byteMac = DCCharUtils.hexString2ByteArray(mac);

		mCalcMacListener.onCalcMacSucc(byteMac);
	}

	private void dealPinBlock(Map<String, String> tMap) {
		DCCharUtils.showLogD(TAG,"dealPinBlock...");
		String ret = tMap.get("0000");
		if ("0001".equals(ret)) {
			mGetEncPinblockListener
					.onError(CDcErrorCode.ERROR_NULL_DATA, "返回数据为空");
			return;
		} else if ("0002"
				.equals(ret)) {
			mGetEncPinblockListener.onError(
					CDcErrorCode.ERROR_TIMEOUT, "通讯超时");
			return;
		}
		String pinBlockCipherStr = tMap.get("01");
		byte[] pinBlockCipher = DCCharUtils
				.hexString2ByteArray(pinBlockCipherStr);
		mGetEncPinblockListener.GetEncPinbockSucc(pinBlockCipher);
	}

	private void cancleTrade_onlySend() {
		this.mHandler.sendEmptyMessage(1024);
	}

	private void mOpenDeviceListenerOpenSucc() {
		mOpenDeviceListener.openSucc();
	}

	private void mClearMemory() {
		mDeviceSearchListener = null;
		mDeviceInfo = null;
		mOpenDeviceListener = null;
		mCloseDeviceListener = null;
		mGetDeviceElectricityListener = null;
		mGetDeviceInfoListener = null;
		mGetUserDataListener = null;
		mSetUserDataListener = null;
		mWaitingCardListener = null;
		mGetPANListener = null;
		mGetEncPinblockListener = null;
		mGetTrackDataPlainListener = null;
		mEMVProcessListener = null;
		mPBOCStartListener = null;
		mPBOCOnlineDataProcessListener = null;
		mCalcMacListener = null;
		mLoadMasterKeyListener = null;
		mLoadPinKeyListener = null;
		mLoadMacKeyListener = null;
		resMap = null;
		cardInfos = null;
		isTransfering = false;
		mAmount = null;
		mCardNumber = null;
		pbocResult = null;
		pbocData = null;
		mMacSourceData = null;
		mKeyData = null;
		mThread = null;
	}

}
