/*
 * Builds the main settings list from string and icon resource arrays chosen by a mode flag. Row 3
 * holds a nested list from SettingItemAdapter. Tapping a nested row either calls
 * ItemListener.importFile or starts one of five setting screens. Whether that nested list is open
 * is held in isSelected, which a caller sets and which shows only when rows are drawn again.
 */
package com.ixreno.forerider.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixreno.forerider.activity.setting.SettingCurrentVoltageActivity;
import com.ixreno.forerider.activity.setting.SettingPASLevelsActivity;
import com.ixreno.forerider.activity.setting.SettingPedalSensorActivity;
import com.ixreno.forerider.activity.setting.SettingSpeedLimitActivity;
import com.ixreno.forerider.activity.setting.SettingThrottleActivity;
import com.ixreno.forerider.util.CustomUtil;
import com.ixreno.foreriderPro.R;

public class SettingAdapter extends BaseAdapter {
    private Context mContext;
    private String[] mSettingTxtArr;
    private TypedArray typedArray;
    private int[] mMenuIconArr;
    private LayoutInflater mLayoutInflater;
    /**
     * Open state of the row-3 nested list, kept once for the adapter rather than per row.
     */
    private boolean isSelected = false;

    private ItemListener listener;

    /**
     * Mode 0 picks the GPS text and icon arrays; any other value picks the default ones. The
     * listener may be null, in which case the import row does nothing.
     */
    public SettingAdapter(Context context, int mode, ItemListener listener) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        this.listener = listener;
        if (mode == 0) {
            mSettingTxtArr = mContext.getResources().getStringArray(R.array.setting_txt_gps);
            typedArray = mContext.getResources().obtainTypedArray(R.array.setting_icon_gps);
        } else {
            mSettingTxtArr = mContext.getResources().getStringArray(R.array.setting_txt);
            typedArray = mContext.getResources().obtainTypedArray(R.array.setting_icon);
        }

        // Icon ids are copied out before recycle, since the TypedArray is not read after it; an
        // entry without a resource gives 0. The icon array needs at least as many entries as the
        // text array, because getView indexes both by the same position.
        int len = typedArray.length();
        mMenuIconArr = new int[len];
        for (int i = 0; i < len; i++) {
            mMenuIconArr[i] = typedArray.getResourceId(i, 0);
        }
        typedArray.recycle();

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
            convertView = mLayoutInflater.inflate(R.layout.ui_setting_list_item, null);
            holder = new ViewHolder();
            holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.rl_item);
            holder.settingName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.layout = (RelativeLayout) convertView.findViewById(R.id.listview_item_footer);
            holder.listView = (ListView) convertView.findViewById(R.id.listview_item_lv);
            holder.dropDownImageView = (ImageView) convertView.findViewById(R.id.iv_down);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.settingName.setText(mSettingTxtArr[position]);
        holder.iconView.setImageResource(mMenuIconArr[position]);
        //判断是否是E-Bike特别设置
        if (position == 3) {
            // Each bind of row 3 builds a fresh inner adapter and click listener.
            SettingItemAdapter adapter = new SettingItemAdapter(mContext);
            holder.listView.setAdapter(adapter);
            holder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    switch (position) {
                        case 0:
                            //导入文件
                            if (listener != null) listener.importFile();
                            break;
                        case 1:
                            Intent speedLimitIntent = new Intent(mContext, SettingSpeedLimitActivity.class);
                            mContext.startActivity(speedLimitIntent);
                            break;
                        case 2:
                            Intent currentVoltageIntent = new Intent(mContext, SettingCurrentVoltageActivity.class);
                            mContext.startActivity(currentVoltageIntent);
                            break;
                        case 3:
                            Intent PASLevelsIntent = new Intent(mContext, SettingPASLevelsActivity.class);
                            mContext.startActivity(PASLevelsIntent);
                            break;
                        case 4:
                            Intent pedalSensorIntent = new Intent(mContext, SettingPedalSensorActivity.class);
                            mContext.startActivity(pedalSensorIntent);
                            break;
                        case 5:
                            Intent throttleIntent = new Intent(mContext, SettingThrottleActivity.class);
                            mContext.startActivity(throttleIntent);
                            break;
                    }
                }
            });
            CustomUtil.setListViewHeightBasedOnChildren(holder.listView);

            //设置是否展开列表
            if (isSelected == true) {
                // When open, the footer holding the inner list shows with a down arrow; when
                // closed, it is hidden and the arrow points forward.
                holder.layout.setVisibility(View.VISIBLE);
                holder.dropDownImageView.setImageResource(R.drawable.ic_list_down);
            } else {
                holder.layout.setVisibility(View.GONE);
                holder.dropDownImageView.setImageResource(R.drawable.ic_list_forward);
            }
        } else {
            // A recycled row-3 view is given back its plain row look.
            holder.layout.setVisibility(View.GONE);
            holder.dropDownImageView.setImageDrawable(null);
        }

        return convertView;
    }

    class ViewHolder {
        TextView settingName;
        ImageView iconView;
        RelativeLayout itemLayout;
        RelativeLayout layout;
        ListView listView;
        ImageView dropDownImageView;
    }

    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Only stores the flag; rows change once getView runs again, for example after
     * notifyDataSetChanged.
     */
    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    /**
     * Implemented by the host to handle a tap on the inner import row.
     */
    public interface ItemListener {
        void importFile();
    }
}
