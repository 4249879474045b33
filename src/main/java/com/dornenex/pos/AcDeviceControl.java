/*
 * Drives a Bluetooth card reader through one shared command controller, itcommm, with a parallel
 * set of methods for two reader variants: the acI21b… methods and the acM7… methods. Each method
 * sends one or a few commands, reads the returned CommandReturn directly, and reports to the
 * listener it was given, passing ERROR_CODE when the controller returns nothing. The waiting-card
 * methods are the centre of a transaction. They clear the per-variant fields, then fill them with
 * card number, track data, PAN, PSAM number and EMV data. The start-PBOC, PAN, track and PIN-block
 * methods only read those fields back, so they give useful results only after a successful card
 * read. Key loading, AID and public-key downloads, user-data storage, MAC calculation and device
 * info are independent single commands.
 */
package com.dornenex.pos;

import android.content.Context;
import android.text.TextUtils;

import com.elvotro.android.ftf.Util;
import com.elvotro.android.lib.Logger;
import com.elvotro.android.lib.SecurityUtils;
import com.elvotro.android.lib.YeepayUtil;
import com.elvotro.protol.android.BLECommandController;
import com.elvotro.protol.android.CommandReturn;
import com.elvotro.protol.android.Customer;
import com.elvotro.protol.android.ProtocolType;
import com.elvotro.protol.android.TransactionDateTime;
import com.elvotro.protol.android.TransactionInfo;
import com.elvotro.protol.android.TransationCurrencyCode;
import com.elvotro.protol.android.TransationTime;
import com.elvotro.protol.android.TransationType;
import com.dornenex.pos.listener.AddAidListener;
import com.dornenex.pos.listener.AddPubKeyListener;
import com.dornenex.pos.listener.CalcMacListener;
import com.dornenex.pos.listener.ClearAidsListener;
import com.dornenex.pos.listener.ClearPubKeysListener;
import com.dornenex.pos.listener.CloseDeviceListener;
import com.dornenex.pos.listener.DeviceSearchListener;
import com.dornenex.pos.listener.EMVProcessListener;
import com.dornenex.pos.listener.GetDeviceInfoListener;
import com.dornenex.pos.listener.GetEncPinblockListener;
import com.dornenex.pos.listener.GetPANListener;
import com.dornenex.pos.listener.GetTrackDataCipherListener;
import com.dornenex.pos.listener.GetTrackDataPlainListener;
import com.dornenex.pos.listener.GetUserDataListener;
import com.dornenex.pos.listener.LoadMacKeyListener;
import com.dornenex.pos.listener.LoadMasterKeyListener;
import com.dornenex.pos.listener.LoadPinKeyListener;
import com.dornenex.pos.listener.LoadTrackKeyListener;
import com.dornenex.pos.listener.OpenDeviceListener;
import com.dornenex.pos.listener.PBOCOnlineDataProcessListener;
import com.dornenex.pos.listener.PBOCStartListener;
import com.dornenex.pos.listener.PBOCStopListener;
import com.dornenex.pos.listener.SetUserDataListener;
import com.dornenex.pos.listener.WaitingCardListener;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

public class AcDeviceControl {
	static Logger logger = Logger.getInstance(AcDeviceControl.class);
	private Context mContext;
	CloseDeviceListener mCloseDeviceListener;
	/**
	 * Every device command goes through this controller; it is created in the constructor and
	 * released and set to null by destory.
	 */
	private BLECommandController itcommm;
	/**
	 * Results of the last card read for each variant: the I21b fields are set by acI21bWaitingCard
	 * and the M7 fields by acM7WaitingCard, and each waiting-card call resets its own set to null
	 * first.
	 */
	private StartPBOCResult mStartPBOCResult,mStartPBOCResultM7;
	private MPosEMVProcessResult mMPosEMVProcessResult,mMPosEMVProcessResultM7;
	DeviceSearchListener mDeviceSearchListener;
	private MCommunicationListener mCommunicationListener;
	/**
	 * Plain track strings with 'D' replaced by '='; filled only when the reader returned track
	 * data, so they stay null for a read without tracks.
	 */
	private String track2str,track2strM7;
	/**
	 * Raw PAN bytes from the M7 card read, handed unchanged to Get_PIN when the M7 PIN block is
	 * requested.
	 */
	private byte[] pansM7;
    private String cardNoM7;
    private String track3str,track3strM7;
    /**
     * Hex of the PAN returned by the I21b read; it is XORed into the PIN block by
     * acI21bGetEncPinblock.
     */
    private String pans;
    /**
     * ksndes holds the hex PSAM number from the I21b read and is cut to 16 hex characters when a
     * PIN block is built; money is the amount string given to acM7WaitingCard and reused as the
     * amount for Get_PIN.
     */
    private String ksndes,money;
    private String cardNo;
    /**
     * Error code reported to listeners when the controller returns no CommandReturn at all, as
     * opposed to a device result code.
     */
    public static final int ERROR_CODE = -1;
    
    /**
     * Fixed public-key record sent as package 0 by acI21bClearPubKey.
     */
    private static final String publicKeyStr = "319f0605A0000003339F220103DF050420241231DF060101DF070101DF0281B0B0627DEE87864F9C18C13B9A1F025448BF13C58380C91F4CEBA9F9BCB214FF8414E9B59D6ABA10F941C7331768F47B2127907D857FA39AAF8CE02045DD01619D689EE731C551159BE7EB2D51A372FF56B556E5CB2FDE36E23073A44CA215D6C26CA68847B388E39520E0026E62294B557D6470440CA0AEFC9438C923AEC9B2098D6D3A1AF5E8B1DE36F4B53040109D89B77CAFAF70C26C601ABDF59EEC0FDC8A99089140CD2E817E335175B03B7AA33DDF040103DF031487F0CD7C0E86F38F89A66F8C47071A8B88586F26";
    /**
     * Fixed AID record sent as package 0 by acI21bClearAids.
     */
    private static final String aidStr = "319F0608A000000333010102DF0101009F08020030DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400002710DF150400000000DF160100DF170100DF14039F3704DF1801019F7B06000000080000DF1906000000050000DF2006000000100000DF2106000000010000";
    /**
     * Both hex constants are turned into byte arrays once, when the class loads, and reused by
     * every clear call.
     */
    private static byte[] aid = Util.hexStringToByteArray(aidStr);
    private static byte[] publicKey = Util.hexStringToByteArray(publicKeyStr);

