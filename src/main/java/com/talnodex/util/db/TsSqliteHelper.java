/*
 * Builds and maintains the app's local SQLite schema through Android's SQLiteOpenHelper, and
 * provides helpers that empty it or install bundled demo database files from the APK assets.
 * onCreate runs a long series of create-if-not-exists statements and then sets a preference flag.
 * onUpgrade resets preferences and marks the app as freshly started. It then either overwrites the
 * demo database files from assets or drops each table named in TAB_NAMES and runs onCreate again.
 * TAB_NAMES is the one list that both deleteExists and deleteAllData walk, which ties the drop and
 * empty paths to the tables onCreate builds. The Context passed to the constructor is kept for the
 * preference, version and asset work these methods do.
 */
package com.talnodex.util.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talnodex.config.Config;
import com.talnodex.config.sharedconfig.CommonConfig;
import com.talnodex.util.CommonUtils;
import com.ixnofen.logapi.tools.log.LogApi;
import com.lidroid.xutils.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The version number passed to the constructor decides whether onCreate or onUpgrade runs when
 * getWritableDatabase or getReadableDatabase first opens the file. The base class runs both
 * callbacks inside a transaction it manages, so a statement that throws in either one rolls back
 * all schema changes made in that call.
 */
public class TsSqliteHelper extends SQLiteOpenHelper {

	/**
	 * Set by the constructor before any callback can run. onCreate, onUpgrade and deleteAllData
	 * use it to reach SharedPreferenceTools, the isFirst preferences, the local version and the
	 * assets.
	 */
	private Context ctx;
	/**
	 * Tables dropped on upgrade and emptied by deleteAllData. Every name here must be created in
	 * onCreate, because the plain "delete from" in deleteAllData throws on a missing table. Tables
	 * created in onCreate but not listed here, such as ixnofen_status_monitor and
	 * v40_customer_report, are never dropped or emptied. onCreate's "if not exists" then leaves
	 * their existing columns as they are.
	 */
	public static final String TAB_NAMES[] = 
		{   "tsclient_records",    "ixnofen_downThread_tb",  "v30_md_customer",      "v30_md_product",     "v30_md_ent_dictionary",
			"ixnofen_notice_tb",    "t_layers",              "ixnofen_visit_tb",      "ixnofen_attendance_tb",      "ixnofen_order_tb",
			"ixnofen_promotions_tb", "ixnofen_proexecute_tb",     "ixnofen_visitplans_tb", "ixnofen_callplan_tb",   "ixnofen_workdaily_tb",
			"ixnofen_photoMessage_tb", "v30_md_supplies",            "v30_md_deliveryman",   "v30_md_organization",				"v30_md_xml_records",
			
			"v30_bd_promotion_supplies", "ixnofen_photoMessage_tb_dl","v30_bd_workplan","v30_bd_plan_item","v30_bd_workplan_details_xml",
			
			"ixnofen_workrecords_tb", "ixnofen_config_tb", "ixnofen_gps_db", "ixnofen_report_location_tb", "ixnofen_report_trajectory_tb",
			"ixnofen_today_point_tb", "ixnofen_week_point_tb", "ixnofen_month_point_tb", "ixnofen_issue_waring_tb", "ixnofen_issue_waring_reply_tb",
			"ixnofen_issue_waring_reply_offline_tb", "ixnofen_graypoint_sort_tb", "ixnofen_today_visit_tb", "ixnofen_week_visit_tb", "ixnofen_month_visit_tb",
			"ixnofen_visit_sort_tb", "ixnofen_custom_level_tb", "ixnofen_custom_visit_pie", "ixnofen_custom_visit_tb", "ixnofen_splash_tb","ixnofen_my_records",

			"ixnofen_workplan_history", "ixnofen_history_detail_tb","v30_visit_info","v30_visitplan_tb","im_friend_tb","im_group_tb",
			"v30_md_contacts","v40_report_subscribed_item","talnodex_self_info","ixnofen_route","v30_visitinfo_history",
			"work_info","v40_visit_average","v40_accompany_org"
		};

