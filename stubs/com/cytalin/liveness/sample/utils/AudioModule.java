// Stand-in for the liveness sample's AudioModule: plays a hint sound from res/raw by name (nothing
// when the app has no such sound) and releases the player.
package com.cytalin.liveness.sample.utils;

import android.content.Context;
import android.media.MediaPlayer;

public class AudioModule {
    private MediaPlayer player;

    public void playAudio(Context context, String rawName) {
        int id = context.getResources().getIdentifier(rawName, "raw", context.getPackageName());
        if (id == 0) {
            return;
        }
        release();
        player = MediaPlayer.create(context, id);
        if (player != null) {
            player.start();
        }
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
