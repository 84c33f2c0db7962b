/*
 * Takes vertical drags on its own surface and forwards them to a DragListView.DragListener, but
 * only while the attached DragListView reports that it is at its top. The shared CalendarState
 * flags decide which direction may start a drag: up only in month mode, down only in week mode. A
 * drag starts after 10px of travel; after that each move reports its y delta through onDragMove,
 * and lifting the finger reports onDragEnd. Until setDragListView is called, isListAtTop returns
 * false and every touch goes to the RelativeLayout handling.
 */
package com.talnodex.widget.visitlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class DragRelativeLayout extends RelativeLayout {
	private static final String TAG = DragRelativeLayout.class
			.getSimpleName();

	private DragListView.DragListener listener;

	// 滑动方向
	enum DragDirection {
		UP, DOWN, NONE
	};

	public void setListener(DragListView.DragListener listener) {
		this.listener = listener;
	}

	private DragListView dragListView;

	// 设置ListView
	public void setDragListView(DragListView listView) {
		this.dragListView = listView;
	}

	// 判断ListView是否在顶部
	public boolean isListAtTop() {
		if (this.dragListView != null) {
			return this.dragListView.isAtTop();
		}
		return false;
	}

	public DragRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DragRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DragRelativeLayout(Context context) {
		super(context);
	}

	private boolean canDragUp = true;
	private boolean canDragDown = false;

	private boolean dragging = false;

	private float touchStartY;

	private float lastY;

	/**
	 * Holds whether the most recent move while dragging went upward; onDragEnd receives this
	 * value.
	 */
	private boolean consumed = true;

	// 当前滑动方向
	private DragDirection direction = DragDirection.NONE;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While CalendarState.isMoving is set, touches are swallowed without updating lastY or the
		// drag state.
		if (CalendarState.isMoving) {
			// 日历在运动，不作处理，直接消化
			return true;
		}
		// Uses the raw screen y, so the deltas do not depend on this layout's own position.
		float currentY = event.getRawY();

		boolean listAtTop = this.isListAtTop();
		if (!listAtTop) {
			super.onTouchEvent(event);
			return true;
		}

		boolean process = false;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// The allowed directions are fixed at ACTION_DOWN from the calendar mode and do not
			// change for the rest of the gesture.
			this.canDragUp = CalendarState.isMonthMode;
			this.canDragDown = CalendarState.isWeekMode;
			touchStartY = currentY;
			lastY = currentY;

			if (this.canDragUp || this.canDragDown) {
				process = true;
			}

			break;

		case MotionEvent.ACTION_UP:

			// 如果是拖动中则处理动作
			if (this.dragging) {
				if (this.listener != null) {
					this.listener.onDragEnd(consumed);
				}
				this.dragging = false;
				process = true;
			}

			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture clears dragging without calling onDragEnd.
			this.dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// 判断方向
			// 等待移动达到一定距离再触发判断，防止误判
			if (!this.dragging) {
				float dy = touchStartY - currentY;
				// Movement of up to 10px in either direction keeps direction at NONE, so small
				// jitter cannot start a drag.
				if (dy > 10) {
					direction = DragDirection.UP;
				} else if (currentY - touchStartY > 10) {
					direction = DragDirection.DOWN;
				} else {
					direction = DragDirection.NONE;
				}

				// 判断是否允许拖动
				if ((this.canDragDown && direction == DragDirection.DOWN)
						|| (this.canDragUp && direction == DragDirection.UP)) {
					this.dragging = true;
				}
			}

			if (this.dragging) {
				// 大于0，向上面
				if (this.lastY - currentY > 0) {
					process = true;
				}
				consumed = process;
				// 回调移动事件
				if (this.listener != null) {
					// A positive value means the finger moved up. For example, lastY 500 and
					// currentY 480 give onDragMove(20).
					this.listener.onDragMove((int) (lastY - currentY));
				}
				// 表示已处理
				process = true;
			}
			// lastY is updated on every move, so onDragMove receives per-step deltas rather than
			// the total from the touch start.
			lastY = currentY;

		}
		// 这里进行事件的处理
		// 如果控制事件为处理
		if (!process) {
			// Returns true whether or not super handled the event, so the touch is always taken
			// here.
			super.onTouchEvent(event);
		}

		// 防止事件进入listview
		return true;
	}

}
