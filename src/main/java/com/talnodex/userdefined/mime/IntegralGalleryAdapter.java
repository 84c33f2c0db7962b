/*
 * Builds one fixed-size text card per gallery position. Positions wrap around the list through the
 * base adapter's getItem, and the colours follow isSelected.
 */
package com.talnodex.userdefined.mime;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.TextView;

import java.util.List;

/**
 * The monthly ranking cards of the honour screen: month and rank, the selected card highlighted.
 */
public class IntegralGalleryAdapter extends BaseGalleryAdapter<IntegralCarrier> {

	public IntegralGalleryAdapter(Context context, List<IntegralCarrier> items) {
		super(context, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled TextView is reused and every property is set again below, so it keeps nothing
		// from the card it showed before.
		TextView card = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		float density = context.getResources().getDisplayMetrics().density;
		// 110x140 dp converted to pixels by screen density, e.g. 330x420 at density 3.
		card.setLayoutParams(new Gallery.LayoutParams((int) (110 * density), (int) (140 * density)));
		card.setGravity(Gravity.CENTER);
		IntegralCarrier item = getItem(position);
		// A rank of -1 shows only the no-ranking text; month and sum are left out.
		if (item.getRank() == -1) {
			card.setText("暂无排名");
		} else {
			card.setText(item.getMonth() + "\n第" + item.getRank() + "名\n" + item.getRankSum() + "积分");
		}
		// Selection compares the raw position, not the list index, so only that one repetition of
		// an item is highlighted.
		boolean selected = isSelected(position);
		card.setBackgroundColor(selected ? Color.rgb(255, 152, 0) : Color.rgb(224, 224, 224));
		card.setTextColor(selected ? Color.WHITE : Color.DKGRAY);
		return card;
	}
}
