/*
 * Lets a plain list show a SpinnerAdapter's entries. Count, items and ids pass straight through,
 * and each row is the adapter's drop-down view rather than its closed-spinner view.
 */
package ru.ralretec;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

/** The spinner's adapter for the drop-down list: rows are its drop-down views. */
public final class SpinnerAdapterWrapper extends BaseAdapter {
    public final SpinnerAdapter adapter;

    public SpinnerAdapterWrapper(SpinnerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getCount() {
        return adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is passed on so the adapter can reuse recycled rows.
        return adapter.getDropDownView(position, convertView, parent);
    }
}
