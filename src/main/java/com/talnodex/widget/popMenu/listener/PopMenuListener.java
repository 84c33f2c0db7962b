package com.talnodex.widget.popMenu.listener;

import com.talnodex.widget.popMenu.PopMenu;

import java.util.ArrayList;

/**
 * What a screen hears from its pop menu (PopMenuFragment and the menu views in it). A pick comes
 * as onSelect(items, title, type) and the menu's index path as onPathSelect(path, type); screens
 * implement these under their own names, so every name is passed the same values.
 */
public interface PopMenuListener extends PopMenu.PopMenuListener {

    @Override
    default void onSelect(ArrayList<?> items, String title, int type) {
        ArrayList list = items;
        onSortSelected(list, title, type);
        onPopMenuConfirm(list, title, type);
        onMenuItemSelected(list, title, type);
        onPopMenuSelected(list, title, type);
        onFilterSelected(list, title, type);
        onSiftSelected(list, title, type);
        onMenuResult(list, title, type);
    }

    @Override
    default void onPathSelect(ArrayList<Integer> path, int type) {
        onMenuSelected(path, type);
        onMultiSelected(path, type);
        onPopMenuDismiss(path, type);
        onPopMenuCancel(path, type);
    }

    default void onSortSelected(ArrayList items, String title, int type) {
    }

    default void onPopMenuConfirm(ArrayList items, String title, int type) {
    }

    default void onMenuItemSelected(ArrayList items, String title, int type) {
    }

    default void onPopMenuSelected(ArrayList items, String title, int type) {
    }

    default void onFilterSelected(ArrayList items, String title, int type) {
    }

    default void onSiftSelected(ArrayList items, String title, int type) {
    }

    default void onMenuResult(ArrayList items, String title, int type) {
    }

    default void onMenuSelected(ArrayList<Integer> path, int type) {
    }

    default void onMultiSelected(ArrayList<Integer> path, int type) {
    }

    default void onPopMenuDismiss(ArrayList<Integer> path, int type) {
    }

    default void onPopMenuCancel(ArrayList<Integer> path, int type) {
    }
}
