package com.ixreno.forerider.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixreno.forerider.bean.Device;

import java.util.List;

/**
 * Rows of found devices: the name, and the last connection time below it. The caller's list is
 * kept, not copied: the caller adds to it and then calls notifyDataSetChanged.
 */
public class DevicesAdapter extends BaseAdapter {

    private List<Device> mDevices;
    private LayoutInflater mInflater;

    public DevicesAdapter(Context context, List<Device> devices) {
        mDevices = devices;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public Object getItem(int position) {
        return mDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * @return the device at that row, or null if there is no such row
     */
    public Device getDevice(int position) {
        if (position < 0 || position >= mDevices.size()) {
            return null;
        }
        return mDevices.get(position);
    }

    /** Empties the list and refreshes the rows. */
    public void clear() {
        mDevices.clear();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        Device device = mDevices.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(device.getName());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(device.getLastLinkTime());
        return convertView;
    }
}
