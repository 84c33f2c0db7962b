/*
 * Reads the warning-reply, score and organization tables through the shared DbOperator to answer
 * questions about the current employee and about the people under a device. The constructor
 * resolves myCode once, from the cached "employeeCode" or else from the organization row for the
 * current user id. getIsLeader, getReceiveCount and getReceiveName all look up the organization
 * row with that code. getAllEmployeeName works from a deviceId instead, collecting the parent
 * section name plus each non-owner child with its grey point from the today, week or month table.
 */
package com.talnodex.userdefined.warings;

import android.content.Context;
import android.database.Cursor;

import com.talnodex.config.sharedconfig.PersistentSharedConfig;
import com.talnodex.util.db.DbOperator;
import com.talnodex.util.db.SharedPreferenceTools;

import java.util.ArrayList;

/**
 * 根据 DB 从回复表中 获取 经理abc针对每个员工回复详情
 * */
public class ReplyContentByLeaderFromDB {
    /**预警下发表*/
    private static final String ISSUETB = "ixnofen_issue_waring_tb";
    /**预警回复表*/
    private static final String REPLYCONTENTTB = "ixnofen_issue_waring_reply_tb";
    /**今日积分表*/
    private static final String TODAYPOINT = "ixnofen_today_point_tb";
    /**周积分表*/
    private static final String WEEKPOINT = "ixnofen_week_point_tb";
    /**月积分表*/
    private static final String MONTHPOINT = "ixnofen_month_point_tb";
    /**组织表*/
    private static final String ORGANIZATION = "v30_md_organization";
    private Context context;
    private DbOperator instance;
    /**我的组织表code */
    private String myCode;

    /**
     * Resolves myCode here, so every later lookup uses the same value unless initMyCode is called
     * again.
     */
    public ReplyContentByLeaderFromDB(Context context){
        this.context = context;
        this.instance = DbOperator.getInstance(context);
        initMyCode(context);

    }

    /**
     * The database is queried only when the cache returns exactly the empty string; a null from
     * the cache is kept as it is. With no matching row, myCode stays empty and later lookups by
     * code find nothing.
     */
    public void initMyCode(Context context){
        myCode = SharedPreferenceTools.getInstance(context).getCache("employeeCode");
        if("".equals(myCode)){
            Cursor cursor = instance.query(ORGANIZATION,null,"deviceId=?",new String[]{ PersistentSharedConfig.getUserId(context)},null,null,null);
            if(cursor.moveToFirst())
                myCode = cursor.getString(cursor.getColumnIndex("code"));
            cursor.close();
        }
    }

