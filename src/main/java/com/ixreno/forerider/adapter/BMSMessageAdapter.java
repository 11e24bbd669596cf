/*
 * Shows BMSMessage name and value pairs in a list, drawing at most the first nine and striping
 * rows green and blue by position.
 */
package com.ixreno.forerider.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixreno.forerider.model.BMSMessage;
import com.ixreno.foreriderPro.R;

import java.util.List;

public class BMSMessageAdapter extends BaseAdapter {
    private List<BMSMessage> messages;
    private Context context;

    public BMSMessageAdapter(Context context, List<BMSMessage> messages) {
        this.context = context;
        this.messages = messages;
    }


    @Override
    public int getCount() {

        // A list of 12 shows 9 rows and later entries are never drawn; an empty list shows none.
        if (messages.size() < 9) {
            return messages.size();
        } else {
            return 9;
        }
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The background is set on every call, so a recycled row takes the stripe of its new
        // position; new rows keep their two text views in a ViewHolder tag.
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.ui_setting_bms_list_item, null);
            holder = new ViewHolder();
            holder.nameTextView = (TextView) convertView.findViewById(R.id.tv_message_name);
            holder.valueTextView = (TextView) convertView.findViewById(R.id.tv_message_value);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        //偶数行设置绿色背景，否则设置蓝色背景
        if (position % 2 == 0) {
            convertView.setBackgroundResource(R.drawable.corner_green_bg);
        } else {
            convertView.setBackgroundResource(R.drawable.corner_blue_bg);
        }

        // Reads from the full list; position never exceeds eight because of getCount.
        BMSMessage message = messages.get(position);
        holder.nameTextView.setText(message.getMessageName());
        holder.valueTextView.setText(message.getMessageValue());

        return convertView;
    }

    class ViewHolder {
        TextView nameTextView;
        TextView valueTextView;
    }
}
