package com.talnodex.report.firstpage;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.sales.R;

/**
 * One card of the report home list, for one subscribed report item. A tap opens the item's chart,
 * a long press starts edit mode (move up, move down, remove), a long press while editing starts a
 * drag. The card view carries its list position as tag; its buttons carry the card view.
 */
public abstract class ReportCard {

	public interface CardActionListener {
		boolean onExitEdit();

		void onCardClick(ReportCard card);

		void onCardDragStart(View view);

		void onCardButtonClick(View view);

		void onEditModeStart(ReportCard card);
	}

	private ReportItem reportItem;
	protected CardActionListener listener;
	private boolean editing;
	private View editBar;

	public void setListener(CardActionListener listener) {
		this.listener = listener;
	}

	public void setReportItem(ReportItem reportItem) {
		this.reportItem = reportItem;
	}

	public ReportItem getReportItem() {
		return reportItem;
	}

	/** 0 location, 1 customer visit, 2 new customer, 3 total customer, 4 work analysis, 5 plugin,
	 * 6 work trajectory, 7 customer visited analysis, 8 visit rank, 9 new customer rank; -1 else. */
	public int getItemType() {
		String type = reportItem == null ? null : reportItem.getType();
		String[] types = { ReportItem.TYPE_LOCATION, ReportItem.TYPE_CUSTOMER_VISIT, ReportItem.TYPE_NEW_CUSTOMER,
				ReportItem.TYPE_TOTAL_CUSTOMER, ReportItem.TYPE_WORK_ANALYSIS, ReportItem.TYPE_PLUIGIN,
				ReportItem.TYPE_WORK_TRAJECTORY, ReportItem.TYPE_CUSTOMER_VISITED_ANALYSIS, ReportItem.TYPE_VISIT_RANK,
				ReportItem.TYPE_NEW_CUSTOMER_RANK };
		for (int i = 0; i < types.length; i++) {
			if (types[i].equals(type)) {
				return i;
			}
		}
		return -1;
	}

	public boolean isEditing() {
		return editing;
	}

	public void startEdit() {
		editing = true;
		if (editBar != null) {
			editBar.setVisibility(View.VISIBLE);
		}
		if (listener != null) {
			listener.onEditModeStart(this);
		}
	}

	public void exitEdit() {
		editing = false;
		if (editBar != null) {
			editBar.setVisibility(View.GONE);
		}
	}

	/** The card's title: the report's name, and the chosen node or plugin name where there is one. */
	protected String getTitle() {
		if (reportItem == null) {
			return "";
		}
		String title = ReportItem.getTitle(reportItem.getType());
		String name = reportItem.getName();
		if (ReportItem.TYPE_PLUIGIN.equals(reportItem.getType())) {
			return name == null ? "" : name;
		}
		if (name != null && name.length() > 0) {
			title = title + "-" + name;
		}
		return title;
	}

	/** The body of the card, built anew on every call. */
	protected abstract View createContent(Context context);

	public View getView(Context context, int position) {
		LinearLayout itemView = new LinearLayout(context);
		itemView.setOrientation(LinearLayout.VERTICAL);
		itemView.setBackgroundColor(Color.WHITE);
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		itemView.setPadding(pad, pad, pad, pad);
		itemView.setTag(position);

		TextView title = new TextView(context);
		title.setText(getTitle());
		title.setTextColor(Color.DKGRAY);
		title.setTextSize(16);
		itemView.addView(title);

		FrameLayout content = new FrameLayout(context);
		View body = createContent(context);
		if (body != null) {
			if (body.getParent() instanceof ViewGroup) {
				((ViewGroup) body.getParent()).removeView(body);
			}
			content.addView(body);
		}
		itemView.addView(content);

		LinearLayout bar = new LinearLayout(context);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.RIGHT);
		addButton(context, bar, itemView, R.id.card_move_up, "上移");
		addButton(context, bar, itemView, R.id.card_move_down, "下移");
		addButton(context, bar, itemView, R.id.card_remove, "删除");
		bar.setVisibility(editing ? View.VISIBLE : View.GONE);
		itemView.addView(bar);
		editBar = bar;

		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onCardClick(ReportCard.this);
				}
			}
		});
		itemView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (editing) {
					if (listener != null) {
						listener.onCardDragStart(v);
					}
				} else {
					startEdit();
				}
				return true;
			}
		});
		return itemView;
	}

	private void addButton(Context context, LinearLayout bar, View itemView, int id, String text) {
		TextView button = new TextView(context);
		button.setId(id);
		button.setText(text);
		button.setTextColor(Color.parseColor("#2A8CE6"));
		int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
		button.setPadding(pad, pad, pad, pad);
		button.setTag(itemView);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onCardButtonClick(v);
				}
			}
		});
		bar.addView(button);
	}

	/** A label over a big number, as most cards show their figures. */
	protected static View figure(Context context, String label, String value) {
		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setGravity(Gravity.CENTER_HORIZONTAL);
		TextView valueView = new TextView(context);
		valueView.setText(value);
		valueView.setTextSize(24);
		valueView.setTextColor(Color.parseColor("#E15151"));
		TextView labelView = new TextView(context);
		labelView.setText(label);
		labelView.setTextColor(Color.GRAY);
		box.addView(valueView);
		box.addView(labelView);
		box.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		return box;
	}
}
