/*
 * Wraps the device NFC adapter for one activity and reads bank cards from tags the adapter
 * delivers. The constructor looks up the adapter and offers to open the wireless settings when NFC
 * is off. It sets status to 1 only when NFC is on; otherwise status keeps its default of 0 until
 * updateStatus recomputes it as -1 (no adapter), 0 (off) or 1 (on). The host activity must call
 * onResume and onPause from its own lifecycle, so that foreground dispatch sends tag intents back
 * to it and the pre-API-14 push message is toggled. procBankNFCIntent then connects over IsoDep
 * and gives the card data or an error text to the listener, but only while status is 1.
 */
package com.rennemex.merchantedition.kdbib.mobile.nfc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcF;
import android.os.Build;
import android.util.Log;

import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;

import java.io.IOException;

@SuppressLint("NewApi")
public final class NfcManager
{
    private final Activity activity;

    private NfcAdapter nfcAdapter;

    private PendingIntent pendingIntent;

    private int status;

    /**
     * Under foreground dispatch a tag matches when it has all the technologies of any one inner
     * array, so any one of these five alone is enough.
     */
    private static String[][] TECHLISTS;

    private static IntentFilter[] TAGFILTERS;

    static
    {
        try
        {
            TECHLISTS = new String[][]
                    {
                            { IsoDep.class.getName() },
                            { NfcF.class.getName() },
                            { Ndef.class.getName() },
                            { MifareClassic.class.getName() },
                            { NfcA.class.getName() } };

            IntentFilter intentFilter0 = new IntentFilter(
                    NfcAdapter.ACTION_NDEF_DISCOVERED, "*/*");

            IntentFilter intentFilter1 = new IntentFilter(
                    NfcAdapter.ACTION_TECH_DISCOVERED);

            IntentFilter intentFilter2 = new IntentFilter(
                    NfcAdapter.ACTION_TAG_DISCOVERED);

            TAGFILTERS = new IntentFilter[]
                    {
                            new IntentFilter(
                                    NfcAdapter.ACTION_TECH_DISCOVERED, "*/*"),
                            intentFilter0, intentFilter2 };
        }
        catch (Exception exception)
        {
            throw new RuntimeException("fail", exception);
        }
    }
    public NfcManager(Activity activity)
    {
        this.activity = activity;

        // Below API 10 nothing more is set up: adapter and pending intent stay null, and every
        // later call skips the adapter.
        if (Build.VERSION.SDK_INT < 10)
            return;
        try
        {
            this.nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        }
        catch (Exception exception)
        {
            this.nfcAdapter = null;
            exception.printStackTrace();

        }
        if (this.nfcAdapter == null)
        {
            MeTools.showToast(activity, "手机不支持NFC功能");
            return;
        } else {
            System.out.println("***********************************我不空");
        }

        // The pending intent reopens this same activity class with SINGLE_TOP, so a running
        // instance receives the tag intent instead of a new one starting.
        this.pendingIntent = PendingIntent.getActivity(activity, 0,
                new Intent(activity, activity.getClass())
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        // When NFC is off, the push message is not set and status stays 0 until updateStatus sees
        // the change.
        if (!this.nfcAdapter.isEnabled())
        {
            Log.d(getClass().getName(), "手机NFC功能没有打开！");
            enableDialog(activity);
        }
        else
        {
            setupBeam(true);
            this.status = getStatus();
        }
    }

    /**
     * "是" opens the system wireless settings and "否" only closes the dialog; status is not
     * refreshed by either button.
     */
    private void enableDialog(final Context context)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle("提醒");
        dialog.setMessage("手机NFC开关未打开，是否现在去打开？");
        dialog.setNeutralButton("否",new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton("是",new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                context.startActivity(intent);
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }

    /**
     * Mirrors onResume: the legacy push is turned off, and dispatch is released while the activity
     * is paused; errors are printed, not thrown.
     */
    public void onPause()
    {
        try
        {
            setupOldFashionBeam(false);

            if (this.nfcAdapter != null)
            {
                this.nfcAdapter.disableForegroundDispatch(this.activity);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void onResume()
    {
        try
        {
            setupOldFashionBeam(true);
            if (this.nfcAdapter != null)
            {
                this.nfcAdapter.enableForegroundDispatch(this.activity,
                        this.pendingIntent, TAGFILTERS, TECHLISTS);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the recomputed status differs; for example, NFC turned on in settings
     * moves status from 0 to 1 and returns true.
     */
    public boolean updateStatus()
    {
        int newStatus = getStatus();
        if (newStatus != this.status)
        {
            this.status = newStatus;
            return true;
        }

        return false;
    }

    private int getStatus()
    {
        if (this.nfcAdapter == null)
        {
            return -1;
        }

        if (this.nfcAdapter.isEnabled())
        {
            return 1;
        }

        return 0;
    }

    /**
     * API 14 and later register the push message once through setNdefPushMessage; a false argument
     * does nothing.
     */
    @SuppressLint("NewApi")
    private void setupBeam(boolean enable)
    {
        int androidVer = Build.VERSION.SDK_INT;
        if ((this.nfcAdapter == null) || ( androidVer < 14) )
        {
            return;
        }

        if (enable)
        { // API 14才有的功能
            this.nfcAdapter
                    .setNdefPushMessage(createNdefMessage(), this.activity);
        }
    }

    /**
     * Covers only API 10 to 13, where the push message has to be enabled and disabled with the
     * activity's foreground state.
     */
    @SuppressLint("NewApi")
    private void setupOldFashionBeam(boolean enable)
    {
        int androidVersion = Build.VERSION.SDK_INT;
        if ((this.nfcAdapter == null) || ( androidVersion < 10)
                || ( androidVersion >= 14))
        {
            return;
        }

        if (enable)
        {
            this.nfcAdapter.enableForegroundNdefPush(this.activity,
                    createNdefMessage());
        }
        else
        {
            this.nfcAdapter.disableForegroundNdefPush(this.activity);
        }
    }

    /**
     * Builds one record with TNF 1 (well-known) and type RTD_URI. The payload's first byte is
     * overwritten with the value 3, so the first character of the string is not sent as text.
     */
    @SuppressWarnings("deprecation")
    NdefMessage createNdefMessage()
    {
        byte[] bytarr = "3play.google.com/store/apps/details?id=com.sinpo.xnfc"
                .getBytes();
        bytarr[0] = 3;
        NdefRecord localNdefRecord = new NdefRecord((short) 1,
                NdefRecord.RTD_URI, null, bytarr);
        return new NdefMessage(new NdefRecord[] { localNdefRecord });
    }

    /**
     * 专门处理银行卡NFC
     */

    public void procBankNFCIntent(Intent intent, HandByDataListerner listerner)
            throws IOException
    {
        // Uses the stored status rather than checking the adapter, so updateStatus must run first
        // if NFC may have been switched on since construction.
        if (this.status == 1)
        {
            Tag tag = intent
                    .getParcelableExtra(NfcAdapter.EXTRA_TAG);

            try
            {
                IsoDep isoDep = IsoDep.get(tag);
                System.out.println("开始连接");
                // Each exchange with the card waits up to 2000 ms.
                isoDep.setTimeout(2000);
                isoDep.connect();
                if (listerner != null)
                {
                    BankCard.BankCardInfo info = BankCard
                            .readBankCardInfo(isoDep, listerner);
                    if (info == null || info.id == null)
                    {
                        Log.e("bankCardInfo:", "获取失败");
                    }
                    else
                    {
                        Log.e("bankCardInfo:", info.id);
                        Log.e("bankCardInfo:", info.desc);
                        Log.e("bankCardInfo:", info.name);
                    }
                    // The listener is called even when info or its id is null, so it must handle a
                    // missing result itself.
                    listerner.onReciveBankDataOffline(info);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                if (listerner != null)
                {
                    listerner.onError("不是银行NFC卡");
                }
            }

        }
        else
        {
            if (listerner != null)
            {
                listerner.onError("NFC不可用");
            }
        }
    }
}
