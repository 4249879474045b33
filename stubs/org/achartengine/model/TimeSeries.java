// Stand-in for achartengine's TimeSeries: a titled list of (date, value) points, x kept as epoch
// milliseconds.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimeSeries {
    private final List<double[]> points = new ArrayList<double[]>();

    /**
     * The title is dropped here, while achartengine's TimeSeries keeps it for getTitle.
     */
    public TimeSeries(String title) {
    }

    public synchronized void add(Date x, double y) {
        points.add(new double[] {x.getTime(), y});
    }

    public synchronized void clear() {
        points.clear();
    }

    public synchronized int getItemCount() {
        return points.size();
    }

    public synchronized double getX(int index) {
        return points.get(index)[0];
    }

    public synchronized double getY(int index) {
        return points.get(index)[1];
    }
}