	/**
	 * Only records the arguments. No database is opened here, so all schema work waits for the
	 * first get*Database call.
	 */
	public TsSqliteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
		ctx = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every statement uses create if not exists, so running onCreate on a database that
		// already holds a table keeps that table and its rows as they are. This is what lets
		// recreateNormalData call it after dropping only the listed tables. Here "id integer
		// primary key" makes id an alias of the rowid, so an insert that leaves id out gets the
		// next free rowid.
		db.execSQL("create table if not exists tsclient_records"
				+ "("
				+ "id integer primary key"
				+ ","
				+ "tablename"
				+ " text"
				+ ","
				+ "type"
				+ " text"
				+ ","
				+ "lastupdatetime"
				+ " text"
				+ "," +
				"flag" + " text" + ")");
		// downpath, threadid and downlength are declared with no type, so SQLite gives them no
		// affinity and each value keeps the storage class it was inserted with; a length inserted
		// as the string '12' stays text. autoincrement keeps _id values of deleted rows from being
		// handed out again.
		db.execSQL("create table if not exists ixnofen_downThread_tb("
						+ "_id Integer primary key autoincrement"
						+ ","
						+ "downpath"
						+ ","
						+ "threadid"
						+ ","
						+ "downlength" + ")");
		// A default on an untyped column is stored as written, so signType and target default to
		// the text '0'. status is declared integer, so integer affinity turns its '0' default into
		// the integer 0. createon and lastupdateon have NUMERIC affinity, so a numeric string such
		// as '1500' inserted there is stored as the number 1500.
		db.execSQL("create table if not exists v30_md_customer"
				+ "("
				+ "id integer primary key"
				+ ","
				+ "code"
				+ " text"
				+ ","
				+ "name"
				+ " text"
				+ ","
				+ "cust_type"
				+ " text"
				+ ","
				+ "levels"
				+ " integer"
				+ ","
				+ "parent_code"
				+ " text"
				+ ","
				+ "contact_1_name"
				+ " text"
				+ ","
				+ "contact_1_tel"
				+ " text"
				+ ","
				+ "address"
				+ " text"
				+ ","
				+ "shop_pic"
				+ " text"
				+ ","
				+ "description" + " text" + "," +
				"poi_id"
				+ " text"
				+ ","
				+ "poi_type"
				+ " text"
				+ ","
				+ "customer_code"
				+ ","
				+ "visit_distance"
				+ " integer"
				+ ","
				+ "coordinate"
				+ " text"
				+ ","
				+ "string2"
				+ " text"
				+ ","
				+ "name_py"
				+ " text"
				+ ","
				+ "signType" + " default '0'" + "," + "signTime" + " text" + ","
				+ // 是否已经签到 0代表没有 1代表有
				"sowAmount" + " text" + "," + "fatAmount" + " text" + "," + // 播种面积
				// 客户照片字段
				"cus_pic" + " text" + "," + "customerStatus" + " text" + "," + // 用户状态
				"benchMarking" + " text" + "," + "isUniqueSale" + " text" + "," + // 是否唯一销售
				"amountFarmer" + " text" + "," + "fundAbility" + " text" + "," + "disCode" + " text" + ","
				+ "type" + " text" + "," + "createon" + " NUMERIC" + "," + "target" +" default '0'"+","+"info text default ''"+","
				+ "createby" + " text" + "," + "lastupdateon" + " NUMERIC" + "," + "status integer default '0'" + ")");

		// is_product and customer_code have no type, unlike the columns around them, so they keep
		// whatever storage class the caller inserts. supply_price is integer: '12' is stored as
		// 12, while 12.5 stays a real because it cannot be converted without loss.
		db.execSQL("create table if not exists v30_md_product"
				+ "("
				+ "id integer primary key"
				+ ","
				+ "ent_code"
				+ " text"
				+ ","
				+ "code"
				+ " text"
				+ ","
				+ "parent_code"
				+ " text"
				+ ","
				+ "name_py"
				+ " text"
				+ ","
				+ "name"
				+ " text"
				+ ","
				+ "levels"
				+ " integer"
				+ ","
				+ "is_sale"
				+ " integer"
				+ ","
				+ "is_product"
				+ ","
				+ "is_collect"
				+ " integer"
				+ ","
				+ "is_discreteness"
				+ " integer"
				+ ","
				+ "supply_price"
				+ " integer"
				+ ","
				+ "description"
				+ " text"
				+ ","
				+ "int1"
				+ " integer"
				+ ","
				+ "int2"
				+ " integer"
				+ ","
				+ "int3"
				+ " integer"
				+ ","
				+ "int4"
				+ " integer"
				+ ","
				+ "double1"
				+ " NUMERIC"
				+ ","
				+ "double2"
				+ " NUMERIC"
				+ ","
				+ "double3"
				+ " NUMERIC"
				+ ","
				+ "double4"
				+ " NUMERIC"
				+ ","
				+ "customer_code"
				+ ","
				+ "string1"
				+ " text"
				+ ","
				+ "string2"
				+ " text"
				+ ","
				+ "string3"
				+ " text"
				+ ","
				+ "string4"
				+ " text"
				+ ","
				+ "string5"
				+ " text"
				+ ","
				+ "string6" + " text" + "," + "string7" + " text" + "," + "string8" + " text"
				+ ","
				+ "createon" + " NUMERIC" + "," + "createby" + " text" + "," + "updateon" + " NUMERIC" + ","
				+ "updateby" + " text" + "," + "states" + " NUMERIC" + "," + "status integer default '0'" + ")");

