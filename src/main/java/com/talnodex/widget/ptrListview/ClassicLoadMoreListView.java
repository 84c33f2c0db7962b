/*
 * Adds nothing to LoadMoreListView: each of the three constructors passes its arguments straight
 * to the matching super constructor, so footer, paging and listeners behave exactly as there.
 */
package com.talnodex.widget.ptrListview;

import android.content.Context;
import android.util.AttributeSet;

/** The load-more list as the list screens lay it out. */
public class ClassicLoadMoreListView extends LoadMoreListView {

    public ClassicLoadMoreListView(Context context) {
        super(context);
    }

    public ClassicLoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClassicLoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
