package com.talnodex.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import com.ixnofen.push.api.PushApi;
import com.talnodex.application.SOSApplication;
import com.talnodex.util.NetworkUtil;
import com.talnodex.util.UserSession;

import java.io.File;

/**
 * The app's settings: the server URLs, all built from the server host that setServerHost /
 * setServerUrl set (Config keeps it), the database names, screen facts, and the feature
 * switches, which read the "app_config" preferences and the login mode.
 */
public class AppConfig {

    public static final String APK_FILE_NAME = "talnodex_sales.apk";
    public static final String APK_NAME = APK_FILE_NAME;
    public static final String DOWNLOAD_TEMP_FILE_NAME = "talnodex_sales.tmp";
    public static String apkFileName = APK_FILE_NAME;

    public static int screenWidth;
    public static int screenHeight;
    public static float screenDensity;
    public static int titleBarHeight;
    public static int statusBarHeight;
    public static boolean showCustomerCount = true;
    public static boolean useInternalFiles = true;
    public static boolean testMode = false;
    public static String dateText = "";
    public static String storageRoot = Environment.getExternalStorageDirectory() + "/";

    private static boolean debugMode;

    private static final int MODE_DEMO = 1;
    private static final int MODE_NORMAL = 2;
    private static final int MODE_TERMINAL = 3;
    private static final int MODE_TRIAL = 4;
    private static final int MODE_INVITED = 5;

    /* ---------------- server */

    /** host or host:port, without scheme. */
    public static void setServerHost(String host) {
        Config.setHost(host);
        pushFollowsServer();
    }

    /** A full address with scheme, e.g. http://127.0.0.1:8080. */
    public static void setServerUrl(String url) {
        Config.setUrl(url.endsWith("/") ? url.substring(0, url.length() - 1) : url);
        pushFollowsServer();
    }

    /** Push reports its message states to the server's root (dateText) and listens to the MQTT broker on the server's host; the task page is under the root. */
    private static void pushFollowsServer() {
        dateText = getServerUrl();
        TASK_DETAIL_URL = getServerUrl() + TASK_DETAIL_PATH;
        PushApi.setUrl("tcp://" + Uri.parse(getBaseUrl()).getHost() + ":1883");
    }

    /** http://host */
    public static String getBaseUrl() {
        return Config.getUrl();
    }

    public static String getServerAddress() {
        return getBaseUrl();
    }

    public static String getImageServerUrl() {
        return getBaseUrl();
    }

    public static String getFileServerUrl() {
        return getBaseUrl();
    }

    public static String getImageUrlPrefix() {
        return getBaseUrl();
    }

    /** http://host/<service>/ : the root of every endpoint. */
    public static String getServerUrl() {
        return Config.getMobileUrl();
    }

    public static String getRequestUrl() {
        return getDownlinkUrl();
    }

    /** The endpoint for one kind of uploaded record. */
    public static String getUrl(String name) {
        return getServerUrl() + "mobile/" + name + ".do";
    }

    public static String getRequestUrl(String name) {
        return getUrl(name);
    }

    public static String getUploadUrl(String name) {
        return getUrl(name);
    }

    public static String getMarketUrl(int marketType) {
        return getServerUrl() + "mobile/plugin/market.do?type=" + marketType;
    }

    public static final String TASK_DETAIL_PATH = "mobile/task/detail.html?";
    public static String TASK_DETAIL_URL = TASK_DETAIL_PATH;

    public static String buildShareUrl(String startMonth, String endMonth, String userName, String rank) {
        return getServerUrl() + "mobile/integral/share.html?start=" + Uri.encode(startMonth) + "&end="
                + Uri.encode(endMonth) + "&name=" + Uri.encode(userName) + "&rank=" + Uri.encode(rank);
    }

    /* ---------------- identity */

    /** The address the visit-rank report asks (its one caller requests it as a url). */
    public static String getAppKey() {
        return getReportSyncUrl();
    }

    public static String getTacc() {
        return UserSession.getAccount();
    }

    /* ---------------- files and databases */

