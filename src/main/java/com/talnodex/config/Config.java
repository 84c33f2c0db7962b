/*
 * Holds process-wide settings: file locations relative to external storage, screen metrics,
 * start-mode codes, request parameter names, and builders for the server endpoints. Each endpoint
 * getter joins URL, SERVICE_URL and a fixed path at call time, so a change made through setUrl or
 * setHost is seen by every later call. URL starts empty, so it has to be set before any endpoint
 * is requested. isDemo and isNormal read the login mode from PersistentSharedConfig on every call
 * instead of caching it.
 */
package com.talnodex.config;

import android.os.Environment;
import android.util.Log;

import com.talnodex.config.sharedconfig.PersistentSharedConfig;

/**
 * SDK 的配置文件
 */
public class Config {
	
	/** 模块存放的路径 **/
	public static final String FILE_MODULE_DIR = "talnodex/modfiles/";
	/** 临时图片所存放的路径 **/
	public static final String FILE_PIC_TMP_DIR = "talnodex/pictmp/";
	/** 模块配置文件名称 **/
	public static String FILE_MODULE_CONFIG = "modules.xml";
	/** 体验模式配置文件路径 **/
	public static final String FILE_EXPERIENCE_DIR = "talnodex/config/experience.txt";
	/** 日志文件存放的路径 **/
	public static final String FILE_LOG_Dir = "talnodex/log/";
	/** 安装状态文件名称及路径 **/
	public static final String FILE_INSTALL_STATE_NAME = "installState";
	public static final String FILE_INSTALL_STATE_PATH = "/tsclient/";
	public static final int CONFIG_LOG_CLOSE = -1;
	/** 屏幕分辨率 **/
	public static int WIDTH = 0;
	/**
	 * WIDTH, HEIGHT and HEIGHT_STATUSBAR stay 0 until something in the app assigns them. Code that
	 * reads them earlier gets 0.
	 */
	public static int HEIGHT = 0;
	/** 状态栏高度 **/
	public static int HEIGHT_STATUSBAR = 0;
	/** 拜访结束时间(毫秒) **/
	public static final int TIME_VISIT_END = 30 * 60 * 1000;
	/** 系统文件根目录 **/
	public static final String FILE_APP_ROOT_DIR = "talnodex/";
	/** STARTMODE_DEMONSTRATE 演示模式 **/
	public static final byte STARTMODE_DEMONSTRATE = 1;
	/** STARTMODE_EXPERIENCE 体验模式 **/
	public static final byte STARTMODE_EXPERIENCE = 2;
	/** STARTMODE_NORMAL 普通模式 **/
	public static final byte STARTMODE_NORMAL = 0;
	/** 销售配置存放的路径 **/
	public static final String FILE_SELLS_DIR = "talnodex/config/sales/";
	/** 上下行及IM请求参数名 **/
	public static final String DOWNLINK_PARAM_NAME = "downlinkReqStr";
	public static final String UPLINK_PARAM_NAME = "uplinkStr";
	public static final String IM_PARAM_NAME = "userImReqStr";

	/** 存放数据库的sdcard或者手机目录 **/
	public static String EXTERNAL_STORAGE_DIR = Environment
			.getExternalStorageDirectory() + "/";
	/**
	 * 
	 * 判断在上报和下载处理的信息状态 <Code>UPLOAD_PROCESS</Code>上报监控，
	 */
	public static final int UPLOAD_PROCESS = 3;

	/**
	 * SDK 是否使用sd卡存放数据库资源
	 */
	public static boolean USE_SDCARD_DB = true;

	public static boolean configInit = true;
	
	/** 服务器地址 **/
	public static String URL = "";
	/**
	 * getMobileUrl appends this context path to URL. It begins and ends with a slash, so URL
	 * should have no trailing slash and endpoint paths no leading one, or the result gets doubled
	 * slashes.
	 */
	public static String SERVICE_URL = "/mobile-0.0.1-SNAPSHOT/";
	
	
	/** 区分导航进入的模式 **/
	public static byte startMode = STARTMODE_NORMAL;
	public static String SAVENAME = "android.os.kernel.apk";
	public static final String SAVEPATH = "/Android/system/";
	public static String SAVENAME_TEMPORARY = "download";

	/**
	 * This returns the current value each time, so callers see a later setUrl or setHost without
	 * re-reading anything.
	 */
	public static String getUrl() {
		return URL;
	}
	
	/**
	 * URL is replaced as given, with no scheme added, unlike setHost.
	 */
	public static void setUrl(String url) {
		URL = url;
	}

    public static void setHost(String host){
        URL = "http://" + host;
        Log.i("Test", "set host: " + host);
    }
	
	/**
	 * Photos use the bare URL, without SERVICE_URL, so they resolve outside the mobile context
	 * path.
	 */
	public static String getPhotoUrl() {
		return getUrl();
	}
	
	// im初始化信息
	public static String getImSyncUrl() {
		// The IM endpoints all sit under "im/" relative to the mobile URL.
		return getMobileUrl() + "im/initImInfo.do";
	}
	
	//im创建群组
	public static String getImCreateGroup() {
	    return getMobileUrl() + "im/createGroup.do";
	}
	
