package com.talnodex.report.firstpage;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Collections;
import java.util.List;

/**
 * Shows the report cards of the first page, one row each, in list order.
 */
public class ReportCardAdapter extends BaseAdapter {

	private final Context context;
	private final List<ReportCard> cards;

	public ReportCardAdapter(Context context, List<ReportCard> cards) {
		this.context = context;
		this.cards = cards;
	}

	@Override
	public int getCount() {
		return cards.size();
	}

	@Override
	public ReportCard getItem(int position) {
		return cards.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** Swaps two cards, as moving a card up or down does. */
	public void swap(int from, int to) {
		if (from >= 0 && to >= 0 && from < cards.size() && to < cards.size()) {
			Collections.swap(cards, from, to);
			notifyDataSetChanged();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return cards.get(position).getView(context, position);
	}
}
