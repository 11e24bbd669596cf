// Stand-in for the AChartEngine library (org.achartengine), which no registry serves: only the
// members this app calls, written from its callers.
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * How a whole chart is drawn: the renderer of each series, axis titles, axis ranges and the
 * colours of axes, labels and grid.
 */
public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> mRenderers = new ArrayList<XYSeriesRenderer>();
    private String mXTitle = "";
    private String mYTitle = "";
    private double mXMin = 0, mXMax = 100, mYMin = 0, mYMax = 100;
    private int mAxesColor = Color.LTGRAY;
    private int mLabelsColor = Color.LTGRAY;
    private int mGridColor = Color.TRANSPARENT;

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        mRenderers.add(renderer);
    }

    public int getSeriesRendererCount() {
        return mRenderers.size();
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return mRenderers.get(index);
    }

    public void setXTitle(String title) {
        mXTitle = title;
    }

    public String getXTitle() {
        return mXTitle;
    }

    public void setYTitle(String title) {
        mYTitle = title;
    }

    public String getYTitle() {
        return mYTitle;
    }

    public void setXAxisMin(double min) {
        mXMin = min;
    }

    public double getXAxisMin() {
        return mXMin;
    }

    public void setXAxisMax(double max) {
        mXMax = max;
    }

    public double getXAxisMax() {
        return mXMax;
    }

    public void setYAxisMin(double min) {
        mYMin = min;
    }

    public double getYAxisMin() {
        return mYMin;
    }

    public void setYAxisMax(double max) {
        mYMax = max;
    }

    public double getYAxisMax() {
        return mYMax;
    }

    public void setAxesColor(int color) {
        mAxesColor = color;
    }

    public int getAxesColor() {
        return mAxesColor;
    }

    public void setLabelsColor(int color) {
        mLabelsColor = color;
    }

    public int getLabelsColor() {
        return mLabelsColor;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    public int getGridColor() {
        return mGridColor;
    }
}
