/*
 * A text view that shows the current choice and, when tapped, toggles a single-choice list of
 * strings inside a container view that the activity finds by id. A new list view is built each
 * time the menu opens; it is added to the container and the container is made visible. Closing
 * removes the list and sets the container to GONE. Picking an item closes the list, makes that
 * item the shown choice and tells the listener. setActivity and setMenuContainerId must be called
 * before the menu can open.
 */
package com.talnodex.widget.popMenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter title: it shows the selected item, and a tap opens the item list in the activity's
 * menu container (a second tap or a pick closes it). A new pick goes to the listener.
 */
public class IMSimplePopMenu extends TextView implements View.OnClickListener {

    public interface OnItemSelectedListener {
        void onItemSelected(String selectedItem);
    }

    private Activity activity;
    private int containerId;
    private List<String> items = new ArrayList<String>();
    private String selected;
    private OnItemSelectedListener listener;
    private ListView menuList;

    public IMSimplePopMenu(Context context) {
        this(context, null);
    }

    public IMSimplePopMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setMenuContainerId(int containerId) {
        this.containerId = containerId;
    }

    public void setMenuList(List<String> items) {
        // The list is copied, so later edits by the caller do not change the menu.
        this.items = items == null ? new ArrayList<String>() : new ArrayList<String>(items);
    }

    public void setSelectedItem(String item) {
        // Does not call the listener; only a pick from the open list does.
        this.selected = item;
        setText(item);
    }

    public String getSelectedItem() {
        return selected;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    private ViewGroup container() {
        // The container is looked up on every call. It is null when no activity is set or the id
        // is not found in the activity's views, and then the menu neither opens nor is removed.
        return activity == null ? null : (ViewGroup) activity.findViewById(containerId);
    }

    public boolean isMenuShowing() {
        // Counts as showing only while a list exists and is still attached to a parent.
        return menuList != null && menuList.getParent() != null;
    }

    @Override
    public void onClick(View v) {
        if (isMenuShowing()) {
            hideMenu();
        } else {
            showMenu();
        }
    }

    public void showMenu() {
        ViewGroup container = container();
        if (container == null) {
            return;
        }
        menuList = new ListView(getContext());
        menuList.setBackgroundColor(Color.WHITE);
        menuList.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_single_choice, items));
        menuList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The current choice is checked only if it is one of the items; a choice that is not in
        // the list leaves no row checked.
        int index = items.indexOf(selected);
        if (index >= 0) {
            menuList.setItemChecked(index, true);
        }
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String item = items.get(position);
                hideMenu();
                setSelectedItem(item);
                if (listener != null) {
                    listener.onItemSelected(item);
                }
            }
        });
        container.addView(menuList, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        container.setVisibility(VISIBLE);
    }

    public void hideMenu() {
        ViewGroup container = container();
        if (menuList != null && container != null) {
            container.removeView(menuList);
            container.setVisibility(GONE);
        }
        // menuList is cleared even when no container is found, so the next tap opens a fresh list.
        menuList = null;
    }
}
