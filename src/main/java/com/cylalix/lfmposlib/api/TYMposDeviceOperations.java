package com.cylalix.lfmposlib.api;

import com.cylalix.lfmposlib.command.WaitCardType;
import com.cylalix.lfmposlib.listener.CalcMacListener;
import com.cylalix.lfmposlib.listener.CloseDeviceListener;
import com.cylalix.lfmposlib.listener.DeviceSearchListener;
import com.cylalix.lfmposlib.listener.DownloadCallback;
import com.cylalix.lfmposlib.listener.EMVProcessListener;
import com.cylalix.lfmposlib.listener.EnterFirmwareUpdateModeListener;
import com.cylalix.lfmposlib.listener.GetDateTimeListener;
import com.cylalix.lfmposlib.listener.GetDeviceInfoListener;
import com.cylalix.lfmposlib.listener.GetEncPinblockListener;
import com.cylalix.lfmposlib.listener.GetPANListener;
import com.cylalix.lfmposlib.listener.GetTrackDataCipherListener;
import com.cylalix.lfmposlib.listener.GetUserDataListener;
import com.cylalix.lfmposlib.listener.InputPinListener;
import com.cylalix.lfmposlib.listener.LoadMacKeyListener;
import com.cylalix.lfmposlib.listener.LoadMasterKeyListener;
import com.cylalix.lfmposlib.listener.LoadPinKeyListener;
import com.cylalix.lfmposlib.listener.LoadTrackKeyListener;
import com.cylalix.lfmposlib.listener.OpenDeviceListener;
import com.cylalix.lfmposlib.listener.PBOCOnlineDataProcessListener;
import com.cylalix.lfmposlib.listener.PBOCStartListener;
import com.cylalix.lfmposlib.listener.PBOCStopListener;
import com.cylalix.lfmposlib.listener.SetUserDataListener;
import com.cylalix.lfmposlib.listener.WaitingCardListener;
import com.cylalix.lfmposlib.util.DeviceInfo;
import com.cylalix.lfmposlib.util.InputPinParameter;
import com.cylalix.lfmposlib.util.PBOCOnlineData;
import com.cylalix.lfmposlib.util.StartPBOCParam;

/**
 * Device operations exposed to callers; every call except the search-stop, trade confirm/cancel
 * and connection check reports its result through the listener passed in.
 */
public interface TYMposDeviceOperations
{
	/**
	 * Search runs for lSearchTime and reports found devices to the listener; bIsDebug and
	 * bConnectMode are passed through unchanged.
	 */
	public void TYMposStartSearchDev(DeviceSearchListener listener, boolean bConnectMode, boolean bIsDebug, long lSearchTime);

	public void TYMposStopSearchDev();

	public void TYMposOpenDevice(DeviceInfo deviceInfo, OpenDeviceListener listener);

	public void TYMposCloseDevice(CloseDeviceListener listener);

	public void TYMposGetDeviceInfo(GetDeviceInfoListener listener);

	public void TYMposGetDateTime(GetDateTimeListener listener);

	public void TYMposConfirmTrade();

	public void TYMposCancelTrade();

	public void TYMposUpdateFirmware(String strFilePath, DownloadCallback callBack);

	public void TYMposPBOCStop(PBOCStopListener listener);

	public void TYMposEnterFirmwareUpdateMode(EnterFirmwareUpdateModeListener listener);

	/**
	 * The four key loaders share one shape: a key group index, the raw key bytes and a listener
	 * for the result.
	 */
	public void TYMposLoadMasterKey(Byte bGroupIndex, byte[] KeyValue, LoadMasterKeyListener listener);

	public void TYMposLoadTrackKey(Byte bGroupIndex, byte[] KeyValue, LoadTrackKeyListener listener);

	public void TYMposLoadPinKey(Byte bGroupIndex, byte[] KeyValue, LoadPinKeyListener listener);

	public void TYMposLoadMacKey(Byte bGroupIndex, byte[] KeyValue, LoadMacKeyListener listener);

	/**
	 * The EMV process listener receives the card steps while the transaction runs; the start
	 * listener gets the outcome of the start call.
	 */
	public void TYMposStartPBOC(StartPBOCParam pBOCStartParameter, EMVProcessListener eMVProcessCallBack, PBOCStartListener listener);

	public void TYMposOnlineDataProcess(PBOCOnlineData pBOCOnlineData, PBOCOnlineDataProcessListener listener);

	public void TYMposGetTrackDataCipher( GetTrackDataCipherListener listener);
	
	public void TYMposGetEncPinblock(String strPan, GetEncPinblockListener listener);

	public void TYMposCalculateMac(byte[] byInMessage, CalcMacListener listener);

	public void TYMposInputPin(InputPinParameter stInputPinParam, InputPinListener listener);

	/**
	 * User data is addressed by a starting byte and a length, and the same pair is used for
	 * writing.
	 */
	public void TYMposGetUserData(int iStartByte, GetUserDataListener listener, int nLen);

	public void TYMposSetUserData(int iStartByte, String strData, SetUserDataListener listener, int nLen);

	/**
	 * Waits for a card of the given type, showing the title and message until the timeout.
	 */
	public void TYMposWaitingCard(WaitCardType waitCardMode, String strTitle, String strMsg, int timeunitout, WaitingCardListener listener);

	public void TYMposGetPANPlain( GetPANListener listener);
	
	public boolean TYMposIsConnected();
}
