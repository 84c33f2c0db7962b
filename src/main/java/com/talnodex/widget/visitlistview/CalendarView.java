/*
 * Draws a fixed grid of 6 rows by 7 columns from exactly 42 VisitPlanEntity cells, and turns
 * touches into day clicks and horizontal swipe callbacks. setDays checks the list and allows
 * drawing. onDraw and hitTestCell both place cells through getCellRect with the same paddingTop
 * shift, so the painted cells and the touched cells line up. selectDay marks one entry as
 * isSelected and records its row. In week mode, which is a shared CalendarState flag, onTouchEvent
 * uses that row to ignore touches outside it. Clicks and swipes are reported to the OnDayListener
 * given to setListener.
 */
package com.talnodex.widget.visitlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.talnodex.entity.VisitPlanEntity;
import com.talnodex.util.NetworkUtil2;

import java.util.List;

/**
 * 自定义日历控件
 * 注：
 * 1、这里的日历视图只能是6行即42个数据的视图，因此，传入的数据必须封装成42个数据源，包括上个月和下个月的
 * 2、视图的其他大小数据dp需转px，如CIRCLE_SIZE_DP
 */
public class CalendarView extends View {
	private static final String TAG = CalendarView.class.getSimpleName();

	// 单元格的高

	private int cellHeight;
	public interface OnDayListener {

		/**
		 * 点击某日的事件监听器
		 * 
		 * @param view
		 *            被点击的视图
		 * @param cellIndex
		 *            被点击的视图索引
		 * @param day
		 *            被点击的视图关联的数据
		 */
		public void onDayClick(CalendarView view, int cellIndex,
                               VisitPlanEntity day);
		
		/**
		 * 左右滑动的事件监听器
		 */
		public void onSwipe(View view,boolean isLeft, boolean isMove);
	}
	/**
	 * Stays -1 until selectDay runs; after that it is the selected index divided by 7, for example
	 * index 16 gives row 2.
	 */
	private int selectedRow = -1; 
	private static int STROKE_WIDTH_DP = 1;
	private static int TEXT_SIZE_DP = 14;
	private static int CIRCLE_SIZE_DP = 36;
	private static int EVENT_SIZE_DP = 3;
	private static int EVENT_OFFSET_DP = 10;
	private Paint paint;
	private int textSize;
	private int eventSize;
	private int circleSize;
	private int ringWidth;
	
	private int eventOffset;

	private int strokeWidth;

	/**
	 * A click fires only when the cell under ACTION_DOWN equals the cell under ACTION_UP; -1 means
	 * the touch was outside every cell.
	 */
	private int pressedIndex = -1;

	private int releasedIndex = -1;

	private List<VisitPlanEntity> days;

	// 装载监听器
	private OnDayListener listener;
	
	/**
	 * Set to false at the start of setDays, so a rejected list also stops onDraw from painting the
	 * previously accepted list.
	 */
	private boolean daysValid = false;

	// 触发滑动的最小距离
	private int swipeThreshold;
	/**
	 * Every cell is drawn this many pixels lower, and hitTestCell subtracts the same amount from
	 * the touch y so hits match what is drawn.
	 */
	private int paddingTop = 0;
	// 是否触发滑动监听器
	private boolean swipeFired = false;
	// 是否允许滑动
	public boolean swipeEnabled = true;

	public void setListener(OnDayListener listener) {
		this.listener = listener;
	}

	public CalendarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CalendarView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		// 单元格大小

		cellHeight = NetworkUtil2.dip2px(context, 40);
		// A swipe needs more than 40dp of horizontal travel from the ACTION_DOWN point.
		swipeThreshold = NetworkUtil2.dip2px(context, 40);

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		// 字体高度
		textSize = NetworkUtil2.dip2px(context, TEXT_SIZE_DP);
		// 事件图标
		eventSize = NetworkUtil2.dip2px(context,
				EVENT_SIZE_DP);

		// 设置字体大小
		paint.setTextSize(textSize);
		// 设置字体颜色
		paint.setColor(0xFF333333);

		// 背景圆直径
		circleSize = NetworkUtil2.dip2px(context,
				CIRCLE_SIZE_DP);

		// 事件图标顶部边距
		eventOffset = NetworkUtil2.dip2px(context,
				EVENT_OFFSET_DP);

