// Stand-in for achartengine's XYSeriesRenderer: how one series is drawn (colour, line, points).
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
    int color = 0xff0000ff;
    float lineWidth = 1;
    boolean fillPoints;
    PointStyle pointStyle;

    public void setColor(int color) {
        this.color = color;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setFillPoints(boolean fillPoints) {
        this.fillPoints = fillPoints;
    }

    public void setPointStyle(PointStyle pointStyle) {
        this.pointStyle = pointStyle;
    }

    public void setDisplayBoundingPoints(boolean display) {
    }

    /**
     * This does nothing here, while achartengine draws a highlighted series more prominently.
     */
    public void setHighlighted(boolean highlighted) {
    }

    public int getColor() {
        return color;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public boolean isFillPoints() {
        return fillPoints;
    }

    public PointStyle getPointStyle() {
        return pointStyle;
    }
}
