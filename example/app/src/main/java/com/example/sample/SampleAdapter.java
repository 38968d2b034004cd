package com.example.sample;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/** A list adapter with one item. */
public class SampleAdapter extends BaseAdapter {

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return "item";
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView;
    }
}
