package com.talnodex.report.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import java.util.List;

/**
 * A chart wider than the screen in a horizontal scroll view: bars (or, for a ChartData trend, a
 * line) with a text above and a label below each point, reference lines and break marks. Taps
 * and long presses on the chart go to the InOnclickListener (or to this view's own listeners).
 */
public class ChartHorizontalScrollView extends HorizontalScrollView {

	private final ChartView chart;
	private final GestureDetector detector;
	private InOnclickListener inOnclickListener;

	public ChartHorizontalScrollView(Context context) {
		this(context, null);
	}

	public ChartHorizontalScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ChartHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
		chart = new ChartView(context);
		addView(chart, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (inOnclickListener != null) {
					inOnclickListener.inOnClick();
				} else {
					performClick();
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (inOnclickListener != null) {
					inOnclickListener.inOnLongClick();
				} else {
					performLongClick();
				}
			}
		});
	}

	public void setInOnclickListener(InOnclickListener listener) {
		this.inOnclickListener = listener;
	}

	/**
	 * Shows a bar chart. position counts bars from the first one for a ranking and from the last
	 * one for a trend; that bar is scrolled into view.
	 */
	public void setChartData(BarChartData data, int position) {
		chart.bind(data.getXLabels(), data.isShowValues() ? data.getValueLabels() : null,
				data.getHeights(), data.getScale(), data.getFlags(), data.getBarItems(),
				data.getColor(), data.getChartTitle(), false, false);
		scrollToItem(data.isTrend(), position);
	}

	/**
	 * Shows a ChartData: a begin-to-last ChartData is a trend line on a 0..1000 scale shown from
	 * its last point, else bars on a 0..100 scale shown from the first one.
	 */
	public void setMainData(ChartData data, int position) {
		boolean line = data.isBeginToLast();
		int color = data.getLineColor() != 0 ? data.getLineColor() : Color.parseColor("#4DCFFF");
		chart.bind(data.getBottomLabels(), data.getTopLabels(), data.getMainDatas(),
				line ? BarChartData.TREND_SCALE : BarChartData.RANKING_SCALE, data.getIsDotteds(),
				null, color, null, line, data.isMiddleDownBackground());
		scrollToItem(line, position);
	}

	/** Removes the chart so that nothing of earlier data stays on screen. */
	public void clearChart() {
		chart.bind(null, null, null, BarChartData.RANKING_SCALE, null, null, 0, null, false, false);
		scrollTo(0, 0);
	}

	private void scrollToItem(final boolean fromLast, final int position) {
		post(new Runnable() {
			@Override
			public void run() {
				int count = chart.count();
				int index = fromLast ? count - 1 - position : position;
				index = Math.max(0, Math.min(index, count - 1));
				int x = chart.slotLeft(index);
				if (fromLast) {
					x = x + chart.slotWidth() + chart.margin() - getWidth();
				} else {
					x -= chart.margin();
				}
				scrollTo(Math.max(0, x), 0);
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		detector.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}

	public interface InOnclickListener {
		void inOnClick();

		void inOnLongClick();
	}

	/** The chart itself: one slot per point, as wide as its content or the scroll view. */
	private static class ChartView extends View {

		private final float density;
		private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint refPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private List<String> xLabels;
		private List<String> valueLabels;
		private List<Integer> heights;
		private List<Boolean> flags;
		private List<GrayBarItem> refLines;
		private int scale = BarChartData.RANKING_SCALE;
		private String title;
		private boolean line;
		private boolean fill;
		private int slotWidth;

		ChartView(Context context) {
			super(context);
			density = context.getResources().getDisplayMetrics().density;
			textPaint.setTextSize(11 * density);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setColor(Color.parseColor("#666666"));
			axisPaint.setColor(Color.parseColor("#CCCCCC"));
			axisPaint.setStrokeWidth(density);
			markPaint.setStyle(Paint.Style.STROKE);
			markPaint.setStrokeWidth(density);
			markPaint.setPathEffect(new DashPathEffect(new float[]{4 * density, 3 * density}, 0));
			refPaint.setStrokeWidth(1.5f * density);
			fillPaint.setStyle(Paint.Style.FILL);
			slotWidth = dp(48);
		}

		void bind(List<String> xLabels, List<String> valueLabels, List<Integer> heights, int scale,
				List<Boolean> flags, List<GrayBarItem> refLines, int color, String title,
				boolean line, boolean fill) {
			this.xLabels = xLabels;
			this.valueLabels = valueLabels;
			this.heights = heights;
			this.scale = scale;
			this.flags = flags;
			this.refLines = refLines;
			this.title = title;
			this.line = line;
			this.fill = fill;
			barPaint.setColor(color);
			// Breaks are dashed: a dashed stretch of the line, or a gray dashed line between bars.
			markPaint.setColor(line ? color : Color.parseColor("#AAAAAA"));
			fillPaint.setColor(color);
			fillPaint.setAlpha(60);
			// Each slot is wide enough for its widest label.
			int widest = dp(48);
			if (xLabels != null) {
				for (String label : xLabels) {
					if (label != null) {
						widest = Math.max(widest, (int) textPaint.measureText(label) + dp(8));
					}
				}
			}
			slotWidth = widest;
			requestLayout();
			invalidate();
		}

		int count() {
			int n = xLabels != null ? xLabels.size() : 0;
			return Math.max(n, heights != null ? heights.size() : 0);
		}

		int slotWidth() {
			return slotWidth;
		}

		int margin() {
			return dp(12);
		}

		int slotLeft(int index) {
			return margin() + index * slotWidth;
		}

		private int dp(float value) {
			return (int) (value * density + 0.5f);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = resolveSize(count() * slotWidth + 2 * margin(), widthMeasureSpec);
			int height = resolveSize(dp(200), heightMeasureSpec);
			setMeasuredDimension(width, height);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int n = count();
			float textHeight = textPaint.getTextSize();
			float top = dp(8) + (title != null ? textHeight + dp(4) : 0) + textHeight + dp(4);
			float base = getHeight() - textHeight - dp(8);
			float plot = base - top;
			if (title != null) {
				textPaint.setTextAlign(Paint.Align.LEFT);
				canvas.drawText(title, margin(), dp(8) + textHeight, textPaint);
				textPaint.setTextAlign(Paint.Align.CENTER);
			}
			canvas.drawLine(0, base, getWidth(), base, axisPaint);
			if (n == 0 || plot <= 0) {
				return;
			}
			float barWidth = Math.min(slotWidth * 0.5f, dp(24));
			if (line && fill && n > 1) {
				// The area under the line is filled first, so the line stays on top of it.
				Path path = new Path();
				path.moveTo(slotLeft(0) + slotWidth / 2f, base);
				for (int i = 0; i < n; i++) {
					path.lineTo(slotLeft(i) + slotWidth / 2f, base - plot * fraction(i));
				}
				path.lineTo(slotLeft(n - 1) + slotWidth / 2f, base);
				path.close();
				canvas.drawPath(path, fillPaint);
			}
			for (int i = 0; i < n; i++) {
				float cx = slotLeft(i) + slotWidth / 2f;
				float y = base - plot * fraction(i);
				if (line) {
					if (i > 0) {
						float px = slotLeft(i - 1) + slotWidth / 2f;
						float py = base - plot * fraction(i - 1);
						barPaint.setStrokeWidth(2 * density);
						canvas.drawLine(px, py, cx, y, flag(i - 1) ? markPaint : barPaint);
					}
					canvas.drawCircle(cx, y, 3 * density, barPaint);
				} else {
					canvas.drawRect(cx - barWidth / 2, y, cx + barWidth / 2, base, barPaint);
					if (flag(i) && i < n - 1) {
						float sx = slotLeft(i + 1);
						canvas.drawLine(sx, top, sx, base, markPaint);
					}
				}
				String value = text(valueLabels, i);
				if (value != null) {
					canvas.drawText(value, cx, y - dp(4), textPaint);
				}
				String label = text(xLabels, i);
				if (label != null) {
					canvas.drawText(label, cx, base + textHeight + dp(2), textPaint);
				}
			}
			if (refLines != null) {
				for (GrayBarItem item : refLines) {
					if (item == null || !item.isVisible()) {
						continue;
					}
					float y = base - plot * Math.max(0f, Math.min(1f, item.getHeight() / scale));
					refPaint.setColor(item.getColor());
					canvas.drawLine(0, y, getWidth(), y, refPaint);
					if (item.getLabel() != null) {
						textPaint.setTextAlign(Paint.Align.LEFT);
						canvas.drawText(item.getLabel(), dp(2), y - dp(3), textPaint);
						textPaint.setTextAlign(Paint.Align.CENTER);
					}
				}
			}
		}

		/** The height of point i as a share of the plot, 0..1. */
		private float fraction(int i) {
			if (heights == null || i >= heights.size() || heights.get(i) == null) {
				return 0f;
			}
			return Math.max(0f, Math.min(1f, heights.get(i) / (float) scale));
		}

		private boolean flag(int i) {
			return flags != null && i < flags.size() && Boolean.TRUE.equals(flags.get(i));
		}

		private static String text(List<String> texts, int i) {
			return texts != null && i < texts.size() ? texts.get(i) : null;
		}
	}
}