		// 笔触宽度
		strokeWidth = NetworkUtil2.dip2px(context,
				STROKE_WIDTH_DP);
		// The paint is shared by all drawing, so onDraw sets its colour, stroke and text size
		// again for each cell.
		paint.setStrokeWidth(strokeWidth);
		
		// 光环画时宽度
		ringWidth = NetworkUtil2.dip2px(context, 1);
		

	}
	
	public void setPaddingTop(int paddingTop) {
		this.paddingTop = paddingTop;
	}

	public void setDays(List<VisitPlanEntity> days) {
		// The flag is cleared before the checks, so when either exception is thrown the view draws
		// nothing.
		daysValid = false;
		if (days == null) {
			throw new NullPointerException("days不能为空");
		}

		// Exactly 42 entries are required, one per cell of the 6 by 7 grid, including days from
		// the neighbouring months.
		if (days.size() != 42) {
			throw new IllegalArgumentException("整月模式需要42天数据");
		}

		this.days = days;
		
		// 数据校验通过
		daysValid = true;
	}

	public List<VisitPlanEntity> getDays() {
		return days;
	}

	/**
	 * 选择某天
	 */
	public void selectDay(int index) {
		if (this.days != null) {
			
			if (this.days.size() > 0) {
				// An index at or beyond the list size changes nothing but still causes a redraw.
				if (index < this.days.size()) {
					
                    int size = days.size();
					for (int i = 0; i < size; i++) {
						// Clears isSelected on every other entry, so at most one cell is drawn as
						// selected.
						days.get(i).isSelected = (i == index);
                    }
					// 选择某一行
					this.selectedRow = index / 7;
				}
			}
			
			// 重绘
			this.invalidate();
		}
	}

	/**
	 * 求出一个以r为半径，中心点位于bounds的矩形
	 */
	private Rect squareAround(Rect bounds, int r) {
		// The square measures 2r on each side, centred on bounds, and drawOval turns it into a
		// circle.
		return new Rect(bounds.centerX() - r, bounds.centerY() - r,
				bounds.centerX() + r, bounds.centerY() + r);
	}

	/**
	 * The height is forced to 6 rows of 40dp, the same value as cellHeight, and the width is left
	 * to the parent's measure spec.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 宽度：父容器定，高度6行(接口规定42天)
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
				NetworkUtil2.dip2px(getContext(), 40) * 6,
				MeasureSpec.EXACTLY));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn until setDays has accepted a list.
		if (!this.daysValid) {
			return;
		}
		
		canvas.save();
		// 下移
		canvas.translate(0, this.paddingTop);

		// 循环绘制每个单元格
		for (int i = 0; i < days.size(); i++) {
			VisitPlanEntity plan = days.get(i);
			Rect rect = getCellRect(i);
			
			// 绘制选中背景
			int bgRadius = this.circleSize/2;
			// Selection takes priority over today: a selected cell that is also today gets only
			// the filled circle.
			if (plan.isSelected) {
				// 画圆
				Rect bgRect = squareAround(rect, bgRadius);

				paint.setColor(0xffe15151); // fillColor
				canvas.drawOval(new RectF(bgRect), paint);
			} else if (plan.isToday) {
				// 画圆1的圆
				paint.setColor(0xffe56969);
				// 画圆1
				Rect bgRect = squareAround(rect, bgRadius);
				canvas.drawOval(new RectF(bgRect), paint);
				// 画圆2的圆环
				paint.setColor(0xfff5e6e6);
				// A second circle drawn ringWidth smaller in a lighter colour over the first
				// leaves only a ring of ringWidth pixels in the darker colour.
				bgRect = squareAround(rect, bgRadius - this.ringWidth);
				canvas.drawOval(new RectF(bgRect), paint);
			}
			// 设置单元格字体颜色
			int color = 0xff333333;

			// 选中为白色
			if (plan.isSelected) {
				// 选中
				color = 0xffffffff;
			} else if (plan.isToday) {
				// 今天用红色
				color = 0xffff0000;
			} else if (plan.isGray) {
				// 灰色
				color = 0xffc0c0c0;
			}

			paint.setColor(color);

			
			// Today's cell shows "今" instead of its day number.
			String num = plan.isToday?"今":plan.day + "";
			Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
			// Centres the text vertically. For example, with a cell from 0 to 100 and font metrics
			// top -30 and bottom 8, the baseline is (100 - 8 + 30) / 2 = 61, so the glyphs span 31
			// to 69 around the centre at 50.
			final int baseline = (rect.bottom + rect.top - fontMetrics.bottom - fontMetrics.top) / 2;
			
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setStrokeWidth(this.strokeWidth);
			paint.setTextSize(this.textSize);
			canvas.drawText(num, rect.centerX(), baseline, paint);

			// 如果有事件，画一个点
			if (plan.hasEvent) {
				// 求出大小
				int pad = this.eventSize / 2;
				
				// 事件位置
				Rect eventRect = new Rect(rect.centerX() - pad, rect.centerY()
						- pad, rect.centerX() + pad, rect.centerY() + pad);
				// save and restore keep the eventOffset shift to this dot only; without them every
				// later cell would move down as well.
				canvas.save();
				canvas.translate(0, this.eventOffset); // 下移eventOffset
				// The dot uses the paint as it is, so it has the same colour as this cell's text.
				canvas.drawOval(new RectF(eventRect), paint);
				canvas.restore();

			}
		}

		canvas.restore();
	}

	private Rect getCellRect(int index) {
		int width = this.getMeasuredWidth();
		int height = this.cellHeight;
		int column = 7;

		// Integer division leaves any remainder pixels unused at the right edge. For example, with
		// width 703, cellWidth is 100 and index 9 maps to row 1, column 2, giving the rect (200,
		// cellHeight, 300, 2*cellHeight).
		int cellWidth = width / column;
		int cellHeight = height;

		int x, y;

		// 每7个数据跳一行
		y = (index / column) * cellHeight;
		// 余数
		x = (index - ((index / column) * column)) * cellWidth;

		return new Rect(x, y, x + cellWidth, y + cellHeight);
	}

	/**
	 * 判断我们点击在哪个格子
	 */
	private int hitTestCell(MotionEvent event) {
		int width = this.getMeasuredWidth();
		int x = (int) event.getX();
		int y = (int) event.getY() - this.paddingTop;
		// 逐个测试点击位置
		if (width > 0 && days != null && days.size() > 0) {
			for (int i = 0; i < days.size(); i++) {

				if (getCellRect(i).contains(x, y)) {
					return i;
				}
			}
		}
		return -1;
	}

	private float downX = -1;
	private float downY = -1;

	/**
	 * 触发Swipe事件
	 */
	private void notifySwipe(boolean isLeft) {
		// 1、触发之后不能再触发滑动事件，除非手指离开屏幕
		// 2、触发滑动监听器
		if (!this.swipeFired && this.listener != null) {
			// The listener receives the current swipeEnabled value, and the flag is then set to
			// false; nothing in this class sets it back to true.
			this.listener.onSwipe(this, isLeft, swipeEnabled);
			this.swipeFired = true;
			this.swipeEnabled = false;
		}

	}
	
	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		// 周模式下，触摸位置不在选中行内则不处理点击和滑动
		if (CalendarState.isWeekMode && (y - this.paddingTop < this.selectedRow * this.cellHeight
				|| y - this.paddingTop > (this.selectedRow + 1) * this.cellHeight)) {
			super.onTouchEvent(event);
			return true;
		}
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			this.pressedIndex = hitTestCell(event);

			// 记录当前触摸位置
			downX = x;
			downY = y;

			// 再次触发slide事件
			this.swipeFired = false;

			break;
		case MotionEvent.ACTION_UP:
			this.releasedIndex = hitTestCell(event);

			// Blocks swipe callbacks from any MOVE events that arrive before the next ACTION_DOWN.
			this.swipeFired = true;
			// 触发点击事件
			if (this.days != null
					&& pressedIndex < this.days.size()
					&& pressedIndex >= 0
					&& pressedIndex == releasedIndex) {

				selectDay(pressedIndex);

				// 点击事件监听器
				if (this.listener != null) {
					this.listener.onDayClick(this,pressedIndex,
							this.days.get(pressedIndex));
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Distances are measured from the ACTION_DOWN point, not from the previous MOVE.
			float dx = Math.abs(x - downX);
			float dy = Math.abs(y - downY);
			// 判断左右滑动
			if (dx > this.swipeThreshold && dx > dy) {
				notifySwipe(x < downX);
			}
			break;
		}		
		super.onTouchEvent(event);
		// Always returns true, so this view keeps receiving the rest of the gesture.
		return true;
	}
}
