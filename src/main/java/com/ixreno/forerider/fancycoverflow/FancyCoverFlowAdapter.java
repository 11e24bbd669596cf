package com.ixreno.forerider.fancycoverflow;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Base adapter of a FancyCoverFlow. Subclasses build their item in getCoverFlowItem; this class
 * wraps it so the flow can draw the reflection and the saturation, and hands a reused wrapper's
 * item back to the subclass unwrapped.
 */
public abstract class FancyCoverFlowAdapter extends BaseAdapter {

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        FancyCoverFlow flow = (FancyCoverFlow) parent;
        FancyCoverFlow.ItemWrapper wrapper;
        View reusableView = null;
        if (convertView instanceof FancyCoverFlow.ItemWrapper) {
            wrapper = (FancyCoverFlow.ItemWrapper) convertView;
            reusableView = wrapper.getItem();
        } else {
            wrapper = new FancyCoverFlow.ItemWrapper(flow);
        }
        View item = getCoverFlowItem(position, reusableView, parent);
        if (item != reusableView) {
            wrapper.setItem(item);
        }
        return wrapper;
    }

    public abstract View getCoverFlowItem(int position, View reusableView, ViewGroup parent);
}
