package com.talnodex.widget.dslv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A list whose rows can be dragged to another place. A drag is started by its controller (a
 * touch listener); the dragged row is drawn as a floating view that follows the finger, and on
 * release the DropListener is told the row's old and new position (the row under the floating
 * view's centre).
 */
public class DragSortListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	/** Makes, moves (may correct the float's top-left point) and drops the floating view. */
	public interface FloatViewManager {
		View onCreateFloatView(int position);

		void onDragFloatView(View floatView, Point floatPoint, Point touch);

		void onDestroyFloatView(View floatView);
	}

	private DropListener dropListener;
	private FloatViewManager floatViewManager;
	private View floatView;
	private View draggedRow;
	private int fromPosition;
	private int touchOffsetY;
	private final Point floatPoint = new Point();
	private final Point touchPoint = new Point();

	public DragSortListView(Context context) {
		super(context);
	}

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener dropListener) {
		this.dropListener = dropListener;
	}

	public void setFloatViewManager(FloatViewManager floatViewManager) {
		this.floatViewManager = floatViewManager;
	}

	public boolean isDragging() {
		return floatView != null;
	}

	/**
	 * Lifts the row at position (it must be on screen). The original row is hidden while the
	 * drag lasts when hideRow is true.
	 */
	public boolean startDrag(int position, int touchX, int touchY, boolean hideRow) {
		View row = getChildAt(position - getFirstVisiblePosition());
		if (row == null || floatViewManager == null || floatView != null) {
			return false;
		}
		View view = floatViewManager.onCreateFloatView(position);
		if (view == null) {
			return false;
		}
		view.measure(MeasureSpec.makeMeasureSpec(row.getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(row.getHeight(), MeasureSpec.EXACTLY));
		view.layout(0, 0, row.getWidth(), row.getHeight());
		floatView = view;
		fromPosition = position;
		touchOffsetY = touchY - row.getTop();
		floatPoint.set(row.getLeft(), row.getTop());
		touchPoint.set(touchX, touchY);
		if (hideRow) {
			draggedRow = row;
			row.setVisibility(View.INVISIBLE);
		}
		invalidate();
		return true;
	}

	/** Moves the floating view, or drops it on release. */
	public boolean onDragTouch(MotionEvent ev) {
		if (floatView == null) {
			return false;
		}
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			floatPoint.y = y - touchOffsetY;
			touchPoint.set(x, y);
			floatViewManager.onDragFloatView(floatView, floatPoint, touchPoint);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int to = pointToPosition(getWidth() / 2, floatPoint.y + floatView.getHeight() / 2);
			endDrag();
			if (ev.getActionMasked() == MotionEvent.ACTION_UP && dropListener != null
					&& to != INVALID_POSITION) {
				dropListener.drop(fromPosition, to);
			}
			break;
		default:
			break;
		}
		return true;
	}

	private void endDrag() {
		floatViewManager.onDestroyFloatView(floatView);
		floatView = null;
		if (draggedRow != null) {
			draggedRow.setVisibility(View.VISIBLE);
			draggedRow = null;
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (floatView != null) {
			canvas.save();
			canvas.translate(floatPoint.x, floatPoint.y);
			floatView.draw(canvas);
			canvas.restore();
		}
	}
}
