// Stand-in for the reader SDK's listener set: the callbacks through which BasicReader reports each
// command's result (on the thread that handled the reader's answer), and the enums they carry.
package com.landicorp.mpos.reader;

import com.landicorp.mpos.reader.model.MPosCapability;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosEMVCompleteResult;
import com.landicorp.mpos.reader.model.MPosEMVContinueTradeResult;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.landicorp.mpos.reader.model.MPosKeyBoardData;
import com.landicorp.mpos.reader.model.MPosQpbocReadFlowResult;
import com.landicorp.mpos.reader.model.MPosSelectApplicationResult;
import com.landicorp.mpos.reader.model.MposTrackData;
import com.landicorp.mpos.reader.model.UserData;

public class BasicReaderListeners {
	public interface AcquireKeyLoadRequestDataListener {
		void onAcquireKeyLoadRequestDataSucc(byte[] arg0);
		void onError(int arg0, String arg1);
	}

	public interface AcquireTerminalAuthenDataListener {
		void onAcquireTerminalAuthenDataSucc(byte[] arg0);
		void onError(int arg0, String arg1);
	}

	public interface ActiveM1CardListener {
		void onActiveM1CardSucc(String arg0, String arg1, String arg2);
		void onError(int arg0, String arg1);
	}

	public interface AddAidListener {
		void onAddAidSucc();
		void onError(int arg0, String arg1);
	}

	public interface AddDataToM1CardListener {
		void onAddDataToM1CardSucc();
		void onError(int arg0, String arg1);
	}

	public interface AddPubKeyCipherListener {
		void onAddPubKeyCipherSucc(byte[] arg0);
		void onError(int arg0, String arg1);
	}

	public interface AddPubKeyListener {
		void onAddPubKeySucc();
		void onError(int arg0, String arg1);
	}

	public interface AudioAdapterListener {
		void onAduioAdapterSucc();
		void onAudioAdapterProgress(String arg0);
		void onError(int arg0, String arg1);
	}

	public interface AuthM1CardListener {
		void onAuthM1CardSucc();
		void onError(int arg0, String arg1);
	}

	public interface BackLightOffListener {
		void onBackLightOffSucc();
		void onError(int arg0, String arg1);
	}

	public interface BackLightOnListener {
		void onBackLightOnSucc();
		void onError(int arg0, String arg1);
	}

	public interface BeepListener {
		void onBeepSucc();
		void onError(int arg0, String arg1);
	}

	public interface CalcMacListener {
		void onCalcMacSucc(byte[] arg0);
		void onError(int arg0, String arg1);
	}

	public interface CancelTradeListener {
		void onCancelTradeSucc();
	}

	public enum CardType {
		IC_CARD, MAGNETIC_CARD, RF_CARD
	}

	public interface CheckICCardOnListener {
		void onCheckICCardOnSucc(boolean arg0);
	}

	public interface ClearAidsListener {
		void onClearAidsSucc();
		void onError(int arg0, String arg1);
	}

	public interface ClearPubKeysListener {
		void onClearPubKeysSucc();
		void onError(int arg0, String arg1);
	}

	public interface ClearReversalListener {
		void onClearReversalSucc();
		void onError(int arg0, String arg1);
	}

	public interface ClearScreenAndBackLightOffListener {
		void onClearScreenAndBackLightOffSucc();
		void onError(int arg0, String arg1);
	}

	public interface ClearScreenListener {
		void onClearScreenSucc();
		void onError(int arg0, String arg1);
	}

	public interface CloseDeviceListener {
		void closeSucc();
	}

	public interface ConfigDolListener {
		void onConfigDolSucc();
		void onError(int arg0, String arg1);
	}

	public interface CopyDataFromM1CardListener {
		void onCopyDataFromM1CardSucc();
		void onError(int arg0, String arg1);
	}

	public interface CreateKeyPairListtener {
		void onCreateKeyPairListtener(String arg0);
		void onError(int arg0, String arg1);
	}

	public interface CreateQrCodeImageListener {
		void onCreateQrCodeImageSucc();
		void onError(int arg0, String arg1);
	}

