// Stand-in for the AChartEngine library (org.achartengine), which no registry serves: only the
// members this app calls, written from its callers.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The series a chart draws; series i is drawn with series renderer i.
 */
public class XYMultipleSeriesDataset {
    private final List<XYSeries> mSeries = new ArrayList<XYSeries>();

    public synchronized void addSeries(XYSeries series) {
        mSeries.add(series);
    }

    public synchronized void removeSeries(XYSeries series) {
        mSeries.remove(series);
    }

    public synchronized XYSeries getSeriesAt(int index) {
        return mSeries.get(index);
    }

    public synchronized int getSeriesCount() {
        return mSeries.size();
    }
}
