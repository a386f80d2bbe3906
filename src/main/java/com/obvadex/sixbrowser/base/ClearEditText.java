/*
 * Input field that listens to its own focus and text changes to add or remove a right-side clear
 * icon. The icon's drawable is kept in a field while it is hidden. A touch released over the icon
 * empties the text.
 */
package com.obvadex.sixbrowser.base;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

/**
 * 带清除图标的输入框。有焦点且有内容时右侧显示清除图标，点击图标清空内容。
 */
public class ClearEditText extends AutoCompleteTextView implements View.OnFocusChangeListener, TextWatcher {
    /**
     * The right drawable of the layout, or the system clear icon when the layout sets none.
     */
    private Drawable mClearDrawable;

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Index 2 is the right drawable; it is read before setClearIconVisible(false) removes it
        // from the view.
        mClearDrawable = getCompoundDrawables()[2];
        if (mClearDrawable == null) {
            mClearDrawable = ContextCompat.getDrawable(context, android.R.drawable.ic_menu_close_clear_cancel);
        }
        // setCompoundDrawables draws with the drawable's own bounds, so without these the icon
        // would have empty bounds and show nothing.
        mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
        setClearIconVisible(false);
        setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A lift inside the icon's column (between the text area and the right padding) clears.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() > getWidth() - getTotalPaddingRight()
                && event.getX() < getWidth() - getPaddingRight()) {
            // Example: with width 400, right padding 10 and total right padding 60, a lift at x
            // between 340 and 390 clears. The resulting text change hides the icon, and the event
            // still reaches super.
            setText("");
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // On focus loss the icon is hidden even when text remains.
        setClearIconVisible(hasFocus && length() > 0);
    }

    private void setClearIconVisible(boolean visible) {
        Drawable[] drawables = getCompoundDrawables();
        // Left, top and bottom drawables are passed back unchanged; only the right slot is
        // swapped.
        setCompoundDrawables(drawables[0], drawables[1], visible ? mClearDrawable : null, drawables[3]);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The focus check means text set from code on an unfocused field does not show the icon.
        setClearIconVisible(hasFocus() && s.length() > 0);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
