package com.talnodex.config;

/**
 * 常用模块定义
 */
public class ModulsId {

    /**
     * 模块id对应配置文件名称
     */
    public static final String MODULE_COMM = "common";
    /**
     * 预警模块id
     */
    public static final String WARING = "1000";
    /**
     * 向导模块id
     */
    public static final String GUIDE = "1002";
    /**
     * 预警下达命令
     */
    public static final String WARING_ISSUE = "issued";
    /**
     * 预警反馈命令
     */
    public static final String WARING_REPLY = "reply";
    /**
     * 报表模块id
     */
    public static final String REPORT_NEW = "1001";

    /**
     * 附近农户模块Id
     */
    public static final String FARMERS = "5";
    /**
     * 附近农资店模块Id
     */
    public static final String AGENCY = "6";
    /**
     * 店员模块Id
     */
    public final static String CUSTOMER = "32";
    /**
     * 新增农户模块Id
     */
    public static final String FARMERS_ADD = "10";
    /**
     * 新增农资店模块Id
     */
    public static final String AGENCY_ADD = "11";
    /**
     * 拜访模块Id
     */
    public static final String VISIT = "29";
    /**
     * 新增客户模块Id
     */
    public static final String ADD_CUSTOMER = "44";

    /**
     * 今日拜访模块id
     */
    public static final String TODAY_VISIT = "46";
    /**
     * 临时拜访模块id
     */
    public static final String TEMP_VISIT = "47";
    /**
     * 拜访计划模块id
     */
    public static final String VISIT_PLAN = "48";
    /**
     * 超市拜访模块id
     */
    public static final String VISIT_SUPERMARKET  = "49";
    /**
     * 门店拜访模块id
     */
    public static final String VISIT_SHOP =  "50";
    /**
     * 营销执行box
     */
    public static final String PROMOTION_EXECUTE = "52";
    /**
     * 工作日Box
     */
    public static final String WORK_DAILY = "53";
    /**
     * Photo Message
     */
    public static final String PHOTO_MESSAGE = "54";
    /**
     * 营销经理box
     */
    public static final String PROMOTION_MANAGER = "55";
    /**
     * 销售执行box
     */
    public static final String SALE_EXECUTE = "56";
    /**
     * 营销反馈box
     */
    public static final String PROMOTION_REPLY = "51";
    /**
     * 报表中心box
     */
    public static final String REPORT_CENTER = "57";
    /**
     * 拜访
     */
    public static final String VISIT_HISTORY = "8901";

    /**
     * 市场调查
     */
    public static final String MARKET_SURVEY = "8902";

    /**
     * 市场促销
     */
    public static final String MARKET_PROMOTION = "8903";

    /**
     * 跳转订货模块Id
     */
    public static final String ORDER = "30";
    /**
     * 订单管理模块Id
     */
    public static final String ORDER_MANAGER = "40";
    /**
     * 新增订单模块Id
     */
    public static final String ORDER_ADD = "41";
    /**
     * 跳转更多模块Id
     */
    public static final String WORK_MORE = "202";
    /**
     * 跳转工作汇总模块id
     */
    public static final String WORK_SUM = "201";
    /**
     * 跳转工作计划模块Id
     */
    public static final String WORK_PLAN = "8800";
    /**
     * 跳转报表模块Id
     */
    public static final String REPORT_AAH = "8700";

    /**
     * 专项促销模块Id
     */
    public static final String PROMOTION = "31";
    /**
     * 拜访分析模块Id
     */
    public static final String VISIT_ORDER = "36";
    /**
     * 促销分析模块Id
     */
    public static final String VISIT_PROMOTIONS = "37";
    /**
     * 考核分析模块Id
     */
    public static final String VISIT_CHECK = "38";
    /**
     * 销量分析模块Id
     */
    public static final String VISIT_SALES = "39";

    /**
     * 设置中，当前用户信息配置文件名字
     */
    public static final String USER_HEADER = "header";

    /**
     * 设置中，安装APK信息对应配置文件名称
     */
    public static final String INSTALL_APK_INFO = "install";

    /**
     * 设置中，统计信息对应配置文件名称
     */
    public static final String STATISTICS_INFO = "statistics";

    /**
     * 模块 直通车
     */
    public static final String NOTICE="27";

    /**
     * 迷聊
     */
    public static final String MILIAO="83";
    /**
     * 微信直通车
     */
    public static final String WEI_XIN="82";
    /**
     * 智能规划
     */
    public static final String PLAN="84";
    /**
     * 出差申请登记
     */
    public static final String BEGIN_TRAVEL="340";
    /**
     * 出差结束登记
     */
    public static final String END_TRAVEL = "341";
    /**
     * 新出差申请
     */
    public static final String BEGIN_TRAVEL_NEW = "64";
    /**
     * 出差结束登记
     */
    public static final String END_TRAVEL_NEW = "65";
    /**
     * 差旅管理
     */
    public static final String TRAVEL_MANAGE = "63";
    /**
     * 考勤
     */
    public static final String ATTENDANCE = "33";
    /**
     * 考勤管理
     */
    public static final String ATTENDANCE_MANAGE = "28";
	/**
	 * 智慧小镇拜访
	 */
	public static final String EXCHANGE_VISIT="8904";
}
