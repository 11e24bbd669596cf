/*
 * Lists a caller-given array of strings in dialog rows, one text view per row, reusing rows
 * through a ViewHolder tag.
 */
package com.ixreno.forerider.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixreno.foreriderPro.R;

public class SettingClearTripDialogAdapter extends BaseAdapter {
    private Context mContext;
    private String[] mSettingTxtArr;
    private LayoutInflater mLayoutInflater;

    /**
     * The array is kept as given, not copied, so later changes to it show on the next redraw; it
     * must not be null, since getCount reads its length.
     */
    public SettingClearTripDialogAdapter(Context mContext, String[] messages) {
        this.mContext = mContext;
        mLayoutInflater = LayoutInflater.from(mContext);
        mSettingTxtArr = messages;
    }

    @Override
    public int getCount() {
        return mSettingTxtArr.length;
    }

    @Override
    public Object getItem(int position) {
        return mSettingTxtArr[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.ui_setting_dialog_item, null);
            holder = new ViewHolder();
            holder.settingName = (TextView) convertView.findViewById(R.id.tv_name);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The text is set on every bind, so a recycled row never keeps its old label.
        holder.settingName.setText(mSettingTxtArr[position]);
        return convertView;
    }

    class ViewHolder {
        TextView settingName;
    }
}