    public static String getDirectory(String sub) {
        File dir = new File(storageRoot + Config.FILE_APP_ROOT_DIR + sub);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /** The account's own database. */
    public static String getDbName(String account) {
        return "sales_" + account + ".db";
    }

    /** The account's IM store (xUtils DAOs, version 2): apart from the account's own database. */
    public static String getDbName(Context context) {
        return "sales_" + UserSession.getAccount(context) + "_im.db";
    }

    public static String getCommonDbName(Context context) {
        return "sales_common.db";
    }

    public static String getSecondCommonDbName(Context context) {
        return "sales_common2.db";
    }

    public static String getImDataDbName(Context context) {
        return "imdata_" + UserSession.getAccount(context) + ".db";
    }

    public static String getHttpOfflineDbName(Context context) {
        return "http_offline_" + UserSession.getAccount(context) + ".db";
    }

    /* ---------------- modes */

    private static int mode() {
        return UserSession.getLoginMode();
    }

    public static void setDebugMode(Boolean debug) {
        debugMode = debug != null && debug.booleanValue();
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static boolean isDemo() { return mode() == MODE_DEMO; }
    public static boolean isDemoUser() { return isDemo(); }
    public static boolean isDemoAccount() { return isDemo(); }
    public static boolean isNewUser() { return isDemo(); }
    public static boolean isTrialUser() { return mode() == MODE_TRIAL; }
    public static boolean isTrialVersion() { return isTrialUser(); }
    public static boolean isInvitedUser() { return mode() == MODE_INVITED; }
    public static boolean isExperienceUser() { return isDemo() || isTrialUser() || isInvitedUser(); }
    public static boolean isExperience() { return isExperienceUser(); }
    public static boolean isExperienceMode() { return isExperienceUser(); }
    public static boolean isExpMode() { return isExperienceUser(); }
    public static boolean isExperienceVersion() { return isExperienceUser(); }
    public static boolean isOfficialVersion() { return mode() == MODE_NORMAL || mode() == MODE_TERMINAL; }
    public static boolean isFullMode() { return isOfficialVersion(); }
    public static boolean isV30Normal() { return mode() == MODE_NORMAL; }
    public static boolean isEnterprise() { return isOfficialVersion(); }
    public static boolean isEnterpriseVersion() { return isOfficialVersion(); }
    public static boolean isEnterpriseMember() { return mode() == MODE_TERMINAL; }
    public static boolean hasOfficialAccount() { return UserSession.isOfficialMode(); }
    public static boolean isLoggedIn() { return UserSession.isLoginValid(); }
    public static boolean isDeviceValid() { return UserSession.isLoginValid(); }

    public static boolean isNetworkAvailable() {
        return NetworkUtil.isNetworkAvailable(SOSApplication.getAppContext());
    }

    /** True until the first full sync has been done. */
    public static boolean needLoading() {
        return !UserSession.hasLoadedData(false);
    }

    public static boolean needsDataLoading() { return needLoading(); }
    public static boolean isOfficialNeedLoading() { return isOfficialVersion() && needLoading(); }
    public static boolean needReload() { return UserSession.isNeedReload(); }
    public static void markReloaded() { UserSession.setNeedReload(false); }

    /* ---------------- switches kept in preferences */

    private static SharedPreferences prefs() {
        return SOSApplication.getAppContext().getSharedPreferences("app_config", Context.MODE_PRIVATE);
    }

    private static boolean flag(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public static void setFlag(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static String getDownlinkUrl() {
        return Config.getDownlinkUrl();
    }

    public static String getUploadUrl() {
        return Config.getUploadUrl();
    }

    public static String getValidityUrl() {
        return Config.getValidityUrl();
    }

    public static String getCustomerInfoUrl() {
        return Config.getCustomerDetailUrl();
    }

    public static String getCustomerPicUrl() {
        return Config.getCustomerPicUrl();
    }

    public static String getCircleShareUrl() {
        return Config.getCircleShareUrl();
    }

    public static String getCircleAuthUrl() {
        return Config.getCircleAuthManager();
    }

    public static String getSyncUrl() {
        return Config.getUplinkUrl();
    }

    public static String getSendUrl() {
        return Config.getUplinkUrl();
    }

    public static String getReportUrl() {
        return Config.getDownlinkUrl();
    }

    public static String getGroupInfoUrl() {
        return Config.getImGroup();
    }

    public static String getCreateGroupUrl() {
        return Config.getImCreateGroup();
    }

    public static String getUpdateGroupUrl() {
        return Config.getImEditGroup();
    }

    public static String getFriendInfoUrl() {
        return Config.getImFriendUrl();
    }

    public static String getUserImUrl() {
        return Config.getImSyncUrl();
    }

    public static String getWorkListUrl() {
        return Config.getImWorkUrl();
    }

    public static String getWorkCommentsUrl() {
        return Config.getImCommentWorkUrl();
    }

    public static String getPublishWorkUrl() {
        return Config.getImWorkSendMessageUrl();
    }

    public static String getCommentUrl() {
        return Config.getImWorkCommentUrl();
    }

    public static String getAddPlanUrl() {
        return Config.getVisitPlanAddUrl();
    }

    public static String getUpdatePlanUrl() {
        return Config.getVisitPlanUpdateUrl();
    }

    public static String getDeletePlanUrl() {
        return Config.getVisitPlanDeleteUrl();
    }

    public static String getVisitDetailUrl() {
        return Config.getCustomerVisitUrl();
    }

    public static String getDocumentSubmitUrl() {
        return Config.getUploadXmlDetailUrl();
    }

    public static String getOrderDetailUrl() {
        return Config.getDetailXmlUrl();
    }

    public static String getAddConversationUrl() {
        return getServerUrl() + "im/addConversation.do";
    }

    public static String getModifyConversationUrl() {
        return getServerUrl() + "im/modifyConversation.do";
    }

    public static String getDeleteMessageUrl() {
        return getServerUrl() + "im/deleteMessage.do";
    }

    public static String getConversationListUrl() {
        return getServerUrl() + "im/getConversationList.do";
    }

    public static String getSingleChatMessagesUrl() {
        return getServerUrl() + "im/getSingleChatMessages.do";
    }

    public static String getMultChatMessagesUrl() {
        return getServerUrl() + "im/getMultChatMessages.do";
    }

    public static String getImMessageUrl() {
        return getServerUrl() + "im/getMessage.do";
    }

    public static String getImWorkSearchUrl() {
        return getServerUrl() + "im/searchCircleMessage.do";
    }

    public static String getNoDisturbGroupUrl() {
        return getServerUrl() + "im/setNoDisturbGroup.do";
    }

    public static String getShowMemberNameUrl() {
        return getServerUrl() + "im/setShowMemberName.do";
    }

    public static String getTopGroupUrl() {
        return getServerUrl() + "im/setTopGroup.do";
    }

    public static String getCommentsUrl() {
        return getServerUrl() + "im/getComments.do";
    }

    public static String getAddCustomerUrl() {
        return getServerUrl() + "mobile/customer/addCustomer.do";
    }

    public static String getCustomerTopUrl() {
        return getServerUrl() + "mobile/customer/setCustomerTop.do";
    }

    public static String getCustomerRemarksUrl() {
        return getServerUrl() + "mobile/customer/updateCustomerRemarks.do";
    }

    public static String getCustomerPlanUrl() {
        return getServerUrl() + "mobile/customer/getCustomerPlan.do";
    }

    public static String getFollowUrl() {
        return getServerUrl() + "mobile/customer/saveCustomerFollow.do";
    }

    public static String getApplyUrl() {
        return getServerUrl() + "mobile/apply/apply.do";
    }

    public static String getApproveUrl() {
        return getServerUrl() + "mobile/apply/approve.do";
    }

    public static String getWithdrawUrl() {
        return getServerUrl() + "mobile/apply/withdraw.do";
    }

    public static String getAttendanceUrl() {
        return getServerUrl() + "mobile/attendance/attendance.do";
    }

    public static String getLocationUrl() {
        return getServerUrl() + "mobile/location/upload.do";
    }

    public static String getVisitUrl() {
        return getServerUrl() + "mobile/visit/visit.do";
    }

    public static String getDailySyncUrl() {
        return getServerUrl() + "mobile/daily/sync.do";
    }

    public static String getReportSyncUrl() {
        return getServerUrl() + "mobile/report/sync.do";
    }

    public static String getReportHomeUrl() {
        return getServerUrl() + "mobile/report/home.do";
    }

    public static String getCreateWorkTaskUrl() {
        return getServerUrl() + "mobile/worktask/create.do";
    }

    public static String getSubmitWorkTaskUrl() {
        return getServerUrl() + "mobile/worktask/submit.do";
    }

    public static String getCancelWorkTaskUrl() {
        return getServerUrl() + "mobile/worktask/cancel.do";
    }

    public static String getDeleteWorkTaskUrl() {
        return getServerUrl() + "mobile/worktask/delete.do";
    }

    public static String getWorkTaskDetailUrl() {
        return getServerUrl() + "mobile/worktask/detail.do";
    }

    public static String getWorkTaskLocationUrl() {
        return getServerUrl() + "mobile/worktask/location.do";
    }

    public static String getSendWorkStateUrl() {
        return getServerUrl() + "mobile/worktask/sendState.do";
    }

    public static String getReceiveWorkStateUrl() {
        return getServerUrl() + "mobile/worktask/receiveState.do";
    }

    public static String getTodayTaskUrl() {
        return getServerUrl() + "mobile/task/today.do";
    }

    public static String getIntegralUrl() {
        return getServerUrl() + "mobile/integral/add.do";
    }

    public static String getIntegralMonthUrl() {
        return getServerUrl() + "mobile/integral/month.do";
    }

    public static String getIntegralRecordUrl() {
        return getServerUrl() + "mobile/integral/record.do";
    }

    public static String getIntegralTypeUrl() {
        return getServerUrl() + "mobile/integral/type.do";
    }

    public static String getAchievementUrl() {
        return getServerUrl() + "mobile/achievement/list.do";
    }

    public static String getUpgradeIntegralUrl() {
        return getServerUrl() + "mobile/integral/upgrade.do";
    }

    public static String getInviteCodeUrl() {
        return getServerUrl() + "mobile/invite/code.do";
    }

    public static String getInviteFriendsUrl() {
        return getServerUrl() + "mobile/invite/friends.do";
    }

    public static String getInvitationCodeDescUrl() {
        return getServerUrl() + "mobile/invite/desc.do";
    }

    public static String getPersonalCenterUrl() {
        return getServerUrl() + "mobile/personal/center.do";
    }

    public static String getFeedbackUrl() {
        return getServerUrl() + "mobile/feedback.do";
    }

    public static String getUpgradeUrl() {
        return getServerUrl() + "mobile/upgrade/check.do";
    }

    public static String getWelcomePicUrl() {
        return getServerUrl() + "mobile/welcomePic.do";
    }

    public static String getIndustryListUrl() {
        return getServerUrl() + "userlogin/industryList.do?";
    }

    public static String getExperienceLoginUrl() {
        return getServerUrl() + "userlogin/experienceLogin.do";
    }

    public static String getPluginListUrl() {
        return getServerUrl() + "mobile/plugin/list.do";
    }

    public static String getModuleDataUrl() {
        return getServerUrl() + "mobile/module/data.do";
    }

    public static String getOrderSearchUrl() {
        return getServerUrl() + "mobile/order/search.do";
    }

    public static String getLogUploadUrl() {
        return getServerUrl() + "mobile/log/upload.do";
    }

    public static String getUserTrackUploadUrl() {
        return getServerUrl() + "mobile/log/userTrack.do";
    }

    public static boolean isLoginConfigEnabled() {
        return flag("is_login_config_enabled", true);
    }

    public static boolean isLocationEnabled() {
        return flag("is_location_enabled", true);
    }

    public static boolean isPushEnabled() {
        return flag("is_push_enabled", true);
    }

    public static boolean isAutoSyncEnabled() {
        return flag("is_auto_sync_enabled", true);
    }

    public static boolean isRemindEnabled() {
        return flag("is_remind_enabled", true);
    }

    public static boolean isAutoDisturbEnabled() {
        return flag("is_auto_disturb_enabled", true);
    }

    public static boolean isReportSyncEnabled() {
        return flag("is_report_sync_enabled", true);
    }

    public static boolean isCustomerTrackingEnabled() {
        return flag("is_customer_tracking_enabled", true);
    }

    public static boolean isIntegralEnabled() {
        return flag("is_integral_enabled", true);
    }

    public static boolean isKeepLoginState() {
        return flag("is_keep_login_state", true);
    }

    public static boolean isOperatorRecordEnabled() {
        return flag("is_operator_record_enabled", true);
    }

    public static boolean isReadOnlyMode() {
        return flag("is_read_only_mode", false);
    }

    public static boolean isRenewMode() {
        return flag("is_renew_mode", false);
    }

    public static boolean isRenewal() {
        return flag("is_renewal", false);
    }

    public static boolean useAlternateBaseUrl() {
        return flag("use_alternate_base_url", false);
    }

    public static boolean useAlternateServer() {
        return flag("use_alternate_server", false);
    }

    public static boolean isSyncBlocked() {
        return flag("is_sync_blocked", false);
    }

    public static boolean isRestrictedMode() {
        return flag("is_restricted_mode", false);
    }

    public static boolean isOfflineMode() {
        return flag("is_offline_mode", false);
    }

    public static boolean isSendStatusHidden() {
        return flag("is_send_status_hidden", false);
    }

    public static boolean skipsGroupCheck() {
        return flag("skips_group_check", false);
    }

    public static boolean skipInitialSync() {
        return flag("skip_initial_sync", false);
    }

    public static boolean shouldResetCustomers() {
        return flag("should_reset_customers", false);
    }

    public static boolean isAlternateImeiEnabled() {
        return flag("is_alternate_imei_enabled", false);
    }

    public static boolean isAlternateImeiPreferred() {
        return flag("is_alternate_imei_preferred", false);
    }

    public static boolean isAuthOnline() {
        return flag("is_auth_online", false);
    }

    public static boolean isBuyOfficialHidden() {
        return flag("is_buy_official_hidden", false);
    }

    public static boolean isGeocodeDisabled() {
        return flag("is_geocode_disabled", false);
    }

    public static boolean isGestureSettingDisabled() {
        return flag("is_gesture_setting_disabled", false);
    }

    public static boolean isGroupAckDisabled() {
        return flag("is_group_ack_disabled", false);
    }

    public static boolean isImNickUpdateDisabled() {
        return flag("is_im_nick_update_disabled", false);
    }

    public static boolean isLoadMoreDisabled() {
        return flag("is_load_more_disabled", false);
    }

    public static boolean isLocalMode() {
        return flag("is_local_mode", false);
    }

    public static boolean isOfflineUploadDisabled() {
        return flag("is_offline_upload_disabled", false);
    }

    public static boolean isOperationBlocked() {
        return flag("is_operation_blocked", false);
    }

    public static boolean isPasswordSettingDisabled() {
        return flag("is_password_setting_disabled", false);
    }

    public static boolean isRankingHidden() {
        return flag("is_ranking_hidden", false);
    }

    public static boolean isReportGuideDisabled() {
        return flag("is_report_guide_disabled", false);
    }

    public static boolean isReportTypeHidden() {
        return flag("is_report_type_hidden", false);
    }

    public static boolean isServerMode() {
        return flag("is_server_mode", false);
    }

    public static boolean isShowAllGroups() {
        return flag("is_show_all_groups", false);
    }

    public static boolean isSkipWelcomeVersion() {
        return flag("is_skip_welcome_version", false);
    }

    public static boolean isStartUpDisabled() {
        return flag("is_start_up_disabled", false);
    }

    public static boolean isWelcomeShown() {
        return flag("is_welcome_shown", false);
    }

    public static boolean isUpgrade() {
        return flag("is_upgrade", false);
    }

    public static boolean shouldPresetCheckIdx() {
        return flag("should_preset_check_idx", false);
    }

    public static boolean shouldTrackPhone() {
        return flag("should_track_phone", false);
    }

    public static boolean shouldTrackUserCode() {
        return flag("should_track_user_code", false);
    }

    public static boolean useAccountPhone() {
        return flag("use_account_phone", false);
    }
}