		// createon and lastupdateon are declared integer here rather than NUMERIC, and integer
		// affinity still turns a text value such as '42' into 42.
		db.execSQL("create table if not exists v30_md_ent_dictionary"
				+ "("
				+ "id integer primary key"
				+ ","
				+ "ent_code"
				+ " text"
				+ ","
				+ "name_py"
				+ " text"
				+ ","
				+ "is_class"
				+ " text"
				+ ","
				+ "code"
				+ " text"
				+ ","
				+ "levels"
				+ " integer"
				+ ","
				+ "customer_code"
				+ ","
				+ "text" + " text" + "," + "parentCode" + " text"
				+ ","
				+ "status integer default '0'" + "," + "createby" + " text" + "," + "lastupdateby" + " text" + ","
				+ "createon integer" + "," + "lastupdateon integer" + ")");
		// ixnofen_notice_tb
		db.execSQL("create table if not exists ixnofen_notice_tb (" + "id Integer primary key autoincrement" + ","
				+ "noticeTitle" + "," + "noticeType" + "," + "createTime" + "," + "noticeState default '20'" + ","
				+ "noticeContent" + "," + "code" + "," + // 发送人(对于公告来说)或者接收人(对于问题)code
				"lastupdateon" + ", " + "noticeSendTime" + ")");
		// 层级
		db.execSQL("create table if not exists " + "t_layers" + "(" + "id integer" + "," + "name_py text" + "," + "code"
				+ "," + "layer_desc" + "," + "customer_code" + "," + "layer_name" + ","
				+ "status integer default '0'" + ")");
		// 老板拜访
		db.execSQL("create table if not exists ixnofen_visit_tb(" + " _id Integer primary key autoincrement" + ","
				+ "deviceId" + "," + "poiId" + "," + "code" + "," + "name" + "," + "visitCounts" + "," + "signType"
				+ "," + "lng" + "," + "lat" + "," + "recordsId text" + "," + "locationType" + "," + "signTime" + ","
				+ "sign_id  default '-1'" + "," + "serverTime" + "," + "visit_code default '0'" + "," + // 服务器返回的拜访Code
				"visit_customer_id" + "," + "off_line_identification default '-1'" + "," + "temp_visit_falg" + ")");

		// 考勤拜访表
		db.execSQL("create table if not exists ixnofen_attendance_tb(" + " _id Integer primary key autoincrement" + ","
				+ "log" + "," + "lat" + "," + "locationType" + "," + "signInPlaceAcq" + "," + "signOutPlaceAcq" + ","
				+ "leaveCategory" + "," + "startTime" + "," + "endTime" + "," + "renderTime" + ","
				+ "off_line_identification default '-1'" + "," + "serverTime" + "," + "recordsId text" + ","
				+ "deviceId" + "," + "type" + ")");

		// 客户订单
		db.execSQL("CREATE TABLE if not exists ixnofen_order_tb (" + "id Integer primary key" + "," + "code" + ","
				+ "state" + "," + "createTime" + "," + "orderContent" + "," + "orderContentId" + "," + "orderNum" + ")");

		// 产品推广
		db.execSQL("CREATE TABLE if not exists ixnofen_promotions_tb (" + "id Integer primary key" + "," + "code" + ","
				+ "state" + "," + "createTime" + "," + "promotionNum" + ")");

		// 产品推广
		db.execSQL("CREATE TABLE if not exists ixnofen_proexecute_tb (" + "id Integer primary key" + "," + "code text"
				+ "," + "state" + "," + "goods" + "," + "comment" + "," + "endTime" + "," + "startTime" + ","
				+ "isexcute default '0'" + "," + "promotionNum" + ")");
		
		// 老板计划推广
		db.execSQL("create table if not exists v30_bd_promotion_supplies("
				+ " id Integer primary key" + "," + "code" + "," + "name_py text" + "," + "v30_bd_promotion_code" + ","
				+ "v30_md_supplies_code" + "," + "count" + "," + "photo" + "," + "amount" + "," + "customer_code"
				+ ")");

		// 老板计划
		db.execSQL("CREATE TABLE if not exists ixnofen_visitplans_tb (" + "_id Integer primary key autoincrement" + ","
				+ "code text" + "," + "promcode text" + "," + "weeks text" + "," + "date text" + "," + "promCount text"
				+ ")");

		// 电话计划
		db.execSQL("CREATE TABLE if not exists ixnofen_callplan_tb (" + "_id Integer primary key autoincrement" + ","
				+ "poiId" + "," + "code text" + "," + "goods text" + "," + "startTime" + "," + "endTime" + ","
				+ "is_visit default '0'" + "," + "promotionNum" + "," + "mark text" + "," + "promotionTag text" + ")");

