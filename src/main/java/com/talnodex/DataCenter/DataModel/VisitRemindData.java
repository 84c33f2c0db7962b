package com.talnodex.DataCenter.DataModel;

/**
 * The visit card of a day. planStatus "0" means no plan, "1" every planned visit done, "2" plans
 * still open; tempVisitNum_InNoPlanStatus counts the temporary visits of a day without plan.
 */
public class VisitRemindData extends RemindData {

    private String planStatus = "0";
    private int tempVisitNum_InNoPlanStatus;

    public String getPlanStatus() {
        return planStatus;
    }

    public void setPlanStatus(String planStatus) {
        this.planStatus = planStatus;
    }

    public int getTempVisitNum_InNoPlanStatus() {
        return tempVisitNum_InNoPlanStatus;
    }

    public void setTempVisitNum_InNoPlanStatus(int tempVisitNum_InNoPlanStatus) {
        this.tempVisitNum_InNoPlanStatus = tempVisitNum_InNoPlanStatus;
    }
}
