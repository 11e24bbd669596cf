// Stand-in for the AChartEngine library (org.achartengine), which no registry serves: only the
// members this app calls, written from its callers.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * A line chart on a transparent background: grid, axes and titles, then each series of the
 * dataset as a line through its points in order, scaled to the renderer's axis ranges. Call
 * invalidate() after changing the dataset.
 */
public class GraphicalView extends View {
    private static final int GRID_LINES = 4;
    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        mDataset = dataset;
        mRenderer = renderer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) return;
        float density = getResources().getDisplayMetrics().density;

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(density);
        mPaint.setColor(mRenderer.getGridColor());
        for (int i = 1; i < GRID_LINES; i++) {
            float y = h * i / (float) GRID_LINES;
            canvas.drawLine(0, y, w, y, mPaint);
        }
        mPaint.setColor(mRenderer.getAxesColor());
        canvas.drawLine(0, 0, 0, h, mPaint);
        canvas.drawLine(0, h - 1, w, h - 1, mPaint);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mRenderer.getLabelsColor());
        mPaint.setTextSize(10 * density);
        mPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(mRenderer.getXTitle(), w / 2f, h - 2 * density, mPaint);
        canvas.save();
        canvas.rotate(-90, 10 * density, h / 2f);
        canvas.drawText(mRenderer.getYTitle(), 10 * density, h / 2f, mPaint);
        canvas.restore();

        double xMin = mRenderer.getXAxisMin();
        double xSpan = mRenderer.getXAxisMax() - xMin;
        double yMin = mRenderer.getYAxisMin();
        double ySpan = mRenderer.getYAxisMax() - yMin;
        if (xSpan <= 0 || ySpan <= 0 || mRenderer.getSeriesRendererCount() == 0) return;
        for (int s = 0; s < mDataset.getSeriesCount(); s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            // When the dataset has more series than the renderer has series renderers, this stub
            // reuses the renderers in turn. The library's ChartFactory.getLineChartView instead
            // throws IllegalArgumentException when the two counts differ.
            XYSeriesRenderer seriesRenderer = mRenderer.getSeriesRendererAt(s % mRenderer.getSeriesRendererCount());
            mPaint.setColor(seriesRenderer.getColor());
            Path path = new Path();
            for (int i = 0; i < series.getItemCount(); i++) {
                float x = (float) ((series.getX(i) - xMin) / xSpan * w);
                float y = (float) (h - (series.getY(i) - yMin) / ySpan * h);
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
                if (seriesRenderer.getPointStyle() == PointStyle.CIRCLE) {
                    mPaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(x, y, seriesRenderer.getLineWidth(), mPaint);
                }
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(seriesRenderer.getLineWidth());
            canvas.drawPath(path, mPaint);
        }
    }
}
