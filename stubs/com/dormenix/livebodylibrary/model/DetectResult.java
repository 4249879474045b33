// Stand-in for the DormeNix live-body SDK's DetectResult: the faces the engine found in a frame,
// each {x, y, width, height} in the upright frame.
package com.dormenix.livebodylibrary.model;

import java.util.List;

public class DetectResult {
    private final List<int[]> faces;

    public DetectResult(List<int[]> faces) {
        this.faces = faces;
    }

    public boolean hasFace() {
        return !faces.isEmpty();
    }

    public int getFaceCount() {
        return faces.size();
    }

    /** The first face; call only when hasFace(). */
    public int[] getFace() {
        return faces.get(0);
    }
}
