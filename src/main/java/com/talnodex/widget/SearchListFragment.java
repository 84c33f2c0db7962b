package com.talnodex.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A fragment holding the list of search results. Adapter and click listener may be set before
 * its view exists; they are applied when it is created.
 */
public class SearchListFragment extends Fragment {

	/** The screen that hosts the result list. */
	public interface ItemClickListener {
	}

	private ListView listView;
	private ListAdapter adapter;
	private AdapterView.OnItemClickListener onItemClickListener;
	private ItemClickListener itemClickListener;
	private boolean listVisible;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = new ListView(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(onItemClickListener);
		listView.setScrollbarFadingEnabled(!listVisible);
		return listView;
	}

	public void setItemClickListener(ItemClickListener listener) {
		this.itemClickListener = listener;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		this.onItemClickListener = listener;
		if (listView != null) {
			listView.setOnItemClickListener(listener);
		}
	}

	public ListAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		if (listView != null) {
			listView.setAdapter(adapter);
		}
	}

	/**
	 * Keeps the list's scroll bar shown (the search shows it for a moment once its results come) or
	 * lets it fade again; the results stay. scrollToTop moves the list back to its first row.
	 */
	public void setListVisible(boolean visible, boolean scrollToTop) {
		listVisible = visible;
		if (listView != null) {
			listView.setScrollbarFadingEnabled(!visible);
			if (visible && scrollToTop) {
				listView.setSelection(0);
			}
		}
	}
}
