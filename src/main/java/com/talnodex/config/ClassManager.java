/*
 * Maps a module id string to the Activity class that should open for it, and writes the choice to
 * the file log under Config.FILE_LOG_Dir. getExeClass compares the id with a fixed set of string
 * codes in turn and returns the class of the first match. An id outside that set gives null, so
 * callers must check the result before starting anything with it. The id itself must not be null,
 * because id.equals is called on it directly.
 */
package com.talnodex.config;

import com.talnodex.activity.AgencyListActivity;
import com.talnodex.activity.FarmersListActivity;
import com.talnodex.activity.MarketPromotionActivity;
import com.talnodex.activity.MarketSurveyActivity;
import com.talnodex.activity.PlanActivity;
import com.talnodex.activity.ReportGralleryAAHActivity;
import com.talnodex.activity.ReportGralleryActivity;
import com.talnodex.activity.TodayCustomVisitActivity;
import com.talnodex.activity.VisitAndCommunicationActivity;
import com.talnodex.activity.VisitHistoryActivity;
import com.talnodex.report.VisitActivity;
import com.talnodex.userdefined.attendance.AttendanceActivity;
import com.talnodex.userdefined.notice.NoticeActivity;
import com.talnodex.userdefined.order.OrderManagerActivity;
import com.talnodex.userdefined.photomessage.PhotoMessageActivity;
import com.talnodex.userdefined.promotion.apply.PromotionsActivity;
import com.talnodex.userdefined.promotion.execute.SalesExecutiveActivity;
import com.talnodex.userdefined.warings.tab.WaringTabActivity;
import com.talnodex.userdefined.workdaily.WorkDailyActivity;
import com.talnodex.worksummary.view.WorkSummaryActivity;
import com.ixnofen.logapi.tools.log.LogApi;

public class ClassManager{

	/**
	 * This tag is passed with every debug line written by getExeClass.
	 */
	private static final String TAG = "ClassManager";
	
	/**
	 * Matching is exact string equality, so inputs such as "027" or " 27" match nothing and return
	 * null. Every matched branch logs before it assigns, so each successful lookup leaves one
	 * debug entry in the log directory. Order does not matter for the result, because the codes
	 * are all distinct.
	 */
	public static Class<?> getExeClass(String id){
		// c starts as null so that an id matching no branch returns null.
		Class<?> c = null;
		
		if (id.equals("27")) {//公告
			// LogApi.getInstance is called again in every branch with the same log directory, so
			// the logger is obtained per lookup and not held in a field.
			LogApi.getInstance(Config.FILE_LOG_Dir).debug(
					TAG, "click is PublizeActivity,moudlsId=27");
			c = NoticeActivity.class;
		}else if (id.equals("33")) {//考勤墙 33
			LogApi.getInstance(Config.FILE_LOG_Dir).debug(
					TAG, "click is AttendanceActivity,moudlsId=33");
			c = AttendanceActivity.class;
		}else if (id.equals("40")) {//订单墙 40
			LogApi.getInstance(Config.FILE_LOG_Dir).debug(
					TAG, "click is OrderManagerActivity,moudlsId=40");
			c = OrderManagerActivity.class;
		}else if (id.equals("55")) {//促销 55
			LogApi.getInstance(Config.FILE_LOG_Dir).debug(
					TAG, "click is PromotionsActivity,moudlsId=55");
			c = PromotionsActivity.class;
		}else if (id.equals("56")) {//专业推广人员 56
			LogApi.getInstance(Config.FILE_LOG_Dir).debug(
					TAG, "click is SalesExecutiveActivity,moudlsId=56");
			c = SalesExecutiveActivity.class;
		}else if (id.equals("53")) {//工作日志 53
			LogApi.getInstance(Config.FILE_LOG_Dir).debug(
					TAG, "click is WorkDailyActivity,moudlsId=53");
			c = WorkDailyActivity.class;
		}else if (id.equals("54")) {//进展照片 54
			LogApi.getInstance(Config.FILE_LOG_Dir).debug(
					TAG, "click is PhotoMessageActivity,moudlsId=54");
			c = PhotoMessageActivity.class;
		}else if (id.equals("57")) {//拜访轨迹统计 57
			LogApi.getInstance(Config.FILE_LOG_Dir).debug(
					TAG, "click is VisitStatistics,moudlsId=57");
			c = VisitActivity.class;
		}else if (id.equals("1000")) {//预警
			LogApi.getInstance(Config.FILE_LOG_Dir).debug(
					TAG, "click is VisitStatistics,moudlsId=" + id);
			c = WaringTabActivity.class;
		}else if (id.equals("1001")) {//图表
			LogApi.getInstance(Config.FILE_LOG_Dir).debug(
					TAG, "click is VisitStatistics,moudlsId=" + id);
			c = ReportGralleryActivity.class;
		}else if (id.equals("201")) {//工作总结
			LogApi.getInstance(Config.FILE_LOG_Dir).debug(
					TAG, "click is NoticeActivity,moudlsId=" + id);
			c = WorkSummaryActivity.class;
		}else if (id.equals("84")) {//新建计划
			LogApi.getInstance(Config.FILE_LOG_Dir).debug(
					TAG, "click is NoticeActivity,moudlsId=" + id);
			c = PlanActivity.class;
		}else if(id.equals("5")){//养殖户列表
			LogApi.getInstance(Config.FILE_LOG_Dir).debug(TAG,
					"click is FarmersListActivity,moudlsId=" + id);
			c = FarmersListActivity.class;
		}else if(id.equals("6")){//经销商名录
			LogApi.getInstance(Config.FILE_LOG_Dir).debug(TAG,
					"click is AgencyListActivity,moudlsId=" + id);
			c = AgencyListActivity.class;
		}else if(id.equals("8904")){//拜访沟通记录
			LogApi.getInstance(Config.FILE_LOG_Dir).debug(TAG,
					"click is VisitAndCommunicationActivity,moudlsId=" + id);
			c = VisitAndCommunicationActivity.class;
		}else if(id.equals("8903")){//市场推广记录
			LogApi.getInstance(Config.FILE_LOG_Dir).debug(TAG,
					"click is MarketPromotionActivity,moudlsId=" + id);
			c = MarketPromotionActivity.class;
		}else if(id.equals("8902")){//市场调研记录
			LogApi.getInstance(Config.FILE_LOG_Dir).debug(TAG,
					"click is MarketSurveyActivity,moudlsId=" + id);
			c = MarketSurveyActivity.class;
		}else if(id.equals("8901")){//客户拜访历史记录
			LogApi.getInstance(Config.FILE_LOG_Dir).debug(TAG,
					"click is VisitHistoryActivity,moudlsId=" + id);
			c = VisitHistoryActivity.class;
		}else if (id.equals("8700")) {//业务进展快照
			LogApi.getInstance(Config.FILE_LOG_Dir).debug(TAG,
					"click is VisitHistoryActivity,moudlsId=" + id);
			c = ReportGralleryAAHActivity.class;
		}else if (id.equals("29")) {//今天客户拜访
			LogApi.getInstance(Config.FILE_LOG_Dir).debug(TAG, 
					"click is TodayCustomVisitActivity,moudlsId=" + id);
			c = TodayCustomVisitActivity.class;
		}
		return c;
	}

}