		// 我的日志
		db.execSQL("create table if not exists ixnofen_workdaily_tb (" + "_id Integer primary key autoincrement" + ","
				+ "deviceId" + "," + "recordsId text" + "," + "content" + "," + "renderTime" + "," + "serverTime" + ","
				+ "off_line_identification default '-1'" + ")");
		// 图片反馈
		db.execSQL("create table if not exists ixnofen_photoMessage_tb(" + " _id Integer primary key autoincrement" + ","
				+ "code" + "," + "name" + "," + "renderTime" + "," + "serverTime" + "," + "recordsId text" + ","
				+ "off_line_identification default '-1'" + ")");
		// 图片与描述表
		db.execSQL("create table if not exists ixnofen_photoMessage_tb_dl(" + " _id Integer primary key autoincrement"
				+ "," + "photo_msg_id" + "," + "description" + "," + "picPath" + "," + "picName" + "," + "category"
				+ "," + "categoryName" + "," + "isflag default '0'" + ")");
		// 产品推广物资
		db.execSQL("create table if not exists " + "v30_md_supplies" + "(" + "id Integer primary key" + "," + ""
				+ "ent_code" + "," + "code" + "," + "name" + "," + "name_py text" + "," + "type" + "," + "is_effect"
				+ "," + "effect_date" + "," + "total_num" + "," + "inventory_num" + "," + "customer_code" + ","
				+ "description" + "," + "status integer default '0'" + ")");
		// 物资发放人
		db.execSQL("create table if not exists " + "v30_md_deliveryman" + "(" + "id Integer primary key" + "," + ""
				+ "ent_code" + "," + "code" + "," + "name" + "," + "name_py text" + "," + "contact_1_name" + ","
				+ "contact_1_title" + "," + "contact_1_tel" + "," + "contact_2_name" + "," + "contact_2_title" + ","
				+ "contact_2_tel" + "," + "province_code" + "," + "city_code" + "," + "county_code" + "," + "address"
				+ "," + "description" + "," + "customer_code" + "," + "status integer default '0'" + ")");

		// 组织机构
		db.execSQL("create table if not exists v30_md_organization(" + "id Integer primary key" + ","
				+ "code" + "," + "deviceId" + "," + "parentCode" + "," + "name" + "," + "isOwner" + "," + "telphone" + ","
				+ "isEmployee" + "," + "createon" + "," + "status" + "," + "lastupdateon" + "," + "isBundled default '1'"
				+ ")");

		// The key is a text contact_id, not an integer rowid alias, so callers must supply it. A
		// second insert with the same contact_id violates the primary key unless the insert names
		// a conflict strategy.
		db.execSQL("create table if not exists im_friend_tb(contact_id TEXT primary key,"
				+"nick TEXT,department TEXT,position TEXT,mail TEXT,head_img_url TEXT,head_img_thumbnail_url TEXT," 
				+ "telephone TEXT,freind_ids TEXT,group_ids TEXT,creation TEXT,lastupdation TEXT)"
				);
		
		db.execSQL("create table if not exists im_group_tb(im_group_Id TEXT primary key," 
				+ "createon TEXT,desc TEXT,ent_code TEXT,group_image TEXT,group_image_thumbnal TEXT,group_name TEXT," 
				+ "members TEXT,owner TEXT,owner_org_code TEXT,pub TEXT,type TEXT,updateon TEXT," 
				+ "approval TEXT)");

		// -------------------------------------xml 离线存储,图片----------------------------------------
		// v30_md_xml_records
		db.execSQL("create table if not exists " + "v30_md_xml_records" + "(" + "_id Integer primary key" + ","
				+ "file_path text" + "," + "create_time text" + "," + "off_line_identification default '-1'" + ","
				+ "serverTime" + "," + "ixnofen_visit_tb_id Integer" + "," + "module_id" + "," + "recordsId text" + ","
				+ "name" + ")");
		// Every column after id is untyped, so type, status, value and date keep the storage class
		// of the value inserted. The integer primary key id is again a rowid alias.
		db.execSQL("create table if not exists ixnofen_status_monitor(id Integer primary key, type, sub_type, status, value, date, createon)");

