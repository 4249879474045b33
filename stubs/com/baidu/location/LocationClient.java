// Stand-in for the Baidu location SDK's LocationClient. The positioning engine is a device: the
// client reports the fix that a run or test sets with setSimulatedFix (none set: a no-fix report,
// type 62, at 0/0), through the registered listeners on the main thread, as the SDK does.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private static BDLocation simulatedFix;

    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            BDLocation fix = currentFix();
            for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
                l.onReceiveLocation(fix);
            }
            if (option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    /**
     * The context is ignored in this stub; the SDK's client uses it to reach its location service.
     */
    public LocationClient(Context context) {
    }

    /** Sets the fix the device reports (null: no fix). */
    public static void setSimulatedFix(Double latitude, Double longitude, String city, String address) {
        simulatedFix = latitude == null || longitude == null ? null
                : new BDLocation(BDLocation.TypeGpsLocation, latitude, longitude, city, address);
    }

    private BDLocation currentFix() {
        BDLocation fix = simulatedFix;
        if (fix == null) {
            return new BDLocation(BDLocation.TypeNone, 0, 0, null, null);
        }
        if (!option.needAddress) {
            return new BDLocation(fix.getLocType(), fix.getLatitude(), fix.getLongitude(), null, null);
        }
        return fix;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (!started) {
            started = true;
            handler.post(report);
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(report);
    }

    public boolean isStarted() {
        return started;
    }
}
