/*
 * Turns a long press on a cell into a drag. dispatchTouchEvent arms a delayed startDrag on the
 * down and cancels it when the finger moves past the touch slop or lifts early. Once startDrag has
 * run, onTouchEvent moves the dragged item under the finger through the adapter and ends the drag
 * on up or cancel. A drag starts only when the adapter implements DragGridBaseAdapter.
 */
package com.talnodex.exreport.widget.draggridview;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A grid whose cells can be moved: holding a cell for the drag response time picks it up, moving
 * the finger moves it over the other cells (the adapter reorders as it passes them) and lifting
 * the finger drops it. The outer handler hears 0 when a drag starts and 1 when it ends, so an
 * enclosing scroll view can stop and resume scrolling.
 */
public class DragGridView extends GridView {

	/**
	 * Delay in milliseconds between the down and the start of the drag.
	 */
	private long dragResponseMS = 1000;
	private Handler outerHandler;
	private boolean dragging;
	/**
	 * Adapter position of the cell being dragged; it follows the item as it moves, so after a move
	 * from 2 to 5 it is 5.
	 */
	private int dragPosition = INVALID_POSITION;
	private int downX;
	private int downY;

	private final Runnable startDrag = new Runnable() {
		@Override
		public void run() {
			// The press may have landed between cells, or the adapter may be unable to reorder; in
			// either case no drag starts.
			if (dragPosition == INVALID_POSITION || !(getAdapter() instanceof DragGridBaseAdapter)) {
				return;
			}
			dragging = true;
			((DragGridBaseAdapter) getAdapter()).setHideItem(dragPosition);
			if (outerHandler != null) {
				outerHandler.sendEmptyMessage(0);
			}
		}
	};

	public DragGridView(Context context) {
		super(context);
	}

	public DragGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragResponseMS(long dragResponseMS) {
		this.dragResponseMS = dragResponseMS;
	}

	public void setOuterHandler(Handler outerHandler) {
		this.outerHandler = outerHandler;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = (int) ev.getX();
				downY = (int) ev.getY();
				dragPosition = pointToPosition(downX, downY);
				if (dragPosition != INVALID_POSITION) {
					postDelayed(startDrag, dragResponseMS);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Checked only before the drag starts: a finger that wanders farther than the slop
				// is scrolling or tapping, not holding.
				if (!dragging && (Math.abs((int) ev.getX() - downX) > getTouchSlop()
						|| Math.abs((int) ev.getY() - downY) > getTouchSlop())) {
					removeCallbacks(startDrag);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				removeCallbacks(startDrag);
				break;
			default:
				break;
		}
		boolean handled = super.dispatchTouchEvent(ev);
		// If onTouchEvent already ended the drag inside super.dispatchTouchEvent, dragging is
		// false here and the end is not reported twice. Otherwise the hidden cell is shown again
		// and the outer handler gets 1.
		if (dragging && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL)) {
			dragging = false;
			((DragGridBaseAdapter) getAdapter()).setHideItem(INVALID_POSITION);
			if (outerHandler != null) {
				outerHandler.sendEmptyMessage(1);
			}
		}
		return handled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!dragging) {
			return super.onTouchEvent(ev);
		}
		ListAdapter adapter = getAdapter();
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				int position = pointToPosition((int) ev.getX(), (int) ev.getY());
				// Crossing a new cell moves the item there and hides it in its new place; over a
				// gap or over its own cell nothing changes.
				if (position != INVALID_POSITION && position != dragPosition) {
					((DragGridBaseAdapter) adapter).reorderItems(dragPosition, position);
					((DragGridBaseAdapter) adapter).setHideItem(position);
					dragPosition = position;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				((DragGridBaseAdapter) adapter).setHideItem(INVALID_POSITION);
				if (outerHandler != null) {
					outerHandler.sendEmptyMessage(1);
				}
				break;
			default:
				break;
		}
		// While dragging, every event is consumed, so the grid neither scrolls nor clicks.
		return true;
	}

	private int getTouchSlop() {
		return android.view.ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}
}