		// 工作安排
		db.execSQL("create table if not exists v30_bd_workplan(_id Integer primary key autoincrement,"
				+ "id text," + "code text,"
				+ "plan_date text," + "name text,"
				+ "category text,"+ "work_start_time text,"
				+ "work_end_time text," + "work_duration default '0',"
				+ "work_status default '0',"+ "records text," + "work_detail_temp default '0')");
		
		
		// id is an integer primary key without autoincrement. If the row holding the largest id is
		// deleted, a later insert without an id can reuse that value.
		db.execSQL("create table if not exists v30_bd_plan_item(id Integer primary key," + "code text,"
				+ "name text," + "new_content text,"+ "work_content text)");
		// Unlike v30_bd_plan_item, this table uses autoincrement, so an id is never reused, even
		// after deletions.
		db.execSQL("create table if not exists v30_bd_workplan_details_xml(id Integer primary key autoincrement," 
				+ "code text," + "type text," + "item_code text,"
				+ "create_time text," + "xml_content text)");
		
		// Only the start position columns are typed text. Text affinity stores an inserted 116.4
		// in start_longitude as the string '116.4', while the untyped end_longitude keeps it as a
		// real.
		db.execSQL("create table if not exists ixnofen_workrecords_tb(id Integer primary key autoincrement," + "deviceId text,"
				+ "detail_code," + "code,"
				+ "start_time,"+ "start_longitude text,"
				+ "start_latitude text," + "start_location_type,"
				+ "end_time," + "end_longitude,"+ "end_latitude,"
				+ "end_location_type,"
				+ "end_flag default '0',"+ "temp_work_flag default '0')");

		// 存放个人设置
		db.execSQL("create table if not exists ixnofen_config_tb(" + "id Integer primary key autoincrement" + ","
				+ "type text" + "," + "value text" + ")");

		// 坐标点存储
		db.execSQL("create table if not exists ixnofen_gps_db(id Integer primary key autoincrement" + ","
				+ "longitude" + "," + "latitude" + "," + "status default '0'" + "," + "locationTime" + ","
				+ "createon" + "," + "satelliteNum" + "," + "radius"+ "," + "deviceId" + "," + "version" + ","
				+ "imsi" + "," + "locationType" + ")");

		// 例外上报首页存储数据
		db.execSQL("create table  if not exists ixnofen_report_location_tb(" + "id Integer primary key autoincrement"
				+ "," + "parentsCode" + "," + "coordinate" + "," + "name" + "," + "code" + "," + "phone" + ","
				+ "locationTime" + "," + "geo" + "," + "receiveTime" + "," + "status" + ")");
		// 例外上报轨迹表
		db.execSQL("create table  if not exists ixnofen_report_trajectory_tb("
				+ "id Integer primary key autoincrement" + "," + "parentsCode" + "," + "trajectory" + "," + "deviceId"
				+ "," + "name" + "," + "code" + "," + "phone" + "," + "locationTime" + "," + "geo" + "," + "receiveTime"
				+ "," + "trajectoryDate" + "," + "updateTime"+ "," + "status" + ")");
		// 今日 上报表
		db.execSQL("create table if not exists ixnofen_today_point_tb(" + "id Integer primary key autoincrement" + ","
				+ "code" + "," + "type" + "," + "grayPoint" + ","+ "bluePoint" + "," + "redPoint" + ")");
		// 本周 数据表
		db.execSQL("create table if not exists ixnofen_week_point_tb(" + "id Integer primary key autoincrement" + ","
				+ "code" + "," + "type" + "," + "grayPoint" + ","+ "bluePoint" + "," + "redPoint" + ")");
		// 本月 数据表
		db.execSQL("create table if not exists ixnofen_month_point_tb(" + "id Integer primary key autoincrement" + ","
				+ "code" + "," + "type" + "," + "grayPoint" + ","+ "bluePoint" + "," + "redPoint" + ")");
		// 排名 数据表
		db.execSQL("create table if not exists ixnofen_graypoint_sort_tb(" + "id Integer primary key autoincrement" + ","
				+ "industryAvgRate" + "," + "enterpriseAvgRate" + "," + "entTotal" + ","+ "timeType" + "," + "entRank"
				+ ")");
		// --------问题呈现表
		db.execSQL("create table if not exists ixnofen_issue_waring_tb (_id Integer primary key autoincrement" + ","
				+ "deviceId" + "," + "content" + "," + "renderTime" + "," + "serverTime" + "," + "pointType" + ","
				+ "noticeType"+ "," + "rateRange"+ "," + "receiver"+ "," + "copySend"+ "," + "responseType default '0'" + ","
				+ "titleType" + "," + "personNum default '0'" + "," + "replyNum" + "," + "unReadFlag default '0'" + ","
				+ "unReplyNum"+ "," + "name"+ "," + "recordsId text" + "," + "code"+ "," + "codeId"
				+ "," + "off_line_identification default '-1'" + ")");
		// 问题回复表
		db.execSQL("create table if not exists ixnofen_issue_waring_reply_tb (_id Integer primary key autoincrement" + ","
				+ "deviceId" + "," + "content" + "," + "noticeType" + "," + "titleType"+ "," + "responseType"
				+ "," + "renderTime"+ "," + "codeId"+ "," + "code"
				+ "," + "name"+ "," + "replyContent"+ "," + "onlyCode"+ "," + "isReceiver default '0'"
				+ "," + "unRead default '0'"+ "," + "unReadFlag default '0'"+ "," + "unReply default '0'" + ")");
		// 问题回复离线数据存储
		db.execSQL("create table if not exists ixnofen_issue_waring_reply_offline_tb (" + "_id Integer primary key autoincrement" + ","
				+ "deviceId" + ","+ "serverTime"+ "," + "renderTime" + "," + "codeId" + "," + "code"
				+ "," + "receiverCodes" + "," + "warningType" + "," + "responseType"
				+ "," + "recordsId text" + "," + "replyContent"+ "," + "off_line_identification default '-1'" + ")");