	public enum CryptType {
		CRYPT_A, CRYPT_B
	}

	public interface DecryptDataByMposListener {
		void onDecryptDataByMposSucc(byte[] arg0);
		void onError(int arg0, String arg1);
	}

	public interface DeleteAidListener {
		void onDeleteAidSucc();
		void onError(int arg0, String arg1);
	}

	public interface DeleteAllOfflineFlowListener {
		void onDeleteAllOfflineFlow();
		void onError(int arg0, String arg1);
	}

	public interface DeleteOfflineFlowListener {
		void onDeleteOfflineFlow();
		void onError(int arg0, String arg1);
	}

	public interface DeletePubKeyListener {
		void onDeletePubKeySucc();
		void onError(int arg0, String arg1);
	}

	public interface DestroyDeviceListener {
		void destroySucc();
	}

	public enum DeviceElectricity {
		BAD_BATTERY, NEED_CHARGE, LOW_BATTERY, NORMAL_BATTERY, HIGH_BATTERY, FULL_BATTERY
	}

	public interface DispatchServerAuthenDataListener {
		void onDispatchServerAuthenDataSucc();
		void onError(int arg0, String arg1);
	}

	public interface DisplayLinesListener {
		void onDisplayLinesSucc();
		void onError(int arg0, String arg1);
	}

	public interface EMVCompleteListener {
		void onEMVCompleteSucc(MPosEMVCompleteResult arg0);
		void onError(int arg0, String arg1);
	}

	public interface EMVContinueTradeListener {
		void onEMVContinueTradeSucc(MPosEMVContinueTradeResult arg0);
		void onError(int arg0, String arg1);
	}

	public interface EMVProcessListener {
		void onEMVProcessSucc(MPosEMVProcessResult arg0);
		void onError(int arg0, String arg1);
	}

	public interface EMVStopListener {
		void onEMVStopSucc();
		void onError(int arg0, String arg1);
	}

	public interface EncryptPinDataListener {
		void onEncryptPinSucc(String arg0);
		void onError(int arg0, String arg1);
	}

	public interface EnctyprDataByMposListener {
		void onEncryptDataByMposSucc(byte[] arg0);
		void onError(int arg0, String arg1);
	}

	public interface EnterFirmwareUpdateModeListener {
		void onEnterFirmwareUpdateModeSucc();
		void onError(int arg0, String arg1);
	}

	public interface FinalSelectListener {
		void onError(int arg0, String arg1);
		void onFinalSelectSucc(MPosSelectApplicationResult arg0);
	}

	public interface GetCipherDataListener {
		void onGetCipherData(byte[] arg0);
		void onError(int arg0, String arg1);
	}

	public interface GetDateTimeListener {
		void onError(int arg0, String arg1);
		void onGetDateTimeSucc(String arg0);
	}

	public interface GetDeviceCapabilityListener {
		void onError(int arg0, String arg1);
		void onGetDeviceCapabilitySucc(MPosCapability arg0);
	}

	public interface GetDeviceElectricityListener {
		void onError(int arg0, String arg1);
		void onGetDeviceElectricitySucc(DeviceElectricity arg0);
	}

	public interface GetDeviceInfoListener {
		void onError(int arg0, String arg1);
		void onGetDeviceInfoSucc(MPosDeviceInfo arg0);
	}

	public interface GetDeviceKeyBoardListener {
		void onError(int arg0, String arg1);
		void onGetDeviceKeyBoardSucc(MPosKeyBoardData arg0);
	}

	public interface GetDolDataListener {
		void onError(int arg0, String arg1);
		void onGetDolDataSucc(byte[] arg0);
	}

	public interface GetOfflineFlowNumListener {
		void onError(int arg0, String arg1);
		void onGetOfflineFlowNum(int arg0);
	}

	public interface GetPANCipherListener {
		void onError(int arg0, String arg1);
		void onGetPANCipherSucc(String arg0);
	}

	public interface GetPANListener {
		void onError(int arg0, String arg1);
		void onGetPANSucc(String arg0);
	}

	public interface GetPrintStateListener {
		void onError(int arg0, String arg1);
		void onGetPrintStateSucc(PrintState arg0);
	}

