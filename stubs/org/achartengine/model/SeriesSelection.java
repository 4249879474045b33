// Stand-in for achartengine's SeriesSelection: the point of a series that a touch selected.
package org.achartengine.model;

public class SeriesSelection {
    private final double xValue;
    private final double value;

    /**
     * The series and point indexes are dropped here, while achartengine keeps them for
     * getSeriesIndex and getPointIndex.
     */
    public SeriesSelection(int seriesIndex, int pointIndex, double xValue, double value) {
        this.xValue = xValue;
        this.value = value;
    }

    public double getXValue() {
        return xValue;
    }

    public double getValue() {
        return value;
    }
}
