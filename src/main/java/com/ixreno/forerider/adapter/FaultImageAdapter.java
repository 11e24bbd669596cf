/*
 * Feeds a cover flow that looks endless: it reports Integer.MAX_VALUE items and maps each position
 * onto imageIds by remainder. With three images, positions 0, 3 and 6 all show the first.
 */
package com.ixreno.forerider.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;

import com.ixreno.forerider.fancycoverflow.FancyCoverFlowAdapter;

public class FaultImageAdapter extends FancyCoverFlowAdapter {

    private Context context;
    private int[] imageIds;

    public FaultImageAdapter(Context context, int[] imageIds) {
        this.context = context;
        this.imageIds = imageIds;
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, not an image id.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i % imageIds.length;
    }

    @Override
    public View getCoverFlowItem(int i, View reuseableView, ViewGroup viewGroup) {
        ImageView imageView = null;

        if (reuseableView != null) {
            imageView = (ImageView) reuseableView;
        } else {
            imageView = new ImageView(viewGroup.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // The fixed 500 by 300 pixel size applies only to newly made views.
            imageView.setLayoutParams(new Gallery.LayoutParams(500, 300));

        }

        // imageIds must not be empty, since a remainder by length zero throws ArithmeticException.
        imageView.setBackgroundResource(imageIds[i % imageIds.length]);

        return imageView;
    }

    @Override
    public int getCount() {
        return Integer.MAX_VALUE;
    }
}
