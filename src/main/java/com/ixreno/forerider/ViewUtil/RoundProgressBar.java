/*
 * Draws a progress ring sized from the smaller side of the view: a light-grey full circle, a blue
 * arc over it starting at the top, and the percent text centred on both axes. setProgress stores
 * the value and invalidates, so each change reaches the screen through the next onDraw.
 */
package com.ixreno.forerider.ViewUtil;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top with the progress (0 to 100), with the percent in its
 * centre.
 */
public class RoundProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress = 0;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12;
        // The radius leaves one stroke width inside the bounds, so the half-stroke outside the
        // ring stays clear of the edge: a 120-pixel view gives stroke 10, radius 50 and an outer
        // edge at 55.
        float radius = size / 2 - stroke;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawCircle(cx, cy, radius, paint);

        paint.setColor(Color.rgb(0x2b, 0x9c, 0xe8));
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // Start angle -90 is the top, and the sweep is a share of 360 degrees: progress 25 sweeps
        // 90 degrees, a quarter ring clockwise.
        canvas.drawArc(oval, -90, 360f * progress / 100, false, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(size / 5);
        String text = progress + "%";
        // ascent is negative, so subtracting half of descent plus ascent lowers the baseline until
        // the glyphs' vertical middle sits on cy.
        canvas.drawText(text, cx - paint.measureText(text) / 2, cy - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
