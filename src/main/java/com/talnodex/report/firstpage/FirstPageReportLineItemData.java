/*
 * Lists what a first-page line-chart card reads from its data source; XY holds one point's x
 * label, its y value and whether it is uncertain, which draws it dotted.
 */
package com.talnodex.report.firstpage;

import com.talnodex.report.view.ValueFormatter;

import java.util.List;

public interface FirstPageReportLineItemData {

	public String getTitle();

	public String getLeftText1();

	public String getLeftText2();

	public String getRightNumber();

	public String getRightText();

	public List<XY> getXYList();

	public int getItemType();
	
	public int getColor();
	
	public boolean isFill();
	
	public ValueFormatter getValueFormatter();

	public static class XY {
		String x;
		float y;
		boolean isUncertainData;
	}
}
