/*
 * Splits its height into equal cells, one per letter, and draws each letter centred in its cell,
 * the chosen one in blue. Touches are handled in dispatchTouchEvent: the touch's y picks a cell,
 * and each change of cell updates chosen, reports the letter and shows it in the optional
 * TextView. Lifting or cancelling clears the choice and hides that TextView. chosen is shared by
 * touch handling and drawing.
 */
package com.talnodex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * The letter index at the side of a contact list. Touching a letter reports it to the listener
 * and shows it large in the given TextView until the finger lifts.
 */
public class SideBar extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    private String[] letters = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
            "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
    private OnTouchingLetterChangedListener listener;
    private TextView letterDialog;
    /**
     * -1 means no letter is touched.
     */
    private int chosen = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SideBar(Context context) {
        this(context, null);
    }

    public SideBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // 12 sp text, scaled with the user's font size setting.
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** The letters to index by, top to bottom. */
    public void setB(String[] letters) {
        // null is ignored and the old letters stay; an empty array turns off drawing and touch
        // handling.
        if (letters != null) {
            this.letters = letters;
            invalidate();
        }
    }

    public void setTextView(TextView dialog) {
        this.letterDialog = dialog;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (letters.length == 0) {
            return;
        }
        float cell = (float) getHeight() / letters.length;
        for (int i = 0; i < letters.length; i++) {
            paint.setColor(i == chosen ? Color.parseColor("#2D8CF0") : Color.parseColor("#666666"));
            // Subtracting half of descent plus ascent centres the glyphs on the cell's middle.
            float y = cell * i + cell / 2 - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(letters[i], getWidth() / 2f, y, paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (letters.length == 0) {
            // With no letters the view does not take touches.
            return false;
        }
        // Example: a height of 540 with 27 letters gives 20 px cells, so y=65 maps to index 3,
        // "D". A finger dragged to or past the bottom edge gives an index of 27 or more, which the
        // range check skips.
        int index = (int) (event.getY() / getHeight() * letters.length);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                chosen = -1;
                setBackgroundColor(Color.TRANSPARENT);
                if (letterDialog != null) {
                    letterDialog.setVisibility(INVISIBLE);
                }
                invalidate();
                break;
            default:
                // The tinted background stays for the whole press.
                setBackgroundColor(Color.parseColor("#22000000"));
                // Only a change of cell notifies, so moving within one letter reports it once.
                if (index != chosen && index >= 0 && index < letters.length) {
                    chosen = index;
                    if (listener != null) {
                        listener.onTouchingLetterChanged(letters[index]);
                    }
                    if (letterDialog != null) {
                        letterDialog.setText(letters[index]);
                        letterDialog.setVisibility(VISIBLE);
                    }
                    invalidate();
                }
                break;
        }
        // Returning true keeps the whole gesture coming to this view, including moves after the
        // finger leaves it.
        return true;
    }
}
