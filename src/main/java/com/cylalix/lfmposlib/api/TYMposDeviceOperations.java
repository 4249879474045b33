/*
 * Declares the operations a card reader wrapper provides: device search and connection, key
 * loading, card waiting, PBOC transaction steps, PIN, MAC and track data handling, user data
 * access and firmware update. Every method except TYMposIsConnected returns void, so results reach
 * the caller through the listener argument. TYMposStopSearchDev, TYMposConfirmTrade and
 * TYMposCancelTrade take no listener at all. The interface itself enforces no order of calls.
 */
package com.cylalix.lfmposlib.api;

import com.dornenex.pos.WaitCardType;
import com.dornenex.pos.listener.CalcMacListener;
import com.cylalix.lfmposlib.listener.CloseDeviceListener;
import com.zaldalia.p27.lib.lefu.DeviceSearchListener;
import com.landicorp.liu.comm.api.DownloadCallback;
import com.zaldalia.p27.lib.lefu.EMVProcessListener;
import com.landicorp.mpos.reader.BasicReaderListeners.EnterFirmwareUpdateModeListener;
import com.zaldalia.p27.lib.lefu.GetDateTimeListener;
import com.dornenex.pos.listener.GetDeviceInfoListener;
import com.cylalix.lfmposlib.listener.GetEncPinblockListener;
import com.dornenex.pos.listener.GetPANListener;
import com.cylalix.lfmposlib.listener.GetTrackDataCipherListener;
import com.dornenex.pos.listener.GetUserDataListener;
import com.zaldalia.p27.lib.lefu.InputPinListener;
import com.dornenex.pos.listener.LoadMacKeyListener;
import com.dornenex.pos.listener.LoadMasterKeyListener;
import com.dornenex.pos.listener.LoadPinKeyListener;
import com.dornenex.pos.listener.LoadTrackKeyListener;
import com.dornenex.pos.listener.OpenDeviceListener;
import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.zaldalia.p27.lib.lefu.PBOCStartListener;
import com.dornenex.pos.listener.PBOCStopListener;
import com.dornenex.pos.listener.SetUserDataListener;
import com.dornenex.pos.listener.WaitingCardListener;
import com.zaldalia.p27.lib.lefu.DeviceInfo;
import com.landicorp.android.mpos.reader.model.InputPinParameter;
import com.dornenex.pos.PBOCOnlineData;
import com.dornenex.pos.StartPBOCParam;

public interface TYMposDeviceOperations
{
	/**
	 * Found devices are reported to the listener; bConnectMode, bIsDebug and lSearchTime are
	 * handed to the implementation unchanged by this signature.
	 */
	public void TYMposStartSearchDev(DeviceSearchListener listener, boolean bConnectMode, boolean bIsDebug, long lSearchTime);

	public void TYMposStopSearchDev();

	public void TYMposOpenDevice(DeviceInfo deviceInfo, OpenDeviceListener listener);

	public void TYMposCloseDevice(CloseDeviceListener listener);

	public void TYMposGetDeviceInfo(GetDeviceInfoListener listener);

	public void TYMposGetDateTime(GetDateTimeListener listener);

	/**
	 * Confirm and cancel take no listener and return nothing, so their outcome shows only through
	 * other callbacks or later calls.
	 */
	public void TYMposConfirmTrade();

	public void TYMposCancelTrade();

	public void TYMposUpdateFirmware(String strFilePath, DownloadCallback callBack);

	public void TYMposPBOCStop(PBOCStopListener listener);

	public void TYMposEnterFirmwareUpdateMode(EnterFirmwareUpdateModeListener listener);

	/**
	 * All four key-loading methods share this shape: a group index, raw key bytes and a listener
	 * for that key kind; the index is a boxed Byte, so null can be passed.
	 */
	public void TYMposLoadMasterKey(Byte bGroupIndex, byte[] KeyValue, LoadMasterKeyListener listener);

	public void TYMposLoadTrackKey(Byte bGroupIndex, byte[] KeyValue, LoadTrackKeyListener listener);

	public void TYMposLoadPinKey(Byte bGroupIndex, byte[] KeyValue, LoadPinKeyListener listener);

	public void TYMposLoadMacKey(Byte bGroupIndex, byte[] KeyValue, LoadMacKeyListener listener);

	/**
	 * Takes two separate listeners, an EMVProcessListener and a PBOCStartListener, each of which
	 * the caller must supply.
	 */
	public void TYMposStartPBOC(StartPBOCParam pBOCStartParameter, EMVProcessListener eMVProcessCallBack, PBOCStartListener listener);

	public void TYMposOnlineDataProcess(PBOCOnlineData pBOCOnlineData, PBOCOnlineDataProcessListener listener);

	public void TYMposGetTrackDataCipher( GetTrackDataCipherListener listener);
	
	public void TYMposGetEncPinblock(String strPan, GetEncPinblockListener listener);

	public void TYMposCalculateMac(byte[] byInMessage, CalcMacListener listener);

	public void TYMposInputPin(InputPinParameter stInputPinParam, InputPinListener listener);

	/**
	 * Both iStartByte and nLen are int, so passing them swapped still compiles.
	 */
	public void TYMposGetUserData(int iStartByte, GetUserDataListener listener, int nLen);

	/**
	 * The signature does not tie nLen to the length of strData; the caller supplies both.
	 */
	public void TYMposSetUserData(int iStartByte, String strData, SetUserDataListener listener, int nLen);

	/**
	 * timeunitout is a plain int whose unit the interface does not state.
	 */
	public void TYMposWaitingCard(WaitCardType waitCardMode, String strTitle, String strMsg, int timeunitout, WaitingCardListener listener);

	public void TYMposGetPANPlain( GetPANListener listener);
	
	/**
	 * The only method that returns its answer directly instead of through a listener.
	 */
	public boolean TYMposIsConnected();
}
