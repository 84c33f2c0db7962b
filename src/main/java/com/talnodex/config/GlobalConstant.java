/*
 * Holds the app's shared constants: preference keys, database file names, action strings for
 * services and broadcasts, login-mode codes and a default group name. All members are static, so
 * callers read them without an instance. NOTICETYPE and WELCOME_ACTIVITY_LOGOUT_MODE are not final
 * and act as process-wide mutable state. The login-mode codes are the values LoginConfig stores
 * and getUserId compares against, and LOGIN_MODE_DEFAULT is the fallback when no mode is stored.
 */
package com.talnodex.config;

public class GlobalConstant {

    //sharedpreferences相关常量
    public static final String SHARED_PREFERENCE_KEY_VISIT = "httpId";
    /**
     * Preference key names; a value saved under one key can be read back only through the same
     * string, so renaming a key stops reads of data already stored.
     */
    public static final String SHARED_PREFERENCE_KEY_EMPLOYEE_CODE = "employeeCode";

    // 数据库相关常量
    public static final String DB_NAME_IM = "im.db";             // im数据库名
    /**
     * File names of local databases; changing one makes the app open a new, empty file instead of
     * the existing one.
     */
    public static final String DB_HTTP_REQUEST_NAME = "http_offline.db"; // 离线http请求数据库名
    public static final String DB_NAME = "ixnofenClient.db";// 数据库的名称
    public static final String DB_NAME_EXPERIENCE = "ixnofenClientExperience.db";// 数据库的名称
    /**
     * Same file name as DB_NAME_IM, so both constants refer to one file.
     */
    public static final String DB_IM_FRIENDS_EXPERIENCE = "im.db";
    public static final String DB_IM_EXPERIENCE = "3020202_emmsg.db";
    public static final String DB_NAME_COMMON = "common.db";     // 通用数据库名
    /**
     * Not final: any code can reassign it, and every reader sees the latest assignment for the
     * rest of the process.
     */
    public static String NOTICETYPE = "2";

    /**
     * Action strings are compared exactly, so senders and any intent filters that use them must
     * agree on the full value.
     */
    public static final String ACTION_SYNC_DATA = "com.ixnofen.sync.basedata";
    public static final String ACTION_TEMP_NAME ="com.ixnofen.visit.temp";
    public static final String ACTION_CALL_NAME = "com.ixnofen.visit.call";
    
    // 自动定位定时服务
    public static final String AUTO_LOCATION_REPEAT_SERVICE_ACTION = "com.ixnofen.AUTO_LOCATION_REPEAT_SERVICE_ACTION";
    public static final String AUTO_LOCATION_SERVICE_ACTION = "com.ixnofen.AUTO_LOCATION_SERVICE_ACTION";
    // 开始定位的服务
    public static final String START_LOCATION_SERVICE_ACTION = "com.ixnofen.START_LOCATION_SERVICE_ACTION";
    
 // 停止定位的服务
    public static final String STOP_LOCATION_SERVICE_ACTION = "com.ixnofen.STOP_LOCATION_SERVICE_ACTION";

    /**
     * 访问记录自动上传服务
     */
    public static final String AUTO_UPLOAD_SERVICE = "com.talnodex.AUTO_UPLOAD_SERVICE";
    /**
     * 消息上传结果回调action
     */
    public static final String BROADCAST_MESSAGE_UPLOAD_RESULTS="com.ixnofen.bd.BROADCAST";
    /**
     * 离线消息提示
     */
    public static final String BROADCAST_NOTICE_MAIN_LEFT_TIPS="com.ixnofen.NOTICE_MAIN_LEFT_TIPS";

    /**
     * 消息重新发送的广播Action
     */
    public static final String ACTION_SYNC_RETRY = "com.ixnofen.sync.retry";

    /**
     * 报表数据同步完成action
     */
    public static final String ACTION_REPORT_DATA_SYNC_FINISHED = "com.talnodex.report.DATA_SYNC_FINISHED";
    /**
     * 工作计划页面刷新消息
     */
    public static final String ACTION_REFRESH_WORKPLAN = "com.talnodex.salse.REFRESH_WORKPLAN_ACTION";

    /**
     * 启动免打扰服务；
     */
    public static final String START_DISTURB_SERVICE_ACTION = "com.talnodex.START_DISTURB_SERVICE_ACTION";
    /**
     * 取消免打扰服务
     */
    public static final String END_DISTURB_SERVICE_ACTION = "com.talnodex.END_DISTURB_SERVICE_ACTION";

    /**
     * 关闭免打扰的服务的广播action
     */
    public static final String DISTURB_SERVICE_ACTION = "com.talnodex.DISTURB_SERVICE_ACTION";

    /**
     * IM<p>挂起 输入页tab栏
     */
    public static final String ACTION_IM_MESSAGE_HIDE = "com.talnodex.im.TABBAR_HIDE_ACTION";
    /**
     * IM<p>显示 输入页tab栏
     */
    public static final String ACTION_IM_MESSAGE_SHOW = "com.talnodex.im.TABBAR_SHOW_ACTION";

    /**
     * 新消息通知Action
     */
    public static final String ACTION_PUSH_NOTICE_UNREAD="com.ixnofen.push.notice";

    /**
     * 预警消息通知action
     */
    public static final String ACTION_PUSH_WARING_UNREAD="com.ixnofen.push.waring";

    /**
     * 未登录<p>
     * 默认
     */
    public static final int LOGIN_MODE_DEFAULT=0;
    /**
     * 未登录<p>
     * 游客登录
     */
    public static final int LOGIN_MODE_DEMO=1;
    /**
     * 登录<p>
     * 登录并存在用户信息,服务端Session
     */
    public static final int LOGIN_MODE_NORMAL=2;
    /**
     *     信息采集<p>
     *     非登录模式
     */
    public static final int LOGIN_MODE_TERMINAL=3;

    /**
     * 欢迎页面退出方式
     */
    public static int WELCOME_ACTIVITY_LOGOUT_MODE = 1;

    public static final String DEFAULT_GROUP_NAME = "群聊";
}
