/*
 * Keeps a clear icon in the right compound-drawable slot only while the field has focus and
 * non-empty text. Focus changes and text changes each recompute that, and a touch release over the
 * icon empties the field instead of reaching the normal text handling. The icon comes from the
 * layout's right drawable, or the platform clear icon when there is none.
 */
package com.talnodex.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.talnodex.logutil.usertrack.UserTrackLogger;

/**
 * An EditText with a clear icon at its right end while it has focus and text; tapping the icon
 * empties the field (recorded in the user track under the field's nick name, if it has one).
 */
public class ClearEditText extends EditText implements View.OnFocusChangeListener, TextWatcher {

    private Drawable clearIcon;
    private boolean focused;
    private String nickName;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Compound drawables are ordered left, top, right, bottom, so index 2 is the right one.
        clearIcon = getCompoundDrawables()[2];
        if (clearIcon == null) {
            clearIcon = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        }
        // Square icon scaled to the text, e.g. 40px text gives a 48px icon.
        int size = (int) (getTextSize() * 1.2f);
        clearIcon.setBounds(0, 0, size, size);
        // Starts hidden, since the field has no focus yet.
        setClearIconVisible(false);
        setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    /** The name the clear tap is recorded under in the user track. */
    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reads the live right slot, so taps only count while the icon is actually shown.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
            int right = getWidth() - getPaddingRight();
            // Hit band is the icon's width ending at the right padding edge, e.g. width 600, right
            // padding 20 and icon 48 accept x between 532 and 580.
            if (event.getX() > right - clearIcon.getBounds().width() && event.getX() < right) {
                setText("");
                if (nickName != null) {
                    UserTrackLogger.recordTitleClick(nickName);
                }
                // Consumes the release so the base class does not also move the cursor or open the
                // keyboard.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        focused = hasFocus;
        setClearIconVisible(hasFocus && getText().length() > 0);
    }

    private void setClearIconVisible(boolean visible) {
        Drawable[] d = getCompoundDrawables();
        // Swaps only the right slot and keeps the other three drawables.
        setCompoundDrawables(d[0], d[1], visible ? clearIcon : null, d[3]);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (clearIcon != null) {
            setClearIconVisible(focused && s.length() > 0);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
