/*
 * Drives a card payment terminal over Bluetooth through one static DeviceManager that every
 * instance shares. searchDev and a broadcast receiver report nearby devices, and openDevice
 * initialises the manager with a driver class and a device address before connecting. Most other
 * methods first check isConnected and then report an integer status code to a listener. Card reads
 * go through startTransfer, which waits on an EventWaiter for the reader event and then reads the
 * magnetic tracks or starts an EMV run. That run reports back through TransferCallback into fields
 * that secondPBOC and endPBOC later read, so those calls only make sense after an IC-card
 * startReadCard.
 */
package com.newland.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.newland.controller.Listener.AddAIDListener;
import com.newland.controller.Listener.AddPubKeyListener;
import com.newland.controller.Listener.ClearAIDListener;
import com.newland.controller.Listener.ClearPubKeyListener;
import com.newland.controller.Listener.CloseDeviceListener;
import com.newland.controller.Listener.DeviceSearchListener;
import com.newland.controller.Listener.DisperseTMKListener;
import com.newland.controller.Listener.DisperseWKeyListener;
import com.newland.controller.Listener.EndPBOCListener;
import com.newland.controller.Listener.FetchUserDataListener;
import com.newland.controller.Listener.GetCardNoListener;
import com.newland.controller.Listener.GetMACListener;
import com.newland.controller.Listener.OpenDeviceListener;
import com.newland.controller.Listener.PosDetailInfoListener;
import com.newland.controller.Listener.ReadCardListener;
import com.newland.controller.Listener.ResetDeviceListener;
import com.newland.controller.Listener.SaveUserDataListener;
import com.newland.controller.Listener.SecondPBOCListener;
import com.newland.controller.Listener.StartInputPINListener;
import com.newland.controller.Listener.StartPBOCListener;
import com.newland.controller.Listener.TransferListener;
import com.newland.controller.Listener.UpdateKernalListener;
import com.newland.controller.common.DataAndKCV;
import com.newland.controller.common.DeviceInfo;
import com.newland.controller.common.InputPINParam;
import com.newland.controller.common.PBOCResult;
import com.newland.controller.common.POSDetailInfo;
import com.newland.controller.common.ReadCardParams;
import com.newland.me.ConnUtils;
import com.newland.me.DeviceManager;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.DeviceOutofLineException;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.event.AbstractProcessDeviceEvent;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.cardreader.CardReader;
import com.newland.mtype.module.common.cardreader.OpenCardReaderEvent;
import com.newland.mtype.module.common.emv.AIDConfig;
import com.newland.mtype.module.common.emv.CAPublicKey;
import com.newland.mtype.module.common.emv.EmvCardInfo;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.lcd.LCD;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.KekUsingType;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtype.module.common.swiper.Swiper;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.Dump;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class BTDeviceControllerImpl
  implements BTDeviceController
{
  /**
   * Driver class name handed to deviceManager.init in openDevice; the constructor loads the same
   * class by its literal name.
   */
  private static final String ME3X_DRIVER_NAME = "com.newland.me.ME3xDriver";
  private static final int swipcard = 0;
  private static final int iccard = 1;
  private static final int nccard = 2;
  private static final int unknowcardtype = 3;
  /**
   * Static, so every instance returned by getInstance shares one connection and one connection
   * state.
   */
  private static DeviceManager deviceManager = ConnUtils.getDeviceManager();
  private final DeviceLogger logger = DeviceLoggerFactory.getLogger(BTDeviceControllerImpl.class);
  /**
   * Listener fields set by startReadCard, getCardNo and secondPBOC and read later by
   * startTransfer, startgetCardNo and TransferCallback; they keep their last value across calls
   * until overwritten or cleared in onEmvFinished.
   */
  private StartPBOCListener thestartPBOCListener;
  private ReadCardListener thereadCardlistener;
  private GetCardNoListener thegetcardnolistener;
  private SecondPBOCListener thesecondPBOCListener;
  /**
   * The same tag number appears as a literal in fetchUserData and saveUserData, where the user
   * data string is stored on the device.
   */
  private final int usrDataTag = 40825;
  /**
   * Set only on the IC-card branch of startTransfer; secondPBOC calls secondIssuance on it, so it
   * must have been set by an earlier read.
   */
  private EmvTransController emvController;
  /**
   * Written by onEmvFinished and only read by endPBOC; it stays false until an EMV run finishes
   * successfully.
   */
  private boolean secondPBOCisSuccess;
  private EmvTransInfo eti;
  private PBOCResult pbocResult;
  private Context context;
  /**
   * Maps a CA public key index to the RID it was added under. addPubKey fills it after the device
   * accepts a key, and clearPubKey resolves indices through it, so it only knows keys added
   * through this instance.
   */
  private Map<Integer, byte[]> publicKeyMap = new HashMap<Integer, byte[]>();
  /**
   * clearAID compares incoming data against this single zero byte to decide between clearing all
   * AIDs and deleting one.
   */
  private byte[] defaultClearAll = new byte[] { 0 };
  /**
   * Set by searchDev and read both by the discovery receiver and by the timer thread that ends a
   * search.
   */
  private DeviceSearchListener deviceSerchListener;
  private String TAG = BTDeviceControllerImpl.class.getName();
  
  private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
  /**
   * ifAddressExist checks each found address against this list before a device is reported.
   */
  private List<DeviceInfo> discoveredDevices = new ArrayList<DeviceInfo>();
  
  /**
   * Loads and instantiates the driver class once. Both failures are swallowed: if the class is
   * missing, clazz stays null, newInstance throws, and the second catch absorbs that, so
   * construction still completes.
   */
  public BTDeviceControllerImpl(Context context)
  {
    this.context = context;
    Class<?> clazz = null;
    try
    {
      clazz = Class.forName("com.newland.me.ME3xDriver");
    }
    catch (ClassNotFoundException e) {}
    try
    {
      clazz.newInstance();
    }
    catch (Exception e) {}
  }
  
  /**
   * Returns a new instance on every call, not a cached one; all instances still share the static
   * deviceManager.
   */
  public static BTDeviceController getInstance(Context context)
  {
    return new BTDeviceControllerImpl(context);
  }
  
  // Strips a leading 0xFF byte from an extended tag
  private int getOrginTag(int tag)
  {
    // For 0xFF1234 the top byte matches the first mask and 0x1234 is returned; for 0xFF12 only the
    // second test matches and 0x12 is returned; a tag with no 0xFF byte in those positions comes
    // back unchanged.
    return (tag & 0xFF0000) == 16711680 ? 
      tag & 0xFFFF : 
      (tag & 0xFF00) == 65280 ? tag & 0xFF : 
      tag;
  }
  
  /**
   * Returns the event only when it succeeded and null when the user cancelled. Otherwise it
   * throws: a DeviceRTException with code -100 if the event carries no exception, the event's own
   * exception if it is unchecked, or a DeviceRTException with code 1003 that wraps a checked one.
   */
  private <T extends AbstractProcessDeviceEvent> T preEvent(T event, int defaultErrorCode)
  {
    if (!event.isSuccess())
    {
      if (event.isUserCanceled()) {
        return null;
      }
      if (event.getException() == null) {
        throw new DeviceRTException(-100, "unknown exception!defaultExCode:" + defaultErrorCode);
      }
      if ((event.getException() instanceof RuntimeException)) {
        throw ((RuntimeException)event.getException());
      }
      throw new DeviceRTException(1003, "open card reader meet error!", event.getException());
    }
    return event;
  }
  
  /**
   * Flag selects the accepted card kinds: IC cards are accepted for 1 or 2 and swiped cards for 0
   * or 2, matching the listener checks in startReadCard. A rejected or unreadable card leads to a
   * recursive call with the same arguments, so each retry nests one more frame until a card is
   * accepted, the user cancels or an exception ends it.
   */
  private void startTransfer(ReadCardParams readCardParams, final TransferListener transfer, int flag)
    throws Exception
  {
    CardReader cardReader = (CardReader)deviceManager.getDevice().getStandardModule(ModuleType.COMMON_CARDREADER);
    try
    {
      if (cardReader == null)
      {
        throw new DeviceRTException(1003, "card reader module not available!");
      }
      // Amount formatted to two decimals and spliced into the prompt; for example 12.5 becomes
      // "12.50" and the prompt is tradeType + "12.50" + msg, while a zero amount is left out of
      // the prompt.
      DecimalFormat myformat = new DecimalFormat("0.00");
      String str = myformat.format(readCardParams.getAmount());
      if (("0.00".equals(str)) || ("".equals(str))) {
        str = "";
      }
      EventWaiter<OpenCardReaderEvent> lis = 
        new EventWaiter<OpenCardReaderEvent>();
      
      // Opens the chip and magnetic readers together; lis receives the single completion event
      // that decides which branch below runs.
      cardReader.openCardReader(readCardParams.getTradeType() + str + readCardParams.getMsg(), 
        new ModuleType[] { ModuleType.COMMON_ICCARD, ModuleType.COMMON_SWIPER }, 
        readCardParams.getTimeout(), readCardParams.getTimeUnit(), lis);
      try
      {
        // Blocks until the reader event arrives. If the thread is interrupted, both listeners get
        // status 2, the read is cancelled and the callback is told.
        lis.await();
      }
      catch (InterruptedException e)
      {
        if (this.thestartPBOCListener != null) {
          this.thestartPBOCListener.result(null, 2);
        }
        if (this.thereadCardlistener != null) {
          // The fourth argument 3 is the same value as the unknowcardtype constant, used whenever
          // no card data is available.
          this.thereadCardlistener.result(null, null, null, 3, 2);
        }
        cardReader.cancelCardRead();
        transfer.onOpenCardreaderCanceled();
      }
      finally
      {
        // In finally so the prompt is cleared whether the wait ended normally or was interrupted.
        clearScreen();
      }
      final OpenCardReaderEvent event = preEvent(lis.lastEvent, 1003);
      // A null from preEvent means the user cancelled, reported as status 2 to whichever listeners
      // are set.
      if (event == null)
      {
        if (this.thestartPBOCListener != null) {
          this.thestartPBOCListener.result(null, 2);
        }
        if (this.thereadCardlistener != null) {
          this.thereadCardlistener.result(null, null, null, 3, 2);
        }
        transfer.onOpenCardreaderCanceled();
        return;
      }
      if (!event.isSuccess())
      {
        cardReader.closeCardReader();
        startTransfer(readCardParams, transfer, flag);
        return;
      }
      // Lists the readers that fired. None is treated as a cancel; more than one closes the reader
      // and starts over, because the code below handles exactly one kind.
      ModuleType[] types = event.getOpenedCardReaders();
      if ((types == null) || (types.length <= 0))
      {
        if (this.thestartPBOCListener != null) {
          this.thestartPBOCListener.result(null, 2);
        }
        if (this.thereadCardlistener != null) {
          this.thereadCardlistener.result(null, null, null, 3, 2);
        }
        this.logger.info("start cardreader,but return is none!may user canceled?");
        
        transfer.onOpenCardreaderCanceled();
        return;
      }
      if (types.length > 1)
      {
        cardReader.closeCardReader();
        
        this.logger.warn("should return only one type of cardread action!but is " + types.length);
        startTransfer(readCardParams, transfer, flag);
        return;
      }
      switch (types[0])
      {
      case COMMON_ICCARD: 
        if ((flag == 1) || (flag == 2))
        {
          // From here results arrive asynchronously through the TransferCallback passed in as
          // transfer; the controller is kept for secondPBOC. The second amount passed is zero.
          this.emvController = getEmvModule().getEmvTransController(transfer);
          this.emvController.startEmv(readCardParams.getAmount(), new BigDecimal("0"), true);
        }
        else
        {
          // Flag 0 accepts only swiped cards, so an inserted card switches the prompt to the IC
          // error message and restarts the read.
          readCardParams.setMsg(readCardParams.getErrorMsgIC());
          startTransfer(readCardParams, transfer, flag);
        }
        break;
      case COMMON_SWIPER: 
        // Flag 1 accepts only IC cards, so a swipe closes the reader, switches to the swipe error
        // message and retries.
        if ((flag != 0) && (flag != 2))
        {
          cardReader.closeCardReader();
          readCardParams.setMsg(readCardParams.getErrorMsgSwip());
          startTransfer(readCardParams, transfer, flag);
        }
        else
        {
          Swiper swiper = (Swiper)deviceManager.getDevice().getStandardModule(ModuleType.COMMON_SWIPER);
          // Reads tracks 2 and 3 as plain data.
          SwipResult swipResult = swiper.readPlainResult(new SwiperReadModel[] { SwiperReadModel.READ_SECOND_TRACK, 
            SwiperReadModel.READ_THIRD_TRACK });
          if (swipResult.getRsltType() == SwipResultType.SUCCESS)
          {
            byte[] track2 = swipResult.getSecondTrackData();
            byte[] track3 = swipResult.getThirdTrackData();
            String cardid = swipResult.getAccount().getAcctNo();
            // An account number containing ten zeros in a row is treated as a bad read and the
            // reader is reopened without changing the prompt.
            if (cardid.contains("0000000000"))
            {
              cardReader.closeCardReader();
              startTransfer(readCardParams, transfer, flag);
              return;
            }
            // Without track 2 the service code cannot be read, so the card is reported with type 3
            // and status 0.
            if (track2 == null)
            {
              this.thereadCardlistener.result(track2 == null ? "null" : ISOUtils.dumpString(track2), track3 == null ? "null" : ISOUtils.dumpString(track3), 
                cardid, 3, 0);
              return;
            }
            // Takes the fifth character after '=' in track 2; in the standard track 2 layout that
            // is the first service code digit after the four-digit expiry. For "1234=25122011" the
            // part after '=' is "25122011" and the result is "2". Track 2 without '=' throws here,
            // and the exception ends up in startReadCard.
            String servicecode = ISOUtils.dumpString(track2).split("=")[1].substring(4, 5);
            // With flag 2, a swiped card whose service code is 2 or 6 (which getCardType maps to
            // 1) is refused and the user is prompted again, so such cards must take the IC path.
            if ((("2".equals(servicecode)) || ("6".equals(servicecode))) && (flag == 2))
            {
              cardReader.closeCardReader();
              readCardParams.setMsg(readCardParams.getErrorMsgSwip());
              startTransfer(readCardParams, transfer, flag);
            }
            else
            {
              // Accepted swipe: both tracks as strings, the account number, the type from
              // getCardType and status 0.
              this.thereadCardlistener.result(track2 == null ? "null" : ISOUtils.dumpString(track2), track3 == null ? "null" : ISOUtils.dumpString(track3), 
                cardid, getCardType(track2), 0);
            }
          }
          else
          {
            cardReader.closeCardReader();
            readCardParams.setMsg(readCardParams.getErrorMsgSwip());
            startTransfer(readCardParams, transfer, flag);
          }
        }
        break;
      default: 
        // Any other reader type closes the reader and restarts the read.
        cardReader.closeCardReader();
        
        startTransfer(readCardParams, transfer, flag);
      }
    }
    catch (Exception ex)
    {
      // Rethrown unchanged so startReadCard can map it to a status code for its listeners.
      throw ex;
    }
  }
  
  /**
   * Returns 1 when the service code digit (found as in startTransfer) is 2 or 6 and 0 otherwise;
   * for example "1234=25121011" yields "1" and so 0. track2 must be non-null and contain '='.
   */
  public int getCardType(byte[] track2)
  {
    String servicecode = ISOUtils.dumpString(track2).split("=")[1].substring(4, 5);
    if (!("2".equals(servicecode))) {
      if ("6".equals(servicecode)) {
        return 1;
      }
      return 0;
    }
    return 1;
  }
  
  /**
   * Looks the module up on every call rather than caching it, so it always reflects the current
   * device of the shared manager.
   */
  public EmvModule getEmvModule()
  {
    return (EmvModule)deviceManager.getDevice().getStandardModule(ModuleType.COMMON_EMV);
  }
  
  @Override
  public void addAID(byte[] data, AddAIDListener listener)
  {
    if (isConnected()) {
      try
      {
        TLVPackage tlvPackage = ISOUtils.newTlvPackage();
        tlvPackage.unpack(data);
        AIDConfig aid = new AIDConfig();
        aid.setAid(tlvPackage.getValue(40710));
        // Single-value fields are converted from BCD to int; the byte-array fields are passed
        // through as they are.
        aid.setAppSelectIndicator(ISOUtils.bcdToInt(tlvPackage.getValue(57089), 0, 2, true));
        aid.setAppVersionNumberTerminal(tlvPackage.getValue(40713));
        aid.setTacDefault(tlvPackage.getValue(57105));
        aid.setTacOnLine(tlvPackage.getValue(57106));
        aid.setTacDenial(tlvPackage.getValue(57107));
        aid.setTerminalFloorLimit(tlvPackage.getValue(40731));
        aid.setThresholdValueForBiasedRandomSelection(tlvPackage.getValue(57109));
        aid.setMaxTargetPercentageForBiasedRandomSelection(ISOUtils.bcdToInt(tlvPackage.getValue(57110), 0, 2, true));
        aid.setTargetPercentageForRandomSelection(ISOUtils.bcdToInt(tlvPackage.getValue(57111), 0, 2, true));
        aid.setDefaultDDOL(tlvPackage.getValue(57108));
        aid.setOnLinePinCapability(ISOUtils.bcdToInt(tlvPackage.getValue(57112), 0, 2, true));
        
        aid.setEcTransLimit(tlvPackage.getValue(40827));
        aid.setNciccOffLineFloorLimit(tlvPackage.getValue(57113));
        aid.setNciccTransLimit(tlvPackage.getValue(57120));
        aid.setNciccCVMLimit(tlvPackage.getValue(57121));
        
        getEmvModule().addAID(aid);
        listener.result(0);
      }
      catch (ProcessTimeoutException e)
      {
        listener.result(1);
      }
      catch (DeviceRTException e)
      {
        listener.result(8);
      }
      catch (Exception e)
      {
        listener.result(4003);
      }
    } else {
      listener.result(1001);
    }
  }
  
  @Override
  public void addPubKey(byte[] data, AddPubKeyListener listener)
  {
    if (isConnected()) {
      try
      {
        TLVPackage tlvPackage = ISOUtils.newTlvPackage();
        tlvPackage.unpack(data);
        
        byte[] rid = tlvPackage.getValue(40710);
        Integer in = ISOUtils.bcdToInt(tlvPackage.getValue(40738), 0, 2, true);
        Integer len = ISOUtils.bcdToInt(tlvPackage.getValue(57094), 0, 2, true);
        Integer expLen = ISOUtils.bcdToInt(tlvPackage.getValue(57095), 0, 2, true);
        byte[] modul = tlvPackage.getValue(57090);
        byte[] exponent = tlvPackage.getValue(57092);
        byte[] checksum = tlvPackage.getValue(57091);
        // The date bytes are decoded with the platform default charset.
        String capkDate = new String(tlvPackage.getValue(57093));
        CAPublicKey key = new CAPublicKey(in.intValue(), len.intValue(), expLen.intValue(), modul, exponent, checksum, 
          capkDate);
        
        getEmvModule().addCAPublicKey(rid, key);
        // Recorded only after the device accepted the key, so a failed add leaves the map
        // unchanged; re-adding an index replaces its RID.
        this.publicKeyMap.put(in, rid);
        listener.result(0);
      }
      catch (ProcessTimeoutException e)
      {
        listener.result(1);
      }
      catch (DeviceRTException e)
      {
        listener.result(8);
      }
      catch (Exception e)
      {
        listener.result(4004);
      }
    } else {
      listener.result(1001);
    }
  }
  
  @Override
  public void clearAID(byte[] data, ClearAIDListener listener)
  {
    if (isConnected()) {
      try
      {
        // An array with the same contents as defaultClearAll clears every AID. Any other data is
        // passed to deleteAID instead.
        if (Arrays.equals(data, this.defaultClearAll)) {
          getEmvModule().clearAllAID();
        } else {
          getEmvModule().deleteAID(data);
        }
        listener.result(0);
      }
      catch (ProcessTimeoutException e)
      {
        listener.result(1);
      }
      catch (DeviceRTException e)
      {
        listener.result(8);
      }
      catch (Exception e)
      {
        listener.result(3);
      }
    } else {
      listener.result(1001);
    }
  }
  
  @Override
  public void clearPubKey(int index, ClearPubKeyListener listener)
  {
    if (isConnected()) {
      try
      {
        if ((index == -1) && (this.publicKeyMap.keySet() != null))
        {
          Iterator<Integer> i = this.publicKeyMap.keySet().iterator();
          // The update clause runs after the body has set index, so each key's RID is passed once;
          // with {1→A, 2→B} the calls are clearAllCAPublicKey(A) and then clearAllCAPublicKey(B).
          for (; i.hasNext(); getEmvModule().clearAllCAPublicKey(this.publicKeyMap.get(Integer.valueOf(index)))) {
            index = i.next().intValue();
          }
        }
        else
        {
          if ((index == -1) && (this.publicKeyMap.keySet() == null))
          {
            listener.result(4006);
            return;
          }
          if (!(this.publicKeyMap.containsKey(Integer.valueOf(index))))
          {
            listener.result(6);
            return;
          }
          getEmvModule().deleteCAPublicKey(this.publicKeyMap.get(Integer.valueOf(index)), index);
        }
        
        listener.result(0);
      }
      catch (ProcessTimeoutException e)
      {
        listener.result(1);
      }
      catch (DeviceRTException e)
      {
        listener.result(8);
      }
      catch (Exception e)
      {
        listener.result(4005);
      }
    } else {
      listener.result(1001);
    }
  }
  
  public void clearScreen()
  {
    // Does nothing when the device has no LCD module.
    LCD lcd = (LCD)deviceManager.getDevice().getStandardModule(ModuleType.COMMON_LCD);
    if (lcd != null) {
      lcd.clearScreen();
    }
  }
  
  @Override
  public void closeDevice(CloseDeviceListener listener)
  {
    if (isConnected())
    {
      deviceManager.destroy();
      listener.result(0);
    }
    else
    {
      listener.result(1001);
    }
  }
  
  @Override
  public void connect()
  {
    try
    {
      if (isConnected()) {
        deviceManager.connect();
      } else {
        throw new RuntimeException("蓝牙未连接.....");
      }
    }
    catch (Exception e) {}
  }
  
  @Override
  public void destory()
  {
    deviceManager.destroy();
  }
  
  @Override
  public void disperseTMK(byte[] keydata, int tmkindex, DisperseTMKListener listener)
  {
    if (isConnected()) {
      try
      {
        PinInput pinInput = (PinInput)deviceManager.getDevice().getStandardModule(ModuleType.COMMON_PININPUT);
        
        byte[] actualKcv = pinInput.loadMainKey(KekUsingType.ENCRYPT_TMK, tmkindex, getDataAndKCV(keydata).getData());
        
        // Despite its name, this holds the first four bytes of the KCV returned by the device,
        // which are then compared with the caller's KCV.
        byte[] expectedKcv = new byte[4];
        System.arraycopy(actualKcv, 0, expectedKcv, 0, expectedKcv.length);
        if (!(Arrays.equals(expectedKcv, getDataAndKCV(keydata).getKCV()))) {
          throw new RuntimeException("failed to check kcv!:[" + Dump.getHexDump(expectedKcv).replaceAll(" ", "") + "," + 
                  Dump.getHexDump(getDataAndKCV(keydata).getKCV()).replaceAll(" ", "") + "]");
        }
        listener.result(0);
      }
      catch (ProcessTimeoutException e)
      {
        listener.result(1);
      }
      catch (DeviceRTException e)
      {
        if (e.getLocalizedMessage().contains("AnswerCode = 02")) {
          listener.result(2001);
        } else {
          listener.result(8);
        }
      }
      catch (RuntimeException e)
      {
        listener.result(2002);
      }
      catch (Exception e)
      {
        listener.result(3);
      }
    } else {
      listener.result(1001);
    }
  }
  
  @Override
  public void disperseWKey(byte[] macKeyData, byte[] pinKeyData, int tmkIndex, int macIndex, int pinIndex, DisperseWKeyListener listener)
  {
    if (isConnected()) {
      try
      {
        PinInput pinInput = (PinInput)deviceManager.getDevice().getStandardModule(ModuleType.COMMON_PININPUT);
        
        DataAndKCV macDataAndKcv = getDataAndKCV(macKeyData);
        DataAndKCV pinDataAndKcv = getDataAndKCV(pinKeyData);
        
        byte[] macKcv = pinInput.loadWorkingKey(WorkingKeyType.MAC, tmkIndex, macIndex, macDataAndKcv.getData());
        byte[] pinKcv = pinInput.loadWorkingKey(WorkingKeyType.PININPUT, tmkIndex, pinIndex, pinDataAndKcv.getData());
        
        byte[] macExpectedKcv = new byte[4];
        byte[] pinExpectedKcv = new byte[4];
        
        System.arraycopy(macKcv, 0, macExpectedKcv, 0, macExpectedKcv.length);
        System.arraycopy(pinKcv, 0, pinExpectedKcv, 0, pinExpectedKcv.length);
        if ((!(Arrays.equals(macExpectedKcv, macDataAndKcv.getKCV()))) || (!(Arrays.equals(pinExpectedKcv, 
                pinDataAndKcv.getKCV())))) {
          throw new RuntimeException("failed to check kcv!:[" + Dump.getHexDump(macExpectedKcv).replaceAll(" ", "") + ":" + 
                  Dump.getHexDump(macDataAndKcv.getKCV()).replaceAll(" ", "") + "," + 
                  Dump.getHexDump(pinExpectedKcv).replaceAll(" ", "") + ":" + 
                  Dump.getHexDump(pinDataAndKcv.getKCV()).replaceAll(" ", "") + "]");
        }
        listener.result(0);
      }
      catch (ProcessTimeoutException e)
      {
        listener.result(1);
      }
      catch (DeviceRTException e)
      {
        if (e.getLocalizedMessage().contains("AnswerCode = 02")) {
          listener.result(2001);
        } else {
          listener.result(8);
        }
      }
      catch (RuntimeException e)
      {
        listener.result(2002);
      }
      catch (Exception e)
      {
        listener.result(3);
      }
    } else {
      listener.result(1001);
    }
  }
  
  @Override
  public void endPBOC(EndPBOCListener listener)
  {
    if (isConnected()) {
      try
      {
        listener.result(this.secondPBOCisSuccess ? 0 : 4002);
      }
      catch (ProcessTimeoutException e)
      {
        listener.result(1);
      }
      catch (DeviceRTException e)
      {
        listener.result(8);
      }
      catch (Exception e)
      {
        listener.result(3);
      }
    } else {
      listener.result(1001);
    }
  }
  
  @Override
  public void fetchUserData(int index, FetchUserDataListener listener)
  {
    if (isConnected())
    {
      if (index == 0) {
        listener.result(deviceManager.getDevice().getDeviceInfo().getSN(), 0);
      }
      else if (index == 1) {
        try
        {
          // getOrginTag leaves 40825 (0x9F79) unchanged because neither of its 0xFF masks matches.
          // Absent data is returned as an empty string, otherwise decoded as GBK.
          byte[] data = deviceManager.getDevice().getDeviceParams(40825).getValue(getOrginTag(40825));
          listener.result(data == null ? "" : new String(data, "GBK"), 0);
        }
        catch (ProcessTimeoutException e)
        {
          listener.result(null, 1);
        }
        catch (DeviceRTException e)
        {
          listener.result(null, 8);
        }
        catch (Exception e)
        {
          listener.result(null, 9001);
          e.printStackTrace();
        }
      } else {
        listener.result(null, 5);
      }
    }
    else {
      listener.result(null, 1001);
    }
  }
  
  /**
   * Registers the discovery receiver for found-device broadcasts; searchDev calls this on every
   * search, including the retry after enabling the adapter.
   */
  public void getBlueTooth()
  {
    IntentFilter filter = new IntentFilter("android.bluetooth.device.action.FOUND");
    this.context.registerReceiver(this.discoveryReciever, filter);
  }
  
  @Override
  public void getCardNo(final String tipis, final String error, final String seqnumber, final int timeout, final TimeUnit timeUnit, final GetCardNoListener listener)
  {
    if (isConnected()) {
      try
      {
        this.thegetcardnolistener = listener;
        startgetCardNo(tipis, error, seqnumber, timeout, timeUnit);
      }
      catch (ProcessTimeoutException e)
      {
        this.thegetcardnolistener.result("", 1);
      }
      catch (DeviceRTException e)
      {
        this.thegetcardnolistener.result("", 8);
      }
      catch (Exception e)
      {
        this.thegetcardnolistener.result("", 3);
      }
    } else {
      listener.result("", 1001);
    }
  }
  
  /**
   * Splits the first 12 bytes into 8 bytes of data and a 4-byte KCV; bytes after the twelfth are
   * ignored, and a shorter array throws an ArrayIndexOutOfBoundsException.
   */
  public DataAndKCV getDataAndKCV(byte[] dataandkcv)
  {
    byte[] data = new byte[8];
    byte[] kcv = new byte[4];
    
    System.arraycopy(dataandkcv, 0, data, 0, data.length);
    System.arraycopy(dataandkcv, data.length, kcv, 0, kcv.length);
    return new DataAndKCV(data, kcv);
  }
  
  @Override
  public void getMAC(String data, GetMACListener listener)
  {
    if (isConnected())
    {
      PinInput pinInput = (PinInput)deviceManager.getDevice().getStandardModule(ModuleType.COMMON_PININPUT);
      try
      {
        listener.result(ISOUtils.dumpString(pinInput.calcMac(MacAlgorithm.MAC_ECB, new WorkingKey(3), ISOUtils.hex2byte(data))), 0);
      }
      catch (Exception e)
      {
        listener.result(null, 2003);
      }
    }
    else
    {
      listener.result(null, 1001);
    }
  }
  
  @Override
  public void getPosDetailInfo(PosDetailInfoListener listener)
  {
    if (isConnected()) {
      try
      {
        com.newland.mtype.DeviceInfo info = deviceManager.getDevice().getDeviceInfo();
        POSDetailInfo deviceinfo = new POSDetailInfo();
        
        deviceinfo.setAppVer(info.getAppVer());
        deviceinfo.setBootVersion(info.getBootVersion());
        deviceinfo.setCSN(info.getCSN());
        deviceinfo.setCustomSN(info.getCustomSN());
        deviceinfo.setFactoryModel(info.isFactoryModel());
        
        deviceinfo.setFirmwareVer(info.getFirmwareVer());
        deviceinfo.setKSN(info.getKSN());
        deviceinfo.setPID(info.getPID());
        deviceinfo.setPIDNums(info.getPIDNums());
        deviceinfo.setSN(info.getSN());
        deviceinfo.setSupportAudio(info.isSupportAudio());
        deviceinfo.setSupportBlueTooth(info.isSupportBlueTooth());
        deviceinfo.setSupportICCard(info.isSupportICCard());
        deviceinfo.setSupportLCD(info.isSupportLCD());
        deviceinfo.setSupportMagCard(info.isSupportMagCard());
        deviceinfo.setSupportOffLine(info.isSupportOffLine());
        deviceinfo.setSupportPrint(info.isSupportPrint());
        deviceinfo.setSupportQuickPass(info.isSupportQuickPass());
        deviceinfo.setUdid(info.getUdid());
        deviceinfo.setVID(info.getVID());
        listener.result(deviceinfo, 0);
      }
      catch (ProcessTimeoutException e)
      {
        listener.result(null, 1);
      }
      catch (DeviceRTException e)
      {
        listener.result(null, 8);
      }
      catch (Exception e)
      {
        listener.result(null, 3);
      }
    } else {
      listener.result(null, 1001);
    }
  }
  
  @Override
  public boolean isConnected()
  {
    return DeviceManager.DeviceConnState.CONNECTED == deviceManager.getDeviceConnState();
  }
  
  @Override
  public void openDevice(DeviceInfo deviceinfo, final OpenDeviceListener listener)
  {
    if (this.bluetoothAdapter.isEnabled()) {
      try
      {
        // Stays registered with the manager, so a later connection close that is marked failed
        // sends 1001 to this same listener long after openDevice returned.
        DeviceEventListener<ConnectionCloseEvent> connectionCloseListener = new DeviceEventListener()
        {
          public void onConnectionClose(ConnectionCloseEvent event, Handler handler)
          {
            event.isSuccess();
            if (event.isFailed()) {
              listener.result(1001);
            }
          }
          
          @Override
          public Handler getUIHandler()
          {
            return null;
          }

          @Override
          public void onEvent(DeviceEvent event, Handler handler) {
              onConnectionClose((ConnectionCloseEvent)event, handler);
          }
        };
        deviceManager.init(this.context, ME3X_DRIVER_NAME, new BlueToothV100ConnParams(deviceinfo.address), 
            connectionCloseListener);
      }
      catch (ProcessTimeoutException e)
      {
        listener.result(1);
      }
      catch (DeviceRTException e)
      {
        listener.result(8);
      }
      catch (Exception e)
      {
        listener.result(7);
      }
      try
      {
        deviceManager.connect();
        listener.result(0);
      }
      catch (ProcessTimeoutException e)
      {
        listener.result(1);
      }
      catch (DeviceOutofLineException e)
      {
        listener.result(1001);
      }
      catch (DeviceRTException e)
      {
        listener.result(8);
      }
      catch (Exception e)
      {
        listener.result(4);
      }
    }
    else
    {
      for (int i = 0; i < 3; i++)
      {
        openDeviceBlueTooth();
        // Logs the attempt number, starting at 0.
        System.out.println("----------做第" + i + "次连接-----------");
        if (this.bluetoothAdapter.isEnabled()) {
          break;
        }
      }
      if (this.bluetoothAdapter.isEnabled()) {
        openDevice(deviceinfo, listener);
      } else {
        listener.result(1002);
      }
    }
  }
  
  /**
   * Asks the adapter to enable itself and gives it one second, since enabling completes
   * asynchronously.
   */
  public void openDeviceBlueTooth()
  {
    this.bluetoothAdapter.enable();
    try
    {
      Thread.sleep(1000L);
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
  }
  
  @Override
  public void resetDevice(ResetDeviceListener listener)
  {
    if (isConnected()) {
      try
      {
        deviceManager.getDevice().reset();
        listener.result(0);
      }
      catch (ProcessTimeoutException e)
      {
        listener.result(1);
      }
      catch (DeviceRTException e)
      {
        listener.result(8);
      }
      catch (Exception e)
      {
        listener.result(3);
      }
    } else {
      listener.result(1001);
    }
  }
  
  @Override
  public void saveUserData(int index, String data, SaveUserDataListener listener)
  {
    if (isConnected())
    {
      if ((index == 1) && (data.length() == 12))
      {
        TLVPackage params = ISOUtils.newTlvPackage();
        try
        {
          params.append(40825, data.getBytes("GBK"));
          deviceManager.getDevice().setDeviceParams(params);
          listener.result(0);
        }
        catch (ProcessTimeoutException e)
        {
          listener.result(1);
        }
        catch (DeviceRTException e)
        {
          listener.result(8);
        }
        catch (Exception e)
        {
          listener.result(9001);
        }
      }
      else
      {
        listener.result(5);
      }
    }
    else {
      listener.result(1001);
    }
  }
  
  @Override
  public void searchDev(DeviceSearchListener listener, final int soTime)
  {
    this.deviceSerchListener = listener;
    getBlueTooth();
    if (this.bluetoothAdapter.isEnabled())
    {
      this.bluetoothAdapter.startDiscovery();
      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            // Thread.sleep takes milliseconds, so soTime 12000 ends the search after twelve
            // seconds.
            Thread.sleep(soTime);
            deviceSerchListener.discoverOneDevice(null, 1);
          }
          catch (InterruptedException e)
          {
            e.printStackTrace();
          }
          finally
          {
            // In finally so discovery is cancelled even when the sleep is interrupted and no end
            // marker is sent.
            bluetoothAdapter.cancelDiscovery();
          }
        }
      }).start();
    }
    else
    {
      for (int i = 0; i < 3; i++)
      {
        openDeviceBlueTooth();
        if (this.bluetoothAdapter.isEnabled()) {
          break;
        }
      }
      if (this.bluetoothAdapter.isEnabled()) {
        searchDev(listener, soTime);
      } else {
        listener.discoverOneDevice(null, 1002);
      }
    }
  }
  
  @Override
  public void secondPBOC(String arc, String script, SecondPBOCListener listener)
  {
    if (isConnected())
    {
      try
      {
        this.thesecondPBOCListener = listener;
        
        SecondIssuanceRequest req = new SecondIssuanceRequest();
        req.setAuthorisationResponseCode(arc);
        if (script != null)
        {
          // The script is hex TLV; only the three tags looked up here are forwarded, each only
          // when present, and a null script sends the response code alone.
          TLVPackage tlvPackage = ISOUtils.newTlvPackage();
          tlvPackage.unpack(ISOUtils.hex2byte(script));
          if (tlvPackage.getValue(145) != null) {
            req.setIssuerAuthenticationData(tlvPackage.getValue(145));
          }
          if (tlvPackage.getValue(113) != null) {
            req.setIssuerScriptTemplate1(tlvPackage.getValue(113));
          }
          if (tlvPackage.getValue(114) != null) {
            req.setIssuerScriptTemplate2(tlvPackage.getValue(114));
          }
        }
        this.emvController.secondIssuance(req);
      }
      catch (ProcessTimeoutException e)
      {
        this.thesecondPBOCListener.result(null, 1);
      }
      catch (DeviceRTException e)
      {
        this.thesecondPBOCListener.result(null, 8);
      }
      catch (Exception e)
      {
        this.thesecondPBOCListener.result(null, 3);
      }
    }
    else
    {
      listener.result(null, 1001);
    }
  }
  
  @Override
  public void startInputPIN(InputPINParam param, int waitTime, StartInputPINListener listener)
  {
    if (isConnected()) {
      try
      {
        PinInput pinInput = (PinInput)deviceManager.getDevice().getStandardModule(ModuleType.COMMON_PININPUT);
        
        DecimalFormat myformat = new DecimalFormat("0.00");
        String str = myformat.format(param.getBigDecimal());
        if (("0.00".equals(str)) || ("".equals(str))) {
          str = "";
        }
        PinInputEvent pinEvent = pinInput.startStandardPinInput(new WorkingKey(param.getPinIndex()), 
          PinManageType.MKSK, AccountInputType.USE_ACCOUNT, param.getCardNo(), param.getInputMaxLen(), 
          new byte[] { 70, 70, 70, 70, 70, 70, 70, 70, 70, 70 }, true, param.getType() + str + param.getMsg() + param.getConfig(), waitTime, TimeUnit.SECONDS);
        
        if (pinEvent == null) {
          listener.result(null, 2);
        } else {
          listener.result(Dump.getHexDump(pinEvent.getEncrypPin()).replaceAll(" ", ""), 0);
        }
      }
      catch (ProcessTimeoutException e)
      {
        listener.result(null, 1);
      }
      catch (DeviceRTException e)
      {
        listener.result(null, 8);
      }
      catch (Exception e)
      {
        listener.result(null, 3);
      }
    } else {
      listener.result(null, 1001);
    }
  }
  
  @Override
  public void startReadCard(ReadCardParams params, ReadCardListener listener1, final StartPBOCListener listener, int rwFlag)
  {
    if (!(isConnected())) {
      listener1.result(null, null, null, 3, 1001);
    } else {
      try
      {
        this.thereadCardlistener = listener1;
        this.thestartPBOCListener = listener;
        if (((rwFlag == 0) && (listener1 != null)) || 
          ((rwFlag == 1) && (listener != null)) || (
          (rwFlag == 2) && (listener1 != null) && (listener != null))) {
          startTransfer(params, new TransferCallback(), rwFlag);
        } else {
          if (this.thestartPBOCListener != null) {
            this.thestartPBOCListener.result(null, 3002);
          }
          if (this.thereadCardlistener != null) {
            this.thereadCardlistener.result(null, null, null, 3, 3002);
          }
        }
      }
      catch (ProcessTimeoutException e)
      {
        if (this.thestartPBOCListener != null) {
          this.thestartPBOCListener.result(null, 1);
        }
        if (this.thereadCardlistener != null) {
          this.thereadCardlistener.result(null, null, null, 3, 1);
        }
      }
      catch (DeviceRTException e)
      {
        if (this.thestartPBOCListener != null) {
          this.thestartPBOCListener.result(null, 8);
        }
        if (this.thereadCardlistener != null) {
          this.thereadCardlistener.result(null, null, null, 3, 8);
        }
      }
      catch (Exception e)
      {
        if (this.thestartPBOCListener != null) {
          this.thestartPBOCListener.result(null, 3003);
        }
        if (this.thereadCardlistener != null) {
          this.thereadCardlistener.result(null, null, null, 3, 3003);
        }
      }
    }
  }
  
  /**
   * Same reader flow as startTransfer but only fetches the card number: IC cards through
   * getAccountInfo and swiped cards through the account number. Retries reuse error as the prompt,
   * and all results go through thegetcardnolistener, which getCardNo must set first.
   */
  public void startgetCardNo(String tips, final String error, final String seqnumber, int timeout, TimeUnit timeUnit)
  {
    final CardReader cardReader = (CardReader)deviceManager.getDevice().getStandardModule(ModuleType.COMMON_CARDREADER);
    
    EventWaiter<OpenCardReaderEvent> lis = 
      new EventWaiter<OpenCardReaderEvent>();
    
    // The prompt is the sequence number followed by the tips text.
    cardReader.openCardReader(seqnumber + tips, new ModuleType[] { ModuleType.COMMON_SWIPER, 
      ModuleType.COMMON_ICCARD }, timeout, timeUnit, lis);
    try
    {
      lis.await();
    }
    catch (InterruptedException e)
    {
      cardReader.cancelCardRead();
    }
    finally
    {
      clearScreen();
    }
    OpenCardReaderEvent event = preEvent(lis.lastEvent, 1003);
    if (event == null)
    {
      this.thegetcardnolistener.result("", 2);
      return;
    }
    if (!(event.isSuccess()))
    {
      getCardNo(error, error, seqnumber, timeout, timeUnit, this.thegetcardnolistener);
    }
    ModuleType[] types = event.getOpenedCardReaders();
    if ((types == null) || (types.length <= 0))
    {
      this.thegetcardnolistener.result("", 2);
      this.logger.info("start cardreader,but return is none!may user canceled?");
      return;
    }
    if (types.length > 1)
    {
      // Reports 3001 and then throws, so getCardNo's catch for device errors also runs.
      this.thegetcardnolistener.result("", 3001);
      this.logger
        .warn("should return only one type of cardread action!but is " + types.length);
      throw new DeviceRTException(1003, 
        "should return only one type of cardread action!but is " + types.length);
    }
    switch (types[0])
    {
    case COMMON_ICCARD: 
      EmvCardInfo info = getEmvModule().getAccountInfo(null);
      this.thegetcardnolistener.result(info.getCardNo(), 0);
      break;
    case COMMON_SWIPER: 
      Swiper swiper = (Swiper)deviceManager.getDevice().getStandardModule(ModuleType.COMMON_SWIPER);
      SwipResult swipResult = swiper.readPlainResult(new SwiperReadModel[] { SwiperReadModel.READ_SECOND_TRACK, 
        SwiperReadModel.READ_THIRD_TRACK });
      String cardid = swipResult.getAccount().getAcctNo();
      // An all-zero-looking account number is treated as a bad read and retried with the error
      // prompt.
      if (cardid.contains("0000000000"))
      {
        startgetCardNo(error, error, seqnumber, timeout, timeUnit);
        return;
      }
      this.thegetcardnolistener.result(swipResult.getAccount().getAcctNo(), 0);
      break;
    default: 
      startgetCardNo(error, error, seqnumber, timeout, timeUnit);
    }
  }
  
  @Override
  public void stopSearchDev(int timeout)
  {
    this.bluetoothAdapter.cancelDiscovery();
  }
  
  @Override
  public void updateKernal(InputStream filename, UpdateKernalListener listener)
  {
    if (isConnected()) {
      try
      {
        deviceManager.getDevice().updateApp(filename);
        listener.result(0);
      }
      catch (ProcessTimeoutException e)
      {
        listener.result(1);
      }
      catch (DeviceRTException e)
      {
        listener.result(8);
      }
      catch (Exception e)
      {
        listener.result(9002);
      }
    } else {
      listener.result(1001);
    }
  }
  
  // Blocks the caller until the first device event has been delivered
  private class EventWaiter<T extends DeviceEvent>
    implements DeviceEventListener<T>
  {
    private final Object lock = new Object();
    /**
     * Set under the lock so an event delivered before await is not missed: await then returns
     * without waiting. A waiter is never reset, so startTransfer and startgetCardNo create a new
     * one for each read.
     */
    private boolean signaled = false;
    private T lastEvent;
    
    private EventWaiter() {}
    
    /**
     * Returns once an event has arrived; if interrupted instead, lastEvent can still be null when
     * the caller reads it.
     */
    void await()
      throws InterruptedException
    {
      synchronized (this.lock)
      {
        if (!(this.signaled)) {
          this.lock.wait();
        }
      }
    }
    
    @Override
    public Handler getUIHandler()
    {
      return null;
    }
    
	@Override
	public void onEvent(T event, Handler handler) {
		// Recorded before signalling so the woken waiter can read the event.
		this.lastEvent = event;
        synchronized (this.lock)
        {
          this.signaled = true;
          this.lock.notify();
        }
		
	} 
  }
  
  /**
   * Routes EMV controller callbacks to the listener fields of the outer instance. A first-pass
   * result is reported by onRequestOnline, the second-pass result by onEmvFinished, and prompts
   * that need user input cancel the transaction.
   */
  private class TransferCallback
    implements TransferListener
  {
    private TransferCallback() {}
    
    @Override
    public void onError(EmvTransController ctrl, Exception e)
    {
      // An error whose message contains "PBOC_CANCEL" reports 3003 and any other reports 8; the
      // message must be non-null.
      if (e.getMessage().contains("PBOC_CANCEL")) {
        BTDeviceControllerImpl.this.thestartPBOCListener.result(null, 3003);
      } else {
        BTDeviceControllerImpl.this.thestartPBOCListener.result(null, 8);
      }
    }
    
    @Override
    public void onRequestOnline(EmvTransController controller, EmvTransInfo transInfo)
      throws Exception
    {
      // Collects the card and terminal data for online authorisation, packs it as TLV in IcData
      // and reports it with track 2, sequence number and expiry as a PBOCResult with status 0.
      byte[] appCryptogram = transInfo.getAppCryptogram();
      byte[] cryptogramInformationData = new byte[1];
      cryptogramInformationData[0] = ((byte)transInfo.getCryptogramInformationData());
      byte[] issuerApplicationData = transInfo.getIssuerApplicationData();
      byte[] unpredictableNumber = transInfo.getUnpredictableNumber();
      byte[] appTransactionCounter = transInfo.getAppTransactionCounter();
      byte[] terminalVerificationResults = transInfo.getTerminalVerificationResults();
      
      String transactionDate = transInfo.getTransactionDate();
      byte[] transactionType = ISOUtils.intToBytes(transInfo.getTransactionType().intValue(), false);
      String amountAuthorisedNumeric = transInfo.getAmountAuthorisedNumeric();
      String transactionCurrencyCode = transInfo.getTransactionCurrencyCode();
      byte[] applicationInterchangeProfile = transInfo.getApplicationInterchangeProfile();
      String terminalCountryCode = transInfo.getTerminalCountryCode();
      String amountOtherNumeric = transInfo.getAmountOtherNumeric();
      byte[] terminalCapabilities = transInfo.getTerminal_capabilities();
      byte[] cvmRslt = transInfo.getCvmRslt();
      String terminalType = transInfo.getTerminalType();
      String interfaceDeviceSerialNumber = transInfo.getInterface_device_serial_number();
      byte[] dedicatedFileName = transInfo.getDedicatedFileName();
      byte[] appVersionNumberTerminal = transInfo.getAppVersionNumberTerminal();
      byte[] transactionSequenceCounter = transInfo.getTransactionSequenceCounter();
      
      TLVPackage tlvPackage = ISOUtils.newTlvPackage();
      tlvPackage.append(40742, appCryptogram);
      
      tlvPackage.append(40743, cryptogramInformationData);
      tlvPackage.append(40720, issuerApplicationData);
      tlvPackage.append(40759, unpredictableNumber);
      tlvPackage.append(40758, appTransactionCounter);
      
      tlvPackage.append(149, terminalVerificationResults);
      tlvPackage.append(154, ISOUtils.padLeft(ISOUtils.hex2byte(transactionDate), 3, (byte)0));
      
      tlvPackage.append(156, transactionType);
      // Numeric strings are hex-decoded and left-padded with zero bytes to fixed widths; for
      // example "1250" becomes 2 bytes and is padded with four zero bytes to 6.
      tlvPackage.append(40706, ISOUtils.padLeft(ISOUtils.hex2byte(amountAuthorisedNumeric), 6, (byte)0));
      tlvPackage.append(24362, ISOUtils.padLeft(ISOUtils.hex2byte(transactionCurrencyCode), 2, (byte)0));
      
      tlvPackage.append(130, applicationInterchangeProfile);
      tlvPackage.append(40730, ISOUtils.padLeft(ISOUtils.hex2byte(terminalCountryCode), 2, (byte)0));
      
      tlvPackage.append(40707, ISOUtils.padLeft(ISOUtils.hex2byte(amountOtherNumeric), 6, (byte)0));
      tlvPackage.append(40755, terminalCapabilities);
      tlvPackage.append(40756, cvmRslt);
      tlvPackage.append(40757, ISOUtils.padLeft(ISOUtils.hex2byte(terminalType), 1, (byte)0));
      // The serial number string is encoded with the platform default charset.
      tlvPackage.append(40734, interfaceDeviceSerialNumber.getBytes());
      tlvPackage.append(132, dedicatedFileName);
      tlvPackage.append(40713, appVersionNumberTerminal);
      tlvPackage.append(40769, transactionSequenceCounter);
      byte[] IcData = tlvPackage.pack();
      
      String cardSequenceNumber = transInfo.getCardSequenceNumber();
      // The track 2 bytes are dumped as hex and every 'D' becomes '=', so "...D2512..." turns into
      // "...=2512..." and matches the form used for swiped tracks.
      String track2 = Dump.getHexDump(transInfo.getTrack_2_eqv_data()).replaceAll(" ", "").replace("D", "=");
      String cardExpirationDate = transInfo.getCardExpirationDate();
      
      BTDeviceControllerImpl.this.pbocResult = new PBOCResult(cardSequenceNumber, track2, cardExpirationDate, IcData);
      BTDeviceControllerImpl.this.thestartPBOCListener.result(BTDeviceControllerImpl.this.pbocResult, 0);
    }
    
    @Override
    public void onRequestPinEntry(EmvTransController controller, EmvTransInfo info)
      throws Exception
    {
      // PIN entry, application selection and confirmation requests each cancel the EMV run instead
      // of prompting.
      controller.cancelEmv();
    }
    
    @Override
    public void onRequestSelectApplication(EmvTransController controller, EmvTransInfo info)
      throws Exception
    {
      controller.cancelEmv();
    }
    
    @Override
    public void onRequestTransferConfirm(EmvTransController controller, EmvTransInfo info)
      throws Exception
    {
      controller.cancelEmv();
    }
    
    @Override
    public void onEmvFinished(boolean success, EmvTransInfo outcome)
      throws Exception
    {
      // A failure goes to the second-pass listener if set, otherwise to the start listener, with
      // 4007, and that listener is cleared so it gets one result. A success with a second-pass
      // listener packs the outcome as TLV with status 0, or reports 4 if no outcome arrived. A
      // success without one reports nothing here.
      BTDeviceControllerImpl.this.eti = outcome;
      BTDeviceControllerImpl.this.secondPBOCisSuccess = success;
      if ((!(success)) && (BTDeviceControllerImpl.this.thesecondPBOCListener != null))
      {
        BTDeviceControllerImpl.this.thesecondPBOCListener.result(null, 4007);
        BTDeviceControllerImpl.this.thesecondPBOCListener = null;
        return;
      }
      if ((!(success)) && (BTDeviceControllerImpl.this.thestartPBOCListener != null))
      {
        BTDeviceControllerImpl.this.thestartPBOCListener.result(null, 4007);
        BTDeviceControllerImpl.this.thestartPBOCListener = null;
        return;
      }
      if (BTDeviceControllerImpl.this.thesecondPBOCListener != null) {
        if (BTDeviceControllerImpl.this.eti != null)
        {
          byte[] tag9f26 = BTDeviceControllerImpl.this.eti.getAppCryptogram();
          byte[] tag95 = BTDeviceControllerImpl.this.eti.getTerminalVerificationResults();
          byte[] tag84 = BTDeviceControllerImpl.this.eti.getAid_card();
          // The card sequence number is hex-decoded and left-padded with a zero byte to 2 bytes.
          byte[] tag5f34 = ISOUtils.padLeft(ISOUtils.hex2byte(BTDeviceControllerImpl.this.eti.getCardSequenceNumber()), 2, (byte)0);
          byte[] tag9b = BTDeviceControllerImpl.this.eti.getTransaction_status_information();
          byte[] tag9f36 = BTDeviceControllerImpl.this.eti.getAppTransactionCounter();
          byte[] tag82 = BTDeviceControllerImpl.this.eti.getApplicationInterchangeProfile();
          byte[] tag9f37 = BTDeviceControllerImpl.this.eti.getUnpredictableNumber();
          byte[] tag50 = BTDeviceControllerImpl.this.eti.getApplication_label().getBytes();
          
          TLVPackage tlvPackage = ISOUtils.newTlvPackage();
          tlvPackage.append(40742, tag9f26);
          tlvPackage.append(149, tag95);
          tlvPackage.append(79, tag84);
          tlvPackage.append(24372, tag5f34);
          
          tlvPackage.append(155, tag9b);
          tlvPackage.append(40758, tag9f36);
          
          tlvPackage.append(130, tag82);
          tlvPackage.append(40759, tag9f37);
          tlvPackage.append(80, tag50);
          
          byte[] data9f8103 = tlvPackage.pack();
          BTDeviceControllerImpl.this.thesecondPBOCListener.result(data9f8103, 0);
        }
        else
        {
          BTDeviceControllerImpl.this.thesecondPBOCListener.result(new byte[] { 0 }, 4);
        }
        BTDeviceControllerImpl.this.thesecondPBOCListener = null;
      }
    }
    
    @Override
    public void onFallback(EmvTransInfo info)
      throws Exception
    {
      System.out.println("======onFallback=======");
      // Fallback is reported as status 3 to the start listener.
      BTDeviceControllerImpl.this.thestartPBOCListener.result(null, 3);
    }
    
    @Override
    public void onSwipMagneticCard(SwipResult swipResult, int firstCode, int secondCode, int thirdCode, String message)
    {
      System.out.println("======onSwipMagneticCard=======");
    }
    
    @Override
    public void onOpenCardreaderCanceled()
    {
      // Only logs; startTransfer has already notified the listeners before calling this.
      System.out.println("======onOpenCardreaderCanceled=======");
    }
  }
  
  /**
   * For each found-device broadcast, skips addresses already in discoveredDevices and reports the
   * device with status 0, using the address as its name when the name is null.
   */
  private BroadcastReceiver discoveryReciever = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      if ("android.bluetooth.device.action.FOUND".equals(intent.getAction()))
      {
        BluetoothDevice bluetoothDevice = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
        if (BTDeviceControllerImpl.this.ifAddressExist(bluetoothDevice.getAddress())) {
          return;
        }
        DeviceInfo deviceInfo = new DeviceInfo(bluetoothDevice.getName() == null ? bluetoothDevice.getAddress() : bluetoothDevice.getName(), bluetoothDevice.getAddress());
        
        BTDeviceControllerImpl.this.deviceSerchListener.discoverOneDevice(deviceInfo, 0);
      }
    }
  };
  
  /**
   * Linear scan comparing addresses by string equality.
   */
  private boolean ifAddressExist(String address)
  {
    for (DeviceInfo device : this.discoveredDevices) {
      if (address.equals(device.address)) {
        return true;
      }
    }
    return false;
  }

}
