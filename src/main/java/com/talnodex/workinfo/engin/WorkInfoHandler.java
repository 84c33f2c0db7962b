/*
 * Loads work-feed posts from a local work_info table and from the server, and sends comments.
 * Results go back as Message objects through the inherited mHandlerListener, with what set to a
 * HANDLER_ code and obj holding a List<WorkInfo>. loadDataFromDB posts HANDLER_REFRESH_DB from a
 * background thread, and the server loads post new-data, load-more or failure codes from the HTTP
 * callback. Each post that parses from a server response is upserted into work_info by id before
 * being returned, so a later database load includes it. sendComment writes the post's combined
 * likes and comments to the database first, then queues the upload through UploadUtils.
 */
package com.talnodex.workinfo.engin;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.talnodex.application.SOSApplication;
import com.talnodex.config.Config;
import com.talnodex.config.sharedconfig.PersistentSharedConfig;
import com.talnodex.dao.IMWorkInfo;
import com.talnodex.http.AsyncHttpClient;
import com.talnodex.http.TalnodexHttpResponseHandler;
import com.talnodex.http.RequestParams;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.server.BaseHandler;
import com.talnodex.uploader.UploadUtils;
import com.talnodex.user.register.ImageUrlHelper;
import com.talnodex.util.db.DbOperator;
import com.talnodex.workinfo.entity.WorkComment;
import com.talnodex.workinfo.entity.WorkInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkInfoHandler extends BaseHandler implements UploadUtils.OnRequestSavedListener {

    /**
     * Form field name under which the whole JSON request is sent as one string.
     */
    private final String GET_MESSAGE = "userImReqStr";
    /**
     * handStyle values sent to the server. The success handler compares against the string form of
     * ACTION_REFRESH to choose the message code.
     */
    public final static int ACTION_REFRESH = 1;
    public final static int ACTION_MORE = 2;
    public final static int TYPE_FABULOUS = 1;
    public final static int TYPE_COMMENT = 2;
    private final static String TAG = "WorkInfoHandler";
    /**
     * Message.what codes passed to mHandlerListener.onHandlerListener.
     */
    public final static int HANDLER_NEW_DATA = 100;
    public final static int HANDLER_LOAD_MORE = 101;
    public final static int HANDLER_REFRESH_DB = 99;
    public final static int HANDLER_LOAD_COMMENT = 80;
    public final static int HANDLER_FIAL = 102;
    /**
     * Serves both as the database row limit and as the server pageSize, so a database page holds
     * at most 10 posts.
     */
    private final int SIZE_PAGE = 10;
    private List<IMWorkInfo> infoListCache;
    /**
     * Context used by saveOrUpdateDb to obtain the DbOperator.
     */
    public Activity activity;

    public WorkInfoHandler(Context context,Activity act) {
        super(context);
        activity=act;
    }

    /**
     * 从数据库获得数据
     *
     * @param userId 查询数据用户的id
     */
    public void loadDataFromDB(final String userId) {
        // The query runs on a plain thread, so onHandlerListener is called on that thread rather
        // than the main thread.
        new Thread() {

            @Override
            public void run() {
                List<WorkInfo> list = getWorkInfoFromDbForAll(String.valueOf(SIZE_PAGE), userId);
                Message msg = new Message();
                msg.what = HANDLER_REFRESH_DB;
                msg.obj = list;
                if (mHandlerListener != null) {
                    mHandlerListener.onHandlerListener(msg);
                }
            }

        }.start();

    }

    private List<WorkInfo> getWorkInfoFromDbForAll(String limit,String userId) {

        List<WorkInfo> infoList = new ArrayList<WorkInfo>();
        WorkInfo wInfo;
        Cursor cursor;
        String selection = null;
        String[] selectionArgs = null;
        // A null userId leaves the query unfiltered across all users; otherwise only rows with
        // that login_id match.
        if (userId != null) {
            selection = "login_id = ?";
            selectionArgs = new String[]{userId};
        }
        // Sorted by createon descending and limited to the page size, so the result is the newest
        // page of posts.
        cursor = mDbOperator.query("work_info", null, selection, selectionArgs, null, null, "createon desc", limit);
        while (cursor.moveToNext()) {
            wInfo = convertWorkInfo(cursor);
            infoList.add(wInfo);
        }
        if (cursor != null) {
            cursor.close();
        }
        return infoList;
    }

    /**
     * 下载新数据
     *
     * @param createon 最新日期
     * @param userId   查询数据用户的id
     */
    public void loadNewDataFromServe(long createon, String userId) {
        // Both public loaders differ only in handStyle: "1" here and "2" in loadMoreDataFromServe.
        loadDataFromServe(createon, userId, String.valueOf(ACTION_REFRESH));
    }

    /**
     * 下载更多数据
     *
     * @param createon 最后日期
     * @param userId   查询数据用户的id
     */
    public void loadMoreDataFromServe(long createon, String userId) {
        loadDataFromServe(createon, userId, String.valueOf(ACTION_MORE));
    }

    /**
     * 从服务器下载数据
     *
     * @param createon   从数据库获取到的最新或最后日期
     * @param userId     查询数据用户的id
     * @param handStyle  更多或新数据
     */
    private void loadDataFromServe(final long createon, String userId, final String handStyle){
        JSONObject json = new JSONObject();

        try {
            json.put("createon", createon);
            // Account identity comes from persisted account info. A JSONException only prints a
            // stack trace, and the request still goes out with the keys already put.
            json.put("loginId", PersistentSharedConfig.AccountInfo.getImLoginId());
            json.put("entCode", PersistentSharedConfig.AccountInfo.getEntCode());
            json.put("pageSize", String.valueOf(SIZE_PAGE));
            json.put("handStyle", handStyle);
            // queryUserId is included only when a user id is given; null leaves the key out.
            if (userId != null) {
                json.put("queryUserId", userId);
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpClient httpClient = SOSApplication.getGlobalHttpClient();
        RequestParams params = new com.talnodex.http.RequestParams();
        params.put(GET_MESSAGE, json.toString());

        httpClient.post(mContext, Config.getImWorkUrl(),
                params, new TalnodexHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        Log.d(TAG, "response:" + responseString);
                        // An empty body sends no message at all, so the listener receives neither
                        // data nor a failure code.
                        if (!"".equals(responseString)) {
                            List<WorkInfo> infoList = parseServerData(responseString);
                            Message msg = new Message();
                            // A null result from parseServerData is reported as HANDLER_FIAL; an
                            // empty list still counts as success.
                            if (infoList == null) {
                                msg.what = HANDLER_FIAL;
                            } else if (handStyle.trim().equalsIgnoreCase(String
                                    .valueOf(ACTION_REFRESH).trim())) {
                                msg.what = HANDLER_NEW_DATA;
                            } else {
                                msg.what = HANDLER_LOAD_MORE;
                            }
                            // obj stays null in the failure case.
                            msg.obj = infoList;
                            if (mHandlerListener != null) {
                                mHandlerListener.onHandlerListener(msg);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                                          Throwable throwable) {
                        // Network failures send HANDLER_FIAL with no obj.
                        Message msg = new Message();
                        msg.what = HANDLER_FIAL;
                        if (mHandlerListener != null) {
                            mHandlerListener.onHandlerListener(msg);
                        }
                    }

                });
    }

    /**
     * 解析从服务器下载下来的数据
     */
    private List<WorkInfo> parseServerData(String msg) {
        // Returns null for an empty string or when parsing fails. Items read before a parse
        // error are already saved in the database.
        List<WorkInfo> dataList = null;
        if ("".equals(msg)) {
            dataList = null;
        } else {
            dataList = new ArrayList<WorkInfo>();
            WorkInfo data;
            try {
                JSONArray jsonArr = new JSONArray(msg);
                // Each element is converted and saved as soon as it parses. Elements whose
                // conversion returns null are skipped without stopping the loop.
                for (int i = 0; i < jsonArr.length(); i++) {
                    JSONObject json = jsonArr.getJSONObject(i);
                    data = convertWorkInfo(json);
                    if (data != null) {
                        saveOrUpdateDb(data);
                        dataList.add(data);
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "workinfo analytical error");
                dataList = null;
            }

        }
        return dataList;
    }

    /**
     * 解析
     * @param json 由服务器获得的json字符
     */
    private WorkInfo convertWorkInfo(JSONObject json) {
        // Absent or JSON-null fields default to 0 for numbers and an empty string for text. A
        // missing id therefore makes saveOrUpdateDb insert instead of update.
        WorkInfo workInfo = new WorkInfo();
        try {
            workInfo.createTime = json.isNull("createon") ? 0 : json.getLong("createon");
            workInfo.contentType = json.isNull("content_type") ? 0 : json.getInt("content_type");
            workInfo.id = json.isNull("id") ? "" : json.getString("id");
            workInfo.userId = json.isNull("login_id") ? "" : json.getString("login_id");
            workInfo.type = json.isNull("type") ? "" : json.getString("type");
            workInfo.updateTime = json.isNull("updateon") ? 0 : json.getLong("updateon");

            // innerMessage arrives as an array and is reserialised to a string for
            // WorkInfo.parseInnerText.
            String innerMessageStr = json.isNull("innerMessage") ? "" : json.getJSONArray("innerMessage").toString();
            workInfo.parseInnerText(innerMessageStr);

            String text = "";
            if(!json.isNull("text")){
                text = json.getString("text");
            }

            // Display name and avatar come from the in-memory friend map keyed by login_id; a
            // poster missing from the map keeps the WorkInfo defaults.
            IMFriend user = SOSApplication.getInstance().getFriendMap().get(workInfo.userId);
            if (user != null) {
                workInfo.nickname = user.getName();
                workInfo.avatar = ImageUrlHelper.getImageUrl(user.getHeadUrl());
            }

            workInfo.parseText(text);
            // A present images value goes through ImageUrlHelper.getImageUrl before parseImage; a
            // null one becomes an empty string.
            String images=json.isNull("images") ? "" : ImageUrlHelper.getImageUrl(json.getString("images"));
            workInfo.parseImage(images);

        } catch (JSONException e) {
            // Any JSONException discards the whole item by returning null, which parseServerData
            // then skips.
            Log.d(TAG, "convert WorkInfo analytical error");
            workInfo = null;
        }
        return workInfo;
    }

    /**
     * Rebuilds a post from a work_info row, using the same friend-map lookup and parse calls as
     * the JSON version. createon, updateon and content_type are read as strings and parsed. A null
     * or non-numeric value in those columns throws a NumberFormatException out to the caller.
     */
    private WorkInfo convertWorkInfo(Cursor cursor) {
        WorkInfo info = new WorkInfo();
        String id = cursor.getString(cursor.getColumnIndex("id"));
        String login_id = cursor.getString(cursor.getColumnIndex("login_id"));
        String type = cursor.getString(cursor.getColumnIndex("type"));

        info.id = id == null ? "" : id;
        info.createTime = Long.parseLong(cursor.getString(cursor.getColumnIndex("createon")));
        info.updateTime = Long.parseLong(cursor.getString(cursor.getColumnIndex("updateon")));
        info.contentType = Integer.parseInt(cursor.getString(cursor.getColumnIndex("content_type")));
        info.userId = login_id == null ? "" : login_id;
        info.type =  type == null ? "" : type;

        IMFriend user = SOSApplication.getInstance().getFriendMap().get(info.userId);
        if (user != null) {
            info.nickname = user.getName();
            info.avatar = ImageUrlHelper.getImageUrl(user.getHeadUrl());
        }
        String innerMessage = cursor.getString(cursor.getColumnIndex("innerMessage"));
        info.parseInnerText(innerMessage);
        String text = cursor.getString(cursor.getColumnIndex("text"));
        info.parseText(text);
        String images = cursor.getString(cursor.getColumnIndex("images"));
        info.parseImage(images);
        return info;
    }

    /**
     * 更新数据库
     */
    private void saveOrUpdateDb(WorkInfo workinf) {
        // Obtains the DbOperator for the activity on every call, replacing the inherited
        // mDbOperator.
        mDbOperator = DbOperator.getInstance(activity);
        Cursor cursor = null;
        // Upsert by id: with an empty id no lookup runs and the row is always inserted. Otherwise
        // an existing row with that id is updated and a missing one inserted, so saving the same
        // parsed post twice leaves one row.
        if (!TextUtils.isEmpty(workinf.id)) {
            cursor = mDbOperator.query("work_info", null, "id=?", new String[]{workinf.id}, null, null, null);
        }
        ContentValues cv = workinf.contentValues();
        if (cursor != null && cursor.moveToNext()) {
            mDbOperator.updateSql("work_info", cv, "id=?", new String[]{workinf.id});
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            mDbOperator.insertSql("work_info", null, cv);
        }
    }

    /**
     * 发送评论
     */
    public void sendComment(WorkComment comment, WorkInfo workInfo) {
        // 暂时更新数据库中的message
        updateOrSaveComment(workInfo);
        // Request fields: the commenter's login id, the comment type and text, the post id and the
        // enterprise code.
        RequestParams requestParams = new RequestParams();
        requestParams.put("commentLoginId", PersistentSharedConfig.AccountInfo.getImLoginId());
        requestParams.put("type", comment.getType());
        requestParams.put("text", comment.getMessage());
        requestParams.put("id", workInfo.id);
        requestParams.put("entCode", PersistentSharedConfig.AccountInfo.getEntCode());

        // A new UploadUtils per comment sends the request asynchronously to the comment URL with
        // business type "common", with this handler as its saved listener.
        UploadUtils uploadUtils = new UploadUtils(mContext);
        uploadUtils.setOnSavedListener(this);
        uploadUtils.asyncUpload(Config.getImWorkCommentUrl(), "common",
                requestParams);
    }

    /**
     * 更新数据库中对应id的评论和点赞
     */
    private void updateOrSaveComment(WorkInfo workInfo) {
        // Likes go in first, then comments, in one array whose string replaces innerMessageStr
        // before the upsert. Two likes and one comment give three entries in that order.
        JSONArray jsonArr = new JSONArray();
        if (workInfo.fabulous != null && !workInfo.fabulous.isEmpty()) {
            for (int i = 0; i < workInfo.fabulous.size(); i++) {
                jsonArr.put(workInfo.fabulous.get(i));
            }
        }
        if (workInfo.comment != null && !workInfo.comment.isEmpty()) {
            for (int i = 0; i < workInfo.comment.size(); i++) {
                jsonArr.put(workInfo.comment.get(i));
            }
        }
        workInfo.innerMessageStr = jsonArr.toString();
        saveOrUpdateDb(workInfo);
    }

    /**
     * 获得对应id的WorkInfo对象
     */
    private WorkInfo getWorkInfoFromDbForId(String id) {
        WorkInfo info = null;
        Cursor cursor = mDbOperator.query("work_info", null, "id = ?", new String[]{id}, null, null, null);
        if (cursor.moveToFirst()) {
            info = convertWorkInfo(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return info;
    }

    /**
     * Callback registered with UploadUtils in sendComment; its body is empty, so nothing follows
     * when the upload request is saved.
     */
    @Override
    public void onRequestSaved(int processId, String businessType, String reqJson) {
    }

}