	/**
	 * Computes a MAC over data with the M7 command Get_MAC; a device result of 0 with a MAC
	 * present calls onCalcMacSucc with the MAC bytes.
	 */
	public void acM7CalculateMac(byte[] data,final CalcMacListener calcMacListener) {
		logger.error("acI21bCalculateMac");
		CommandReturn cr = itcommm.Get_MAC(0,1,null,data);
		if (cr != null) {
			if (cr.Return_Result == 0) {
				if (cr.Return_PSAMMAC != null) {

					calcMacListener.onCalcMacSucc(cr.Return_PSAMMAC);
					logger.debug("mac计算成功");
				}
			} else {
				logger.debug("mac计算错误");
				// A non-zero device result is passed through to the listener unchanged, so callers
				// can tell device errors from the -1 used for a missing reply.
				calcMacListener.onError(cr.Return_Result, "mac计算错误");
			}
		} else {
			logger.debug("mac计算错误");
			calcMacListener.onError(ERROR_CODE, "mac计算错误");
		}
	}
	/**
	 * Same flow as acM7CalculateMac, but it uses the I21b calculateMac command and returns
	 * Return_PSAMMAC on success.
	 */
	public void acI21bCalculateMac(byte[] data,final CalcMacListener calcMacListener) {
		logger.error("acI21bCalculateMac");
		CommandReturn cr = itcommm.calculateMac(0, 0, 1, null, null, data);
		if (cr != null) {
			if (cr.Return_Result == 0) {
				if (cr.Return_PSAMMAC != null) {
					calcMacListener.onCalcMacSucc(cr.Return_PSAMMAC);
					logger.debug("mac计算成功");
				}
			} else {
				logger.debug("mac计算错误");
				calcMacListener.onError(cr.Return_Result, "mac计算错误");
			}
		} else {
			logger.debug("mac计算错误");
			calcMacListener.onError(ERROR_CODE, "mac计算错误");
		}
	}
	/**
	 * Shared by the three working-key loaders: index 0 is the PIN key, 1 the MAC key and 2 the
	 * track key. It returns the device result code, or ERROR_CODE when data is null, shorter than
	 * 20 bytes, or gets no reply.
	 */
	private int loadWorkingKey(int index, byte[] data) {
		int result = ERROR_CODE;
		logger.error("loadWorkingKey");
		if (data != null) {
			// The copies below read up to byte 19, so anything shorter is rejected before any
			// command is sent.
			if(data.length<20){
				return ERROR_CODE;
			}
			// 前 8 字节重复两次组成 16 字节密钥，后接 4 字节校验值
			byte[] tmk = new byte[20];
			System.arraycopy(data, 0, tmk, 0, 8);
			System.arraycopy(data, 0, tmk, 8, 8);
			// Bytes 8–15 of the input are never read and anything after byte 19 is ignored; for a
			// 24-byte input, bytes 0–7, 0–7 again and 16–19 form the 20-byte block.
			System.arraycopy(data, 16, tmk, 16, 4);
			CommandReturn cr = null;
			// Get_RenewKey takes the block in the position of the key being renewed and null for
			// the other two; any other index leaves cr null and the method returns ERROR_CODE.
			switch (index) {
			case 0:
				cr = itcommm.Get_RenewKey(tmk, null, null);
				logger.debug("更新pin工作密钥");
				break;
			case 1:
				cr = itcommm.Get_RenewKey(null, tmk, null);
				logger.debug("更新mac工作密钥");
				break;
			case 2:
				cr = itcommm.Get_RenewKey(null, null, tmk);
				logger.debug("更新磁道工作密钥");
				break;
			}
			if (cr != null) {
				result = cr.Return_Result;
				if (cr.Return_Result == 0) {
					logger.debug("更新工作密钥成功");
				} else {
					logger.debug("更新工作密钥失败");
				}
			} else {
				logger.debug("更新工作密钥失败");
			}
		}
		return result;
	}
	/**
	 * Private so that instances come only from getInstance; the communication listener is created
	 * first because the controller is obtained with it.
	 */
	private AcDeviceControl(Context context) {
		logger.error("AcDeviceControl");
		this.mContext = context;
		mCommunicationListener = new MCommunicationListener();
		itcommm = BLECommandController.GetInstance(mContext, mCommunicationListener);
	}
	/**
	 * Synchronized lazy singleton: only the first call's context is kept, and later calls get the
	 * same instance until destory clears it.
	 */
	public static synchronized AcDeviceControl getInstance(Context context) {
		logger.error("getInstance");
		if (mAcDeviceControl == null) {
			mAcDeviceControl = new AcDeviceControl(context);
		}
		return mAcDeviceControl;
	}
	
	private static AcDeviceControl mAcDeviceControl;

	/**
	 * Downloads one AID record under a persisted package number, which counts up across calls so
	 * each download goes to the next package.
	 */
	public void acI21bAddAid(byte[] aidByte,final AddAidListener addAidListener) {
		logger.error("acI21bAddAid");
		int aidPackageNo = YeepayUtil.getAidPackageNo(mContext);
		byte[] data = new byte[aidByte.length + 1];
		// The record is prefixed with one 0x31 byte, so a 50-byte AID is sent as 51 bytes.
		data[0] = (byte) 0x31;
		System.arraycopy(aidByte, 0, data, 1, aidByte.length);
		// The package number is post-incremented: with 3 stored, package 3 is sent and 4 becomes
		// the stored value.
		CommandReturn cr = itcommm.updateTerminalParameters(1,  aidPackageNo++, data);
		if (cr != null) {
			if (cr.Return_Result == 0) {
				logger.debug("AID下载成功: " + aidPackageNo);
				addAidListener.onAddAidSucc();
				// The counter is saved only on success, so a failed download is retried under the
				// same package number.
				YeepayUtil.setAidPackageNo(mContext, aidPackageNo);
			}else{
				logger.debug("AID下载失败");
				addAidListener.onError(cr.Return_Result, "AID下载失败");
			}
		}else{
			logger.debug("AID下载失败");
			addAidListener.onError(ERROR_CODE, "AID下载失败");
		}
		
	}

	/**
	 * Resets the AID set by sending the built-in AID record as package 0 and then storing 1 as the
	 * next package number, so the next acI21bAddAid writes package 1.
	 */
	public void acI21bClearAids(final ClearAidsListener clearAidsListener) {
		logger.error("acI21bClearAids");
		int aidPackageNo = 0;
		CommandReturn cr = itcommm.updateTerminalParameters(1,  aidPackageNo, aid);
		aidPackageNo+=1;
		if (cr != null) {
			if (cr.Return_Result == 0) {
				// aidPackageNo is already 1 here, so the log and the stored counter both show the
				// next free package, not the one just sent.
				logger.debug("AID清除成功: " + aidPackageNo);
				YeepayUtil.setAidPackageNo(mContext, aidPackageNo);
				clearAidsListener.onClearAidsSucc();
			}else{
				logger.debug("AID清除失败");
				clearAidsListener.onError(cr.Return_Result, "AID清除失败");
			}
		}else{
			logger.debug("AID清除失败");
			clearAidsListener.onError(ERROR_CODE, "AID清除失败");
		}
	}

	/**
	 * 添加公钥
	 */
	public void acI21bAddPubKey(byte[] pubBytes,final AddPubKeyListener addPubKeyListener) {
		// Works like acI21bAddAid, but sends terminal-parameter type 0 instead of 1 and uses its
		// own persisted public-key package counter.
		logger.error("acI21bAddPubKey");
		int aidPackageNo = YeepayUtil.getPubkeyPackageNo(mContext);
		
		byte[] data = new byte[pubBytes.length + 1];
		data[0] = (byte) 0x31;
		System.arraycopy(pubBytes, 0, data, 1, pubBytes.length);

		CommandReturn cr = itcommm.updateTerminalParameters(0, aidPackageNo++, data);
		if (cr != null) {
			if (cr.Return_Result == 0) {
				logger.debug("公钥下载成功: " + aidPackageNo);
				addPubKeyListener.onAddPubKeySucc();
				YeepayUtil.setPubkeyPackageNo(mContext, aidPackageNo);
			}else{
				logger.debug("公钥下载失败");
				addPubKeyListener.onError(cr.Return_Result, "AID下载失败");
			}
		}else{
			logger.debug("公钥下载失败");
			addPubKeyListener.onError(ERROR_CODE, "AID下载失败");
		}
	}

