/*
 * Creates, upgrades and maintains the app's local SQLite database: tables for data synced from the
 * server, records kept for offline upload, cached report figures and one customer view. On first
 * open, onCreate builds the whole current schema directly. On a version bump, onUpgrade runs
 * upgradeTables, a fall-through switch that replays every step from the stored version onward
 * inside one transaction. Several steps also rewrite sync bookkeeping rows in tsclient_records or
 * move report settings into FirstPageHelper. The public helpers empty the listed tables, test
 * whether a table exists, and copy a prebuilt database out of the app's assets.
 */
package com.talnodex.util.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.log.Logger;
import com.talnodex.report.firstpage.FirstPageHelper;
import com.talnodex.report.firstpage.ReportItem;
import com.talnodex.util.UserSession;
import com.talnodex.util.json.JsonArray;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * SQLiteOpenHelper for one database file, named in the constructor; the schema version passed
 * there decides whether onCreate or onUpgrade runs when the database is first opened.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Names of the tables that clearTables empties, in this order. The list does not cover every
     * table this class creates; for example ixnofen_status_monitor, v40_sub_worktask,
     * v43_task_manager_dl_tb and v40_report_customer_increase are absent, so clearTables leaves
     * their rows in place.
     */
    public static final String[] tableNames = {
            "tsclient_records",
            "ixnofen_downThread_tb",
            "v30_md_customer",
            "v30_md_product",
            "v30_md_ent_dictionary",
            "ixnofen_notice_tb",
            "t_layers",
            "ixnofen_visit_tb",
            "ixnofen_attendance_tb",
            "ixnofen_order_tb",
            "ixnofen_promotions_tb",
            "ixnofen_proexecute_tb",
            "ixnofen_visitplans_tb",
            "ixnofen_callplan_tb",
            "ixnofen_workdaily_tb",
            "ixnofen_photoMessage_tb",
            "v30_md_supplies",
            "v30_md_deliveryman",
            "v30_md_organization",
            "v30_md_xml_records",
            "v30_bd_promotion_supplies",
            "ixnofen_photoMessage_tb_dl",
            "v30_bd_workplan",
            "v30_bd_plan_item",
            "v30_bd_workplan_details_xml",
            "ixnofen_workrecords_tb",
            "ixnofen_config_tb",
            "ixnofen_gps_db",
            "ixnofen_report_location_tb",
            "ixnofen_report_trajectory_tb",
            "ixnofen_today_point_tb",
            "ixnofen_week_point_tb",
            "ixnofen_month_point_tb",
            "ixnofen_issue_waring_tb",
            "ixnofen_issue_waring_reply_tb",
            "ixnofen_issue_waring_reply_offline_tb",
            "ixnofen_graypoint_sort_tb",
            "ixnofen_today_visit_tb",
            "ixnofen_week_visit_tb",
            "ixnofen_month_visit_tb",
            "ixnofen_visit_sort_tb",
            "ixnofen_custom_level_tb",
            "ixnofen_custom_visit_pie",
            "ixnofen_custom_visit_tb",
            "ixnofen_splash_tb",
            "ixnofen_my_records",
            "ixnofen_workplan_history",
            "ixnofen_history_detail_tb",
            "v30_visitplan_tb",
            "im_friend_tb",
            "im_group_tb",
            "v30_md_contacts",
            "talnodex_self_info",
            "ixnofen_route",
            "v30_visitinfo_history",
            "work_info",
            "v40_visit_average",
            "v40_accompany_org",
            "v40_bd_attendance",
            "v40_achievement_info",
            "v40_apply_info",
            "v40_apply_process_info",
            "city_customer_number",//按区域区分客户信息，city这个是按区分按等级来统计客户信息列表
            "city_customer_info",//总表
            "v30_ref_customer_employee",
            "v40_customer_info",
            "v40_customer_top",
            "v40_plug_record",
            "v30_ent_status",
            "v40_customer_detail_plan",
            "v40_task_manager_tb",
            "v43_task_manager_tb",
            "v43_customer_follow",
            "v43_delete_friend"
    };
    /**
     * Name of the database this helper was opened for; onUpgrade compares it with the current
     * account's database name before changing any schema.
     */
    private String dbName;
    /**
     * Context kept for the SharedPreferences written in onCreate and onUpgrade.
     */
    private Context context;

    /**
     * The parameter v is the schema version handed to SQLiteOpenHelper; opening a file that stores
     * a lower version triggers onUpgrade with the stored value as oldVersion.
     */
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int v) {
        super(context, name, factory, v);
        this.context = context;
        dbName = name;
    }

    /**
     * Runs only for a database file that has no schema version yet, and builds the full current
     * schema in one pass, so fresh installs never go through upgradeTables. Every statement uses
     * "if not exists", so a table that is already present is left as it is. No rows are inserted
     * into tsclient_records here; in this class, only the upgrade steps add rows to it.
     */
    @Override
    public void onCreate(SQLiteDatabase dataBase) {
        // tsclient_records holds one row per synced table: its name, the sync type string, the
        // last update time and a flag. Upgrade steps set lastupdatetime to '' and change the type
        // when a table's shape or its sync service changes.
        dataBase.execSQL("create table if not exists tsclient_records(id integer primary key,tablename text,type text,lastupdatetime text,flag text)");//用于进行数据同步作用
        // Columns declared without a type, as here, get no type affinity in SQLite, so each value
        // is stored as it was given.
        dataBase.execSQL("create table if not exists ixnofen_downThread_tb(_id Integer primary key autoincrement,downpath,threadid,downlength)");//用于升级作用
        // v30_md_customer表中name_py字段为客户名称的拼音，用于客户模糊搜索
        dataBase.execSQL("create table if not exists v30_md_customer(id integer primary key,code text,name text,cust_type text,levels integer,parent_code text,contact_1_name text,contact_1_tel text,address text,shop_pic text,description text,poi_id text,poi_type text,customer_code,visit_distance integer,coordinate text,string2 text,name_py text,signType default '0',signTime text,is_label text default '0',loc_desc text,sowAmount text,fatAmount text,cus_pic text,customerStatus text,benchMarking text,isUniqueSale text,amountFarmer text,fundAbility text,disCode text,type text,createon NUMERIC,target default '0',info text default '',contact_json_content text default '',business_order text,business_inventory text,business_list text,business_type text,area_city_code text,createby text,lastupdateon NUMERIC,status integer default '0')");
        // Uses a text id as primary key; upgrade step 426 drops the older integer-keyed version
        // and recreates the table with this same definition.
        dataBase.execSQL("create table if not exists v30_ref_customer_employee(id text primary key,employee_code text,customer_code text)");
        dataBase.execSQL("create table if not exists v30_md_product(id integer primary key,ent_code text,code text,parent_code text,name_py text,name text,levels integer,is_sale integer,is_product,is_collect integer,is_discreteness integer,supply_price integer,description text,int1 integer,int2 integer,int3 integer,int4 integer,double1 NUMERIC,double2 NUMERIC,double3 NUMERIC,double4 NUMERIC,customer_code,string1 text,string2 text,string3 text,string4 text,string5 text,string6 text,string7 text,string8 text,createon NUMERIC,string16,createby text,updateon NUMERIC,updateby text,states NUMERIC,status integer default '0')");
        // Rows are matched by code against v30_md_customer.levels in view_customer to give each
        // customer a level name.
        dataBase.execSQL("create table if not exists v30_md_ent_dictionary(id integer primary key,ent_code text,name_py text,is_class text,code text,levels integer,customer_code,text text,parentCode text,status integer default '0',createby text,lastupdateby text,createon integer,lastupdateon integer)");
        dataBase.execSQL("create table if not exists ixnofen_notice_tb (id Integer primary key autoincrement,noticeTitle,noticeType,createTime,noticeState default '20',noticeContent,code,lastupdateon, noticeSendTime)");
        dataBase.execSQL("create table if not exists t_layers(id integer,name_py text,code,layer_desc,customer_code,layer_name,status integer default '0')");
        // sign_id and off_line_identification default to '-1' when an insert leaves them out, and
        // visit_code defaults to '0'.
        dataBase.execSQL("create table if not exists ixnofen_visit_tb( _id Integer primary key autoincrement,deviceId,poiId,code,name,visitCounts,signType,lng,lat,recordsId text,locationType,signTime,sign_id  default '-1',serverTime,visit_code default '0',visit_customer_id,off_line_identification default '-1',temp_visit_falg)");//本表存储sosgps_visit_tb
        dataBase.execSQL("create table if not exists ixnofen_attendance_tb( _id Integer primary key autoincrement,log,lat,locationType,signInPlaceAcq,signOutPlaceAcq,leaveCategory,startTime,endTime,renderTime,off_line_identification default '-1',serverTime,recordsId text,deviceId,type)");//本表存储sosgps_attendance_tb对应的表
        dataBase.execSQL("CREATE TABLE if not exists ixnofen_order_tb (id Integer primary key,code,state,createTime,orderContent,orderContentId,name,orderNum)");//store orderlist
        dataBase.execSQL("CREATE TABLE if not exists ixnofen_promotions_tb (id Integer primary key,name,code,state,createTime,promotionNum)");//store promotion
        dataBase.execSQL("CREATE TABLE if not exists ixnofen_proexecute_tb (id Integer primary key,code text,state,goods,comment,endTime,startTime,name,isexcute default '0',promotionNum)");
        dataBase.execSQL("create table if not exists v30_bd_promotion_supplies( id Integer primary key,code,name_py text,v30_bd_promotion_code,v30_md_supplies_code,count,photo,amount,customer_code)");//ixnofen_promotion_supplies_tb对应的表
        dataBase.execSQL("CREATE TABLE if not exists ixnofen_visitplans_tb (_id Integer primary key autoincrement,code text,promcode text,weeks text,date text,promCount text)");//ixnofen_visitplans_tb对应的表
        dataBase.execSQL("CREATE TABLE if not exists ixnofen_callplan_tb (_id Integer primary key autoincrement,poiId,code text,goods text,startTime,endTime,is_visit default '0',promotionNum,mark text,promotionTag text)");//ixnofen_callplan_tb对应的表
        dataBase.execSQL("create table if not exists ixnofen_workdaily_tb (_id Integer primary key autoincrement,deviceId,recordsId text,content,renderTime,serverTime,off_line_identification default '-1')");
        dataBase.execSQL("create table if not exists ixnofen_photoMessage_tb( _id Integer primary key autoincrement,code,name,renderTime,serverTime,recordsId text,off_line_identification default '-1')");//ixnofen_photoMessage_tb对应的表
        dataBase.execSQL("create table if not exists ixnofen_photoMessage_tb_dl( _id Integer primary key autoincrement,photo_msg_id,description,picPath,picName,category,poiInfo,categoryName,isflag default '0')");//ixnofen_photomessage_tb下载对应的表
        dataBase.execSQL("create table if not exists v30_md_supplies( id Integer primary key,ent_code,code,name,name_py text,type,is_effect,effect_date,total_num,inventory_num,customer_code,description,status integer default '0')");//申码物品表
        dataBase.execSQL("create table if not exists v30_md_deliveryman( id Integer primary key,ent_code,code,name,name_py text,contact_1_name,contact_1_title,contact_1_tel,contact_2_name,contact_2_title,contact_2_tel,province_code,city_code,county_code,address,description,customer_code,status integer default '0')");//送货人员表
        // name_py and isBundled are part of the fresh schema; on upgraded databases name_py is
        // added by step 425. view_customer joins code here against the employee code of a
        // customer's latest dynamic.
        dataBase.execSQL("create table if not exists v30_md_organization(id Integer primary key,code,deviceId,parentCode,name,isOwner,telphone,isEmployee,createon,status,lastupdateon,name_py text,isBundled default '1')");//用于存储组织结构
        dataBase.execSQL("create table if not exists im_friend_tb(contact_id TEXT primary key,nick TEXT,department TEXT,position TEXT,mail TEXT,head_img_url TEXT,head_img_thumbnail_url TEXT,telephone TEXT,freind_ids TEXT,group_ids TEXT,creation TEXT,lastupdation TEXT)");//用于im通讯录存储
        dataBase.execSQL("create table if not exists im_group_tb(im_group_Id TEXT primary key,createon TEXT,desc TEXT,ent_code TEXT,group_image TEXT,group_image_thumbnal TEXT,group_name TEXT,members TEXT,owner TEXT,owner_org_code TEXT,pub TEXT,type TEXT,updateon TEXT,approval TEXT)");//用于保存工作群信息
        // Holds XML records with an offline marker that defaults to '-1', like the other
        // offline-upload tables above.
        dataBase.execSQL("create table if not exists v30_md_xml_records(_id Integer primary key,file_path text,create_time text,off_line_identification default '-1',serverTime,ixnofen_visit_tb_id Integer,module_id,recordsId text,name)");
        // This table is created only here, not by any upgrade step, and it is not in tableNames.
        dataBase.execSQL("create table if not exists ixnofen_status_monitor(id Integer primary key, type, sub_type, status, value, date, createon)");//监控客户化服务异常，主要监控同步回调过来的数据
        dataBase.execSQL("create table if not exists v30_bd_workplan(_id Integer primary key autoincrement,id text,code text,plan_date text,name text,category text,work_start_time text,work_end_time text,work_duration default '0',work_status default '0',records text,work_detail_temp default '0')");//存入工作计划
        dataBase.execSQL("create table if not exists v30_bd_plan_item(id Integer primary key,code text,name text,new_content text,work_content text)");//存入v30_bd_plan_item表的内容
        dataBase.execSQL("create table if not exists v30_bd_workplan_details_xml(id Integer primary key autoincrement,code text,type text,item_code text,create_time text,xml_content text)");
        dataBase.execSQL("create table if not exists ixnofen_workrecords_tb(id Integer primary key autoincrement,deviceId text,detail_code,code,start_time,start_longitude text,start_latitude text,start_location_type,end_time,end_longitude,end_latitude,end_location_type,end_flag default '0',temp_work_flag default '0')");//用于存放每天的上班信息
        dataBase.execSQL("create table if not exists ixnofen_config_tb(id Integer primary key autoincrement,type text,value text)");//用于存放一些版本升级判断的时候，进行判断
        dataBase.execSQL("create table if not exists ixnofen_gps_db(id Integer primary key autoincrement,longitude,latitude,status default '0',locationTime,createon,satelliteNum,radius,deviceId,version,imsi,locationType)");//创建数据库
        dataBase.execSQL("create table  if not exists ixnofen_report_location_tb(id Integer primary key autoincrement,parentsCode,coordinate,name,code,phone,locationTime,geo,receiveTime,status)");//创建实时定位的数据库
        dataBase.execSQL("create table  if not exists ixnofen_report_trajectory_tb(id Integer primary key autoincrement,parentsCode,trajectory,deviceId,name,code,phone,locationTime,geo,receiveTime,trajectoryDate,updateTime,status)");//创建轨迹查看的数据库
        dataBase.execSQL("create table if not exists ixnofen_today_point_tb(id Integer primary key autoincrement,code,type,grayPoint,bluePoint,redPoint)");//创建今天坐标轴上的点
        dataBase.execSQL("create table if not exists ixnofen_week_point_tb(id Integer primary key autoincrement,code,type,grayPoint,bluePoint,redPoint)");//创建一周坐标轴上的点
        dataBase.execSQL("create table if not exists ixnofen_month_point_tb(id Integer primary key autoincrement,code,type,grayPoint,bluePoint,redPoint)");//创建月坐标轴上的点
        dataBase.execSQL("create table if not exists ixnofen_graypoint_sort_tb(id Integer primary key autoincrement,industryAvgRate,enterpriseAvgRate,entTotal,timeType,entRank)");//创建关于灰点排名的数据库
        dataBase.execSQL("create table if not exists ixnofen_issue_waring_tb (_id Integer primary key autoincrement,deviceId,content,renderTime,serverTime,pointType,noticeType,rateRange,receiver,copySend,responseType default '0',titleType,personNum default '0',replyNum,unReadFlag default '0',unReplyNum,name,recordsId text,code,codeId,off_line_identification default '-1')");//创建问题警示的数据库
        dataBase.execSQL("create table if not exists ixnofen_issue_waring_reply_tb (_id Integer primary key autoincrement,deviceId,content,noticeType,titleType,responseType,renderTime,codeId,code,name,replyContent,onlyCode,isReceiver default '0',unRead default '0',unReadFlag default '0',unReply default '0')");//创建问题警示回复的数据库
        dataBase.execSQL("create table if not exists ixnofen_issue_waring_reply_offline_tb (_id Integer primary key autoincrement,deviceId,serverTime,renderTime,codeId,code,receiverCodes,warningType,responseType,recordsId text,replyContent,off_line_identification default '-1')");//存放需要进行离线上传到的问题警示回复
        dataBase.execSQL("create table if not exists ixnofen_today_visit_tb(id Integer primary key autoincrement,code,type,allVisit,averageVisit,allWorkDay)");//创建今天的拜访的数据库
        dataBase.execSQL("create table if not exists ixnofen_week_visit_tb(id Integer primary key autoincrement,code,type,allVisit,averageVisit,allWorkDay)");//创建一周拜访的数据库
        dataBase.execSQL("create table if not exists ixnofen_month_visit_tb(id Integer primary key autoincrement,code,type,allVisit,averageVisit,allWorkDay)");//创建月的拜访的数据库
        dataBase.execSQL("create table if not exists ixnofen_visit_sort_tb(id Integer primary key autoincrement,industryAvgRate,enterpriseAvgRate,entTotal,timeType,entRank)");//创建拜访排名的数据库
        dataBase.execSQL("create table if not exists ixnofen_custom_level_tb(id Integer primary key autoincrement,custCode,custLevel,rescentVisit)");//创建客户分布的数据库
        dataBase.execSQL("create table if not exists ixnofen_custom_visit_pie(id Integer primary key autoincrement,custType,customLevelName,custNum,averageVisit,newDate,visitdata)");//创建客户拜访各类型客户拜访比例的数据库
        dataBase.execSQL("create table if not exists ixnofen_custom_visit_tb(id Integer primary key autoincrement,custCode,custLevel,lastVisitTime,custType,visitNum,rescentVisit)");//创建客户拜访分布的数据库
        // force is an integer column kept with each splash entry's url, local path and version.
        dataBase.execSQL("create table if not exists ixnofen_splash_tb(id integer primary key autoincrement,url text,path text,force integer,version text)");//闪屏表
        dataBase.execSQL("create table if not exists ixnofen_my_records(id integer primary key autoincrement,type text,content text,createtime text,recordsId text,requestData text,reason text,functionType text,status default '-1')");//My_Records存储表数据库
        dataBase.execSQL("create table if not exists ixnofen_workplan_history(id integer primary key,code,customer_code,type text,date text,duration text,agencyNum text,farmerNum text,desc text,startTime text,endTime text,address text,deposit text,subjectName text)");//工作计划存储数据库
        dataBase.execSQL("create table if not exists ixnofen_history_detail_tb(id integer primary key autoincrement,code text,moduleId text,detailXml text)");//工作计划历史的详细信息
        dataBase.execSQL("create table if not exists v30_visitplan_tb(id text primary key,code text,planDate text,customerCodes)");//客户化拜访黑点
        dataBase.execSQL("create table if not exists talnodex_self_info(id integer primary key,account text,name text,code text,apkType text,email text,orgName text,photoPath text,title text,entCode text,entName text)");//客户化我的页面个人信息
        dataBase.execSQL("create table if not exists v30_md_contacts(id text primary key,code text,status integer default '0',contactsName text,contactsTel text)");//客户化拜访客户的异步联系方式
        dataBase.execSQL("create table if not exists ixnofen_route(id text primary key,code text,name text,customeCode text)");//客户化下载的路线名称
        dataBase.execSQL("create table if not exists v30_visitinfo_history(id text primary key,category text,preId text,customerCode text,reqContent text,createon text,deviceId text,employeeName)");//客户化下乡日志请求接口缓存
        dataBase.execSQL("create table if not exists work_info(id text primary key,createon text,updateon text,content_type text,data_id text,ent_code text,images text,innerMessage text,login_id text,text text,type text)");//增值服务详情
        dataBase.execSQL("create table if not exists v40_visit_average(id text primary key,date text,allVisit text,emplCount text)");//客户化拜访平均值
        // v40_customer_report is created only here and is not listed in tableNames.
        dataBase.execSQL("create table if not exists v40_customer_report(id text primary key,date text,allNum text,incNum text,level text)");
        dataBase.execSQL("create table if not exists v40_accompany_org(id text primary key,code text,name text,orgCode text,orgName text)");//选择随访人员的列表
        // Same definition that upgrade step 420 uses after dropping the older attendance table;
        // check_type defaults to '-1'.
        dataBase.execSQL("create table if not exists v40_bd_attendance(id Integer primary key autoincrement,type Integer,check_type Integer default '-1',count Integer,milliscond text,check_time text,photo_path text,poi_name text,address text)");//新的考勤表
        // id holds a customer code; view_customer joins it to v30_md_customer.code to read the
        // last visit and last dynamic for each customer.
        dataBase.execSQL("create table if not exists v40_customer_info(id text primary key,visit_createon text,visit_emp_code text,dynamic_createon text,dynamic_emp_code text,dynamic_type text)");//客户列表市场动态
        // A customer is pinned while a row here names its code; view_customer exposes createon
        // from this table as top_createon.
        dataBase.execSQL("create table if not exists v40_customer_top(id integer primary key autoincrement,customer_code text,createon text)");//客户置顶
        // Same column set that upgrade step 420 creates; module_id is the primary key, so each
        // module keeps a single row.
        String createTable = "create table if not exists v40_achievement_info"
                + " (module_id Integer primary key,"
                + "module_title text,"
                + "module_description text,"
                + "counts Integer,"
                + "doublecounts double,"
                + "unit text,"
                + "module_icon text,"
                + "update_time text,"
                + "deviceid text,"
                + "expand1 text,"
                + "expand2 text,"
                + "expand3 text,"
                + "showflag text)";
        // Calling toString on a String returns that same string, so this runs the statement built
        // just above.
        dataBase.execSQL(createTable.toString());//测评模块
        dataBase.execSQL("create table if not exists city_customer_number(id Integer primary key autoincrement,clientCityId text, cityName text, levelCode text, num text, status text)");//按区域区分客户信息，city这个是按区分按等级来统计客户信息列表
        dataBase.execSQL("create table if not exists city_customer_info(id Integer primary key autoincrement,name text, code text, poiId text,latlon text, levelCode text, typeCode text, clientCityId text, status text)");//按区域区分客户信息
        // On a fresh database the apply tables get their full column set at once, including
        // employeeName and flowEmpInfo; upgraded databases reach the same columns through steps
        // 422 and 429.
        createApplyAndApproveTables(dataBase);
        // This table has no primary key, so several history rows can share one module_id.
        String createTable2 = "create table if not exists v40_achievement_history_info"
                + " (module_id Integer,"
                + "update_time text,"
                + "deviceid text,"
                + "expand1 text)";
        dataBase.execSQL(createTable2);
        createReportCustomerIncreaseTable(dataBase);
        createCommunicationRemindTable(dataBase);
        createSelfVisitHistoryTable(dataBase);
        createSubVisitHistoryTable(dataBase);
        // The view reads v30_md_customer, v30_md_ent_dictionary, v40_customer_info,
        // v40_customer_top and v30_md_organization, all of which are created above this call.
        createViewCustomer(dataBase);
        createSubVisitPlanTable(dataBase);
        createPlugRecordTable(dataBase);
        createEntStatusTable(dataBase);
        // This is the later column set, with type, createon, task and cancel fields; upgrade step
        // 430 drops the older table and recreates it with this definition.
        dataBase.execSQL("create table if not exists v40_customer_detail_plan(id Integer primary key autoincrement,customerCode text,type text,planDate text,isCancel default '0',createon text,updateon text,employeeCode text,employeeName text,deptName text,createEmployeeCode text,taskCode text,taskTitle text,taskStatus text,cancelState text)");//存放客户详情下面的拜访计划信息
        // The v40 task table is still created on fresh databases, while upgrade step 430 drops it
        // on upgraded ones and moves the sync row to v43_task_manager_tb.
        dataBase.execSQL("create table if not exists v40_task_manager_tb(id text primary key,code text,employee_code text,title text,plan_time text,start_time text,end_time text,ref_customer_code text,ref_customer_name text,loc_desc text,poi_name text,poi_datas text,location_type text,distance text default '1500',flow_emp_info text,employee_name text,employee_state text default '0',createon text, location_img text,location_img_desc,task_content text,photo text,report_employee_code text,flow_state text)");//工作任务主表
        createTaskManagerTable(dataBase);
        createTaskManagerDlTable(dataBase);
        dataBase.execSQL("create table if not exists v43_customer_follow(id text primary key,createon text,customer_code text,is_follow text,updateon text)");//客户详情关注功能
        // code is the primary key, so each subordinate task code is stored at most once.
        dataBase.execSQL("create table if not exists v40_sub_worktask (code text primary key,planTime text,startTime text,endTime text,createEmployeeCode text,executeEmployeeCode text,title text,taskContent text,customerCode text,customerName text,flowState text,cancelState text)");//下属拜访计划
        createDeleteFriendTable(dataBase);
        // As TsSqliteHelper.onCreate does for its database: the guides' switch on, so each guide shows once.
        com.talnodex.util.db.SharedPreferenceTools.getInstance(context).setBoolean("switchGuide", true);
    }

    /**
     * Shared by onCreate and upgrade step 434, which also registers the table in tsclient_records
     * with id 52.
     */
    private void createDeleteFriendTable(SQLiteDatabase dataBase) {
        dataBase.execSQL("create table if not exists v43_delete_friend(id text primary key,code text,name text,updateon text,ext text)");
    }

    /**
     * Shared by onCreate and upgrade step 430. local_status defaults to '0' for rows inserted
     * without it.
     */
    private void createTaskManagerTable(SQLiteDatabase dataBase) {
        dataBase.execSQL("create table if not exists v43_task_manager_tb(id text primary key,code text,employee_code text,employee_name text,employee_state text," +
                "title text,plan_time text,ref_customer_code text,ref_customer_name text,execute_emp_info text,flow_status text,task_describe text,task_batch_code text,operation_status text," +
                "status text,task_content text,local_status text default '0',type text,createon text)");//工作任务主表
    }

    /**
     * The autoincrement id lets one task_code have several rows, and draft defaults to '0'.
     */
    private void createTaskManagerDlTable(SQLiteDatabase dataBase) {
        dataBase.execSQL("create table if not exists v43_task_manager_dl_tb(id Integer primary key autoincrement,task_code text,reportEmpArr text,updateon text,draft default '0',taskContent text,photo text,empName text,empCode text,empStatus text,latitude,longitude,distance,location_type,poiName text,locDesc text,locationPhoto text,locationRemark text)");
    }

    /**
     * Shared by onCreate and upgrade step 425's equivalent statement; upgrade step 425 registers
     * it in tsclient_records with id 49.
     */
    private void createEntStatusTable(SQLiteDatabase dataBase) {
        dataBase.execSQL("create table if not exists v30_ent_status(id Integer primary key autoincrement,businessType text,statusCode text,statusName text)");//用于考勤申请协议返回的数据
    }

    /**
     * The table is dropped before being created, so each call discards every stored plugin record.
     * On a fresh database the drop has nothing to remove; upgrade step 432 uses it to rebuild the
     * table.
     */
    private void createPlugRecordTable(SQLiteDatabase dataBase) {
        dataBase.execSQL("DROP TABLE IF EXISTS v40_plug_record");
        // index is written as [index] because INDEX is an SQL keyword, and SQLite accepts square
        // brackets as identifier quotes.
        dataBase.execSQL("create table if not exists v40_plug_record(appid integer primary key,appname text,suiteid integer,suitename text,icon text,desc text,compaign text,[index] text,installtype integer,apptype integer,rpurl text,vers integer,urlpre text,dlurl text,checksum text,cacheFileDownload Integer,hasSeen Integer)");
    }

    /**
     * Lists only customers with status '0' and a non-null code. A missing dictionary match shows
     * the level as '未分级'. Missing visit or dynamic times show as '0' rather than null. The
     * dictionary is joined on the customer's level (levels holds a dictionary code).
     */
    private void createViewCustomer(SQLiteDatabase dataBase) {
        // Left joins keep customers that have no dictionary, info, pin or organization match; the
        // pinned time and dynamic employee name are then null. If several dictionary rows share
        // one code, or a customer has several pin rows, the customer appears once for each match.
        dataBase.execSQL("create VIEW if not exists view_customer as " +
                "select c.code,c.name,t.createon as top_createon,ifnull(d.text,'未分级') levels,c.name_py,c.createon,c.address,c.[coordinate],c.[description],c.[cus_pic],ifnull(i.[visit_createon] ,'0') lastvisit_createon,i.[visit_emp_code] as lastvisit_emp,ifnull(i.[dynamic_createon] ,'0') dynamic_createon,o.[name] as dynamic_emp_name,i.[dynamic_type],c.[is_label],c.[loc_desc]" +
                " from v30_md_customer c left join v30_md_ent_dictionary d on c.levels = d.code left join v40_customer_info i on c.[code] = i.id left join v40_customer_top t on c.[code] = t.customer_code left join v30_md_organization o on o.[code] = i.dynamic_emp_code " +
                "WHERE c.status='0' and c.code is not null");
    }

    /**
     * Creates both apply tables with their current columns; the logging call runs before either
     * statement.
     */
    private void createApplyAndApproveTables(SQLiteDatabase dataBase) {
        Logger.info("Test", " to createApplyAndApproveTables");
        dataBase.execSQL("create table if not exists v40_apply_info(id Integer primary key autoincrement,employee_code text,code text,type text,flow text,leave_type text,start_time text,end_time text,reason text,out_address text,out_day_num text,out_hour_num text,flow_state default '0',ent_code text,createon text,createby text,updateon text,updateby text,photo text,employeeName text,flowEmpInfo text)");
        dataBase.execSQL("create table if not exists v40_apply_process_info(id Integer primary key autoincrement,code text,ent_code text,examine_code text,state text,remark text,employee_code text,transfer_examine_code,createon text,createby text,updateon text,updateby text,employeeName text)");
    }

    /**
     * Adds the tsclient_records row for v40_apply_info, with the fixed id 44, only when no row
     * already names that table. Any failure, including a primary key clash if id 44 is held by
     * another table, is logged here and does not end the surrounding upgrade.
     */
    private void insertApplyRecordIfMissing(SQLiteDatabase dataBase) {
        // An empty string means no row was found; it stays empty when the query returns nothing.
        String existedTableName = "";
        Cursor cursor = null;
        try {
            // The lookup matches tablename exactly, through a bound parameter, and reads only that
            // column.
            cursor = dataBase.query("tsclient_records", new String[]{"tablename"}, "tablename=?", new String[]{"v40_apply_info"}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    existedTableName = cursor.getString(cursor.getColumnIndex("tablename"));
                }

                cursor.close();
            }

            // TextUtils.isEmpty is true for both null and "", so a matching row whose tablename is
            // null also leads to the insert.
            if (TextUtils.isEmpty(existedTableName)) {
                Log.i("Test", "执行v40_apply_info插入..");
                // Inserts the row with type 'syncApprovalInfo', an empty last update time and flag
                // '0'.
                dataBase.execSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (44,'v40_apply_info','syncApprovalInfo','','0')");
            }
        } catch (Exception e) {
            Logger.error("Test", "insertRecordsApplyData: " + Log.getStackTraceString(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }

    }

    /**
     * SQLiteOpenHelper calls this when the stored version is lower than the one passed to the
     * constructor, and runs it inside its own transaction. If this method returns normally, the
     * helper records the new version, even when the name check below skips every schema change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase dataBase, int oldVersion, int newVersion) {
        //默认有更新
        SharedPreferences config = context.getSharedPreferences("isFirst", Context.MODE_PRIVATE);
        // commit writes synchronously. The flag is set before any schema work, so it stays set
        // even when the upgrade is skipped or its transaction is rolled back.
        config.edit().putBoolean("isFirst", true).commit();
        String tag = "Test";
        Logger.debug(tag, "normal db onUpgrade");
        Logger.info(tag, "oldVersion = " + oldVersion + ";newVersion = " + newVersion + ";dbName = " + dbName);
        // Only the database named for the current account is upgraded. Another database opened
        // through this helper keeps its old tables but still gets the new version number.
        if(AppConfig.getDbName(UserSession.getAccount(SOSApplication.getAppContext())).equals(dbName)){
            upgradeTables(dataBase, oldVersion, newVersion);
        }else{
            Logger.info(tag,"upgradeDB inexecute");
        }
    }

    /**
     * Each case moves the schema up one version, and no case before default ends in break, so
     * execution starts at the case for oldVersion and runs every later step. For example,
     * oldVersion 427 runs the 427 through 434 blocks, while 434 runs only the last block. Any
     * version above 434 lands on default and changes nothing.
     */
    private void upgradeTables(SQLiteDatabase dataBase, int oldVersion, int newVersion) {
        // A stored version of 1 is treated as 429, so only the 429 through 434 blocks run for it.
        if (oldVersion == 1) {
            oldVersion = 429;
        }
        // Any other version below 419 starts at the earliest step; for example, 300 becomes 419
        // and runs the whole chain.
        if (oldVersion < 419) {
            oldVersion = 419;
        }

        // All steps share one transaction. This nests inside the one SQLiteOpenHelper opened, so a
        // step that fails leaves the transaction unmarked, and the outer commit rolls back the
        // schema changes together with the version bump.
        dataBase.beginTransaction();

        try {
            switch (oldVersion) {
                case 419:
                    // ALTER TABLE ... ADD throws when the column already exists. Any such error
                    // ends the whole chain in the catch at the bottom.
                    dataBase.execSQL("alter table v30_visitinfo_history add deviceId text null");
                    dataBase.execSQL("alter table v30_md_customer add contact_json_content text ''");
                    // Fall through to next case.
                case 420:
                    // Same definition as the achievement table in onCreate.
                    dataBase.execSQL("create table if not exists v40_achievement_info"
                            + " (module_id Integer primary key,"
                            + "module_title text,"
                            + "module_description text,"
                            + "counts Integer,"
                            + "doublecounts double,"
                            + "unit text,"
                            + "module_icon text,"
                            + "update_time text,"
                            + "deviceid text,"
                            + "expand1 text,"
                            + "expand2 text,"
                            + "expand3 text,"
                            + "showflag text)");
                    // Dropping and recreating discards every stored attendance row in exchange for
                    // the new column set.
                    dataBase.execSQL("DROP TABLE IF EXISTS v40_bd_attendance");
                    dataBase.execSQL("create table if not exists v40_bd_attendance(id Integer primary key autoincrement,type Integer,check_type Integer default '-1',count Integer,milliscond text,check_time text,photo_path text,poi_name text,address text)");
                    dataBase.execSQL("create table if not exists city_customer_number(id Integer primary key autoincrement,clientCityId text, cityName text, levelCode text, num text, status text)");//按区域区分客户信息，city这个是按区分按等级来统计客户信息列表
                    dataBase.execSQL("create table if not exists city_customer_info(id Integer primary key autoincrement,name text, code text, poiId text,latlon text, levelCode text, typeCode text, clientCityId text, status text)");//按区域区分客户信息

                    dataBase.execSQL("alter table v30_md_customer add is_label text '0'");
                    dataBase.execSQL("alter table v30_md_customer add loc_desc text ''");

                    Logger.info("Test", " to createApplyAndApproveTables");
                    // Created here without employeeName and flowEmpInfo; steps 422 and 429 add
                    // those columns to reach onCreate's definition.
                    dataBase.execSQL("create table if not exists v40_apply_info(id Integer primary key autoincrement,employee_code text,code text,type text,flow text,leave_type text,start_time text,end_time text,reason text,out_address text,out_day_num text,out_hour_num text,flow_state default '0',ent_code text,createon text,createby text,updateon text,updateby text,photo text)");
                    dataBase.execSQL("create table if not exists v40_apply_process_info(id Integer primary key autoincrement,code text,ent_code text,examine_code text,state text,remark text,employee_code text,transfer_examine_code,createon text,createby text,updateon text,updateby text)");
                    // Same keyless history table that onCreate creates.
                    dataBase.execSQL("create table if not exists v40_achievement_history_info"
                            + " (module_id Integer,"
                            + "update_time text,"
                            + "deviceid text,"
                            + "expand1 text)");
                // Reached directly for version 421, and also from the 420 block, since that block
                // has no break.
                case 421:
                    // Registers v40_apply_info for sync with id 44 unless a row for it already
                    // exists; errors stay inside the helper.
                    insertApplyRecordIfMissing(dataBase);
                    // Fall through to next case.
                case 422:
                    // Adds employeeName to both apply tables, matching the columns onCreate gives
                    // them.
                    dataBase.execSQL("alter table v40_apply_info add employeeName text ''");
                    dataBase.execSQL("alter table v40_apply_process_info add employeeName text ''");
                case 423:
                    dataBase.execSQL("alter table v30_md_customer add business_list text ''");
                    dataBase.execSQL("alter table v30_md_customer add business_type text ''");
                    // Every product row is deleted and the product table's last update time is set
                    // to '', so the product sync starts again from an empty timestamp.
                    dataBase.execSQL("delete from v30_md_product");
                    dataBase.execSQL("update tsclient_records set lastupdatetime='' where tablename='v30_md_product'");
                    // Same definition as createReportCustomerIncreaseTable; the next line
                    // registers it with the fixed id 45.
                    dataBase.execSQL("create table if not exists v40_report_customer_increase (_id Integer primary key autoincrement,c_level text,increase_num Integer default '0')");
                    dataBase.execSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (45,'v40_report_customer_increase','V40CustRptMonthIncrseaseService','','0')");
                case 424:
                    // Resets the sync time of v30_ent_mobile_config; this class does not create
                    // that table.
                    dataBase.execSQL("update tsclient_records set lastupdatetime='' where tablename='v30_ent_mobile_config'");
                    dataBase.execSQL("alter table v30_md_customer add business_order text ''");
                    dataBase.execSQL("alter table v30_md_customer add business_inventory text ''");
                case 425:
                    // Same columns as createCommunicationRemindTable.
                    dataBase.execSQL("create table if not exists v40_communication_remind_table"
                            + " (type text,"
                            + "subtype text,"
                            + "time text,"
                            + "date text,"
                            + "isread integer,"
                            + "isshow integer,"
                            + "desc text,"
                            + "jsondata text,"
                            + "expand1 text,"
                            + "expand2 text"
                            + ")");

                    // Created here with an integer key; step 426 drops it and recreates it with a
                    // text id.
                    dataBase.execSQL("create table if not exists v30_ref_customer_employee(id integer primary key autoincrement,employee_code text,customer_code text)");
                    dataBase.execSQL("create table if not exists v40_customer_info(id text parimary key,visit_createon text,visit_emp_code text,dynamic_createon text,dynamic_emp_code text,dynamic_type text)");
                    dataBase.execSQL("create table if not exists v40_customer_top(id integer primary key autoincrement,customer_code text,createon text)");
                    // The customer sync gets a new type and an empty timestamp, and the next
                    // statement deletes all customers, so the customer table starts empty for the
                    // new sync.
                    dataBase.execSQL("update tsclient_records set type='customerNewV43',lastupdatetime='' where tablename='v30_md_customer'");
                    dataBase.execSQL("delete from v30_md_customer");
                    // Row 37 is pointed at v40_customer_info with a new sync type; its last update
                    // time is left unchanged.
                    dataBase.execSQL("update tsclient_records set type='syncCustomDynamic',tablename='v40_customer_info' where id='37'");
                    // Rows 46, 47 and 49 are inserted with flag '1', unlike rows 44 and 45, which
                    // use '0'.
                    dataBase.execSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (46,'v30_ref_customer_employee','syncEmplCustomRef','','1')");
                    dataBase.execSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (47,'v40_customer_top','syncCustomeTopRef','','1')");
                    dataBase.execSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (49,'v30_ent_status','v43SyncExamineStatusService','','1')");
                    // Created without visitTime; step 427 adds that column to this table and to
                    // the sub history table.
                    dataBase.execSQL("create table if not exists v40_self_visit_history"
                            + " (employeeCode text,"
                            + "visitCode text,"
                            + "customerCode text,"
                            + "customerName text,"
                            + "planDate text,"
                            + "visitStatus text,"
                            + "visitDate text,"
                            + "isTemp text)");
                    dataBase.execSQL("DROP TABLE IF EXISTS v30_visit_info");
                    dataBase.execSQL("create table if not exists v40_sub_visit_history"
                            + " (employeeCode text,"
                            + "visitCode text,"
                            + "customerCode text,"
                            + "customerName text,"
                            + "planDate text,"
                            + "visitStatus text,"
                            + "visitDate text,"
                            + "isTemp text)");
                    // Because the view is created with "if not exists", an existing view_customer
                    // keeps its old definition here; steps 429 and 433 drop it first so that the
                    // current definition applies.
                    createViewCustomer(dataBase);
                    dataBase.execSQL("create table if not exists v40_sub_visit_plan"
                            + " (planDate text,"
                            + "employeeCodes text)");
                    dataBase.execSQL("create table if not exists v30_ent_status(id Integer primary key autoincrement,businessType text,statusCode text,statusName text)");
                    // Adds name_py to organizations and resets their sync with a new type, so the
                    // sync starts again from an empty timestamp.
                    dataBase.execSQL("alter table v30_md_organization add name_py text ''");
                    dataBase.execSQL("update tsclient_records set type='v43SyncOrganizationService',lastupdatetime='' where tablename='v30_md_organization'");                    //创建我的客户详情计划表
                    // This early column set is replaced in step 430, which drops the table and
                    // recreates it with the fields onCreate uses.
                    dataBase.execSQL("create table if not exists v40_customer_detail_plan(id Integer primary key autoincrement,customerCode text,planDate text,isCancel default '0',updateon text,employeeCode text,employeeName text,deptName text)");//存放客户详情下面的拜访计划信息
                case 426:
                    // Row 50 is registered against v40_task_manager_tb; step 430 points the same
                    // row at v43_task_manager_tb.
                    dataBase.execSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (50,'v40_task_manager_tb','syncWorkTask','','1')");
                    dataBase.execSQL("alter table v30_md_customer add area_city_code text ''");
                    // Lacks flow_emp_info, employee_name and employee_state; step 429 adds them.
                    dataBase.execSQL("create table if not exists v40_task_manager_tb(id text primary key,code text,employee_code text,title text,plan_time text,start_time text,end_time text,ref_customer_code text,ref_customer_name text,loc_desc text,poi_name text,poi_datas text,location_type text,distance text default '1500',createon text,task_content text,photo text,report_employee_code text,flow_state text)");
                    // The table is dropped and recreated with a text id, and its sync row gets a
                    // new type and an empty timestamp.
                    dataBase.execSQL("DROP TABLE IF EXISTS v30_ref_customer_employee");
                    dataBase.execSQL("create table if not exists v30_ref_customer_employee(id text primary key,employee_code text,customer_code text)");
                    dataBase.execSQL("update tsclient_records set type='v43SyncEmplCustomRef',lastupdatetime='' where tablename='v30_ref_customer_employee'");
                case 427:
                    //增加访问时间字段
                    dataBase.execSQL("alter table v40_self_visit_history add visitTime text ''");
                    dataBase.execSQL("alter table v40_sub_visit_history add visitTime text ''");
                    // v40_customer_info is rebuilt and its sync time set to '', so the customer
                    // dynamics are downloaded again.
                    dataBase.execSQL("DROP TABLE IF EXISTS v40_customer_info");
                    dataBase.execSQL("create table if not exists v40_customer_info(id text primary key,visit_createon text,visit_emp_code text,dynamic_createon text,dynamic_emp_code text,dynamic_type text)");
                    dataBase.execSQL("update tsclient_records set lastupdatetime='' where tablename='v40_customer_info'");
                case 428:
                    // Removes every row of the own visit history while keeping the table.
                    dataBase.execSQL("delete from v40_self_visit_history");
                case 429:
                    // The view is dropped before it is recreated, so the definition in
                    // createViewCustomer replaces the old one.
                    dataBase.execSQL("drop View if exists view_customer");
                    createViewCustomer(dataBase);
                    dataBase.execSQL("alter table v40_task_manager_tb add flow_emp_info text ''");
                    dataBase.execSQL("alter table v40_task_manager_tb add employee_name text ''");
                    dataBase.execSQL("alter table v40_task_manager_tb add employee_state text '0'");
                    // Each of the three order and promotion tables gains a name column, and its
                    // sync row switches to a new type while keeping its last update time.
                    dataBase.execSQL("alter table ixnofen_order_tb add name text ''");
                    dataBase.execSQL("update tsclient_records set type='orderListV43' where tablename='ixnofen_order_tb'");
                    dataBase.execSQL("alter table ixnofen_promotions_tb add name text ''");
                    dataBase.execSQL("update tsclient_records set type='v43PromotionApplyList' where tablename='ixnofen_promotions_tb'");
                    dataBase.execSQL("alter table ixnofen_proexecute_tb add name text ''");
                    dataBase.execSQL("update tsclient_records set type='v43PromotionExecuteList' where tablename='ixnofen_proexecute_tb'");
                    // Moves report subscriptions from the v40_report_subscribed_item table into
                    // FirstPageHelper, then empties that table. Errors here are not caught
                    // locally, so they end the upgrade.
                    initReportSubscriptions(dataBase);
                    dataBase.execSQL("alter table v40_apply_info add flowEmpInfo text ''");
                case 430:
                    dataBase.execSQL("alter table v40_task_manager_tb add location_img text ''");
                    dataBase.execSQL("alter table v40_task_manager_tb add location_img_desc text ''");
                    // The v40 task table is dropped and the two v43 task tables are created in its
                    // place.
                    dataBase.execSQL("drop table if exists v40_task_manager_tb");
                    createTaskManagerTable(dataBase);
                    createTaskManagerDlTable(dataBase);
                    // The existing row 50 is repointed to the v43 task table with a new sync type
                    // and an empty timestamp, rather than a new row being added.
                    dataBase.execSQL("update tsclient_records set type='syncWorkTaskV433',tablename='v43_task_manager_tb',lastupdatetime='' where id=50");

                    dataBase.execSQL("create table if not exists v43_customer_follow(id text primary key,createon text,customer_code text,is_follow text,updateon text)");//客户详情关注功能
                    dataBase.execSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (51,'v43_customer_follow','syncCustomeFollowRef','','1')");//客户详情关注功能
                    dataBase.execSQL("create table if not exists v40_sub_worktask (code text primary key,planTime text,startTime text,endTime text,createEmployeeCode text,executeEmployeeCode text,title text,taskContent text,customerCode text,customerName text,flowState text,cancelState text)");//下属拜访计划
                    //创建我的客户详情计划表

                    dataBase.execSQL("drop table if exists v40_customer_detail_plan");
                    // Recreated with the full column set; the drop just above discards every
                    // stored plan row.
                    dataBase.execSQL("create table if not exists v40_customer_detail_plan(id Integer primary key autoincrement,customerCode text,type text,planDate text,isCancel default '0',createon text,updateon text,employeeCode text,employeeName text,deptName text,createEmployeeCode text,taskCode text,taskTitle text,taskStatus text,cancelState text)");//存放客户详情下面的拜访计划信息
                    // Copies the report item lists stored in UserSession into FirstPageHelper. Its
                    // own catch keeps a failure from stopping the schema upgrade.
                    syncReportItems();

                    //update the accompany_org cache sync table
                    dataBase.execSQL("update tsclient_records set flag='1' where tablename='v40_accompany_org'");
                case 431:
                    // Appends any of four default report types that the saved list lacks; errors
                    // are caught inside the helper.
                    addDefaultReportItems();
                case 432:
                    // Rebuilds the plugin table; its drop-then-create discards all stored plugin
                    // records.
                    createPlugRecordTable(dataBase);
                case 433:
                    // Products gain string16 and their sync switches type with an empty timestamp;
                    // the view is then rebuilt from the current definition.
                    dataBase.execSQL("alter table v30_md_product add string16 text ''");
                    dataBase.execSQL("update tsclient_records set type='productV43Sysp',lastupdatetime='' where tablename='v30_md_product'");
                    dataBase.execSQL("drop View if exists view_customer");
                    createViewCustomer(dataBase);
                case 434:
                    // Adds poiInfo to downloaded photo messages and creates the deleted-friend
                    // table, registered with id 52 and flag '1'.
                    dataBase.execSQL("alter table ixnofen_photoMessage_tb_dl add poiInfo text ''");
                    createDeleteFriendTable(dataBase);
                    dataBase.execSQL("insert into tsclient_records (id,tablename,type,lastupdatetime,flag) values (52,'v43_delete_friend','syncDelEmployeeList','','1')");
                // Only versions above 434 start here, and they need no changes.
                default:
                    break;
            }
            // Marked successful only after the whole chain from the starting case has run without
            // an exception.
            dataBase.setTransactionSuccessful();
        } catch (Exception ex) {
            // After logging and reporting the error to the crash reporter, the method returns
            // early. The finally block still ends the transaction unmarked, so none of this call's
            // schema changes are kept.
            Logger.error("Test", "update db: " + Log.getStackTraceString(ex));
            CrashReport.putUserData(SOSApplication.getAppContext(), "crashPositon", "update db");
            CrashReport.postCatchedException(ex);
            return;
        } finally {
            dataBase.endTransaction();
        }
    }

    /**
     * Reads the saved report list, appends each of four default types that is not already in it by
     * type, and saves the result. For example, if the list already holds TYPE_VISIT_RANK, only the
     * other three are appended, in the order listed below. Failures are logged and reported, not
     * thrown.
     */
    private void addDefaultReportItems() {
        try {
            List<ReportItem> items = FirstPageHelper.getItems();

            List<ReportItem> itemsToBeAdd = new ArrayList<ReportItem>();
            // The defaults carry no subtype or subtype text and an order of 0.
            itemsToBeAdd.add(new ReportItem(ReportItem.TYPE_WORK_TRAJECTORY, null, null, 0));
            itemsToBeAdd.add(new ReportItem(ReportItem.TYPE_CUSTOMER_VISITED_ANALYSIS, null, null, 0));
            itemsToBeAdd.add(new ReportItem(ReportItem.TYPE_VISIT_RANK, null, null, 0));
            itemsToBeAdd.add(new ReportItem(ReportItem.TYPE_NEW_CUSTOMER_RANK, null, null, 0));

            for (ReportItem item : itemsToBeAdd) {
                if (!containsReportItem(item, items)) {
                    items.add(item);
                }
            }
            // The merged list is saved in full, so existing items keep their positions and the new
            // ones follow them.
            FirstPageHelper.saveItems(items,false,false);

        } catch (Exception e) {
            Logger.error("Test", "update db: " + Log.getStackTraceString(e));
            CrashReport.putUserData(SOSApplication.getAppContext(), "crashPositon", "update db");
            CrashReport.postCatchedException(e);
        }
    }

    /**
     * Matches on type alone, so an existing item of the same type with another subtype counts as
     * present. Returns false for an empty list.
     */
    private boolean containsReportItem(ReportItem item, List<ReportItem> items) {
        for (ReportItem ri : items) {
            if (item.getType().equals(ri.getType())) {
                //now, we just compare the type attribute
                return true;
            }
        }
        return false;
    }

    /**
     * Loads both report lists from the JSON strings kept in UserSession and saves the primary list
     * before the secondary one. If the primary parse or save throws, the secondary list is not
     * saved; the error is logged and reported.
     */
    private void syncReportItems() {
        try {
            String representatives = UserSession.getReportItemsJson();
            List<ReportItem> items = parseReportItems(representatives);
            FirstPageHelper.saveItems(items,false,false);
            String customers = UserSession.getSecondaryReportItemsJson();
            items = parseReportItems(customers);
            FirstPageHelper.saveSecondaryItems(items);
        } catch (Exception e) {
            Logger.error("Test", "update db: " + Log.getStackTraceString(e));
            CrashReport.putUserData(SOSApplication.getAppContext(), "crashPositon", "update db");
            CrashReport.postCatchedException(e);
        }
    }

    /**
     * Turns a JSON array of objects into ReportItems. Null or empty input gives an empty list. For
     * each object, the value under its first key becomes the type. For the new-customer,
     * total-customer and plugin types only, the value under the second key becomes the subtype.
     * Keys are used in the order obj.keys() yields them.
     */
    private List<ReportItem> parseReportItems(String reportItems) throws JsonException {
        List<ReportItem> items = new ArrayList<ReportItem>();
        if (!TextUtils.isEmpty(reportItems)) {
            JsonArray json = new JsonArray(reportItems);
            if (json.length() > 0) {
                int len = json.length();
                for (int i = 0; i < len; i++) {
                    ReportItem item = new ReportItem();
                    // An element that is not a JsonObject2 makes this cast throw, which ends the
                    // whole parse.
                    JsonObject2 obj = (JsonObject2) json.get(i);

                    Iterator<?> iterator = obj.keys();
                    if (iterator.hasNext()) {
                        // Only the value is kept; the key's own name is ignored.
                        String _type = obj.getString((String) iterator.next());
                        item.setType(_type);
                        if(_type.equals(ReportItem.TYPE_NEW_CUSTOMER)||_type.equals(ReportItem.TYPE_TOTAL_CUSTOMER)||_type.equals(ReportItem.TYPE_PLUIGIN)){
                            if (iterator.hasNext()) {
                                String _subtype = obj.getString((String) iterator.next());
                                item.setSubType(_subtype);
                            }
                        }
                    }
                    // Added even when the object has no keys, in which case the item has no type
                    // set.
                    items.add(item);
                }
            }
        }
        return items;
    }

    /**
     * FirstPageHelper is seeded from the table only when it holds no items yet, so items already
     * saved there are kept. The table is emptied either way, and exceptions propagate to
     * upgradeTables.
     */
    private void initReportSubscriptions(SQLiteDatabase dataBase) {
        if (FirstPageHelper.getItems().isEmpty()) {
            FirstPageHelper.saveItems(loadSubscribedItems(dataBase),false,false);
        }

        String sql = "delete from v40_report_subscribed_item";
        dataBase.execSQL(sql);
    }

    /**
     * Reads every row of v40_report_subscribed_item in ascending itemOrder and builds one
     * ReportItem per row from type, subType, subTypeText and itemOrder. The cursor is closed in
     * finally, and query errors are thrown to the caller.
     */
    private List<ReportItem> loadSubscribedItems(SQLiteDatabase dataBase) {
        List<ReportItem> items = new ArrayList<ReportItem>();
        Cursor c = null;

        try {
            c = dataBase.query(
                    "v40_report_subscribed_item", null, null, null, null, null, "itemOrder"
            );

            if (c != null) {
                // The cursor starts before the first row, so moveToNext visits each row once and
                // stops after the last.
                while (c.moveToNext()) {
                    final String type = c.getString(c.getColumnIndex("type"));
                    final String subType = c.getString(c.getColumnIndex("subType"));
                    final String subTypeText = c.getString(c.getColumnIndex("subTypeText"));
                    final int order = c.getInt(c.getColumnIndex("itemOrder"));

                    ReportItem item = new ReportItem(type, subType, subTypeText, order);
                    items.add(item);
                }
            }

        } finally {
            if (c != null) {
                c.close();
            }
        }

        return items;
    }

    /**
     * Also used on fresh databases; upgrade step 425 creates the same table inline.
     */
    private void createCommunicationRemindTable(SQLiteDatabase dataBase) {
        dataBase.execSQL("create table if not exists v40_communication_remind_table"
                + " (type text,"
                + "subtype text,"
                + "time text,"
                + "date text,"
                + "isread integer,"
                + "isshow integer,"
                + "desc text,"
                + "jsondata text,"
                + "expand1 text,"
                + "expand2 text"
                + ")");
    }

    /**
     * Includes visitTime on fresh databases; upgraded databases get it from step 427. The table
     * has no primary key.
     */
    private void createSelfVisitHistoryTable(SQLiteDatabase dataBase) {
        dataBase.execSQL("create table if not exists v40_self_visit_history"
                + " (employeeCode text,"
                + "visitCode text,"
                + "customerCode text,"
                + "customerName text,"
                + "planDate text,"
                + "visitStatus text,"
                + "visitDate text,"
                + "visitTime text,"
                + "isTemp text)");
    }

    /**
     * Same columns as the own visit history, including visitTime; step 427 adds that column on
     * upgraded databases.
     */
    private void createSubVisitHistoryTable(SQLiteDatabase dataBase) {
        dataBase.execSQL("create table if not exists v40_sub_visit_history"
                + " (employeeCode text,"
                + "visitCode text,"
                + "customerCode text,"
                + "customerName text,"
                + "planDate text,"
                + "visitStatus text,"
                + "visitDate text,"
                + "visitTime text,"
                + "isTemp text)");
    }

    /**
     * With no primary key, several rows may share one planDate.
     */
    private void createSubVisitPlanTable(SQLiteDatabase dataBase) {
        dataBase.execSQL("create table if not exists v40_sub_visit_plan"
                + " (planDate text,"
                + "employeeCodes text)");
    }

    /**
     * Same definition that upgrade step 423 creates inline.
     */
    private void createReportCustomerIncreaseTable(SQLiteDatabase dataBase) {
        dataBase.execSQL("create table if not exists v40_report_customer_increase"
                + " (_id Integer primary key autoincrement,"
                + "c_level text,"
                + "increase_num Integer default '0'"
                + ")");
    }

    /**
     * Deletes all rows, keeping the tables, from each name in tableNames that exists, in list
     * order; missing tables are logged and skipped. No transaction is used, so an error partway
     * leaves the earlier tables already emptied. tsclient_records is emptied too, as the first
     * entry.
     */
    public void clearTables(SQLiteDatabase dataBase) {
        String sql = "";
        if (DatabaseHelper.tableNames != null && DatabaseHelper.tableNames.length > 0) {
            for (int i = 0; i < DatabaseHelper.tableNames.length; i++) {
                if (tableExists(dataBase, DatabaseHelper.tableNames[i])) {
                    sql = "delete from " + DatabaseHelper.tableNames[i];
                    // Logs each delete statement before it runs.
                    Logger.debug("onUpgrade", "delete sql = " + sql);
                    dataBase.execSQL(sql);
                } else {
                    Logger.debug("onUpgrade", "TAB_NAMES[i] not exists");
                }
            }
        }

    }

    /**
     * Returns true when sqlite_master lists a table, not a view, under the trimmed name. A null
     * name, no match or any query error gives false; errors are only logged. The name comparison
     * is case-sensitive, so "V30_md_customer" does not match v30_md_customer.
     */
    public boolean tableExists(SQLiteDatabase dataBase, String tableName) {
        if (tableName == null) {
            return false;
        }
        Cursor cursor = null;
        boolean result = false;
        try {
            String sql = "select count(*) as c from sqlite_master where type ='table' and name =?";
            // The trimmed name is passed as a bound argument, so surrounding spaces in the input
            // do not affect the match.
            cursor = dataBase.rawQuery(sql, new String[]{tableName.trim()});
            if (cursor != null && cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    result = true;
                }
            }
        } catch (Exception e) {
            Logger.debug("Test", "tabbleIsExist " + "tableName = " + tableName);
            Logger.debug("Test", "tabbleIsExist " + "e " + Log.getStackTraceString(e));
        }
        // The cursor is closed after the try, whether the query succeeded or failed.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        return result;
    }

    /**
     * Copies the bundled asset of this file name into the app's databases directory under the same
     * name.
     */
    public static void copyDatabase(Context context, boolean force) {
         copyDatabaseFile(context, "3020202_emmsg.db", force);
    }

    /**
     * Copies the asset named dbName into /data/data/<package>/databases, creating that directory
     * if needed. It copies only when the target is absent or force is true; for example, force
     * false with an existing file just logs and returns. IOExceptions, such as a missing asset or
     * a failed rename, are printed and not passed to the caller.
     */
    public static void copyDatabaseFile(Context context, String dbName, boolean force) {
        Logger.info("Test", "to copy db");
        // The directory is built from the package name, not obtained from Context.getDatabasePath.
        File dbdir = new File("/data/data/" + context.getPackageName() + "/databases");
        File dbDirFile = new File("/data/data/" + context.getPackageName() + "/databases", dbName);
        if (!dbdir.exists()) {
            dbdir.mkdirs();
        }

        if (!dbDirFile.exists() || force) {
            if (force) {
                Logger.info("Test", "to over write db");
            }
            // The asset file name and the target file name are the same dbName.
            try (InputStream is = context.getAssets().open(dbName);
                 OutputStream os = new FileOutputStream(dbDirFile.getPath() + ".tmp")) {
                // Copies in 4 KiB chunks until read reports no more bytes. Both streams are closed
                // however the copy ends, also when an IOException is thrown.
                byte[] buffer = new byte[4 * 1024];
                while (true) {
                    // read returns -1 at the end of the stream. Any result that is not positive
                    // ends the loop after a flush.
                    int temp = is.read(buffer);
                    if (temp > 0) {
                        os.write(buffer, 0, temp);
                    } else {
                        os.flush();
                        break;
                    }
                }
                // Copied under a temporary name first, so a copy that failed midway is not taken
                // for the database on the next call.
                if (!new File(dbDirFile.getPath() + ".tmp").renameTo(dbDirFile)) {
                    // This throw is caught by the catch below, so a failed rename is only printed,
                    // and the .tmp file stays next to the target.
                    throw new IOException("rename failed: " + dbDirFile);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // An existing file is left untouched when force is false.
            Logger.info("Test", "copy db: db already exist");
        }
    }


}
