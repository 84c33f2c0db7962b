/*
 * Lets the user choose and order quick operations in one drag-sort list, with selected items above
 * a divider row and unselected items below it. loadItems merges the two in-memory lists into a
 * QuickOperationAdapter and builds a matching ItemDragController. Dragging reorders only the
 * selected group, and the adapter's drop callback applies each move to both the displayed list and
 * selectedItems. Tapping an item's icon moves it between the two lists and rebuilds the list. The
 * Done button saves selectedItems, in their current order, through the DAO.
 */
package com.talnodex.activity;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.dao.QuickOperationDao;
import com.talnodex.dao.QuickOperationModel;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.widget.dslv.DragSortController;
import com.talnodex.widget.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 快捷操作设置（增加、删除、拖拽）
 */
@NickName("kjxsz")
public class QuickOperationSettingsActivity extends UserTrackActivity {

	private final static String TAG = QuickOperationSettingsActivity.class.getSimpleName();

	private DragSortListView listView;

	/**
	 * Selected operations in display order; drop and ItemToggleListener change it in place, and
	 * the Done button saves it.
	 */
	private List<QuickOperationModel> selectedItems;

	/**
	 * Operations not chosen; an item that is deselected is inserted at the front of this list.
	 */
	private List<QuickOperationModel> unselectedItems;

