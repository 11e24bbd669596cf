// Stand-in for the AChartEngine library (org.achartengine), which no registry serves: only the
// members this app calls, written from its callers.
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

    /**
     * A view that draws every series of the dataset as a line, with the renderer's settings.
     */
    public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        return new GraphicalView(context, dataset, renderer);
    }
}
