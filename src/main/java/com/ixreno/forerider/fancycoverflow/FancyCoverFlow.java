/*
 * Extends Gallery with per-child static transformations: for each child,
 * getChildStaticTransformation measures how far the child's centre lies from the gallery's centre
 * and turns that into an alpha, a turn about the vertical axis, a scale and, for wrapped items, a
 * saturation. ItemWrapper, which the adapter base class creates, holds each item, grows its
 * measured height to make room for the reflection, and draws the item through a desaturating
 * layer, then a mirrored, faded copy below it. The setters only store values; the reflection
 * setters also request a layout because they change the wrapper's height.
 */
package com.ixreno.forerider.fancycoverflow;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * A Gallery whose items away from the selected one are drawn smaller, turned about the vertical
 * axis, dimmed and desaturated, each with a reflection below it. The effects grow with the item's
 * distance from the centre, up to one item width.
 */
public class FancyCoverFlow extends Gallery {

    /**
     * The alpha an item has one width or more from the centre; each effect moves linearly from its
     * full value at the centre to its unselected value at that distance.
     */
    private float unselectedAlpha = 0.3f;
    private float unselectedSaturation = 0f;
    private float unselectedScale = 0.75f;
    /**
     * Degrees at full distance; the sign follows the side, so items left and right of the centre
     * turn opposite ways.
     */
    private int maxRotation = 75;
    // 0 scales items down towards their top, 1 towards their bottom
    private float scaleDownGravity = 0.5f;
    private boolean reflectionEnabled = false;
    private float reflectionRatio = 0.4f;
    private int reflectionGap = 20;

    private final Camera camera = new Camera();

    public FancyCoverFlow(Context context) {
        super(context);
        // Without this the Gallery never calls getChildStaticTransformation.
        setStaticTransformationsEnabled(true);
    }