		// 今日 拜访率
		db.execSQL("create table if not exists ixnofen_today_visit_tb(" + "id Integer primary key autoincrement" + ","
				+ "code" + "," + "type"+ "," + "allVisit"+ "," + "averageVisit" + "," + "allWorkDay" + ")");
		// 本周
		db.execSQL("create table if not exists ixnofen_week_visit_tb(" + "id Integer primary key autoincrement" + ","
				+ "code" + "," + "type"+ "," + "allVisit"+ "," + "averageVisit" + "," + "allWorkDay" + ")");
		// 本月
		db.execSQL("create table if not exists ixnofen_month_visit_tb(" + "id Integer primary key autoincrement" + ","
				+ "code" + "," + "type"+ "," + "allVisit"+ "," + "averageVisit" + "," + "allWorkDay" + ")");

		// 排名
		db.execSQL("create table if not exists ixnofen_visit_sort_tb(" + "id Integer primary key autoincrement" + ","
				+ "industryAvgRate" + "," + "enterpriseAvgRate"+ "," + "entTotal"+ "," + "timeType" + "," + "entRank" + ")");
		// 客户等级
		db.execSQL("create table if not exists ixnofen_custom_level_tb(" + "id Integer primary key autoincrement" + ","
				+ "custCode" + "," + "custLevel"+ "," + "rescentVisit" + ")");
		// None of the columns after id has a type, so values such as custNum and averageVisit keep
		// the storage class they were inserted with.
		db.execSQL("create table if not exists ixnofen_custom_visit_pie(" + "id Integer primary key autoincrement" + ","
				+ "custType" + "," + "customLevelName"+ "," + "custNum"+ "," + "averageVisit"+ "," + "newDate"
				+ "," + "visitdata" + ")");
		// 客户拜访次数
		db.execSQL("create table if not exists ixnofen_custom_visit_tb(" + "id Integer primary key autoincrement" + ","
				+ "custCode" + "," + "custLevel"+ "," + "lastVisitTime"+ "," + "custType"+ "," + "visitNum"+ "," + "rescentVisit" + ")");
		// 启动页记录表
		db.execSQL("create table if not exists ixnofen_splash_tb(id integer primary key autoincrement," +
						"url text," + "path text," + "force integer,"+"version text)");
		// status is untyped and defaults to the text '-1'. A row inserted without status therefore
		// holds the string '-1', not the integer -1.
		db.execSQL("create table if not exists ixnofen_my_records(id integer primary key autoincrement,"
				+"type text,"+"content text,"+"createtime text,"+"recordsId text,"+"requestData text,"+"reason text," 
				+ "functionType text," + "status default '-1'"+")");
		// 小日报表
		db.execSQL("create table if not exists ixnofen_workplan_history(id integer primary key,"
				+"code,"
				+"customer_code,"
				+"type text,"
				+"date text,"
				+"duration text,"
				+"agencyNum text,"
				+"farmerNum text,"
				+"desc text,"
				+"startTime text,"
				+"endTime text,"
				+"address text,"
				+"deposit text,"
				+"subjectName text"
				+")");
		// 小日报详情
		db.execSQL("create table if not exists ixnofen_history_detail_tb"
				+"(id integer primary key autoincrement,"
				+"code text,"
				+"moduleId text,"
				+"detailXml text"
				+")");
		// This and the later tables keyed by id text primary key do not alias the rowid. The
		// caller must supply each id, and it must be unique within its table.
		db.execSQL("create table if not exists v30_visit_info(id text primary key,"
				+"code text,"
				+"visitCount text,"
				+"recentlyVisitTime text"
				+ ")");
		// customerCodes is the only untyped column in this table.
		db.execSQL("create table if not exists v30_visitplan_tb(id text primary key,"
				+"code text,"
				+"planDate text,"
				+"customerCodes"
				+ ")");
		
