package com.talnodex.report.firstpage;

/**
 * One report card that the user subscribed to on the first page: its type, for some types a
 * sub type (node code of the organisation or dictionary, or the plugin id) with its text, and its
 * position.
 */
public class ReportItem {

	public static final String TYPE_LOCATION = "location";
	public static final String TYPE_CUSTOMER_VISIT = "customerVisit";
	public static final String TYPE_NEW_CUSTOMER = "newCustomer";
	public static final String TYPE_TOTAL_CUSTOMER = "totalCustomer";
	public static final String TYPE_WORK_ANALYSIS = "workAnalysis";
	public static final String TYPE_PLUIGIN = "plugin";
	public static final String TYPE_WORK_TRAJECTORY = "workTrajectory";
	public static final String TYPE_CUSTOMER_VISITED_ANALYSIS = "customerVisitedAnalysis";
	public static final String TYPE_VISIT_RANK = "visitRank";
	public static final String TYPE_NEW_CUSTOMER_RANK = "newCustomerRank";

	private String type;
	private String subType;
	private String subTypeText;
	private int order;

	public ReportItem() {
	}

	public ReportItem(String type, String subType, String subTypeText, int order) {
		this.type = type;
		this.subType = subType;
		this.subTypeText = subTypeText;
		this.order = order;
	}

	/** The card title of a report type. */
	public static String getTitle(String type) {
		if (TYPE_LOCATION.equals(type)) {
			return "实时定位";
		} else if (TYPE_CUSTOMER_VISIT.equals(type)) {
			return "客户拜访";
		} else if (TYPE_NEW_CUSTOMER.equals(type)) {
			return "新增客户";
		} else if (TYPE_TOTAL_CUSTOMER.equals(type)) {
			return "客户总量";
		} else if (TYPE_WORK_ANALYSIS.equals(type)) {
			return "工作执行";
		} else if (TYPE_WORK_TRAJECTORY.equals(type)) {
			return "工作执行轨迹";
		} else if (TYPE_CUSTOMER_VISITED_ANALYSIS.equals(type)) {
			return "客户被拜访分析";
		} else if (TYPE_VISIT_RANK.equals(type)) {
			return "拜访排行榜";
		} else if (TYPE_NEW_CUSTOMER_RANK.equals(type)) {
			return "新增客户排行榜";
		}
		return "";
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSubType() {
		return subType;
	}

	public void setSubType(String subType) {
		this.subType = subType;
	}

	/** The node code or plugin id of the card (its sub type). */
	public String getCode() {
		return subType;
	}

	public String getPluginId() {
		return subType;
	}

	/** The text of the sub type: the plugin name, or the name of the chosen node. */
	public String getName() {
		return subTypeText;
	}

	public String getDetail() {
		return subTypeText;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}
}