    public FancyCoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStaticTransformationsEnabled(true);
    }

    @Override
    public void setUnselectedAlpha(float unselectedAlpha) {
        super.setUnselectedAlpha(unselectedAlpha);
        // Passed on to the Gallery and also kept here for the alpha computed in
        // getChildStaticTransformation.
        this.unselectedAlpha = unselectedAlpha;
    }

    public void setUnselectedSaturation(float unselectedSaturation) {
        this.unselectedSaturation = unselectedSaturation;
    }

    public void setUnselectedScale(float unselectedScale) {
        this.unselectedScale = unselectedScale;
    }

    public void setMaxRotation(int maxRotation) {
        this.maxRotation = maxRotation;
    }

    public void setScaleDownGravity(float scaleDownGravity) {
        this.scaleDownGravity = scaleDownGravity;
    }

    public void setReflectionEnabled(boolean reflectionEnabled) {
        this.reflectionEnabled = reflectionEnabled;
        // Reflection settings change the wrapper's measured height, so the children must be
        // measured again.
        requestLayout();
    }

    public void setReflectionRatio(float reflectionRatio) {
        this.reflectionRatio = reflectionRatio;
        requestLayout();
    }

    public void setReflectionGap(int reflectionGap) {
        this.reflectionGap = reflectionGap;
        requestLayout();
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        int width = child.getWidth();
        int height = child.getHeight();
        // A child not yet laid out has width 0; returning false leaves it untransformed and avoids
        // dividing by zero below.
        if (width == 0) {
            return false;
        }
        // -1 for an item one width or more to the left of the centre, 0 centred, 1 to the right
        float childCenter = child.getLeft() + width / 2f;
        float center = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        // Example: a 600-wide gallery without padding has its centre at 300; a 200-wide child at
        // left 350 has its centre at 450 and amount 0.75. With the defaults it gets alpha 1 - 0.7
        // * 0.75 = 0.475, a turn of 56.25 degrees and scale 0.8125.
        float amount = Math.max(-1f, Math.min(1f, (childCenter - center) / width));
        float distance = Math.abs(amount);

        // The same Transformation object may hold another child's values, so it is cleared first.
        t.clear();
        t.setTransformationType(Transformation.TYPE_BOTH);
        t.setAlpha(1f - (1f - unselectedAlpha) * distance);
        if (child instanceof ItemWrapper) {
            ((ItemWrapper) child).setSaturation(1f - (1f - unselectedSaturation) * distance);
        }

        Matrix matrix = t.getMatrix();
        // save and restore keep this child's rotation out of the shared camera for the next child.
        camera.save();
        camera.rotateY(maxRotation * amount);
        camera.getMatrix(matrix);
        camera.restore();
        // The camera turns about the origin; translating by half the size before and after moves
        // the axis to the child's centre.
        matrix.preTranslate(-width / 2f, -height / 2f);
        matrix.postTranslate(width / 2f, height / 2f);
        float scale = 1f - (1f - unselectedScale) * distance;
        // The pivot's x is the middle; its y is height times scaleDownGravity, so 0.5 keeps the
        // vertical middle fixed.
        matrix.postScale(scale, scale, width / 2f, height * scaleDownGravity);
        return true;
    }

    /**
     * Holds one item of the adapter and draws it, desaturated by the flow, with its reflection.
     */
    static class ItemWrapper extends ViewGroup {
        private final FancyCoverFlow flow;
        private final Paint saturationPaint = new Paint();
        private final Paint fadePaint = new Paint();
        private final ColorMatrix colorMatrix = new ColorMatrix();
        private float saturation = 1f;

        ItemWrapper(FancyCoverFlow flow) {
            super(flow.getContext());
            this.flow = flow;
            // DST_IN keeps the reflection only as far as the gradient drawn over it is opaque.
            fadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        }

        View getItem() {
            return getChildAt(0);
        }

        void setItem(View item) {
            removeAllViews();
            addView(item);
        }

        void setSaturation(float saturation) {
            // An unchanged value skips rebuilding the filter and redrawing.
            if (saturation != this.saturation) {
                this.saturation = saturation;
                colorMatrix.setSaturation(saturation);
                saturationPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
                invalidate();
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            View item = getItem();
            measureChild(item, widthMeasureSpec, heightMeasureSpec);
            int height = item.getMeasuredHeight();
            if (flow.reflectionEnabled) {
                // A 200-high item with ratio 0.4 and gap 20 measures 200 + 20 + 80 = 300.
                height += flow.reflectionGap + (int) (height * flow.reflectionRatio);
            }
            setMeasuredDimension(item.getMeasuredWidth(), height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            View item = getItem();
            // The item sits at the top at its measured size; the rest of the wrapper's height is
            // left for the reflection.
            item.layout(0, 0, item.getMeasuredWidth(), item.getMeasuredHeight());
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            View item = getItem();
            // Everything drawn until this layer is restored, reflection included, goes through the
            // saturation filter; at full saturation no paint is passed.
            int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), saturation < 1f ? saturationPaint : null);
            super.dispatchDraw(canvas);
            if (flow.reflectionEnabled) {
                int top = item.getBottom() + flow.reflectionGap;
                int bottom = top + (int) (item.getHeight() * flow.reflectionRatio);
                // A separate layer bounded to the reflection area, so the fade removes only
                // reflection pixels.
                int fade = canvas.saveLayer(0, top, getWidth(), bottom, null);
                // Mirror the item about its bottom edge, moved down by the gap.
                canvas.save();
                canvas.clipRect(0, top, getWidth(), bottom);
                // After the flip an item point at y lands at top + height - y, so the item's
                // bottom row meets the top of the area; the clip keeps only the part of the item
                // nearest its bottom edge.
                canvas.translate(item.getLeft(), top + item.getHeight());
                canvas.scale(1f, -1f);
                item.draw(canvas);
                canvas.restore();
                // Fade the mirrored picture out towards the bottom.
                fadePaint.setShader(new LinearGradient(0, top, 0, bottom, 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
                canvas.drawRect(0, top, getWidth(), bottom, fadePaint);
                canvas.restoreToCount(fade);
            }
            // Restoring the outer layer composites the item and its reflection onto the canvas,
            // through saturationPaint when it was passed.
            canvas.restoreToCount(layer);
        }
    }
}
