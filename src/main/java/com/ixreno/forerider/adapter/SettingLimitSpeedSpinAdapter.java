/*
 * Supplies a spinner with the integers of a list, shown as decimal text. The closed spinner and
 * its open drop-down use different framework row layouts, but both go through bindRow. bindRow
 * inflates a row only when none is recycled and otherwise just resets the text.
 */
package com.ixreno.forerider.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Spinner rows for the speed-sensor magnet counts. The caller stores the selected position, so
 * the rows keep the order of the list passed in.
 */
public class SettingLimitSpeedSpinAdapter extends BaseAdapter {
    private List<Integer> mMagnetsList;
    private LayoutInflater mLayoutInflater;

    public SettingLimitSpeedSpinAdapter(Context mContext, List<Integer> magnetsList) {
        mLayoutInflater = LayoutInflater.from(mContext);
        mMagnetsList = magnetsList;
    }

    @Override
    public int getCount() {
        return mMagnetsList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed Integer itself: for the list [1, 2, 3], position 2 gives 3.
        return mMagnetsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The closed spinner shows the selected row built with this layout.
        return bindRow(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The open list builds its rows with the drop-down layout instead.
        return bindRow(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * layoutId matters only when convertView is null; a recycled row is reused as it is and only
     * gets new text.
     */
    private View bindRow(int position, View convertView, ViewGroup parent, int layoutId) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(layoutId, parent, false);
        }
        // Both framework rows are a single TextView (android.R.id.text1).
        ((TextView) convertView).setText(String.valueOf(mMagnetsList.get(position)));
        return convertView;
    }
}
