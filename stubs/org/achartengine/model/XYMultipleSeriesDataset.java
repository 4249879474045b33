// Stand-in for achartengine's XYMultipleSeriesDataset: the series a chart shows.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
    private final List<TimeSeries> series = new ArrayList<TimeSeries>();

    public synchronized void addSeries(TimeSeries s) {
        series.add(s);
    }

    public synchronized TimeSeries getSeriesAt(int index) {
        return series.get(index);
    }

    public synchronized int getSeriesCount() {
        return series.size();
    }
}