	private QuickOperationAdapter adapter;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.sections_main);

		listView = (DragSortListView) findViewById(R.id.dslv);

		TextView leftButton = (TextView) findViewById(R.id.top_left_text);
		leftButton.setVisibility(View.GONE);
		TextView titleTextView = (TextView) findViewById(R.id.top_activity_name);
		titleTextView.setText("设置快捷操作");
		TextView topRightButton = (TextView) findViewById(R.id.top_right_text);
		topRightButton.setText("完成");
		topRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				UserTrackLogger.recordTitleClick("qd");
				// Only the selected list is passed to save, in the order the drags have left it.
				QuickOperationDao dao = QuickOperationDao.getInstance();
				dao.save(selectedItems);
				finish();
			}
		});
		loadItems(true);
	}

	/**
	 * With loadFromDB true, both lists are re-read from the DAO; with false, the in-memory lists
	 * edited by ItemToggleListener are reused. A new adapter and drag controller are built every
	 * time because both fix the divider position when they are constructed, so after a selection
	 * change the old ones would split the rows at the wrong place.
	 */
	private void loadItems(boolean loadFromDB) {
		List<QuickOperationModel> items = new ArrayList<QuickOperationModel>();
		if (loadFromDB) {
			selectedItems = QuickOperationDao.getInstance().getItems(true);
			unselectedItems = QuickOperationDao.getInstance().getItems(false);
		}
		items.addAll(selectedItems);
		items.addAll(unselectedItems);
		adapter = new QuickOperationAdapter(this, items, selectedItems.size());
		listView.setDropListener(adapter);

		listView.setAdapter(adapter);

		ItemDragController controller = new ItemDragController(listView, adapter);

		listView.setFloatViewManager(controller);
		listView.setOnTouchListener(controller);
	}

	/**
	 * Row 0 is the top header, rows 1..n are the n selected items, row n+1 is the divider, and the
	 * unselected items follow after it.
	 */
	private class QuickOperationAdapter extends BaseAdapter implements DragSortListView.DropListener {

		private List<QuickOperationModel> items;
		private LayoutInflater inflater;
		private int dividerPosition;

		public QuickOperationAdapter(Context context, List<QuickOperationModel> items, int selectedItemsCount) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.items = items;
			// For example, with 3 selected items the divider sits at row 4, just after the last
			// selected row 3.
			dividerPosition = selectedItemsCount + 1;
		}

		@Override
		public void drop(int from, int to) {
			if (from != to) {
				from = toModelIndex(from);
				to = toModelIndex(to);
				QuickOperationModel item = items.remove(from);
				items.add(to, item);
				item = selectedItems.remove(from);
				selectedItems.add(to, item);
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			// Two extra rows: the header at 0 and the divider.
			return items.size() + 2;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return position != dividerPosition && position != 0;
		}

		public int getDividerPosition() {
			return dividerPosition;
		}

		@Override
		public int getViewTypeCount() {
			return 4;
		}

		public String getIdentityIdAt(int position) {
			if (position == dividerPosition || position == 0) {
				// The header and divider rows have no model, so a fixed string is returned instead
				// of indexing items with them.
				return "Something";
			}
			return items.get(toModelIndex(position)).getIdentityId();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return getIdentityIdAt(position);
		}

		@Override
		public int getItemViewType(int position) {
			if (position == 0) { // 分组
				return 0;
			}
			if (position == dividerPosition) {// 底部分组
				return 1;
			}
			if (position < dividerPosition) {// 选中项
				return 2;
			}
			// 未选中项
			return 3;
		}

		private int toModelIndex(int position) {
			// Rows above the divider skip only the header, and rows below it also skip the
			// divider. With the divider at 4, row 2 maps to index 1 and row 6 maps to index 4.
			return position > dividerPosition ? position - 2 : position - 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			if (convertView == null) { // create
				if (type == 0) {
					convertView = inflater.inflate(R.layout.quick_operation_list_header, parent, false);
					TextView view = (TextView) convertView.findViewById(R.id.quick_operation_selected_count);
					// Shows the selected count over the total, for example 已选择 3/8 for 3 selected
					// items out of 8.
					view.setText(String.format("已选择 %d/%d", dividerPosition - 1, items.size()));
					convertView.findViewById(R.id.quick_operation_tip_drag_to_sort).setVisibility(View.VISIBLE);
				} else if (type == 1) {
					convertView = inflater.inflate(R.layout.quick_operation_list_header, parent, false);
				} else {
					convertView = inflater.inflate(R.layout.quick_operation_item, parent, false);
				}
			}
			// Model rows are rebound on every call because a recycled view may have shown a
			// different item.
			if (type == 2 || type == 3) {
				TextView tv = (TextView) convertView.findViewById(R.id.quick_operation_item_name);
				QuickOperationModel model = items.get(toModelIndex(position));
				String name = model.getName();
				if (model.isPlugin()) {
					name += " [插件]";
				}
				tv.setText(name);
				ImageView operate = (ImageView) convertView.findViewById(R.id.quick_operation_icon);
				// Selected rows get a delete icon and a visible drag handle. Unselected rows get a
				// plus icon, and their handle is INVISIBLE rather than GONE so the layout keeps
				// its place.
				operate.setImageResource(type == 2 ? R.drawable.del : R.drawable.plus);
				ImageView handle = (ImageView) convertView.findViewById(R.id.quick_operation_move);
				handle.setVisibility(type == 2 ? View.VISIBLE : View.INVISIBLE);
				View nl1 = convertView.findViewById(R.id.quick_operation_item_line_short);
				View nl2 = convertView.findViewById(R.id.quick_operation_item_line_long);
				// The long line marks the last row of each group: the final row overall
				// (items.size()+1) or the last selected row just above the divider.
				if (position == (items.size() + 1) || position == (dividerPosition - 1)) {
					nl1.setVisibility(View.GONE);
					nl2.setVisibility(View.VISIBLE);
				} else {
					nl1.setVisibility(View.VISIBLE);
					nl2.setVisibility(View.GONE);
				}
				// Every plugin item, and every other item except the one with this module pair,
				// gets a working toggle icon; that one item has no icon, so it cannot be added or
				// removed here.
				if (model.isPlugin() || !("29".equals(model.getModulesId()) && "47".equals(model.getModuleId()))) {
					operate.setVisibility(View.VISIBLE);
					operate.setOnClickListener(new ItemToggleListener(model));
				} else {
					operate.setVisibility(View.INVISIBLE);
				}
			}
			return convertView;
		}

	}

	/**
	 * Moves one model between selectedItems and unselectedItems when its icon is tapped, then
	 * rebuilds the list from memory.
	 */
	private class ItemToggleListener implements View.OnClickListener {

		private final QuickOperationModel model;

		public ItemToggleListener(QuickOperationModel model) {
			super();
			this.model = model;
		}

		@Override
		@Instrumented
		public void onClick(View v) {
			VdsAgent.onClick(this, v);
			// 取消勾选
			if (selectedItems.contains(model)) {
				selectedItems.remove(model);
				// A deselected item goes to the top of the unselected group.
				unselectedItems.add(0, model);
				if (!TextUtils.isEmpty(model.getUserTrackName())) {
					UserTrackLogger.recordTitleClick("del" + model.getUserTrackName());
				}
			} else {// 勾选
				// 勾选的条目不能超过9个
				int maxSelectedCount = 9;
				// At 9 selected items, adding is refused with a toast, and neither list changes.
				if (selectedItems.size() >= maxSelectedCount) {
					Toast toast = Toast.makeText(QuickOperationSettingsActivity.this, String.format("最多选择%d个快捷操作", maxSelectedCount),
							Toast.LENGTH_LONG);
					if (!(toast instanceof Toast)) {
						toast.show();
						return;
					}
					VdsAgent.showToast(toast);
					return;
				}
				unselectedItems.remove(model);
				// A newly selected item is appended, so it lands just above the divider.
				selectedItems.add(model);
				if (!TextUtils.isEmpty(model.getUserTrackName())) {
					UserTrackLogger.recordTitleClick("add" + model.getUserTrackName());
				}
			}
			// The adapter must be rebuilt here because the divider position has moved.
			loadItems(false);
		}

	}

	/**
	 * 只允许拖拽已选中的条目，并把拖拽范围限制在分隔项的一侧
	 */
	private class ItemDragController extends DragSortController {

		private QuickOperationAdapter adapter;
		private int dividerPosition;
		private int fromPosition;
		private int floatHeight = -1;

		public ItemDragController(DragSortListView dslv, QuickOperationAdapter adapter) {
			super(dslv, R.id.quick_operation_item_group, 0, 0);
			setSortEnabled(false);
			listView = dslv;
			this.adapter = adapter;
			dividerPosition = adapter.getDividerPosition();
		}

		@Override
		public int hitTestDragPosition(MotionEvent ev) {
			int p = super.getHitPosition(ev);
			// 不是选择列表区域
			if (p >= dividerPosition || p == 0) {
				return -1;
			}
			// 只有按在最右侧1/8的区域内才能拖拽
			final int xThreshold = listView.getWidth() * 7 / 8;
			int x = (int) ev.getX();
			if (x <= xThreshold) {
				p = -1;
			}
			return p;
		}

		@Override
		public View createFloatView(int position) {
			// The row is remembered so adjustFloatPoint knows which side of the divider to clamp
			// to.
			fromPosition = position;
			// A fresh view is inflated with a null convertView, so the floating copy does not
			// share a view with a visible row.
			View v = adapter.getView(position, null, listView);
			v.setBackgroundResource(R.drawable.quick_operation_move_item_bg);
			v.getBackground().setLevel(10000);
			return v;
		}

		@Override
		public void adjustFloatPoint(View floatView, Point currFloatHeight, Point touch) {
			int firstPosition = listView.getFirstVisiblePosition();
			int divHeight = listView.getDividerHeight();
			if (floatHeight == -1) {
				floatHeight = floatView.getHeight();
			}
			View firstView = listView.getChildAt(0);
			// Child views are indexed from the first visible position, so the divider's child
			// index is its list row minus firstPosition.
			View childDividerView = listView.getChildAt(dividerPosition - firstPosition);
			// When the divider row is scrolled out of view, getChildAt returns null and no
			// clamping is applied.
			if (childDividerView != null) {
				// 限制在分隔项下方
				if (fromPosition > dividerPosition) {
					int max = childDividerView.getBottom() + divHeight;
					if (currFloatHeight.y < max) {
						currFloatHeight.y = max;
					}
				} else {// 限制在分隔项上方、首项下方
					// The float's top may go no lower than one float height plus the divider gap
					// above the divider row, so the float never overlaps the divider. It may go no
					// higher than the bottom of the first visible row, which is the header when
					// scrolled to the top.
					int max = childDividerView.getTop() - divHeight - floatView.getHeight();
					int min = firstView.getHeight();
					if (currFloatHeight.y > max) {
						currFloatHeight.y = max;
					} else if (currFloatHeight.y < min) {
						currFloatHeight.y = min;
					}
				}
			}
		}

		@Override
		public void onDestroyFloatView(View floatView) {
		}

	}

}