	/**
	 * 清空公钥
	 */
	public void acI21bClearPubKey(final ClearPubKeysListener clearPubKeysListener) {
		// Public-key counterpart of acI21bClearAids: the built-in key record goes out as package 0
		// of type 0, and the stored public-key counter is set to 1 on success.
		CommandReturn cr = itcommm.updateTerminalParameters(0,  0, publicKey);
		int aidPackageNo = 0;
		aidPackageNo+=1;
		if (cr != null) {
			if (cr.Return_Result == 0) {
				logger.debug("公钥清除成功: " + aidPackageNo);
				YeepayUtil.setPubkeyPackageNo(mContext, aidPackageNo );
				clearPubKeysListener.onClearPubKeySucc();
			}else{
				logger.debug("公钥清除失败");
				clearPubKeysListener.onError(cr.Return_Result, "公钥清除失败");
			}
		}else{
			logger.debug("公钥清除失败");
			clearPubKeysListener.onError(ERROR_CODE, "公钥清除失败");
		}
	}

	/**
	 * 读取终端信息
	 */
	public void acI21bGetDeviceInfo(final GetDeviceInfoListener getDeviceInfoListener) {
		logger.error("acI21bGetDeviceInfo");
		// Reads device type, KSN and terminal serial in one command; only a result of 0 produces
		// device info.
		CommandReturn cr = itcommm.getTerminalTypeReI21();
		if (cr != null) {
			if (cr.Return_Result == 0) {
				StringBuffer sb = new StringBuffer();
				sb.append("Return_Result:" + cr.Return_Result);

				StringBuilder sb1=new StringBuilder();
				MPosDeviceInfo mPosDeviceInfo=new MPosDeviceInfo();
				sb1.append("设备类型: " + cr.deviceType + "\n");
				// Device type becomes the product model; the KSN, as uppercase-free hex from
				// BinToHex, becomes the hardware SN; the terminal serial bytes, decoded with the
				// platform charset, become the client SN. Fields whose data is null are left
				// unset.
				mPosDeviceInfo.setProductModel(cr.deviceType+"");

				if (cr.ksn != null) {
					sb1.append("ksn: "
							+ Util.BinToHex(cr.ksn, 0, cr.ksn.length) + "\n");
					mPosDeviceInfo.setHardwareSN(Util.BinToHex(cr.ksn));
				}
				if (cr.Return_TerSerialNo != null) {
					sb1.append("终端版本号: "
							+ new String(cr.Return_TerSerialNo) + "\n");
					mPosDeviceInfo.setClientSN( new String(cr.Return_TerSerialNo));
				}
				logger.debug("sb: " + sb1.toString());
				getDeviceInfoListener.onGetDeviceInfoSucc(mPosDeviceInfo);	
			}else{
				getDeviceInfoListener.onError(cr.Return_Result, "获取设备信息失败");
			}
		} else {
			getDeviceInfoListener.onError(ERROR_CODE, "获取设备信息失败");
		}
	}

	/**
	 * 是否连接
	 */
	public boolean acI21bIsConnected() {
		logger.error("acI21bIsConnected");
		// Only asks the controller; no command is sent to the reader.
		return itcommm.isConnected();
	}

	/**
	 * 打开设备
	 */
	public void acI21bOpenDevice(DeviceInfo deviceInfo,final OpenDeviceListener openDeviceListener) {
		logger.error("acI21bOpenDevice");
		// The connect style is set before every open, so openDevice always runs with it set to
		// true.
		itcommm.setConectStyle(true);
		// openDevice returns 0 on success; any other value goes to the listener both as the code
		// and inside the message.
		int result = itcommm.openDevice(deviceInfo.getIdentifier());
		if (result == 0) {
			openDeviceListener.openSucc();
		} else {
			openDeviceListener.onError(result, "蓝牙连接失败：" + result);
		}
	}

	public void acI21bCloseDevice(CloseDeviceListener mCloseDeviceListener1) {
		logger.error("acI21bCloseDevice");
		// The close listener is only stored in a field here; this method calls no listener, so
		// completion is reported elsewhere if at all.
		mCloseDeviceListener=mCloseDeviceListener1;
		itcommm.closeDevice();
	}
	/**
	 * 开始搜设备
	 */
	public void acI21bStartSearchDev(DeviceSearchListener deviceSearchListener,
			
			boolean isShowSN, boolean notFilterRepeat, long millis) {
		logger.error("acI21bStartSearchDev");
		mDeviceSearchListener = deviceSearchListener;
		// The search listener is stored in a field and the controller gets a new adapter built
		// around this instance, so results reach the caller through that adapter.
		itcommm.searchDevices(new ElvotroDeviceSearchListener(this));
	}

	/**
	 * 停止搜设备
	 */
	public void acI21bStopSearchDev() {
		logger.error("acI21bStopSearchDev");
		// Stops a search started by acI21bStartSearchDev.
		itcommm.stopSearchDevices();
	}

	/**
	 * 更新密钥
	 */
	public void acI21bLoadMasterKey(Byte arg0,final byte[] arg1,
			final LoadMasterKeyListener loadMasterKeyListener) {
		logger.error("acI21bLoadMasterKey");
		// Input shorter than 20 bytes, or null, is reported with -1 and nothing is sent.
		byte result = -1;
		if(arg1==null||arg1.length<20){
			loadMasterKeyListener.onError(result , "灌入主密钥失败");
			return ;
		}
		// Same 20-byte layout as loadWorkingKey: input bytes 0–7 twice, then bytes 16–19; the
		// block is sent as the terminal master key with Get_TMK.
		byte[] tmk = new byte[20];
		System.arraycopy(arg1, 0, tmk, 0, 8);
		System.arraycopy(arg1, 0, tmk, 8, 8);
		System.arraycopy(arg1, 16, tmk, 16, 4);
		CommandReturn cr = itcommm.Get_TMK(tmk);
		if (cr != null) {
			result = cr.Return_Result;
			if (cr.Return_Result == 0) {
				loadMasterKeyListener.onLoadMasterKeySucc();
			}else{
				loadMasterKeyListener.onError(cr.Return_Result, "灌入主密钥失败");
			}
		}else{
			loadMasterKeyListener.onError(ERROR_CODE, "灌入主密钥失败");
		}
		
	}

	public void acI21bLoadPinKey(final Byte arg0, final byte[] arg1,
			final LoadPinKeyListener loadPinKeyListener) {
		logger.error("acI21bLoadPinKey");
		// Slot 0 of loadWorkingKey is the PIN key; any non-zero result, including ERROR_CODE for
		// short input, goes to onError.
		int result = loadWorkingKey(0, arg1);
		if(result==0){
			loadPinKeyListener.onLoadPinKeySucc();
		}else{
			loadPinKeyListener.onError(result, "更新pin密钥失败");
		}
	}

	public void acI21bLoadMacKey(final Byte arg0, final byte[] arg1,
			final LoadMacKeyListener loadMacKeyListener) {
		logger.error("acI21bLoadMacKey");
		// Slot 1 of loadWorkingKey is the MAC key.
		int result = loadWorkingKey(1, arg1);
		if(result==0){
			loadMacKeyListener.onLoadMacKeySucc();
		}else{
			loadMacKeyListener.onError(result, "更新mac密钥失败");
		}
	}

	public void acI21bLoadTrackKey(final Byte arg0, final byte[] arg1,final LoadTrackKeyListener loadTrackKeyListener) {
		logger.error("acI21bLoadTrackKey");
		// Slot 2 of loadWorkingKey is the track key.
		int result = loadWorkingKey(2, arg1);
		if(result==0){
			loadTrackKeyListener.onLoadTrackKeySucc();
		}else{
			loadTrackKeyListener.onError(result, "更新磁道密钥失败");
		}
		
	}

