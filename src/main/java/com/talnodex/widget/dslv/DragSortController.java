package com.talnodex.widget.dslv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Starts drags on a DragSortListView: a touch-down on a row's drag handle (the view with the
 * given id) lifts that row. Subclasses choose which rows may move (hitTestDragPosition), what
 * floats (createFloatView) and where it may go (adjustFloatPoint). With sorting disabled the
 * lifted row stays visible in its old place while it is dragged.
 */
public class DragSortController implements View.OnTouchListener, DragSortListView.FloatViewManager {

	private final DragSortListView listView;
	private final int dragHandleId;
	private boolean sortEnabled = true;

	/** dragInitMode and removeMode: only 0 (start on touch-down, no removal) is supported. */
	public DragSortController(DragSortListView listView, int dragHandleId, int dragInitMode, int removeMode) {
		this.listView = listView;
		this.dragHandleId = dragHandleId;
	}

	public void setSortEnabled(boolean enabled) {
		sortEnabled = enabled;
	}

	/** The row whose drag handle is under the touch, or -1. */
	public int getHitPosition(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		int position = listView.pointToPosition(x, y);
		if (position == AdapterView.INVALID_POSITION) {
			return -1;
		}
		View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
		View handle = row == null ? null : row.findViewById(dragHandleId);
		if (handle == null) {
			return -1;
		}
		int left = row.getLeft();
		int top = row.getTop();
		for (View v = handle; v != row; v = (View) v.getParent()) {
			left += v.getLeft();
			top += v.getTop();
		}
		boolean inside = x >= left && x < left + handle.getWidth() && y >= top && y < top + handle.getHeight();
		return inside ? position : -1;
	}

	/** The row a touch-down would lift, or -1. */
	public int hitTestDragPosition(MotionEvent ev) {
		return getHitPosition(ev);
	}

	/** By default a picture of the row. */
	public View createFloatView(int position) {
		View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
		if (row == null || row.getWidth() == 0 || row.getHeight() == 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(bitmap));
		ImageView image = new ImageView(listView.getContext());
		image.setImageBitmap(bitmap);
		return image;
	}

	/** May move floatPoint (the floating view's top-left) to keep the drag in bounds. */
	public void adjustFloatPoint(View floatView, Point floatPoint, Point touch) {
	}

	@Override
	public View onCreateFloatView(int position) {
		return createFloatView(position);
	}

	@Override
	public void onDragFloatView(View floatView, Point floatPoint, Point touch) {
		adjustFloatPoint(floatView, floatPoint, touch);
	}

	@Override
	public void onDestroyFloatView(View floatView) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		if (listView.isDragging()) {
			return listView.onDragTouch(ev);
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			int position = hitTestDragPosition(ev);
			if (position >= 0) {
				return listView.startDrag(position, (int) ev.getX(), (int) ev.getY(), sortEnabled);
			}
		}
		return false;
	}
}