	public interface GetRandomCodeListener {
		void onError(int arg0, String arg1);
		void onGetRandomCodeSucc(String arg0);
	}

	public interface GetSignImageListener {
		void onGetSignImageSucc(byte[] arg0);
		void onError(int arg0, String arg1);
	}

	public interface GetSignatureDataListener {
		void onError(int arg0, String arg1);
		void onGetSignatureData(String arg0);
	}

	public interface GetTaximeterDataListener {
		void onError(int arg0, String arg1);
		void onGetTaximeterDataSucc(UserData arg0);
	}

	public interface GetTrackDataCipherListener {
		void onError(int arg0, String arg1);
		void onGetTrackDataCipherSucc(String arg0, String arg1, String arg2, String arg3);
	}

	public interface GetTrackDataListener {
		void onGetTrackDataSucc(MposTrackData arg0);
	}

	public interface GetTrackDataPlainListener {
		void onError(int arg0, String arg1);
		void onGetTrackDataPlainSucc(String arg0, String arg1, String arg2);
	}

	public interface GetUserDataListener {
		void onError(int arg0, String arg1);
		void onGetUserDataSucc(String arg0);
	}

	public interface InputPinLengthListener {
		void onInputPinSucc(byte[] arg0, int arg1);
	}

	public interface InputPinListener {
		void onError(int arg0, String arg1);
		void onInputPinSucc(byte[] arg0);
	}

	public interface LightOffListener {
		void onError(int arg0, String arg1);
		void onLightOffSucc();
	}

	public interface LightOnListener {
		void onError(int arg0, String arg1);
		void onLightOnSucc();
	}

	public interface LoadMacKeyListener {
		void onError(int arg0, String arg1);
		void onLoadMacKeySucc();
	}

	public interface LoadMasterKeyListener {
		void onError(int arg0, String arg1);
		void onLoadMasterKeySucc();
	}

	public interface LoadPinKeyListener {
		void onError(int arg0, String arg1);
		void onLoadPinKeySucc();
	}

	public interface LoadQrCodePublicKeyListener {
		void onError(int arg0, String arg1);
		void onLoadQrCodePublicKeySucc();
	}

	public interface LoadSessionKeyListener {
		void onError(int arg0, String arg1);
		void onLoadSessionKeySucc();
	}

	public interface LoadTrackKeyListener {
		void onError(int arg0, String arg1);
		void onLoadTrackKeySucc();
	}

	public interface LoadX509CrtListener {
		void onError(int arg0, String arg1);
		void onLoadX509CrtSucc();
	}

	public interface OpenDeviceListener {
		void openFail();
		void openSucc();
	}

	public interface PackAndEncDataListener {
		void onPackAndEncData(byte[] arg0);
	}

	public interface PowerDownICCardListener {
		void onError(int arg0, String arg1);
		void onPowerDownICCardSucc();
	}

	public interface PowerOffW1CardListener {
		void onError(int arg0, String arg1);
		void onPowerOffW1CardSucc();
	}

	public interface PowerUpICCardListener {
		void onError(int arg0, String arg1);
		void onPowerUpICCardSucc(String arg0);
	}

	public interface PrintListener {
		void onError(int arg0, String arg1);
		void onPrintSucc();
	}

	public enum PrintState {
		PRINT_NORMAL, OUT_OF_PAPER, PRINT_BUSY, PRINT_ERROR, LOW_BATTERY, NO_BATTERY, NOT_RESPONSE
	}

	public interface QpbocStartListener {
		void onError(int arg0, String arg1);
		void onQpbocStartSucc(QpbocStartTrade arg0, String arg1, String arg2, String arg3, String arg4, String arg5);
	}

	public enum QpbocStartTrade {
		OFFLINE_APPROVE, OFFLINE_REFUSE, TURN_ONLINE, TURN_PAYOFF, FAILURE
	}

	public interface QuerryKeyInfoListener {
		void onError(int arg0, String arg1);
		void onQuerryKeyInfoSucc(QuerryMasterKeyResult arg0, Byte arg1);
	}

