package com.talnodex.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.easemob.chatuidemo.widget.ExpandGridView;

/**
 * The achievement tiles: two columns (the adapters pad to an even count), as tall as all rows.
 */
public class AchievementGridView extends ExpandGridView {

    public AchievementGridView(Context context) {
        super(context);
        setNumColumns(2);
    }

    public AchievementGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNumColumns(2);
    }
}
