// Stand-in for the AChartEngine library (org.achartengine), which no registry serves: only the
// members this app calls, written from its callers.
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

/**
 * How one series is drawn: line colour and width, and the marker at each point (none if null).
 */
public class XYSeriesRenderer {
    private int mColor = Color.BLUE;
    private float mLineWidth = 1;
    private PointStyle mPointStyle;

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setPointStyle(PointStyle pointStyle) {
        mPointStyle = pointStyle;
    }

    public PointStyle getPointStyle() {
        return mPointStyle;
    }
}