	/**
	 * Stores registerCode on the reader under slot index. The text is encoded as GBK and wrapped
	 * in a length-prefixed frame for saveParameters.
	 */
	public void acI21bSetUserData(int index, String registerCode, final SetUserDataListener setUserDataListener, final int arg2) {
		logger.error("acI21bSetUserData");
		byte[] registerCodeByte = null;
		try {
			registerCodeByte = registerCode.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		int registerCodeLen = registerCodeByte.length;
		// Frame layout, big-endian lengths: [total−2 high, total−2 low, 0x01, index, text length
		// high, text length low, text…]. For "ABC" under index 2 the frame is 00 07 01 02 00 03 41
		// 42 43.
		byte[] data = new byte[registerCodeLen + 6];
		data[0] = (byte) (data.length - 2 >= 256 ? (data.length - 2) / 256
				: (data.length - 2) / 256);
		data[1] = (byte) (data.length - 2 >= 256 ? (data.length - 2) % 256
				: (data.length - 2) % 256);

		data[2] = (byte) 0x01;
		// The index is cast to one byte, so only values 0–255 are stored as given.
		data[3] = (byte) index;
		data[4] = (byte) (registerCodeLen >= 256 ? registerCodeLen / 256
				: registerCodeLen / 256);
		data[5] = (byte) (registerCodeLen >= 256 ? registerCodeLen % 256
				: registerCodeLen % 256);
		System.arraycopy(registerCodeByte, 0, data, 6, registerCodeLen);

		CommandReturn cr = itcommm.saveParameters(data);
		if (cr != null) {
			if (cr.Return_Result == 0) {
				logger.debug("数据保存成功");
				setUserDataListener.onSetUserDataSucc();
			} else {
				logger.debug("数据保存失败");
				setUserDataListener.onError(cr.Return_Result, "数据保存失败");
			}
		} else {
			logger.debug("数据保存失败");
			setUserDataListener.onError(ERROR_CODE, "数据保存失败");
		}

	}
	/**
	 * 获取用户自定义数据
	 */
	public void acI21bGetUserData(int index, final GetUserDataListener getUserDataListener, final int arg2) {
		// Index 0 reads the batch and serial number from two terminal-parameter records, and index
		// 1 returns the KSN as the SN. Any other index calls no listener.
		logger.error("acI21bGetUserData");
		byte errorCode = -1;
		if(index==0){//批次流水号
			String batchId="";
			// Records 0 and 1 are requested with the 3-byte selector 00 01 j, and their text parts
			// are joined in that order.
			for (int j = 0; j < 2; j++) {
				byte[] receiffff = new byte[3];
				receiffff[0] = (byte) 0x00;
				receiffff[1] = (byte) 0x01;
				receiffff[2] = (byte) j;
				CommandReturn mCommandReturn = itcommm.getTerminalParameters(receiffff);
				if (mCommandReturn != null) {
					if (mCommandReturn.Return_Result != 0) {
						logger.debug("数据上传失败");
						// A failed read stops the loop but keeps text gathered so far, so if
						// record 0 succeeded and record 1 failed, only record 0's text is returned
						// as success.
						break;
					} else {
						logger.debug("数据上传成功");
						if(mCommandReturn.terminalParameters==null){
							logger.debug("数据上传失败");
							// errorCode stays -1 except in this case, where it takes the command's
							// result, which is 0 on this branch.
							errorCode = mCommandReturn.Return_Result;
							break;
						}
						String temp = Util.BinToHex(
								mCommandReturn.terminalParameters, 0,
								mCommandReturn.terminalParameters.length);
						logger.debug("终端参数: " + temp);
						byte[] getItermParam = mCommandReturn.terminalParameters;
						if (getItermParam.length < 4) {
							logger.debug("数据上传失败");
							break;
						}
						// 第 3、4 字节为数据长度（高位在前）
						int dataLen = ((getItermParam[2] & 0xFF) << 8)
								+ (getItermParam[3] & 0xFF);
						logger.debug("dataLength: " + dataLen);
						// Bytes 2–3 hold the text length after a 4-byte header. A reply such as ??
						// ?? 00 03 31 32 33 gives length 3 and the text "123", and a length larger
						// than the bytes present stops the loop.
						if (dataLen > getItermParam.length - 4) {
							logger.debug("数据上传失败");
							break;
						}
						if (dataLen == 0) {
							// A record with length 0 contributes "000000" instead of nothing, so
							// two empty records give "000000000000".
							String result = "000000";
							logger.debug("result: " + result);
							batchId+=result;
						} else {
							byte[] receiveJsonType = new byte[dataLen];
							String result = null;
							System.arraycopy(getItermParam, 4, receiveJsonType,
									0, dataLen);
							try {
								result = new String(receiveJsonType, "GBK");
								batchId+=result;
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							logger.debug("result: " + result);
						}
					}
				}
			}
			// Success means at least one record added text; if both failed before adding anything,
			// onError is called.
			if(!TextUtils.isEmpty(batchId)){
				getUserDataListener.onGetUserDataSucc(batchId);
			}else{
				getUserDataListener.onError(errorCode, "获取批次流水号信息失败");
			}
			
		}else if(index==1){//SN
			// Reads the terminal info again and returns only the KSN in hex; type and KSN are only
			// logged.
			CommandReturn cr = itcommm.getTerminalTypeReI21();
			if (cr != null) {
				if (cr.Return_Result == 0) {
					StringBuffer sb = new StringBuffer();
					sb.append("Return_Result:" + cr.Return_Result);

					StringBuilder sb1=new StringBuilder();
					sb1.append("设备类型: " + cr.deviceType + "\n");

					if (cr.ksn != null) {
						sb1.append("ksn: "
								+ Util.BinToHex(cr.ksn, 0, cr.ksn.length) + "\n");
					}
					logger.debug("sb: " + sb1.toString());
					getUserDataListener.onGetUserDataSucc(Util.BinToHex(cr.ksn));
				}else{
					getUserDataListener.onError(cr.Return_Result, "获取SN失败");
				}
			}else{
				getUserDataListener.onError(ERROR_CODE, "获取SN失败");
			}
			
		}
		
	}


	public void acI21bGetTrackDataCipher(final GetTrackDataCipherListener getTrackDataCipherListener) {
		logger.error("acI21bGetTrackDataCipher");
		// Requests encrypted track data; on success the hex of Return_PSAMTrack is passed as the
		// second track argument, with null for the other two.
		CommandReturn cr = itcommm.Get_EncTrack(0, 1, null,50);
		if (cr != null) {
			if (cr.Return_Result != 0) {
				getTrackDataCipherListener.onError(cr.Return_Result, "获取磁道密文出错");
				return;
			} else {
				if (cr.Return_PSAMTrack != null) {
					String track2 = Util.BinToHex(cr.Return_PSAMTrack);
					logger.error("track2: " + track2);
					getTrackDataCipherListener.onGetTrackDataCipherSucc(null, track2, null);
				}
			}
		}else{
			getTrackDataCipherListener.onError(ERROR_CODE, "获取磁道密文出错");
		}
	}

	/**
	 * Builds an ISO format-0 style PIN block, encrypts it on the phone under a session key derived
	 * from the PSAM number, then has the reader translate it with transPin. It needs pans and
	 * ksndes from a successful acI21bWaitingCard.
	 */
	public void acI21bGetEncPinblock(String encPins,final GetEncPinblockListener getEncPinblockListener) {
		logger.error("acI21bGetEncPinblock");
		byte[] ranbom = new byte[8];
		// Eight random bytes act as the session-key diversifier; the same bytes are sent to the
		// reader so it can derive the same key.
		SecureRandom random = new SecureRandom();
		for (int i = 0; i < ranbom.length; i++) {
			ranbom[i] = (byte) random.nextInt(0x100);
		}

		logger.error("pans length: " + (pans == null ? 0 : pans.length()));
		logger.error("ranbom: " + Util.BinToHex(ranbom));
		
		if (pans != null && ksndes != null) {
			//组装pin：0 + 密码长度 + 密码，右补 F 至 16 位
			String pins = "0" + encPins.length() + encPins;
			// Example: PIN "123456" gives "06123456" and then eight F's, "06123456FFFFFFFF". A PIN
			// of 10 digits or more gives a two-digit length, such as "010…", before padding.
			if(pins.length() < 16){
				int padCount = 16 - pins.length();
				for(int i = 0 ; i < padCount ; i++){
					pins += "F";
				}
			}
			byte[] pinBcd = Util.HexToBin(pins);
			byte[] panBcd = Util.HexToBin(pans);
			// Each PAN byte is XORed into the PIN block at the same position, so pans must decode
			// to no more than the 8 bytes of the PIN block.
			for (int i = 0; i < panBcd.length; i++) {
				pinBcd[i] = (byte) (pinBcd[i] ^ panBcd[i]);
			}

			// The field itself is cut to 16 hex characters (8 bytes), so it must hold at least
			// that many, and later calls see the shortened value.
			ksndes=ksndes.substring(0,16);

			SecurityUtils securityUtils = new SecurityUtils();

			// The 8-byte PSAM number is repeated to form a 16-byte key, from which subKey derives
			// the session key with the random bytes; the PIN block is then encrypted under that
			// key.
			byte[] tmkByte = Util.HexToBin(ksndes + ksndes);			
			byte[] bpk = securityUtils.subKey(tmkByte, ranbom);
			
			byte[] encryptCBCKey = securityUtils.encryptoCBCKey2(pinBcd, bpk);
			logger.debug("加密后的pin" + Util.BinToHex(encryptCBCKey, 0, encryptCBCKey.length));
			// The reader receives the random bytes and the cipher block and returns the translated
			// PIN block in transPin.transPin.
			CommandReturn transPin = itcommm.transPin(ranbom, encryptCBCKey);
			if(transPin!=null){
				if(transPin.Return_Result==0){
					logger.error("pin转加密成功" + Util.BinToHex(transPin.transPin, 0, transPin.transPin.length));
					getEncPinblockListener.GetEncPinbockSucc(transPin.transPin);
				}else{
					getEncPinblockListener.onError(transPin.Return_Result, "pin转加密失败");
				}
			}else{
				getEncPinblockListener.onError(ERROR_CODE, "pin转加密失败");
			}
		}else{
			getEncPinblockListener.onError(ERROR_CODE, "pin转加密失败");
		}
	}

	/**
	 * For M7 the reader builds the PIN block itself from the stored PAN bytes and the amount; the
	 * pins argument is not part of the command.
	 */
	public void acM7GetEncPinblock(String pins,final GetEncPinblockListener getEncPinblockListener) {
		String money1="100";
		// When acM7WaitingCard got no amount, "100" is sent instead.
		if(money!=null&&!TextUtils.isEmpty(money)){
			money1  = money;
		}

		CommandReturn mCommandReturn = itcommm.Get_PIN(0, 1, money1.getBytes(),null, pansM7, 30);
		if (mCommandReturn != null) {
			if (mCommandReturn.Return_Result == 0) {
				logger.error("pin加密成功" + Util.BinToHex(mCommandReturn.Return_PSAMPIN, 0,mCommandReturn.Return_PSAMPIN.length));
				getEncPinblockListener.GetEncPinbockSucc(mCommandReturn.Return_PSAMPIN);
			} else {
				getEncPinblockListener.onError(mCommandReturn.Return_Result, "pin加密失败");
			}
		} else {
			getEncPinblockListener.onError(ERROR_CODE, "pin加密失败");
		}
	}
	/**
	 * Returns the card number stored by the last acM7WaitingCard, or an error if that read
	 * produced none.
	 */
	public void acM7GetPANPlain(final GetPANListener getPANListener) {
		logger.error("acI21bGetPANPlain");
		logger.error("cardNoM7 length： " + (cardNoM7 == null ? 0 : cardNoM7.length()));
		if(cardNoM7 != null){
			getPANListener.onGetPANSucc(cardNoM7);
		}else{
			getPANListener.onError(ERROR_CODE, "获取卡号失败");
		}
	}

	/**
	 * Returns track 2 and track 3 from the last M7 read; track 3 may be null even when track 2 is
	 * present.
	 */
	public void acM7GetTrackDataPlain(final GetTrackDataPlainListener getTrackDataPlainListener) {
		logger.error("acM7GetTrackDataPlain");
		logger.error("track2strM7 length： " + (track2strM7 == null ? 0 : track2strM7.length()));
		if(track2strM7 != null){
			getTrackDataPlainListener.GetTrackDataPlainListener(null,track2strM7,track3strM7);
		}else{
			getTrackDataPlainListener.onError(ERROR_CODE, "获取磁道明文失败");
		}
	}
	/**
	 * I21b counterpart of acM7GetPANPlain, reading cardNo from acI21bWaitingCard.
	 */
	public void acI21bGetPANPlain(final GetPANListener getPANListener) {
		logger.error("acI21bGetPANPlain");
		logger.error("cardNo length： " + (cardNo == null ? 0 : cardNo.length()));
		if(cardNo != null){
			getPANListener.onGetPANSucc(cardNo);
		}else{
			getPANListener.onError(ERROR_CODE, "获取卡号失败");
		}
	}

	/**
	 * I21b counterpart of acM7GetTrackDataPlain.
	 */
	public void acI21bGetTrackDataPlain(final GetTrackDataPlainListener getTrackDataPlainListener) {
		logger.error("acI21bGetTrackDataPlain");
		logger.error("track2str length： " + (track2str == null ? 0 : track2str.length()));
		if(track2str != null){
			getTrackDataPlainListener.GetTrackDataPlainListener(null,track2str,track3str);
		}else{
			getTrackDataPlainListener.onError(ERROR_CODE, "获取磁道明文失败");
		}
	}

	/**
	 * Sends no command; it replays the results cached by acM7WaitingCard. Both results must exist,
	 * so the read needs EMV data plus track, serial or expiry data.
	 */
	public void acM7StartPBOC(StartPBOCParam arg0,final EMVProcessListener emvProcessListener,final PBOCStartListener pBOCStartListener) {
		logger.error("acM7StartPBOC");
		logger.error("mMPosEMVProcessResultM7: " + mMPosEMVProcessResultM7);
		logger.error("mStartPBOCResultM7： " + mStartPBOCResultM7);
		if((mMPosEMVProcessResultM7 == null)||(mStartPBOCResultM7 == null) ){
			emvProcessListener.onError(ERROR_CODE, "交易失败");
		}else{
			emvProcessListener.onEMVProcessSucc(mMPosEMVProcessResultM7);
			// On success both listeners are called, the EMV result first.
			pBOCStartListener.onPBOCStartSuccess(mStartPBOCResultM7);
		}
	}
	/**
	 * 开始IC交易
	 */
	public void acI21bStartPBOC(StartPBOCParam arg0,final EMVProcessListener emvProcessListener,final PBOCStartListener pBOCStartListener) {
		// I21b counterpart of acM7StartPBOC, replaying the results cached by acI21bWaitingCard.
		logger.error("acI21bStartPBOC");
		logger.error("mMPosEMVProcessResult: " + mMPosEMVProcessResult);
		logger.error("mStartPBOCResult： " + mStartPBOCResult);
		if((mMPosEMVProcessResult == null)||(mStartPBOCResult == null) ){
			emvProcessListener.onError(ERROR_CODE, "交易失败");
		}else{
			emvProcessListener.onEMVProcessSucc(mMPosEMVProcessResult);
			pBOCStartListener.onPBOCStartSuccess(mStartPBOCResult);
		}
	}
	/**
	 * 二次授权上送
	 */
	public void acI21bOnlineDataProcess(PBOCOnlineData onlineData,final PBOCOnlineDataProcessListener pboConlineDataProcessListener) {
		logger.error("acI21bOnlineDataProcess");
		byte authData[]=null;
		// The online response data arrives as hex text and is sent as bytes; when it is null, only
		// the authorisation response code is passed.
		if (onlineData.getOnlineData() != null) {
			authData = Util.hexStringToByteArray(onlineData.getOnlineData());
		}
		CommandReturn cr = itcommm.secondIssuanceRe(onlineData.getAuthRespCode(), authData);
			if (cr != null) {
				if (cr.Return_Result == 0) {
					StringBuffer sb = new StringBuffer();
					sb.append("resultIC:" + cr.resultIC + "\n");
					if (cr.resuiltScriptIC != null) {
						sb.append("resuiltScriptIC:"+ Util.BinToHex(cr.resuiltScriptIC, 0, cr.resuiltScriptIC.length)+ "\n");
					}
					// Success requires the reader to return result data; a 0 result without it is
					// still reported through onError.
					if (cr.resuiltDataIC != null) {
						sb.append("resuiltDataIC:"
								+ Util.BinToHex(cr.resuiltDataIC, 0,
										cr.resuiltDataIC.length) + "\n");
						OnlineDataProcessResult onlineDataProcessResult=new OnlineDataProcessResult(cr.resuiltDataIC);
						pboConlineDataProcessListener.onPBOCOnlineDataProcess(onlineDataProcessResult);
					} else {
						pboConlineDataProcessListener.onError(ERROR_CODE, "IC卡回写失败");
					}
					logger.debug(sb.toString());
				}else{
					logger.error("IC卡回写失败");
					pboConlineDataProcessListener.onError(cr.Return_Result, "IC卡回写失败");
				}
			}else{
				logger.error("IC卡回写失败");
				pboConlineDataProcessListener.onError(ERROR_CODE, "IC卡回写失败");
			}
	}
	/**
	 * 结束交易
	 */
	public void acI21bPBOCStop(final PBOCStopListener pBOCStopListener) {
		logger.error("acI21bPBOCStop");
		// Get_CommExit ends the current reader operation; its result is passed to the stop
		// listener, unlike acI21bCancleTrade.
		CommandReturn	mCommandReturn = itcommm.Get_CommExit();
			if(mCommandReturn!=null){
				if (mCommandReturn.Return_Result == 0) {
					logger.debug("停止成功");
					pBOCStopListener.onPBOCStopSuccess();
				} else {
					logger.debug("停止失败");
					pBOCStopListener.onError(mCommandReturn.Return_Result, "停止失败");
				}
			}else{
				logger.debug("停止失败");
				pBOCStopListener.onError(ERROR_CODE, "停止失败");
			}
	}
	
	/**
	 * Runs an M7 card read. It resets the M7 fields, sends the transaction setup and then sorts
	 * the reply into card number, tracks, PAN, serial, expiry and EMV data before checking the
	 * card type against the requested one.
	 */
	public void acM7WaitingCard(WaitCardType cardType, final String arg1, String arg2, int arg3,final WaitingCardListener waitingCardListener) {
		logger.error("acM7WaitingCard");
		mStartPBOCResultM7 = null;
		mMPosEMVProcessResultM7 = null;
		track2strM7 = null;
	    track3strM7 = null;
	    cardNoM7 = null;
	    pansM7=null;
	    // The amount is kept for acM7GetEncPinblock and also sent to the reader in this command.
	    this.money=arg1;
		// Date and time are taken from the phone clock at the moment of the call.
		TransactionInfo mTransactionInfo = new TransactionInfo();
		TransactionDateTime mDateTime = new TransactionDateTime();
		mDateTime.setDateTime(Util.getCurrentDate());
		TransationTime mTime = new TransationTime();
		mTime.setTime(Util.getCurrentTime());
		TransationCurrencyCode mCode = new TransationCurrencyCode();
		mCode.setCode("0156");
		TransationType mType = new TransationType();
		mType.setType("00");
		mTransactionInfo.setDateTime(mDateTime);
		mTransactionInfo.setCurrencyCode(mCode);
		mTransactionInfo.setTime(mTime);
		mTransactionInfo.setType(mType);

		// The two binary strings are turned into the first two terminal-control bytes; the last
		// two are fixed values.
		int j = Util.binaryStr2Byte("10011010");

		int j1 = Util.binaryStr2Byte("10111011");

		byte terControlInf[] = new byte[4];
		terControlInf[0] =(byte) j;
		terControlInf[1] =(byte) j1;
		terControlInf[2] =(byte) 0x04;
		terControlInf[3] =(byte) 0x20;
		
		CommandReturn commandReturn = itcommm.statEmvSwiper(32, 1, 1, 1,terControlInf, 
				null, arg1, null, 50,
				mTransactionInfo,
				Customer.LE_FU);

		byte errorCode;
		String errorMsg;
		if (commandReturn != null) {
			if (commandReturn.Return_Result == 0) {

				logger.error("CardType:" + commandReturn.CardType + "\n");
				logger.error("type.ordinal():" + cardType.ordinal());

				// Card type 2 ends the read with error -11 before any field is filled, so the
				// mapping below only meets 0, 1 and 3.
				if (commandReturn.CardType == 2) {
					errorCode = -11;
					errorMsg = "此卡为IC卡请插卡";
					waitingCardListener.onError(errorCode, errorMsg);
					return;
				}

				// Reader type 0 maps to MAGNETIC_CARD, 1 to IC_CARD and 3 to NFC; any other value
				// stays MAGNETIC_CARD.
				CardType cardType1 = CardType.MAGNETIC_CARD;
				switch (commandReturn.CardType) {
				case 0:
					cardType1 = CardType.MAGNETIC_CARD;
					break;
				case 2:
					cardType1 = CardType.MAGNETIC_CARD;
					break;
				case 1:
					cardType1 = CardType.IC_CARD;
					break;
				case 3:
					cardType1 = CardType.NFC;
					break;
				}

				if (commandReturn.Return_CardNo != null) {
					logger.debug("Return_CardNo length:" + commandReturn.Return_CardNo.length + "\n");

					cardNoM7 =  new String(commandReturn.Return_CardNo);
					logger.error("cardNoM7 length: " + cardNoM7.length());
				}
				// For card type 0 an encrypted card number, when present, replaces the plain one
				// as the stored number.
				if(commandReturn.CardType==0){
					if (commandReturn.Return_ENCCardNo != null) {
						logger.debug("Return_ENCCardNo length:" + commandReturn.Return_ENCCardNo.length + "\n");
						cardNoM7 =  new String(commandReturn.Return_ENCCardNo);
						logger.error("cardNoM7 length: " + cardNoM7.length());
					}
				}

				if (commandReturn.Return_PSAMTrack != null) {

					mMPosEMVProcessResultM7 = new MPosEMVProcessResult();
					String str = Util.BinToHex(commandReturn.Return_PSAMTrack, 0, commandReturn.Return_PSAMTrack.length);
					logger.debug("trackStr length:" + str.length() + "\n");
					
					// 按各磁道长度从拼接数据中切出二、三磁道
					if(commandReturn.orignalTrackLenghts!=null&&commandReturn.orignalTrackLenghts.length==3){
						// Track 2 is the first trackLengths[1] bytes of the joined track data, and
						// track 3 follows right after it.
						commandReturn.Return_Track2 = new byte[commandReturn.trackLengths[1]];
						System.arraycopy(commandReturn.Return_PSAMTrack, 0,commandReturn.Return_Track2, 0, commandReturn.Return_Track2.length);
						track2strM7 = Util.BinToHex(commandReturn.Return_Track2, 0,commandReturn.Return_Track2.length);
						
						// Byte lengths round up to whole bytes, so the hex is cut to the original
						// digit count: a 37-digit track in 19 bytes gives 38 hex characters,
						// trimmed to 37.
						track2strM7 = track2strM7.substring(0,commandReturn.orignalTrackLenghts[1]);
						logger.debug("track2strM7-----1 length: " + track2strM7.length());
						// Only track 2 goes into the EMV result; track 3 is kept only in its field
						// for acM7GetTrackDataPlain.
						track2strM7 = track2strM7.replace('D', '=');
						logger.debug("track2strM7-----2 length: " + track2strM7.length());
						mMPosEMVProcessResultM7.settTrack2(track2strM7);
						

						if (commandReturn.trackLengths[2] != 0) {
							commandReturn.Return_Track3 = new byte[commandReturn.trackLengths[2]];
							System.arraycopy(commandReturn.Return_PSAMTrack,commandReturn.Return_Track2.length,  commandReturn.Return_Track3, 0,commandReturn.Return_Track3.length);
							track3strM7 = Util.BinToHex(commandReturn.Return_Track3, 0,commandReturn.Return_Track3.length);
							track3strM7 = track3strM7.substring(0,commandReturn.orignalTrackLenghts[2]);
							logger.debug("track3strM7 length: " + track3strM7.length());
							track3strM7 = track3strM7.replace('D', '=');
							logger.debug("track3strM7-----2 length: " + track3strM7.length());
						}
						
						
					}
				}
				if (commandReturn.Return_PAN != null) {
					logger.debug("Return_PAN length:" + commandReturn.Return_PAN.length + "\n");
					
					// Kept as raw bytes for Get_PIN.
					pansM7=commandReturn.Return_PAN;
				}
				logger.debug("mMPosEMVProcessResultM7: " + mMPosEMVProcessResultM7 + "\n");
				// A result object is created when serial or expiry data exist without tracks, so
				// the setters below always have one.
				if (mMPosEMVProcessResultM7 == null && (commandReturn.CardSerial != null || commandReturn.cardexpiryDate != null)) {
					mMPosEMVProcessResultM7 = new MPosEMVProcessResult();
				}
				if (commandReturn.CardSerial != null) {
					logger.debug("CardSerial:"
							+ Util.BinToHex(commandReturn.CardSerial, 0,commandReturn.CardSerial.length) + "\n");
					mMPosEMVProcessResultM7.setPanSerial(Util.BinToHex(commandReturn.CardSerial));
					
				}
				if (commandReturn.cardexpiryDate != null) {
					String revelationStr=Util.BinToHex(commandReturn.cardexpiryDate, 0,commandReturn.cardexpiryDate.length);
					logger.debug("cardexpiryDate:" +revelationStr +"\n");
					logger.debug("mMPosEMVProcessResultM7: " + mMPosEMVProcessResultM7 + "\n");
					mMPosEMVProcessResultM7.setExpireData(revelationStr);
				}

				if (commandReturn.emvDataInfo != null) {
					String emvStr=Util.BinToHex(commandReturn.emvDataInfo, 0,commandReturn.emvDataInfo.length);

					logger.debug("emvDataInfo:"
							+ emvStr + "\n");
					// Only EMV data creates the start-PBOC result, so a read without it makes
					// acM7StartPBOC report an error.
					mStartPBOCResultM7 = new StartPBOCResult();
					mStartPBOCResultM7.setiCCardData(commandReturn.emvDataInfo); // 得到接口返回的数据,等待在走接口



				}

				logger.error("判断卡类型。。。");
				// Requested type ordinal 2 accepts any card; ordinal 1 needs a detected ordinal of
				// 1; ordinal 0 needs 0; other combinations end in a type-mismatch error.
				if (cardType.ordinal() == 2) {
							waitingCardListener.onWaitingCardSucc(cardType1);
				}else if (cardType.ordinal() == 1) {
					

					if (cardType1.ordinal() == 1) {
						waitingCardListener.onWaitingCardSucc(cardType1);
					} else {
						errorCode = ERROR_CODE;
						errorMsg = "卡类型不匹配";
						waitingCardListener.onError(errorCode, errorMsg);
					}

				}else if (cardType.ordinal() == 3) {

					if (cardType1.ordinal() == 3) {
						waitingCardListener.onWaitingCardSucc(cardType1);
					}

				} else if (cardType.ordinal() == 0
						&& cardType1.ordinal() == 0) {
					waitingCardListener.onWaitingCardSucc(cardType1);
				} else {
					errorCode = ERROR_CODE;
					errorMsg = "卡类型不匹配";
					waitingCardListener.onError(errorCode, errorMsg);
				}

			} else {
				// The device result is narrowed to a byte for the listener.
				errorCode = commandReturn.Return_Result;
				errorMsg = "拿到卡类型失败";
				waitingCardListener.onError(errorCode, errorMsg);
			}
		} else {
			errorCode = ERROR_CODE;
			errorMsg = "拿到卡类型失败";
			waitingCardListener.onError(errorCode, errorMsg);
		}
	}

	/**
	 * I21b card read. It clears all I21b fields, including pans and ksndes used for the PIN block,
	 * and then fills them from statEmvSwiperI21 in the same way acM7WaitingCard does.
	 */
	public void acI21bWaitingCard(WaitCardType cardType, final String arg1, String arg2, int arg3,final WaitingCardListener waitingCardListener) {
		logger.error("acI21bWaitingCard");
		pans=null;
		ksndes=null;
		mStartPBOCResult = null;
		mMPosEMVProcessResult = null;
		track2str = null;
	    track3str = null;
	    cardNo = null;

		TransactionInfo mTransactionInfo = new TransactionInfo();
		TransactionDateTime mDateTime = new TransactionDateTime();
		mDateTime.setDateTime(Util.getCurrentDate());
		TransationTime mTime = new TransationTime();
		mTime.setTime(Util.getCurrentTime());
		TransationCurrencyCode mCode = new TransationCurrencyCode();
		mCode.setCode("0156");
		TransationType mType = new TransationType();
		mType.setType("00");
		mTransactionInfo.setDateTime(mDateTime);
		mTransactionInfo.setCurrencyCode(mCode);
		mTransactionInfo.setTime(mTime);
		mTransactionInfo.setType(mType);
		// Three binary strings give the first three terminal-control bytes; the fourth stays 0.
		int j = Util.binaryStr2Byte("00011000");
		int j1 = Util.binaryStr2Byte("01111011");
		int j2 = Util.binaryStr2Byte("00011110");
		byte terControlInf[] = new byte[4];
		terControlInf[0] = (byte) j;
		terControlInf[1] = (byte) j1;
		terControlInf[2] = (byte) j2;
		
		CommandReturn cr = itcommm.statEmvSwiperI21((byte) 0,terControlInf, null, arg1, null, 50, mTransactionInfo,ProtocolType.PROTOCOL_36);
		
		byte errorCode;
		String errorMsg;
		if (cr != null) {
			if (cr.Return_Result == 0) {
				logger.error("CardType:" + cr.CardType + "\n");
				logger.error("type.ordinal():" + cardType.ordinal());
				if (cr.CardType == 2) {
					errorCode = -11;
					errorMsg = "此卡为IC卡请插卡";
					waitingCardListener.onError(errorCode, errorMsg);
					return;
				}
				// Unlike the M7 read, there is no NFC mapping here: reader type 3 stays
				// MAGNETIC_CARD.
				CardType cardType1 = CardType.MAGNETIC_CARD;
				switch (cr.CardType) {
				case 0:
					cardType1 = CardType.MAGNETIC_CARD;
					break;
				case 2:
					cardType1 = CardType.MAGNETIC_CARD;
					break;
				case 1:
					cardType1 = CardType.IC_CARD;
					break;
				}

				if (cr.Return_CardNo != null) {
					logger.debug("Return_CardNo length:" + cr.Return_CardNo.length + "\n");
					cardNo=new String(cr.Return_CardNo,0, cr.Return_CardNo.length);
					logger.error("cardNo length: " + cardNo.length());
				}
				if (cr.Return_PSAMNo != null) {
					// The PSAM number is stored as hex and later keys the PIN block in
					// acI21bGetEncPinblock.
					ksndes=Util.BinToHex(cr.Return_PSAMNo,0, cr.Return_PSAMNo.length);
				}
				if (cr.Return_PSAMTrack != null) {
					mMPosEMVProcessResult = new MPosEMVProcessResult();
					logger.debug("PSAMTrack length:" + cr.Return_PSAMTrack.length + "\n");
					


					int length = cr.Return_PSAMTrack.length;
					
					// 前 24 字节为二磁道，其余为三磁道
					byte[] returnTrack2 = new byte[24];
					// Here track 2 is always the first 24 bytes, so Return_PSAMTrack must be at
					// least 24 bytes long.
					System.arraycopy(cr.Return_PSAMTrack, 0,returnTrack2, 0, 24);
					track2str = Util.BinToHex(returnTrack2, 0,returnTrack2.length);
					logger.debug("track2str length: " + track2str.length());
					track2str = track2str.replace('D', '=');
					// The hex is cut at the first 'F', which must be present: "6222…=2512…FFFF"
					// keeps everything before the padding.
					track2str = track2str.substring(0,track2str.indexOf("F"));
					mMPosEMVProcessResult.settTrack2(track2str);
					logger.debug("track2str length: " + track2str.length());


					// Track 3 is the rest of the data, converted and with 'D' replaced by '=', but
					// not trimmed.
					if (length > 24) {
						byte[] returnTrack3 = new byte[length - 24];
						System.arraycopy(cr.Return_PSAMTrack, 24,returnTrack3, 0, returnTrack3.length);
						track3str = Util.BinToHex(returnTrack3, 0,returnTrack3.length);
						logger.debug("track3str length: " + track3str.length());
						track3str = track3str.replace('D', '=');
						logger.debug("track3str length: " + track3str.length());
					}
				}
				if (cr.Return_PAN != null) {
					logger.debug("Return_PAN length:" + cr.Return_PAN.length
							+ "\n");
					// The PAN is stored as hex so that acI21bGetEncPinblock can turn it back into
					// bytes for the XOR.
					pans=Util.BinToHex(cr.Return_PAN);
				}
		
				// Same fallback as in the M7 read: serial or expiry data alone still produce an
				// EMV result.
				if (mMPosEMVProcessResult == null && (cr.CardSerial != null || cr.cardexpiryDate != null)) {
					mMPosEMVProcessResult = new MPosEMVProcessResult();
				}
				if (cr.CardSerial != null) {
					logger.debug("CardSerial:"
							+ Util.BinToHex(cr.CardSerial, 0,cr.CardSerial.length)
							+ "\n");
					mMPosEMVProcessResult.setPanSerial(Util.BinToHex(cr.CardSerial));
				}
				if (cr.cardexpiryDate != null) {
					logger.debug("cardexpiryDate:"
							+ Util.BinToHex(cr.cardexpiryDate, 0,cr.cardexpiryDate.length)
							+ "\n");
					mMPosEMVProcessResult.setExpireData(Util.BinToHex(cr.cardexpiryDate));
				}
				
				if (cr.emvDataInfo != null) {
					String emvStr=Util.BinToHex(cr.emvDataInfo, 0,cr.emvDataInfo.length);

					logger.debug("emvDataInfo:"
							+ emvStr + "\n");
					// Created only when the reader returned EMV data, which acI21bStartPBOC
					// requires.
					mStartPBOCResult = new StartPBOCResult();
					mStartPBOCResult.setiCCardData(cr.emvDataInfo); // 得到接口返回的数据,等待在走接口
				}
				logger.error("判断卡类型。。。");
				// Same type check as the M7 read, except that ordinal 3 has no branch of its own
				// and falls into the mismatch error.
				if (cardType.ordinal() == 2) {
							waitingCardListener.onWaitingCardSucc(cardType1);
				}else if (cardType.ordinal() == 1) {
					

					if (cardType1.ordinal() == 1) {
						waitingCardListener.onWaitingCardSucc(cardType1);
					} else {
						errorCode = ERROR_CODE;
						errorMsg = "卡类型不匹配";
						waitingCardListener.onError(errorCode, errorMsg);
					}

				} else if (cardType.ordinal() == 0
						&& cardType1.ordinal() == 0) {
					waitingCardListener.onWaitingCardSucc(cardType1);
				} else {
					errorCode = ERROR_CODE;
					errorMsg = "卡类型不匹配";
					waitingCardListener.onError(errorCode, errorMsg);
				}  
			} else {
				errorCode = cr.Return_Result;
				errorMsg = "拿到卡类型失败";
				waitingCardListener.onError(errorCode, errorMsg);
			}
		} else {
			errorCode = ERROR_CODE;
			errorMsg = "拿到卡类型失败";
			waitingCardListener.onError(errorCode, errorMsg);
		}
	}
	public void acI21bCancleTrade() {
		logger.error("acI21bCancleTrade");
		// Sends the same exit command as acI21bPBOCStop, but only logs the outcome and calls no
		// listener.
		CommandReturn mCommandReturn = itcommm.Get_CommExit();
		if (mCommandReturn != null && mCommandReturn.Return_Result == 0) {
			logger.debug("停止成功");
		} else {
			logger.debug("停止失败");
		}
	}
	/**
	 * 销毁
	 */
	public void destory() {
		logger.error("destory");
		// Releasing the controller and clearing the singleton together means the next getInstance
		// builds a fresh controller; a second call does nothing because itcommm is already null.
		if (itcommm != null) {
			itcommm.release();
			itcommm = null;
			mAcDeviceControl = null;
		}
	}
}
