/*
 * Maps a module id string to the screen class opened when that module is tapped, and returns null
 * for any id it does not know. The checks run top to bottom and the first match wins. Some ids
 * share a target: 33 and 28 open attendance, and 40 and 30 open orders. Most branches log the tap
 * before choosing a class.
 */
package com.talnodex.config;

import com.talnodex.activity.AgencyListActivity;
import com.talnodex.activity.ApplyAndApproveActivity;
import com.talnodex.activity.WorkPlanActivity;
import com.talnodex.activity.AttendanceManageActivity;
import com.talnodex.activity.FarmersListActivity;
import com.talnodex.activity.MarketPromotionActivity;
import com.talnodex.activity.MarketSurveyActivity;
import com.talnodex.activity.ReportGralleryAAHActivity;
import com.talnodex.activity.ReportGralleryActivity;
import com.talnodex.activity.TodayCustomVisitActivity;
import com.talnodex.activity.VisitAndCommunicationActivity;
import com.talnodex.activity.VisitHistoryActivity;
import com.talnodex.activity.WorkTaskManagerActivity;
import com.talnodex.fragment.VisitFragment;
import com.talnodex.log.Logger;
import com.talnodex.report.VisitActivity;
import com.talnodex.userdefined.notice.NoticeActivity;
import com.talnodex.userdefined.order.OrderManagerActivity;
import com.talnodex.userdefined.photomessage.PhotoMessageActivity;
import com.talnodex.userdefined.promotion.apply.PromotionsActivity;
import com.talnodex.userdefined.promotion.execute.SalesExecutiveActivity;
import com.talnodex.userdefined.warings.tab.WaringTabActivity;
import com.talnodex.userdefined.workdaily.WorkDailyActivity;
import com.talnodex.worksummary.view.WorkSummaryActivity;

/**
 * Holds only a static lookup, so it is used without an instance.
 */
public class ModuleClassManager {
    /**
     * 根据被点击的id确定要调转的界面
     */
    public static Class<?> getActivityClass(String moudlsId) {
        // Stays null when no branch matches, and that null is what callers get for an unknown id.
        Class<?> cls = null;
        // moudlsId must not be null, because each branch calls equals on it and a null id would
        // throw NullPointerException.
        if (moudlsId.equals("27")) {
            Logger.info("ClassManager", "click is PublizeActivity,moudlsId="
                    + moudlsId);
            cls = NoticeActivity.class;
        } else if (moudlsId.equals("33") || moudlsId.equals("28")) {
            // For both 33 and 28 the log text says 33, so the log does not tell which of the two
            // ids was tapped.
            Logger.info("ClassManager", "click is AttendanceActivity,moudlsId="
                    + "33");
            cls = AttendanceManageActivity.class;
        } else if (moudlsId.equals("40") || moudlsId.equals("30")) {
            // In the same way, ids 40 and 30 both log as 40.
            Logger.info("ClassManager", "click is OrderManagerActivity,moudlsId="
                    + "40");
            cls = OrderManagerActivity.class;
        } else if (moudlsId.equals("55")) {
            Logger.info("ClassManager", "click is PromotionsActivity,moudlsId="
                    + moudlsId);
            cls = PromotionsActivity.class;
        } else if (moudlsId.equals("56")) {
            Logger.info("ClassManager", "click is SalesExecutiveActivity,moudlsId="
                    + moudlsId);
            cls = SalesExecutiveActivity.class;
        } else if (moudlsId.equals("53")) {
            Logger.info("ClassManager", "click is WorkDailyActivity,moudlsId="
                    + moudlsId);
            cls = WorkDailyActivity.class;
        } else if (moudlsId.equals("54")) {
            Logger.info("ClassManager", "click is PhotoMessageActivity,moudlsId="
                    + moudlsId);
            cls = PhotoMessageActivity.class;
        } else if (moudlsId.equals("57")) {
            Logger.info("ClassManager", "click is VisitStatistics,moudlsId="
                    + moudlsId);
            cls = VisitActivity.class;
        } else if (moudlsId.equals("1000")) {
            // This log text is the same as for id 57 and does not name the chosen class, so search
            // the logs by id.
            Logger.info("ClassManager", "click is VisitStatistics,moudlsId="
                    + moudlsId);
            cls = WaringTabActivity.class;
        } else if (moudlsId.equals("1001")) {
            // Again the message repeats the id 57 text, so only the id in the log tells this
            // branch apart.
            Logger.info("ClassManager", "click is VisitStatistics,moudlsId="
                    + moudlsId);
            cls = ReportGralleryActivity.class;
        }else if (moudlsId.equals("201")) {
            // The class named in the log text differs from the class chosen here, so go by the id.
            Logger.info("ClassManager", "click is NoticeActivity,moudlsId="
                    + moudlsId);
            cls = WorkSummaryActivity.class;
        } else if (moudlsId.equals("203")) {
            Logger.info("ClassManager", "click is ApplyAndApproveActivity,moudlsId="
                    + moudlsId);
            cls = ApplyAndApproveActivity.class;
        } else if (moudlsId.equals("205")) {
            Logger.info("ClassManager", "click is WorkTaskManagerActivity,moudlsId="
                    + moudlsId);
            cls = WorkTaskManagerActivity.class;
        }else if (moudlsId.equals("84")) {
            // Like 201, the log text here names a class other than the one returned.
            Logger.info("ClassManager", "click is NoticeActivity,moudlsId="
                    + moudlsId);
            cls = VisitFragment.class;
        } else if (moudlsId.equals("5")) {
            Logger.info("ClassManager", "click is FarmersListActivity,moudlsId="
                    + moudlsId);
            cls = FarmersListActivity.class;
        } else if (moudlsId.equals("6")) {
            Logger.info("ClassManager", "click is AgencyListActivity,moudlsId="
                    + moudlsId);
            cls = AgencyListActivity.class;
        } else if (moudlsId.equals("8904")) {
            Logger.info("ClassManager", "click is VisitAndCommunicationActivity,moudlsId="
                    + moudlsId);
            cls = VisitAndCommunicationActivity.class;
        } else if (moudlsId.equals("8903")) {
            Logger.info("ClassManager", "click is MarketPromotionActivity,moudlsId="
                    + moudlsId);
            cls = MarketPromotionActivity.class;
        } else if (moudlsId.equals("8902")) {
            Logger.info("ClassManager", "click is MarketSurveyActivity,moudlsId="
                    + moudlsId);
            cls = MarketSurveyActivity.class;
        } else if (moudlsId.equals("8901")) {
            Logger.info("ClassManager", "click is VisitHistoryActivity,moudlsId="
                    + moudlsId);
            cls = VisitHistoryActivity.class;
        } else if (moudlsId.equals("29")) {
            cls = TodayCustomVisitActivity.class;
        } else if (moudlsId.equals(ModulsId.WORK_PLAN)) {
            cls = WorkPlanActivity.class;
        } else if (moudlsId.equals("8700")) {
            // Id 8700 logs the same text as 8901 while opening a different class.
            Logger.info("ClassManager", "click is VisitHistoryActivity,moudlsId="
                    + moudlsId);
            cls = ReportGralleryAAHActivity.class;
        }
        // Callers must check for null before starting the class, because an unmatched id reaches
        // here unchanged.
        return cls;
    }

}//end class
