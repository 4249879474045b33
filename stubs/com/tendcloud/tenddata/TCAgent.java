// Stand-in for the TalkingData analytics SDK's TCAgent: the analytics server can't be had, so
// events are recorded nowhere.
package com.tendcloud.tenddata;

import android.content.Context;

public class TCAgent {
    public static void onEvent(Context context, String eventId, String label) {
    }
}