	public enum QuerryMasterKeyResult {
		HAS_MATERKEY, NO_MASTERKEY
	}

	public interface ReadM1CardDataListener {
		void onError(int arg0, String arg1);
		void onReadM1CardDataSucc(String arg0);
	}

	public interface ReadOfflineFlowListener {
		void onError(int arg0, String arg1);
		void onReadOfflineFlowSucc(MPosQpbocReadFlowResult arg0);
	}

	public interface ReadReversalListener {
		void onError(int arg0, String arg1);
		void onReadReversalSucc(byte[] arg0);
	}

	public interface ReadX509CrtListener {
		void onReadX509CrtSucc(byte[] arg0);
		void onError(int arg0, String arg1);
	}

	public interface RequestRSAPinListener {
		void onRequestRSAPinSucc(byte[] arg0, int arg1);
		void onError(int arg0, String arg1);
	}

	public interface ResetDeviceListener {
		void onError(int arg0, String arg1);
		void onResetDeviceSucc();
	}

	public interface SecureReadM1CardDataListener {
		void onError(int arg0, String arg1);
		void onSecureReadM1CardDataSucc(byte[] arg0);
	}

	public interface SecureWriteM1CardDataListener {
		void onError(int arg0, String arg1);
		void onSecureWriteM1CardDataSucc();
	}

	public interface SendAPDUListener {
		void onError(int arg0, String arg1);
		void onSendAPDUSucc(byte[] arg0);
	}

	public interface SendCommandListnener {
		void onSendCommandSucc(String arg0);
		void onError(int arg0, String arg1);
	}

	public interface SendListener {
		void sendFail(int arg0);
		void sendSucc();
	}

	public interface SetAidVersionListener {
		void onError(int arg0, String arg1);
		void onSetAidVersionSucc();
	}

	public interface SetBackLightLevelListener {
		void onError(int arg0, String arg1);
		void onSetBackLightLevelSucc();
	}

	public interface SetDateTimeListener {
		void onError(int arg0, String arg1);
		void onSetDateTimeSucc();
	}

	public interface SetPubKeyVersionListener {
		void onError(int arg0, String arg1);
		void onSetPubKeyVersionSucc();
	}

	public interface SetTLVListener {
		void onError(int arg0, String arg1);
		void onSetTLVSucc();
	}

	public interface SetTerminalInfoListener {
		void onError(int arg0, String arg1);
		void onSetTerminalInfoSucc();
	}

	public interface SetUserDataListener {
		void onError(int arg0, String arg1);
		void onSetUserDataSucc();
	}

	public interface StartEmvTradeListener {
		void onError(int arg0, String arg1);
		void onStartEmvTradeSucc(MPosSelectApplicationResult arg0);
	}

	public interface SubDataFromM1CardListener {
		void onError(int arg0, String arg1);
		void onSubDataFromM1CardSucc();
	}

	public interface TestCommunicationLinkListener {
		void onError(int arg0, String arg1);
		void onTestCommunicationLinkSucc();
	}

	public interface UpdateMasterKeyListener {
		void onError(int arg0, String arg1);
		void onUpdateMasterKeySucc();
	}

	public enum WaitCardType {
		MAGNETIC_CARD, IC_CARD, MAGNETIC_IC_CARD, RF_CARD, MAGNETIC_IC_CARD_RFCARD
	}

	public interface WaitForInputDataListener {
		void onError(int arg0, String arg1);
		void onWaitForInputDataSucc(String arg0);
	}

	public interface WaitingCardListener {
		void onProgressMsg(String arg0);
		void onError(int arg0, String arg1);
		void onWaitingCardSucc(CardType arg0);
	}

	public interface WaitingCardUnplugListener {
		void onError(int arg0, String arg1);
		void onWaitingCardUnplugSucc();
	}

	public interface WriteM1CardDataListener {
		void onError(int arg0, String arg1);
		void onWriteM1CardDataSucc();
	}

	public interface WriteReversalListener {
		void onError(int arg0, String arg1);
		void onWriteReversalSucc();
	}

	public interface YJ_InputPinListener {
		void onInputPinSucc(byte[] arg0, byte[] arg1);
	}
}
