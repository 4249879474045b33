// Stand-in for the DormeNix live-body SDK's PreviewSizeComparator: orders preview sizes by area,
// smallest first.
package com.dormenix.livebodylibrary.util;

import android.hardware.Camera;

import java.util.Comparator;

public class PreviewSizeComparator implements Comparator<Camera.Size> {
    @Override
    public int compare(Camera.Size a, Camera.Size b) {
        return Long.compare((long) a.width * a.height, (long) b.width * b.height);
    }
}