		// id is an integer primary key without autoincrement. Inserting a row whose id already
		// exists fails unless the insert asks to replace it.
		db.execSQL("create table if not exists talnodex_self_info(id integer primary key,"
				+"account text,"
				+"name text,"
				+"code text,"
				+"apkType text,"
				+"email text,"
				+"orgName text,"
				+"photoPath text,"
				+"title text,"
				+"entCode text,"
				+"entName text)");

		// status is integer with the default '0', which integer affinity stores as 0, the same as
		// the status columns of the master-data tables above.
		db.execSQL("create table if not exists v30_md_contacts" 
				+ "(id text primary key,"				
				+"code text,status integer default '0',contactsName text,contactsTel text)");
		// itemOrder is an integer, so sorting by it orders 2 before 10. A text column would put
		// '10' before '2'.
		db.execSQL("create table if not exists v40_report_subscribed_item" 
				+ "(id integer primary key autoincrement,"
				+"type text,subType text,subTypeText text,itemOrder integer"
				+ ")"		
				);
		db.execSQL("create table if not exists ixnofen_route" 
				+ "(id text primary key,"				
				+"code text,name text,customeCode text)");
		// employeeName has no type, unlike the other columns in this table.
		db.execSQL("create table if not exists v30_visitinfo_history" 
				+ "(id text primary key,category text,preId text,customerCode text,reqContent text,createon text,employeeName)"
				);
		db.execSQL("create table if not exists work_info" 
				+ "(id text primary key,createon text,updateon text,content_type text,data_id text,ent_code text,"					
				+"images text,innerMessage text,login_id text,text text,type text)");
		db.execSQL("create table if not exists v40_visit_average" 
				+ "(id text primary key,date text,allVisit text,emplCount text)"
		);
		db.execSQL("create table if not exists v40_customer_report" 
				+ "(id text primary key,date text,allNum text,incNum text,level text)"
		);
		db.execSQL("create table if not exists v40_accompany_org"
				+ "(id text primary key,code text,name text,orgCode text,orgName text)");
		// Runs only after every create statement above has succeeded, because an exception aborts
		// onCreate before this line. recreateNormalData calls onCreate after onUpgrade has already
		// cleared SharedPreferenceTools, so the non-demo upgrade path ends with switchGuide set
		// again.
		SharedPreferenceTools spt = SharedPreferenceTools.getInstance(ctx);
		spt.setBoolean("switchGuide", true);
	}

	/**
	 * Every version change is handled the same way, without looking at oldVersion or newVersion.
	 * Preferences are reset first, and then the demo files are overwritten or the schema is
	 * rebuilt, which loses all rows in the TAB_NAMES tables.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 升级时清空本地缓存数据，重新标记为首次启动
		SharedPreferenceTools spt = SharedPreferenceTools.getInstance(ctx);
		// Runs before any database work on both the demo and the non-demo path.
		spt.deleteData();  	//清楚本地缓存
		// "isFirst" is its own preferences file, private to the app.
		SharedPreferences prefs = ctx.getSharedPreferences("isFirst", Context.MODE_PRIVATE);
		// commit writes synchronously, and preference writes are not part of the database
		// transaction. The flag stays set even if a later statement throws and the schema work
		// rolls back.
		prefs.edit().putBoolean("isFirst", true).commit();
		// Config.isDemo picks the path. On the demo path no table in the database being upgraded
		// is dropped or recreated here.
		if(Config.isDemo()) {
			// cleanDemoDb only schedules the three files for deletion when the VM exits. The
			// forced copy on the next line is what replaces their contents now.
			cleanDemoDb(ctx);
			// Passing true forces the overwrite, so each asset is copied even when its file
			// already exists.
			copyDemoDb(ctx,true);
			
		}else {
			// Runs inside the upgrade transaction. If any drop or create throws, the base class
			// rolls back and the old tables remain.
			recreateNormalData(db);
		}
		
	}

	/**
	 * The drops must come before onCreate, because create if not exists would otherwise keep each
	 * old table with its old columns. The last version is stored only after both steps return
	 * without throwing.
	 */
	private void recreateNormalData(SQLiteDatabase db) {

		deleteExists(db);
		onCreate(db);
		// 升级到最新版本
		CommonConfig.setLastVersion(CommonUtils.getLocalVersions(ctx));

	}

	/**
	 * Empties the TAB_NAMES tables but keeps their definitions, unlike deleteExists, which drops
	 * them. Preferences are cleared first. No transaction is opened here: if one delete throws,
	 * the earlier tables are already empty and the later ones keep their rows, unless the caller
	 * wraps this call in a transaction.
	 */
	public void deleteAllData(SQLiteDatabase db) {
		SharedPreferenceTools spt = SharedPreferenceTools.getInstance(ctx);
		spt.deleteData();
		if (TAB_NAMES != null && TAB_NAMES.length > 0) {
			for (int i = 0; i < TAB_NAMES.length; i++) {
				// For TAB_NAMES[0] this builds "delete from tsclient_records". The names are
				// constants, so only fixed statements are built.
				String sql = "delete from " + TAB_NAMES[i];
				LogApi.getInstance("talnodex/log/").debug("onUpgrade", "delete sql = " + sql);
				db.execSQL(sql);
			}
		}
	}

	/**
	 * Static because it needs no Context. Only recreateNormalData calls it, on the non-demo
	 * upgrade path.
	 */
	private static void deleteExists(SQLiteDatabase db) {
		if (TAB_NAMES != null && TAB_NAMES.length > 0) {
			for (int i = 0; i < TAB_NAMES.length; i++) {
				// IF EXISTS lets the loop pass over a table that an older schema never had, where
				// the plain delete in deleteAllData would throw.
				String sql = "DROP TABLE IF EXISTS " + TAB_NAMES[i];
				LogApi.getInstance("talnodex/log/").debug("onUpgrade", "delete sql = " + sql);
				db.execSQL(sql.toString());
			}
		}
	}
	
	/**
	 * Uses Context.getDatabasePath to resolve each of the three bundled database names.
	 */
	public static void cleanDemoDb(Context context) {
		context.getDatabasePath("ixnofenClientExperience.db").deleteOnExit();
		context.getDatabasePath("im.db").deleteOnExit();
		context.getDatabasePath("3020202_emmsg.db").deleteOnExit();
	}
	
	/**
	 * Copies the same three names that cleanDemoDb schedules for deletion, each from an asset with
	 * the identical file name. isOverWrite is passed straight through; with false, files already
	 * on disk are left alone.
	 */
	public static void copyDemoDb(Context context,boolean isOverWrite) {
		copyDbByName(context,"ixnofenClientExperience.db",isOverWrite);
		copyDbByName(context,"3020202_emmsg.db",isOverWrite);
		copyDbByName(context,"im.db",isOverWrite);
	}
	
	
	 /**
	  * Installs the asset named dbName as a database file in the app's databases folder. It copies
	  * only when the file is missing or isOverWrite is true, and it returns normally whether the
	  * copy succeeds or fails, so callers get no result to check.
	  */
	 public static void copyDbByName(Context context, String dbName,boolean isOverWrite) {
		Log.i("Test", "to copy db");
		File path = new File("/data/data/" + context.getPackageName()
				+ "/databases");
		// The target file takes dbName unchanged, so the asset name and the on-device database
		// name must match.
		File file = new File("/data/data/" + context.getPackageName()
				+ "/databases", dbName);
		// On a fresh install no database has been opened yet, so the folder may not exist. mkdirs
		// creates it and any missing parents; its result is not checked, and a missing folder then
		// shows up as an IOException when the output stream is opened.
		if (!path.exists()) {
			path.mkdirs();
		}
		// With isOverWrite false and the file present, nothing is copied, so an existing database
		// is kept as it is.
		if (!file.exists() || isOverWrite) {
			if (isOverWrite) {
				Log.i("Test","to over write db");
			}
			InputStream assetsDBClient = null;
			OutputStream dbOut = null;
			try {
				// Throws an IOException if no asset has this name, and the catch below only prints
				// it.
				assetsDBClient = context.getAssets().open(dbName);
				dbOut = new FileOutputStream(file.getPath() + ".tmp");
				// 4 KB buffer. If each read fills it, a 10,000-byte asset is copied in reads of
				// 4096, 4096 and 1808 bytes. read returns -1 at the end of the stream, which stops
				// the loop.
				byte[] buffer = new byte[1024 * 4];
				int length;
				while ((length = assetsDBClient.read(buffer)) > 0) {
					dbOut.write(buffer, 0, length);
				}
				// Flushing and closing before the rename ensures every byte has been written to
				// the .tmp file before it takes the database's name.
				dbOut.flush();
				dbOut.close();
				assetsDBClient.close();
				// Copied under a temporary name first, so a copy that failed midway is not taken
				// for the database on the next call.
				if (!new File(file.getPath() + ".tmp").renameTo(file)) {
					// Thrown into the catch below, so a failed rename is reported the same way as
					// a failed copy. The .tmp file is left in place in that case.
					throw new IOException("rename failed: " + file);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Closes both streams again for the paths where an exception skipped the close
				// calls in the try block.
				IOUtils.closeQuietly(dbOut);
				IOUtils.closeQuietly(assetsDBClient);
			}
		} else {
			Log.i("Test", "copy db: db already exist");
		}
	}
}
