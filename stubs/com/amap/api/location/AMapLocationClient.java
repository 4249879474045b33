// Stand-in for the AMap location SDK's AMapLocationClient. The positioning engine is a device: the
// client reports the fix that a run or test sets with setSimulatedFix (none set: error code 12, no
// fix), through the listener on the main thread; once per start in once mode, else every interval.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    private static AMapLocation simulatedFix;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            AMapLocation fix = simulatedFix;
            if (fix == null) {
                fix = new AMapLocation(AMapLocation.ERROR_CODE_FAILURE_LOCATION, 0, 0, null, null);
            } else if (!option.needAddress) {
                fix = new AMapLocation(0, fix.getLatitude(), fix.getLongitude(), null, null);
            }
            if (option.onceLocation) {
                started = false;
            } else {
                handler.postDelayed(this, option.interval);
            }
            if (listener != null) {
                listener.onLocationChanged(fix);
            }
        }
    };

    /**
     * The context is ignored in this stub, while the SDK's client uses it to reach the device's
     * location services.
     */
    public AMapLocationClient(Context context) {
    }

    /** Sets the fix the device reports (null: no fix). */
    public static void setSimulatedFix(Double latitude, Double longitude, String city, String address) {
        simulatedFix = latitude == null || longitude == null ? null
                : new AMapLocation(0, latitude, longitude, city, address);
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        if (!started) {
            started = true;
            handler.post(report);
        }
    }

    public void stopLocation() {
        started = false;
        handler.removeCallbacks(report);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }
}
