package com.talnodex.userdefined.warings;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.talnodex.config.GlobalConstant;
import com.talnodex.util.db.DbOperator;
import com.talnodex.util.json.JSONException;
import com.talnodex.util.json.JSONObject;
import com.ixnofen.logapi.tools.log.LogApi;

/**
 * 离线消息业务处理:
 * 1.下发消息 存入下发表
 * 2.回复消息 存入回复表
 * */
public class PushReceiveDataTool {
    private static final String TAG ="PushReceiveDataTool";
    /**预警下发表*/
    private static final String ISSUEWARINGTB = "ixnofen_issue_waring_tb";
    /**预警回复表*/
    private static final String WARINGREPLY = "ixnofen_issue_waring_reply_tb";
    private DbOperator operator;

    public PushReceiveDataTool(Context context){
        this.operator = DbOperator.getInstance(context);
    }

    /**
     * 推送应急消息保存为预警
     * @param message
     */
    public void insertData(String message){
        // A JSONException is printed and the message is dropped, but rows written before it stay
        // written.
        try {
            JSONObject jsonObject = new JSONObject(message);
            // noticeType "1" upserts the issue table by id and the recipient row in the reply
            // table. "2" upserts a reply row by id and sender.
            if (jsonObject.has("noticeType") && jsonObject.get("noticeType").toString().equals("1")) { //预警下发    1 下发 2 回复
                // This records the type of the last message handled.
                GlobalConstant.NOTICETYPE = "1" ;
                //       保存预警下发表
                ContentValues cv = new ContentValues();
                cv.put("codeId", jsonObject.get("id").toString());
                cv.put("titleType", jsonObject.get("title").toString());
                cv.put("renderTime", jsonObject.get("sendTime").toString());
                cv.put("responseType", jsonObject.get("reponseType").toString());
                cv.put("content", jsonObject.get("content").toString());
                cv.put("pointType", jsonObject.get("pointType").toString());
                cv.put("code", jsonObject.get("messageSender").toString());
                cv.put("name", jsonObject.get("messageSenderName").toString());
                // Rows that arrive by push are marked as already on the remote side.
                cv.put("off_line_identification", "0");
                cv.put("noticeType", jsonObject.get("noticeType").toString());
                cv.put("rateRange", jsonObject.get("grayRange").toString()); //原始的灰度量分值
                insertOrUpdateData(cv, jsonObject.get("id").toString());

                //将收件人 和收件人 code插入回复表中
                ContentValues values = new ContentValues();
                values.put("codeId", jsonObject.get("id").toString()); //消息的主键id
                values.put("noticeType", jsonObject.get("noticeType").toString());
                values.put("renderTime", jsonObject.get("sendTime").toString());
                values.put("onlyCode", jsonObject.get("code").toString());
                values.put("isReceiver", jsonObject.get("isReceiver").toString());
                insertOrUpdateIssueData(values, jsonObject.get("id").toString());

            } else if (jsonObject.get("noticeType").toString().equals("2")) { //应急消息回复    1 下发 2 回复
                GlobalConstant.NOTICETYPE = "2" ;
                ContentValues cv = new ContentValues();
                cv.put("codeId", jsonObject.get("id").toString());
                cv.put("noticeType", jsonObject.get("noticeType").toString());
                cv.put("renderTime", jsonObject.get("sendTime").toString());
                cv.put("replyContent", jsonObject.get("content").toString());
                cv.put("code", jsonObject.get("messageSender").toString());
                cv.put("unReply", "1");  //1填写回复
                cv.put("unRead", "1");  // one who answers has read it
                //  0不需要回复
                insertOrUpdateReplyData(cv, jsonObject.get("id").toString(), jsonObject.get("messageSender").toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 转义拼接进 SQL 字符串字面量的值
     */
    private static String escapeSql(String value) {
        // Doubling single quotes lets a value sit inside a '...' literal, so O'Neil becomes
        // O''Neil. A null value stays null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 回复表 插入预警数据
     * @param cv
     * @param id
     */
    private void insertOrUpdateReplyData(ContentValues cv ,String id ,String code){
        // The count query needs the escaped literal, while the update below binds the raw id and
        // code.
        String sql = "select count(*) from "+WARINGREPLY+" where codeId='"+escapeSql(id)+"' and code='"+escapeSql(code)+"'";
        int counts = operator.getCounts(sql);
        if(counts >0){
            // The key is (codeId, code), so each sender's reply to a message is a separate row,
            // and a repeated push from that sender overwrites it.
            int updatedRows = operator.updateSql(WARINGREPLY,cv,"codeId=? and code=?",new String[]{id ,code});
            Log.i(TAG, "同步回复表< update >成功 id:" + updatedRows);
        }else{
            long rowId = operator.insertSql(WARINGREPLY,null,cv);
            Log.i(TAG, "同步回复表< insert >成功 id:" + rowId);
        }
    }

    /**
     * 回复表 插入下发消息的收件人数据
     * @param cv
     * @param id
     */
    private void insertOrUpdateIssueData(ContentValues cv, String id) {
        String sql = "select count(*) from "+WARINGREPLY+" where codeId='"+escapeSql(id)+"'";
        int counts = operator.getCounts(sql);
        if(counts >0){
            // This matches on codeId alone, so every reply-table row for the message is updated.
            int updatedRows = operator.updateSql(WARINGREPLY,cv,"codeId=?",new String[]{id});
            Log.i(TAG, "同步回复表< update >成功 id:" + updatedRows);
        }else{
            long rowId = operator.insertSql(WARINGREPLY,null,cv);
            Log.i(TAG, "同步回复表< insert >成功 id:" + rowId);
        }
    }

    /**
     * 插入预警数据
     * @param cv
     * @param id
     */
    private void insertOrUpdateData(ContentValues cv,String id){
        String sql = "select count(*) from "+ISSUEWARINGTB+" where codeId='"+escapeSql(id)+"'";
        int counts = operator.getCounts(sql);
        if(counts >0){
            // A push whose id is already present overwrites that row instead of adding a second
            // one.
            int updatedRows = operator.updateSql(ISSUEWARINGTB,cv,"codeId=?",new String[]{id});
            Log.i(TAG, "同步下发表< update >成功 id:" + updatedRows);
        }else{
            long rowId = operator.insertSql(ISSUEWARINGTB,null,cv);
            Log.i(TAG, "同步下发表< insert >成功 id:" + rowId);
        }
    }

    /**
     * 获取未读预警消息 的数量
     * 解释：新消息包括 未回复的消息以及 新的回复消息
     * 同一个消息 回复给多个人，如果没查看 这一条消息为未读消息， 其他人回复 这也是一条未读消息 子标题字体变粗
     *   -- 不查看 未读
     * 每个人回复 未读
     */
    public int getUnReadWaring(String noticeType) {
        LogApi.getInstance("talnodex/log/").debug(TAG, "getUnReadWaring()");
        //新消息包括 未读下发的消息  或 未读回复的消息
        String sql = "select count(*) from " + WARINGREPLY + " where unReadFlag='0' and ((noticeType='1' and (replyContent is null or replyContent='')) or (noticeType='2' and (replyContent not null and replyContent is not '')))";
        int count = operator.getCounts(sql);
        LogApi.getInstance("talnodex/log/").debug(TAG, "getUnReadWaring count = " + count);
        return count;
    }

}
