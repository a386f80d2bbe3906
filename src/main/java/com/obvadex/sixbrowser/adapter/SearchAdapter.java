/*
 * Shows search suggestions from a Cursor as single text rows. The text comes from the "_id"
 * column, both for display and for the string a row converts to.
 */
package com.obvadex.sixbrowser.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.obvadex.sixbrowser.R;

public class SearchAdapter extends CursorAdapter {
    private LayoutInflater layoutInflater;

    public SearchAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        // A null cursor yields an empty string instead of a lookup on it.
        if (cursor == null) {
            return "";
        }
        return cursor.getString(cursor.getColumnIndex("_id"));
    }

    private void setView(View view, Cursor cursor) {
        // The inflated layout's root must be a TextView, since the view is cast directly.
        TextView tvItem = (TextView) view;
        String text = cursor.getString(cursor.getColumnIndex("_id"));
        tvItem.setText(text);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = layoutInflater.inflate(R.layout.listview_search, null);
        setView(view, cursor);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // A recycled view is rebound with the cursor already moved to the new row.
        setView(view, cursor);
    }
}
