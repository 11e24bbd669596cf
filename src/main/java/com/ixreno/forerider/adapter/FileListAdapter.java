/*
 * Backs a list view with a list of files, showing each file's name, not its path, in the
 * framework's one-line row.
 */
package com.ixreno.forerider.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.List;

/**
 * Rows of the firmware file picker: one file name per row.
 */
public class FileListAdapter extends BaseAdapter {

    private Context context;
    /**
     * The caller's list is kept, not copied, so the caller's changes show after
     * notifyDataSetChanged.
     */
    private List<File> files;

    public FileListAdapter(Context context, List<File> files) {
        this.context = context;
        this.files = files;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position is the id, so an id does not stay with a file when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated only when none is recycled; a recycled row just gets its text
            // replaced.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(files.get(position).getName());
        return convertView;
    }
}
