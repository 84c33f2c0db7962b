/*
 * Runs a work-circle feed of posts, comments and likes that is kept in the local work_info table
 * and mirrored to the server. The write methods first update the local record, then send a JSON
 * request through OfflineUploader, with this class registered as the upload listener. The read
 * methods either query work_info directly or post to the work-list and comments URLs. Results
 * reach the BaseHandler listener through onResult2, tagged with what codes 99 to 104.
 * queryWorkInfos also calls fetchComments, so every local read starts a comments request whose
 * answer arrives later under code 103.
 */
package com.talnodex.handler;

import android.database.Cursor;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.dao.IMWorkComment;
import com.talnodex.dao.IMWorkInfo;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.log.Logger;
import com.talnodex.remote.OfflineUploader;
import com.talnodex.remote.OfflineUploader.UploadListener;
import com.talnodex.user.register.ImageUrlHelper;
import com.talnodex.util.IMHelper;
import com.talnodex.util.UserSession;
import com.talnodex.util.json.JsonArray;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;
import com.talnodex.util.storage.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class IMWorkHandler extends BaseHandler implements UploadListener {
    public static IMWorkInfo sharedWorkInfo = null;
    /**
     * Used to construct IMWorkInfo records and to reach PreferenceHelper inside the response
     * callbacks.
     */
    public FragmentActivity activity;

    public IMWorkHandler(FragmentActivity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * Saved-request callbacks from OfflineUploader are accepted here and trigger nothing.
     */
    @Override
    public void onRequestSaved(int contentType, String innerMsg, String tint) {
    }

    public void publishWork(String message, String userId, List<String> imagesList, String createOn) {
        IMWorkInfo imWorkInfo = new IMWorkInfo(this.activity);
        imWorkInfo.setUserId(userId);
        imWorkInfo.setMessage(message);
        String images = "";
        for (int iParse = 0; iParse < imagesList.size(); iParse++) {
            if (iParse == imagesList.size() - 1) {
                images = images + "file:///" + imagesList.get(iParse);
            } else {
                images = images + "file:///" + imagesList.get(iParse) + ";";
            }
        }
        imWorkInfo.setImagesStr(images);
        imWorkInfo.setCreateon(System.currentTimeMillis());
        imWorkInfo.setUpdateon(System.currentTimeMillis());
        imWorkInfo.setId(createOn);
        imWorkInfo.setType("0");
        imWorkInfo.saveOrUpdateDb();
        JsonObject2 jsonObject = new JsonObject2();
        try {
            jsonObject.put("loginId", userId);
            jsonObject.put("entCode", UserSession.getEntCode());
            jsonObject.put("text", message);
            jsonObject.put("id", createOn);
        } catch (JsonException e) {
            e.printStackTrace();
        }
        sendImRequestWithImages(AppConfig.getPublishWorkUrl(), jsonObject.toString(), "common", imagesList);
    }

    /**
     * An empty id gives loginId + "_" + millis. Otherwise millis is appended with no separator, so
     * "post7" at time 123 gives "post7123".
     */
    public static String generateId(String id) {
        if (TextUtils.isEmpty(id)) {
            return UserSession.getLoginId() + "_" + System.currentTimeMillis();
        }
        return id + System.currentTimeMillis();
    }

    /**
     * Adds a type "2" comment by the current user, creating the comment list if the record has
     * none. It saves the whole comment set locally, then sends only the new comment. A null record
     * does nothing.
     */
    public void addComment(IMWorkInfo imWorkInfo, String commentStr) {
        if (imWorkInfo != null) {
            long updateon = System.currentTimeMillis();
            String newId = generateId(imWorkInfo.getId());
            IMWorkComment comment = new IMWorkComment();
            comment.setTime(updateon);
            comment.setId(newId);
            comment.setUserId(UserSession.getLoginId());
            comment.setNickname(IMHelper.getFriendName(comment.getUserId()));
            comment.setType("2");
            comment.setMessage(commentStr);
            List<IMWorkComment> imCommentList = imWorkInfo.getComment();
            if (imCommentList == null) {
                imCommentList = new ArrayList<>();
            }
            imCommentList.add(comment);
            imWorkInfo.setComment(imCommentList);
            saveComments(imWorkInfo);
            sendCommentRequest(imWorkInfo.getId(), comment);
        }
    }

    /**
     * Same flow as addComment, but with type "3"; replyId becomes areCommentId in the request so
     * the server can link the reply.
     */
    public void addReplyComment(IMWorkInfo imWorkInfo, String commentStr, String replyId) {
        if (imWorkInfo != null) {
            long updateon = System.currentTimeMillis();
            String newId = generateId(imWorkInfo.getId());
            IMWorkComment comment = new IMWorkComment();
            comment.setTime(updateon);
            comment.setId(newId);
            comment.setUserId(UserSession.getLoginId());
            comment.setNickname(IMHelper.getFriendName(comment.getUserId()));
            comment.setType("3");
            comment.setMessage(commentStr);
            comment.setReplyCommentId(replyId);
            List<IMWorkComment> imCommentList = imWorkInfo.getComment();
            if (imCommentList == null) {
                imCommentList = new ArrayList<>();
            }
            imCommentList.add(comment);
            imWorkInfo.setComment(imCommentList);
            saveComments(imWorkInfo);
            sendCommentRequest(imWorkInfo.getId(), comment);
        }
    }

    /**
     * A like is a type "1" comment with no message, kept in the fabulous list rather than the
     * comment list. It is saved and sent the same way as a comment.
     */
    public void addFabulous(IMWorkInfo info) {
        if (info != null) {
            long updateon = System.currentTimeMillis();
            String newId = generateId(info.getId());
            IMWorkComment comment = new IMWorkComment();
            comment.setTime(updateon);
            comment.setId(newId);
            comment.setUserId(UserSession.getLoginId());
            comment.setNickname(IMHelper.getFriendName(comment.getUserId()));
            comment.setType("1");
            List<IMWorkComment> imCommentList = info.getFabulous();
            if (imCommentList == null) {
                imCommentList = new ArrayList<>();
            }
            imCommentList.add(comment);
            info.setFabulous(imCommentList);
            saveComments(info);
            sendCommentRequest(info.getId(), comment);
        }
    }

    /**
     * Removes the current user's like, saves the shortened list, then re-tags the removed entry as
     * type "4" with replyCommentId set to its own id. The request therefore names the like being
     * withdrawn in areCommentId. If the user has no like on the post, nothing is saved or sent.
     */
    public void removeFabulous(IMWorkInfo imWorkInfo) {
        List<IMWorkComment> fabulousList = imWorkInfo.getFabulous();
        if (fabulousList != null && fabulousList.size() > 0) {
            IMWorkComment myselfComment = null;
            int i = 0;
            // The loop stops at the first match, so at most one like is removed even if the user
            // appears twice.
            while (true) {
                if (i >= fabulousList.size()) {
                    break;
                } else if (fabulousList.get(i).getUserId().equals(UserSession.getLoginId())) {
                    myselfComment = fabulousList.get(i);
                    Logger.debug("IMWorkFragment", myselfComment.toString());
                    fabulousList.remove(i);
                    break;
                } else {
                    i++;
                }
            }
            if (myselfComment != null) {
                imWorkInfo.setFabulous(fabulousList);
                saveComments(imWorkInfo);
                // The retagging comes after saveComments, and the entry is no longer in the list,
                // so the type "4" value only reaches the request.
                myselfComment.setType("4");
                myselfComment.setReplyCommentId(myselfComment.getId());
                sendCommentRequest(imWorkInfo.getId(), myselfComment);
            }
        }
    }

    /**
     * A JsonException from the local update is only logged, so callers still send the server
     * request when the local save fails.
     */
    private void saveComments(IMWorkInfo imWorkInfo) {
        try {
            imWorkInfo.updateCommentDb();
        } catch (JsonException e) {
            Logger.debug("IM", Log.getStackTraceString(e));
        }
    }

    /**
     * The string type is sent as an integer, e.g. "3" becomes 3. areCommentId is added only when a
     * reply id is set, which happens for replies and like removals.
     */
    private void sendCommentRequest(String messageId, IMWorkComment imWorkInfo) {
        JsonObject2 jsonObject = new JsonObject2();
        try {
            jsonObject.put("commentLoginId", UserSession.getLoginId());
            jsonObject.put("type", Integer.valueOf(Integer.parseInt(imWorkInfo.getType())));
            jsonObject.put("text", imWorkInfo.getMessage());
            jsonObject.put("id", messageId);
            jsonObject.put("entCode", UserSession.getEntCode());
            jsonObject.put("commentId", imWorkInfo.getId());
            if (!TextUtils.isEmpty(imWorkInfo.getReplyCommentId())) {
                jsonObject.put("areCommentId", imWorkInfo.getReplyCommentId());
            }
            sendImRequest(AppConfig.getCommentUrl(), jsonObject.toString(), "common");
        } catch (JsonException e) {
            Logger.error("IM", Log.getStackTraceString(e));
        }
    }

    /**
     * With files, the path list is attached and hasFile is set before the upload. Without files,
     * the same upload call goes out with the JSON only.
     */
    private void sendImRequestWithImages(String url, String requestStr, String msgType, List<String> uploadFileList) {
        OfflineUploader uploader = new OfflineUploader(this.mContext);
        uploader.setUploadListener(this);
        RequestParams params = new RequestParams("userImReqStr", requestStr);
        if (uploadFileList.size() != 0) {
            params.setFileList(uploadFileList);
            params.setHasFile(true);
            uploader.upload(url, msgType, params);
            return;
        }
        uploader.upload(url, msgType, params);
    }

    private void sendImRequest(String url, String requestStr, String msgType) {
        Logger.debug("IMWorkFragment", requestStr);
        OfflineUploader uploader = new OfflineUploader(this.mContext);
        uploader.setUploadListener(this);
        uploader.upload(url, msgType, new RequestParams("userImReqStr", requestStr));
    }

    /**
     * Asks the server for posts relative to the createon anchor, with handStyle 1 and a page size
     * of 10. parseWorkInfoJson also saves each returned post into work_info. An empty result posts
     * 104 and a failure posts 102.
     */
    public void refreshWork(long updateon, final String queryUserId) {
        JsonObject2 jsonObject = new JsonObject2();
        try {
            jsonObject.put("createon", updateon);
            jsonObject.put("loginId", UserSession.getLoginId());
            jsonObject.put("entCode", UserSession.getEntCode());
            jsonObject.put("pageSize", String.valueOf(10));
            jsonObject.put("handStyle", String.valueOf(1));
            if (queryUserId != null) {
                jsonObject.put("queryUserId", queryUserId);
            }
        } catch (JsonException e) {
            e.printStackTrace();
        }
        Logger.info("Test", "refresh request: " + jsonObject.toString());
        RequestParams params = new RequestParams();
        params.put("userImReqStr", jsonObject.toString());
        SOSApplication.getAppDataHolder().post(this.mContext, AppConfig.getWorkListUrl(), params, new ResponseHandler2() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String content) {
                Logger.debug("IMWorkFragment", "refresh: " + content);
                Logger.info("IMWork", "response: " + content);
                List<IMWorkInfo> list = IMWorkHandler.this.parseWorkInfoJson(content);
                if (list.isEmpty()) {
                    Message message = new Message();
                    message.what = 104;
                    if (IMWorkHandler.this.mHandlerListener != null) {
                        IMWorkHandler.this.mHandlerListener.onResult2(message);
                        return;
                    }
                    return;
                }
                Message message = new Message();
                message.what = 100;
                // A short page sets arg1 to 0, raises the share_workcircle_localmore preference
                // and replaces the server list with the newest 10 local rows, which now include
                // the posts just saved. For example, 4 returned posts produce a message carrying
                // up to 10 rows from work_info. A full page of 10 sends the server list with arg1
                // set to 1.
                if (list == null || list.size() < 10) {
                    message.arg1 = 0;
                    PreferenceHelper.getInstance(IMWorkHandler.this.activity).putBoolean("share_workcircle_localmore", true);
                    // queryWorkInfos also starts fetchComments for these rows, so a 103 message
                    // can follow this one.
                    message.obj = IMWorkHandler.this.queryWorkInfos(String.valueOf(10), queryUserId);
                } else {
                    message.arg1 = 1;
                    message.obj = list;
                }
                if (IMWorkHandler.this.mHandlerListener != null) {
                    IMWorkHandler.this.mHandlerListener.onResult2(message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String content, Throwable e) {
                Logger.info("IMWork", "response: " + content);
                Message message = new Message();
                message.what = 102;
                if (IMWorkHandler.this.mHandlerListener != null) {
                    IMWorkHandler.this.mHandlerListener.onResult2(message);
                }
            }
        });
    }

    /**
     * Pages older posts with handStyle 2 and reports them under 101. obj stays null for an empty
     * body; otherwise it holds the parsed list, which may be empty and is also saved locally.
     * Failures share code 102 with refreshWork.
     */
    public void loadMoreWork(long updateon, final String queryUserId) {
        JsonObject2 jsonObject = new JsonObject2();
        try {
            jsonObject.put("createon", updateon);
            jsonObject.put("loginId", UserSession.getLoginId());
            jsonObject.put("entCode", UserSession.getEntCode());
            jsonObject.put("pageSize", String.valueOf(10));
            jsonObject.put("handStyle", String.valueOf(2));
            if (queryUserId != null) {
                jsonObject.put("queryUserId", queryUserId);
            }
        } catch (JsonException e) {
            e.printStackTrace();
        }
        Logger.info("Test", "load more request: " + jsonObject.toString());
        RequestParams params = new RequestParams();
        params.put("userImReqStr", jsonObject.toString());
        SOSApplication.getAppDataHolder().post(this.mContext, AppConfig.getWorkListUrl(), params, new ResponseHandler2() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String content) {
                Logger.info("IMWork", "response: " + content);
                Message message = new Message();
                message.what = 101;
                if (!TextUtils.isEmpty(content)) {
                    message.obj = IMWorkHandler.this.parseWorkInfoJson(content);
                }
                if (IMWorkHandler.this.mHandlerListener != null) {
                    IMWorkHandler.this.mHandlerListener.onResult2(message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String content, Throwable e) {
                Logger.info("IMWork", "response: " + content);
                Message message = new Message();
                message.what = 102;
                if (IMWorkHandler.this.mHandlerListener != null) {
                    IMWorkHandler.this.mHandlerListener.onResult2(message);
                }
            }
        });
    }

    /**
     * Sends one item per post with its updateon and id. Each item is added as a JSON string rather
     * than a nested object. A non-empty reply is parsed, saved through parseCommentsJson and
     * posted as 103. An empty reply or a failure posts nothing.
     */
    public void fetchComments(List<IMWorkInfo> workList) {
        JsonObject2 jsonObject = new JsonObject2();
        JsonArray jsonArray = new JsonArray();
        try {
            jsonObject.put("loginId", UserSession.getLoginId());
            jsonObject.put("entCode", UserSession.getEntCode());
            for (int i = 0; i < workList.size(); i++) {
                JsonObject2 itemJsonObject = new JsonObject2();
                itemJsonObject.put("updateon", workList.get(i).getUpdateon());
                itemJsonObject.put("circleId", workList.get(i).getId());
                // Here the item's serialized text is put into the array, not the JsonObject2
                // itself.
                jsonArray.put(itemJsonObject.toString());
            }
            jsonObject.put("jsonArray", jsonArray);
        } catch (JsonException e) {
            e.printStackTrace();
        }
        RequestParams params = new RequestParams();
        params.put("userImReqStr", jsonObject.toString());
        SOSApplication.getAppDataHolder().post(this.mContext, AppConfig.getWorkCommentsUrl(), params, new ResponseHandler2() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String content) {
                Logger.debug("IMWorkFragment", "comments: " + content);
                if (!"".equals(content)) {
                    List<IMWorkInfo> list = IMWorkHandler.this.parseCommentsJson(content);
                    Message msg = new Message();
                    msg.what = 103;
                    msg.obj = list;
                    if (IMWorkHandler.this.mHandlerListener != null) {
                        IMWorkHandler.this.mHandlerListener.onResult2(msg);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String content, Throwable e) {
            }
        });
    }

    /**
     * Reads up to limit local posts on a new thread and posts 99. onResult2 is called on that
     * background thread, not on the caller's thread. The read also starts a comments request
     * through queryWorkInfos.
     */
    public void loadWorkInfosAsync(final String userId, final int limit) {
        new Thread() {
            @Override
            public void run() {
                List<IMWorkInfo> infos = IMWorkHandler.this.queryWorkInfos(String.valueOf(limit), userId);
                Message message = new Message();
                message.what = 99;
                message.obj = infos;
                if (IMWorkHandler.this.mHandlerListener != null) {
                    IMWorkHandler.this.mHandlerListener.onResult2(message);
                }
            }
        }.start();
    }

    /**
     * Returns null when no row has this id.
     */
    public IMWorkInfo loadWorkInfo(String messageId) {
        Cursor c = this.mDbOperator.query("work_info", null, "id = ?", new String[]{messageId}, null, null, null);
        IMWorkInfo info = null;
        if (c.moveToFirst()) {
            info = buildWorkInfo(c);
        }
        c.close();
        return info;
    }

    /**
     * A null loginId drops the where clause and returns every user's posts, newest first. limit is
     * passed as the query's LIMIT string, e.g. "10". A comments request is sent for whatever rows
     * were read, even none.
     */
    public List<IMWorkInfo> queryWorkInfos(String limit, String loginId) {
        List<IMWorkInfo> workList = new ArrayList<>();
        Cursor cursor = this.mDbOperator.query("work_info", null, loginId != null ? "login_id = ?" : null, loginId != null ? new String[]{loginId} : null, null, null, "createon desc", limit);
        while (cursor.moveToNext()) {
            workList.add(buildWorkInfo(cursor));
        }
        cursor.close();
        fetchComments(workList);
        return workList;
    }

    /**
     * createon, updateon and content_type are stored as text and parsed here. Null text columns
     * become "". The nickname and icon are filled only when the author is in the friend map. Type
     * "7" or "0" text goes to message, and any other type's text goes to cardText.
     */
    private IMWorkInfo buildWorkInfo(Cursor cursor) {
        IMWorkInfo info = new IMWorkInfo(this.activity);
        String id = cursor.getString(cursor.getColumnIndex("id"));
        String images = cursor.getString(cursor.getColumnIndex("images"));
        String innerMessage = cursor.getString(cursor.getColumnIndex("innerMessage"));
        String userId = cursor.getString(cursor.getColumnIndex("login_id"));
        String type = cursor.getString(cursor.getColumnIndex("type"));
        info.setId(id == null ? "" : id);
        info.setCreateon(Long.parseLong(cursor.getString(cursor.getColumnIndex("createon"))));
        info.setUpdateon(Long.parseLong(cursor.getString(cursor.getColumnIndex("updateon"))));
        info.setContentType(Integer.parseInt(cursor.getString(cursor.getColumnIndex("content_type"))));
        info.setImagesStr(images == null ? "" : images);
        info.setInnerMessageStr(innerMessage == null ? "" : innerMessage);
        info.setUserId(userId == null ? "" : userId);
        info.setType(type == null ? "" : type);
        String message = cursor.getString(cursor.getColumnIndex("text"));
        IMFriend friend = getFriend(info.getUserId());
        if (friend != null) {
            info.setNickname(friend.getName());
            info.setIconPath(ImageUrlHelper.getImageUrl(friend.getHeadUrl()));
        }
        if ("7".equals(info.getType()) || "0".equals(info.getType())) {
            info.setMessage(message);
        } else {
            info.setCardText(message);
        }
        return info;
    }

    /**
     * Looks the user id up in the application-wide friend map; the result is null when the user is
     * not present.
     */
    public IMFriend getFriend(String ownerName) {
        return SOSApplication.getInstance().getAllFriends().get(ownerName);
    }

    /**
     * Expects an array of {circleId, data} objects. An exactly empty response returns null, and
     * missing fields become "". Each item's data is saved through saveCommentDb before it is
     * added. On a JSON error the items parsed so far are returned.
     */
    private List<IMWorkInfo> parseCommentsJson(String responseStr) {
        List<IMWorkInfo> list = new ArrayList<>();
        if ("".equals(responseStr)) {
            return null;
        }
        try {
            JsonArray jsonarray = new JsonArray(responseStr);
            for (int i = 0; i < jsonarray.length(); i++) {
                JsonObject2 item = jsonarray.getJsonObject(i);
                String circleId = "";
                String data = "";
                if (item.has("circleId")) {
                    circleId = item.getString("circleId");
                }
                if (item.has("data")) {
                    data = item.getString("data");
                }
                IMWorkInfo work = new IMWorkInfo(this.activity);
                work.setInnerMessageStr(data);
                work.setId(circleId);
                work.saveCommentDb(data);
                list.add(work);
            }
            return list;
        } catch (JsonException e) {
            return list;
        }
    }

    /**
     * Expects an object with an imData array. Each entry is parsed and saved or updated in
     * work_info. Empty input or a missing imData gives an empty list. Any exception is logged, and
     * the posts parsed before it are still returned.
     */
    private List<IMWorkInfo> parseWorkInfoJson(String responseStr) {
        List<IMWorkInfo> list = new ArrayList<>();
        if (!TextUtils.isEmpty(responseStr)) {
            try {
                JsonObject2 mainJsonObject = new JsonObject2(responseStr);
                if (mainJsonObject.has("imData")) {
                    JsonArray jsonarray = mainJsonObject.getJsonArray("imData");
                    for (int i = 0; i < jsonarray.length(); i++) {
                        IMWorkInfo work = new IMWorkInfo(this.activity);
                        work.analyticalMessageInfo(jsonarray.getJsonObject(i));
                        work.saveOrUpdateDb();
                        list.add(work);
                    }
                }
            } catch (Exception e) {
                Logger.error("IMWork", Log.getStackTraceString(e));
            }
        }
        return list;
    }
}
