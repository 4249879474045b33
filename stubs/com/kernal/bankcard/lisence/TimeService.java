// Stand-in for the OCR SDK's TimeService (keeps the licence clock): with no licence there is no
// licence time to keep, so the service does nothing.
package com.kernal.bankcard.lisence;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class TimeService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
