/*
 * Supplies rows, used by SettingAdapter for its row-3 nested list. Each row pairs a name from the
 * e_bike_setting string array with an icon from ebike_setting_icon at the same position.
 */
package com.ixreno.forerider.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixreno.foreriderPro.R;

public class SettingItemAdapter extends BaseAdapter {
    private Context mContext;
    private String[] mSettingTxtArr;
    private TypedArray typedArray;
    private int[] mMenuIconArr;
    private LayoutInflater mLayoutInflater;

    public SettingItemAdapter(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        mSettingTxtArr = mContext.getResources().getStringArray(R.array.e_bike_setting);

        //获取图标ID
        typedArray = mContext.getResources().obtainTypedArray(R.array.ebike_setting_icon);

        // Resource ids are read into an int array, and the TypedArray is recycled before any row
        // is drawn; a missing resource gives 0.
        int len = typedArray.length();
        mMenuIconArr = new int[len];
        for (int i = 0; i < len; i++) {
            mMenuIconArr[i] = typedArray.getResourceId(i, 0);
        }
        typedArray.recycle();
    }

    @Override
    public int getCount() {
        // The row count follows the names; the icon array must be at least this long, because
        // getView indexes it with the same position.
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
            convertView = mLayoutInflater.inflate(R.layout.ui_setting_list_item_item, null);
            holder = new ViewHolder();
            holder.settingName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.iconView = (ImageView) convertView.findViewById(R.id.iv_icon);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Name and icon are both set on every bind, so recycled rows show their new position.
        holder.settingName.setText(mSettingTxtArr[position]);
        holder.iconView.setImageResource(mMenuIconArr[position]);

        return convertView;
    }

    class ViewHolder {
        TextView settingName;
        ImageView iconView;
    }
}
