package com.talnodex.DataCenter.DataModel;

/**
 * A remind card telling whether visits are planned for the next day.
 */
public class VisitTomorrowNoPlanData extends RemindData {

	private boolean hasTomorrowPlan;

	public boolean isHasTomorrowPlan() {
		return hasTomorrowPlan;
	}
}
