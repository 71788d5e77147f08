/*
 * Edit text that shows a clear icon in its end compound-drawable slot whenever it holds text, and
 * empties itself when that icon is tapped. Every constructor runs init, which loads the icon,
 * registers a text watcher and sets the first icon state. After that, every text change
 * re-evaluates the icon. A tap on the icon calls setText(""), which fires the watcher again and
 * hides the icon.
 */
package com.quasavo.sacontacts.base;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.quasavo.sacontacts.R;

/**
 * An edit text with a clear button at its end, shown while it holds text. Tapping the button
 * empties the text, which listeners see as an ordinary text change.
 */
public class ClearEditText extends AppCompatEditText {

    private Drawable mClearDrawable;

    public ClearEditText(Context context) {
        super(context);
        init();
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mClearDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_clear_24dp);
        if (mClearDrawable != null) {
            // setCompoundDrawablesRelative uses the drawable's own bounds. Without this line the
            // icon would draw at zero size, and its width in onTouchEvent would be 0.
            mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
        }
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateClearButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Text given in XML is set by the super constructor before the watcher exists, so this
        // call sets the icon for that starting text.
        updateClearButton();
    }

    private void updateClearButton() {
        Drawable[] drawables = getCompoundDrawablesRelative();
        Drawable end = (getText() != null && getText().length() > 0) ? mClearDrawable : null;
        // Keeps the start, top and bottom drawables and replaces only the end slot.
        setCompoundDrawablesRelative(drawables[0], drawables[1], end, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable end = getCompoundDrawablesRelative()[2];
        if (end != null && event.getAction() == MotionEvent.ACTION_UP) {
            boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
            float x = event.getX();
            // The hit area is a strip at the end edge, as wide as the icon. In RTL the end edge is
            // on the left. For example, with width 400, right padding 16 and a 48 px icon in LTR,
            // a touch with x of 336 or more clears the text.
            boolean onButton = rtl
                    ? x <= getPaddingLeft() + end.getBounds().width()
                    : x >= getWidth() - getPaddingRight() - end.getBounds().width();
            if (onButton) {
                setText("");
                // Consumes the up event so the base class does not also handle it as a normal tap.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