    /**
     * 转义拼接进 SQL 字符串字面量的值
     */
    private static String escapeSql(String value) {
        // Doubles single quotes so a value stays inside a single-quoted SQL literal, for example
        // O'Neil becomes O''Neil; null is returned unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 获取该预警信息是否被发送回给我的
     * @param codeId
     * @return
     */
    public boolean isConbarCopyPerson(String codeId){
        // Only the first reply row for codeId is checked, and the result is true only when its
        // isReceiver is "1"; no row gives false.
        Cursor cursor = instance.query(REPLYCONTENTTB, new String[]{"isReceiver"}, "codeId=?", new String[]{codeId}, null, null, null);
        if(cursor != null && cursor.moveToFirst()){
            String receiverCode = cursor.getString(cursor.getColumnIndex("isReceiver"));
            cursor.close();
            if("1".equals(receiverCode)){
                return true;
            }
            return false;
        }
        cursor.close();
        return false;
    }

    public boolean getIsLeader(){
        // Any isOwner other than "0", including null, counts as leader; a missing row for myCode
        // gives false.
        Cursor cursor = instance.query(ORGANIZATION, new String[]{"isOwner"}, "code=?", new String[]{myCode}, null, null, null);
        if(cursor != null && cursor.moveToFirst()){
            String isOwner = cursor.getString(cursor.getColumnIndex("isOwner"));
            if("0".equals(isOwner)){
                cursor.close();
                return false;
            }else{
                cursor.close();
                return true;
            }
        }
        cursor.close();
        return false;
    }

    /**
     * 获得 管理的人数
     */
    public int getReceiveCount() {
        Cursor cursor = instance.query(ORGANIZATION, new String[]{"parentCode"}, "code=?", new String[]{myCode}, null, null, null);
        int count = 0;
        if (cursor != null && cursor.moveToFirst()) {
            String parentCode = cursor.getString(cursor.getColumnIndex("parentCode"));
            String countSql = "select * from " + ORGANIZATION + " where isOwner='" + "0" + "' and parentCode='" + escapeSql(parentCode) + "'";
            count = instance.getCounts(countSql);
            cursor.close();
        } else {
            cursor.close();
        }
        return count;
    }

    /**
     * 获得 组织名称
     */
    public String getReceiveName(){
        // Returns the empty string, not null, when no row has my code.
        Cursor cursor = instance.query(ORGANIZATION, new String[]{"name"}, "code=?", new String[]{myCode}, null, null, null);
        if(cursor != null && cursor.moveToFirst()){
            String name = cursor.getString(cursor.getColumnIndex("name"));
            cursor.close();
            return name;
        }
        cursor.close();
        return "";
    }

    /**
     * 获得 组织架构树的所有人员
     * parentCode ---   departCode 所属部门的code
     *
     * 查询所有 parentCode == deviceId 对应的code 的人员
     * name  code  grayPoint
     * 如果isEmployee == 0    返回节点名称  ----- sectionName
     */
    public CopySenderReplyBean getAllEmployeeName(String deviceId ,String pointType){
        CopySenderReplyBean bean = new CopySenderReplyBean();
        ArrayList<CopySenderBean> list = new ArrayList<CopySenderBean>();

        /*需要获得节点名称*/
        String sqlSection = "select name,code,isEmployee,isOwner from " + ORGANIZATION + " where code=(select parentCode from " + ORGANIZATION + " where deviceId='" + escapeSql(deviceId) + "')";
        Cursor cursor_section = instance.query(sqlSection);
        if (cursor_section != null && cursor_section.moveToFirst()) {
            String sectionName = cursor_section.getString(cursor_section.getColumnIndex("name"));
            cursor_section.getString(cursor_section.getColumnIndex("code"));
            String isEmployee = cursor_section.getString(cursor_section.getColumnIndex("isEmployee"));
            cursor_section.getString(cursor_section.getColumnIndex("isOwner"));
            if ("0".equals(isEmployee)) {
                bean.setSectionName(sectionName);
            }
        }
        if (cursor_section != null) {
            cursor_section.close();
        }

        // Lists the direct children of the device's row. Rows with isOwner "1" are skipped, while
        // null or any other value is included.
        String sql = "select name,isOwner,code from " + ORGANIZATION + " where parentCode=(select code from " + ORGANIZATION + " where deviceId='" + escapeSql(deviceId) + "')";
        Cursor cursor = instance.query(sql);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String isOwner = cursor.getString(cursor.getColumnIndex("isOwner"));
                String code = cursor.getString(cursor.getColumnIndex("code"));
                if (!"1".equals(isOwner)) {
                    CopySenderBean bean_check = new CopySenderBean();
                    bean_check.setName(name);
                    bean_check.setCode(code);
                    String point = "";
                    String pointTb = "";
                    // pointType "0", "1" and "2" choose the today, week and month score tables.
                    if ("0".equals(pointType)) {
                        pointTb = TODAYPOINT;
                    } else if ("1".equals(pointType)) {
                        pointTb = WEEKPOINT;
                    } else if ("2".equals(pointType)) {
                        pointTb = MONTHPOINT;
                    }
                    Cursor cursor_point = instance.query(pointTb, new String[]{"grayPoint"}, "code=?", new String[]{code}, null, null, null);
                    // The grey rate is set only when a score row exists for the code; otherwise
                    // the bean's grayRate is left unset.
                    if (cursor_point != null && cursor_point.moveToFirst()) {
                        point = cursor_point.getString(cursor_point.getColumnIndex("grayPoint"));
                        bean_check.setGrayRate(point);
                    }
                    if (cursor_point != null) {
                        cursor_point.close();
                    }

                    list.add(bean_check);
                    // The same list object is set again after each added bean. With no qualifying
                    // child, setList is never called and the bean keeps its constructed list.
                    bean.setList(list);
                }
            }
            cursor.close();
        }
        return bean;
    }
}
