// Stand-in for the AChartEngine library (org.achartengine), which no registry serves: only the
// members this app calls, written from its callers.
package org.achartengine.chart;

/**
 * The marker drawn at each point of a line.
 */
public enum PointStyle {
    CIRCLE
}
