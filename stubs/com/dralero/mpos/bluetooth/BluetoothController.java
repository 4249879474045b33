// Stand-in for the reader vendor's com.dralero.mpos.bluetooth.BluetoothController: Bluetooth search
// and connection of the reader. It finds the one simulated reader of BluetoothIO and links
// BluetoothIO to it; states are reported as the controllers read them (0 none, 2 connecting,
// 3 connected, 4 disconnected), on the main looper.
package com.dralero.mpos.bluetooth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BluetoothController {

    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_DISCONNECT = 4;

    public interface BluetoothStateListener {
        void onStateChange(int state);
    }

    public interface BluetoothSearchListener {
        void onSearchDevice(MposDevice device);

        void onStopSearch();
    }

    private static BluetoothController instance;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothSearchListener searching;

    public static synchronized BluetoothController getInstance() {
        if (instance == null) {
            instance = new BluetoothController();
        }
        return instance;
    }

    /** Reports the simulated reader, if it is switched on, then the end of the search. */
    public void discovery(Context context, int timeout, final BluetoothSearchListener listener) {
        searching = listener;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (searching != listener) {
                    return;
                }
                if (BluetoothIO.deviceOn) {
                    listener.onSearchDevice(new MposDevice(BluetoothIO.deviceName, BluetoothIO.deviceAddress));
                }
                searching = null;
                listener.onStopSearch();
            }
        });
    }

    public void stopDiscovery() {
        searching = null;
    }

    /** Connects when the address is the simulated reader's and it is switched on, else reports 0. */
    public void connect(String address, final BluetoothStateListener listener) {
        final boolean found = BluetoothIO.deviceOn && BluetoothIO.deviceAddress.equalsIgnoreCase(String.valueOf(address));
        BluetoothIO.getInstance().setListener(listener);
        BluetoothIO.getInstance().setState(found ? STATE_CONNECTED : STATE_NONE);
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onStateChange(found ? STATE_CONNECTED : STATE_NONE);
            }
        });
    }

    public int getState() {
        return BluetoothIO.getInstance().getState();
    }

    public void stop() {
        BluetoothIO.getInstance().close();
    }

    public void closeBluetooth() {
        BluetoothIO.getInstance().close();
    }
}
