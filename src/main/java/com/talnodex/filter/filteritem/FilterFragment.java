/*
 * Base for filter screens, holding the FilterCallback that receives results, the screen's index
 * and whether it is hidden, and resetting the host header's texts on resetSelection.
 */
package com.talnodex.filter.filteritem;

import com.talnodex.filter.FilterCallback;
import com.talnodex.filter.FilterHost;
import com.talnodex.fragment.BaseFragment;

public abstract class FilterFragment extends BaseFragment {

    public FilterCallback callback;

    /**
     * Starts true and then mirrors the value passed to onHiddenChanged.
     */
    public boolean hidden = true;

    private int index;

    public void setCallback(FilterCallback callback) {
        this.callback = callback;
    }

    public int getIndex() {

        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        this.hidden = hidden;
        super.onHiddenChanged(hidden);
    }

    /**
     * Casts callback to FilterHost, so the callback must be a FilterHost and set before this is
     * called.
     */
    public void resetSelection() {
        ((FilterHost) callback).header.topLeftText("全部");
        ((FilterHost) callback).header.topTitleText("");
    }

    public abstract void back();
}
