/*
 * Holds the data for one chart: integer values, text above and below each point, per-point
 * dashed-line flags, a line colour, a value formatter and two flags. It only stores what callers
 * set: it does no checks, and each getter returns the same list reference that was passed to its
 * setter.
 */
package com.talnodex.report.view;

import java.util.ArrayList;

/**
 * [Des:图标的数据信息类]
 */
public class ChartData
{

	/**
	 * Values to plot. This stays null until setMainDatas is called, and getMainDatas returns null
	 * before then.
	 */
	private ArrayList<Integer> mainDatas;
	// 上方数字
	private ArrayList<String> topLabels;
	// 下方标签
	private ArrayList<String> bottomLabels;
	/**
	 * Fixed at construction. There is no setter, so a chart that needs the other mode needs a new
	 * instance.
	 */
	private boolean isBeginToLast = false;
	// true表示虚线
	private ArrayList<Boolean> isDotteds;
	/**
	 * Stored as a plain int with no conversion, and it is 0 until setLineColor is called.
	 */
	private int lineColor;

	private ValueFormatter mValueFormatter;

	private boolean isMiddleDownBackground;

	public ChartData(boolean isBeginToLast)
	{
		this.isBeginToLast = isBeginToLast;
	}

	public ArrayList<Integer> getMainDatas()
	{
		return mainDatas;
	}

	public void setMainDatas(ArrayList<Integer> mainDatas)
	{
		this.mainDatas = mainDatas;
	}

	public ArrayList<String> getTopLabels()
	{
		return topLabels;
	}

	public void setTopLabels(ArrayList<String> topLabels)
	{
		this.topLabels = topLabels;
	}

	public ArrayList<String> getBottomLabels()
	{
		return bottomLabels;
	}

	public void setBottomLabels(ArrayList<String> bottomLabels)
	{
		this.bottomLabels = bottomLabels;
	}

	public boolean isBeginToLast()
	{
		return isBeginToLast;
	}

	public ArrayList<Boolean> getIsDotteds()
	{
		return isDotteds;
	}

	public void setIsDotteds(ArrayList<Boolean> isDotteds)
	{
		this.isDotteds = isDotteds;
	}

	public void setLineColor(int lineColor)
	{
		this.lineColor = lineColor;
	}

	public int getLineColor()
	{
		return lineColor;
	}

	public void setMiddleDownBackground(boolean isMiddleDownBackground)
	{
		this.isMiddleDownBackground = isMiddleDownBackground;
	}

	public boolean isMiddleDownBackground()
	{
		return isMiddleDownBackground;
	}

	public void setValueFormatter(ValueFormatter valueFormatter)
	{
		this.mValueFormatter = valueFormatter;
	}

	public ValueFormatter getmValueFormatter()
	{
		return mValueFormatter;
	}
}
