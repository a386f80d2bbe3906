// Stand-in for the BaseRecyclerViewAdapterHelper library's BaseViewHolder (com.chad.library.adapter.base),
// with only the members this app calls.
package com.chad.library.adapter.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

/**
 * Holds one row of a {@link BaseQuickAdapter}; {@link #setText} returns the holder so calls chain.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View view) {
        super(view);
    }

    public BaseViewHolder setText(int viewId, CharSequence value) {
        TextView view = itemView.findViewById(viewId);
        view.setText(value);
        return this;
    }
}
