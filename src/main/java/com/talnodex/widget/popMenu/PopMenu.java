package com.talnodex.widget.popMenu;

import java.util.ArrayList;

/** The contracts between a pop menu's content views and the screen that opened the menu. */
public class PopMenu {

    /** Receives what a pop menu view picked. */
    public interface PopMenuListener {
        /** The picked entries (menu items or names), the menu's title and the menu type. */
        void onSelect(ArrayList<?> items, String title, int type);

        /** The index path the view was opened with. */
        void onPathSelect(ArrayList<Integer> path, int type);
    }

    /** A view shown inside a pop menu. */
    public interface PopMenuViewCallback {
        void setPopMenuViewOnSelectListener(PopMenuListener listener);
    }
}
