// Stand-in for achartengine's PointStyle: the marker drawn at each point of a series.
package org.achartengine.chart;

public enum PointStyle {
    /**
     * This has only CIRCLE, while achartengine also has X, TRIANGLE, SQUARE, DIAMOND and POINT.
     */
    CIRCLE
}