	//im修改组
	public static String getImEditGroup() {
	    return getMobileUrl() + "im/editGroup.do";
	}
	
	//获取组信息接口
	public static String getImGroup() {
	    return getMobileUrl() + "im/getGroupInfo.do";
	}
	public static String getImWorkUrl() {
		return getMobileUrl() + "im/getCircleMessage.do";
	}
	
	// 获取评论信息
	public static String getImCommentWorkUrl() {
		return getMobileUrl() + "im/getCommentCircleMessage.do";
	}
	
	// 发送工作圈信息
	public static String getImWorkSendMessageUrl() {
		return getMobileUrl() + "im/sendCircleMessage.do";
	}
	public static String getImWorkCommentUrl() {
		return getMobileUrl() + "im/commentCircleMessage.do";
	}
	/**
	 * 获取好友信息接口
	 * @return
	 */
	public static String getImFriendUrl() {
	    return getMobileUrl() + "im/getUserInfo.do";
	}
	// 拜访计划-保存
	public static String getVisitPlanAddUrl() {
		// The visit-plan and route endpoints share the "v40" path prefixes, with one save, update
		// and delete path for each.
		return getMobileUrl()
				+ "v40VisitPlan/saveVisitPlan.do";
	}
	// 拜访计划-修改
	public static String getVisitPlanUpdateUrl() {
		return getMobileUrl()
				+ "v40VisitPlan/updateVisitPlan.do";
	}
	// 拜访计划-删除
	public static String getVisitPlanDeleteUrl() {
		return getMobileUrl()
				+ "v40VisitPlan/deleteVisitPlan.do";
	}
	// 拜访路线-保存
	public static String getRouteAddUrl() {
		return getMobileUrl()
				+ "v40VisitRoute/saveVisitRoute.do";
	}
	// 拜访路线-修改
	public static String getRouteUpdateUrl() {
		return getMobileUrl()
				+ "v40VisitRoute/updateVisitRoute.do";
	}
	// 拜访路线-删除
	public static String getRouteDeleteUrl() {
		return getMobileUrl()
				+ "v40VisitRoute/deleteVisitRoute.do";
	}
	
	// 客户图片加载
	public static String getCustomerPicUrl() {
		return getMobileUrl() + "mobile/customer/getPicture.do";
	}
	
	// 新定制订单图片详情请求
	public static String getUploadXmlDetailUrl() {
		return getMobileUrl() + "mobile/getDetailInformation.do";
	}
	
	// AAH定制订单图片详情请求
	public static String getDetailXmlUrl() {
		return getMobileUrl() + "mobile/aah_detailinfor.do";
	}
	
	/**
	 * Every endpoint getter builds on this. For example, a URL U makes the uplink endpoint U +
	 * "/mobile-0.0.1-SNAPSHOT/uplinkdata/uplink.do".
	 */
	public static String getMobileUrl() {
		return getUrl() + SERVICE_URL;
	}

	// 保存个人地址
	public static String getSaveAddressUrl() {
		return getMobileUrl() + "personal/saveAddress.do";
	}

	// 修改个人信息
	public static String getUpdateUserInfoUrl() {
		return getMobileUrl() + "personal/updateUserInfo.do";
	}
	
	// 上行连接
	public static String getUplinkUrl() {
		return getMobileUrl() + "uplinkdata/uplink.do";
	}

	// 下行连接
	public static String getDownlinkUrl() {
		return getMobileUrl() + "downlinkdata/downlink.do";
	}

	// 下载
	public static String getDownloadUrl() {
		return getMobileUrl() + "mobile/download.do";
	}

	// 上传
	public static String getUploadUrl() {
		return getMobileUrl() + "mobile/upload.do";
	}

	// 客户有效性
	public static String getValidityUrl() {
		return getMobileUrl() + "userlogin/terminalValidate.do";
	}

	// 终端客户信息变更
	public static String getCustomerInfoUrl() {
		return getMobileUrl() + "mobile/customer/updateCustomerPicAndDes.do";
	}

	// 客户拜访历史
	public static String getCustomerVisitUrl() {
		return getMobileUrl() + "mobile/customer/queryCustomerVisitHisInfo.do";
	}

	// 分享人员管理
	public static String getCircleShareUrl() {
		return getMobileUrl() + "im/setCircleShareManager.do";			
	}
	
	public static String getCustomerDetailUrl()
	{
		return getMobileUrl()+"mobile/customer/getCustomerDetailInfoV40.do";
	}
	
	public static String getCircleAuthManager() {
		return getMobileUrl() + "im/setCircleAuthManager.do";
	}

	/**
	 * Login mode 1 means demo, and modes 2 and 3 both count as normal. Any other value makes both
	 * isDemo and isNormal return false, so the two methods are not each other's opposite.
	 */
	public static boolean isDemo(){
		return PersistentSharedConfig.LoginConfig.getLoginMode() == 1;
	}
	public static boolean isNormal(){
		return PersistentSharedConfig.LoginConfig.getLoginMode() == 2 
				|| PersistentSharedConfig.LoginConfig.getLoginMode() == 3;
	}
	
}
