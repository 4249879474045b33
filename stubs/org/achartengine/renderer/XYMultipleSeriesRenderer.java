// Stand-in for achartengine's XYMultipleSeriesRenderer: the chart-wide drawing settings that the
// GraphicalView stand-in uses (background, axes, grid, margins, y maximum, points, selection);
// label, pan and zoom settings are taken and not used.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {
    final List<XYSeriesRenderer> seriesRenderers = new ArrayList<XYSeriesRenderer>();
    boolean applyBackgroundColor;
    int backgroundColor = Color.BLACK;
    int axesColor = Color.LTGRAY;
    int gridColor = Color.DKGRAY;
    boolean showGrid;
    int[] margins = {20, 30, 10, 20};
    double yAxisMax = Double.NaN;
    float pointSize = 3;
    boolean clickEnabled;
    int selectableBuffer = 15;

    public void addSeriesRenderer(XYSeriesRenderer r) {
        seriesRenderers.add(r);
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return seriesRenderers.get(index);
    }

    public int getSeriesRendererCount() {
        return seriesRenderers.size();
    }

    public void setApplyBackgroundColor(boolean apply) {
        applyBackgroundColor = apply;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setAxesColor(int color) {
        axesColor = color;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    /**
     * This does nothing here, while achartengine fills the margins around the plot with this
     * colour.
     */
    public void setMarginsColor(int color) {
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    /** Top, left, bottom, right, in pixels. */
    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public void setYAxisMax(double max) {
        yAxisMax = max;
    }

    public void setPointSize(float size) {
        pointSize = size;
    }

    public void setClickEnabled(boolean enabled) {
        clickEnabled = enabled;
    }

    public void setSelectableBuffer(int buffer) {
        selectableBuffer = buffer;
    }

    public void setPanEnabled(boolean x, boolean y) {
    }

    public void setPanLimits(double[] limits) {
    }

    public void setZoomEnabled(boolean x, boolean y) {
    }

    public void setZoomButtonsVisible(boolean visible) {
    }

    public void setShowLegend(boolean show) {
    }

    public void setXLabels(int count) {
    }

    public void setYLabels(int count) {
    }

    public void setXLabelsAlign(Paint.Align align) {
    }

    public void setYLabelsAlign(Paint.Align align) {
    }

    public void setXLabelsColor(int color) {
    }

    public void setYLabelsColor(int scale, int color) {
    }

    public void setAxisTitleTextSize(float size) {
    }

    public void setLabelsTextSize(float size) {
    }

    public boolean isApplyBackgroundColor() {
        return applyBackgroundColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getAxesColor() {
        return axesColor;
    }

    public int getGridColor() {
        return gridColor;
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    public int[] getMargins() {
        return margins;
    }

    public double getYAxisMax() {
        return yAxisMax;
    }

    public float getPointSize() {
        return pointSize;
    }

    public boolean isClickEnabled() {
        return clickEnabled;
    }

    public int getSelectableBuffer() {
        return selectableBuffer;
    }
}
