/*
 * Builds one JSON upload request that describes a user's stored pictures, attaches the picture
 * files, and queues it through OfflineUploader under function code "54". The task registers itself
 * as the upload listener only when every picture has a non-empty category. In that case
 * onRequestSaved stores an operator record that holds the request JSON and the id the uploader
 * returns. uplinkJson is set in uploadPhotos and read later by saveOperatorRecord and
 * buildUploadContent, so uploadPhotos must run before the callback fires. buildUploadContent turns
 * the same JSON into display items whose photo paths sit under the user's enterprise picture path.
 */
package com.talnodex.userdefined.photomessage;

import android.annotation.SuppressLint;
import android.content.Context;

import com.talnodex.config.AppConfig;
import com.talnodex.dao.IMMessageInfo;
import com.talnodex.dao.MyOperatorRecord;
import com.talnodex.handler.OperatorRecordDao;
import com.talnodex.log.Logger;
import com.talnodex.http.RequestParams;
import com.talnodex.remote.OfflineUploader;
import com.talnodex.user.UserInfo;
import com.talnodex.util.CardTextUtil;
import com.talnodex.util.DateUtil;
import com.talnodex.util.UserSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片上传任务类
 */
public class PhotoUploadTask implements OfflineUploader.UploadListener {

    private Context context;
    private long userId;
    private String uplinkJson;
    private String content;
    private PhotoMessageDao photoDao;
    public OperatorRecordDao recordManager = null;

    public PhotoUploadTask(Context context, long userId, String content) {
        this.context = context;
        this.userId = userId;
        this.content = content;
        recordManager = new OperatorRecordDao(this.context);
    }

    @SuppressLint("NewApi")
    public void uploadPhotos() {
        photoDao = new PhotoMessageDao(context);
        JSONObject json = new JSONObject();
        JSONObject data = new JSONObject();
        JSONArray array = new JSONArray();
        ArrayList list = photoDao.getPictures(userId);
        // Slot i holds the file path of picture i, so the attached files follow the same order as
        // the "files" array.
        String[] picPaths = new String[list.size()];
        // A single picture with an empty category turns this off, and then no listener is set and
        // no operator record is written.
        boolean categoryRequired = true;
        try {
            json.put("type", "photograph");
            data.put("deviceId", UserSession.getDeviceId(context));
            data.put("customer_code", photoDao.getCustomerCode(userId));
            data.put("customer_name", photoDao.getCustomerName(userId));
            data.put("renderTime", DateUtil.formatNow("yyyy-MM-dd HH:mm:ss"));
            if (list != null && list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    JSONObject subJson = new JSONObject();
                    subJson.put("name", ((Map) list.get(i)).get("picName").toString());
                    subJson.put("category", ((Map) list.get(i)).get("category").toString());
                    if (((Map) list.get(i)).get("category").toString().isEmpty()) {
                        categoryRequired = false;
                    }
                    subJson.put("categoryName", ((Map) list.get(i)).get("categoryName").toString());
                    subJson.put("description", ((Map) list.get(i)).get("description").toString());
                    subJson.put("poiInfo", ((Map) list.get(i)).get("poiInfo").toString());
                    array.put(subJson);
                    picPaths[i] = ((Map) list.get(i)).get("picPath").toString();
                }
            }
            data.put("files", array);
            json.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Kept in a field because the upload callback runs later and stores this exact string.
        uplinkJson = json.toString();
        RequestParams params = new RequestParams("uplinkStr", uplinkJson);
        params.setFilePaths(picPaths);
        params.setHasFiles(true);
        OfflineUploader uploader = new OfflineUploader(context);
        // Without the listener, onRequestSaved is never called for this upload.
        if (categoryRequired) {
            uploader.setUploadListener(this);
        }
        Logger.info("UploadImageThread", "用户图片离线上传加入请求队列");
        // The same "54" is written as the function type of the operator record and of the message
        // info.
        uploader.upload(AppConfig.getRequestUrl("photograph"), "54", params);
    }

    @Override
    public void onRequestSaved(int id, String status, String requestData) {
        // The uploader's saved-request id becomes the record id, which links the operator record
        // to the queued request.
        saveOperatorRecord(content, id, requestData);
    }

    /**
     * 保存多媒体上传的数据到操作记录表
     */
    private void saveOperatorRecord(String content, long id, String requestData) {
        MyOperatorRecord record = new MyOperatorRecord();
        record.setContent(content);
        // Stores the creation time as epoch milliseconds in text form.
        record.setCreatetime(String.valueOf(new Date().getTime()));
        record.setStatus("-1");
        // Stores the JSON built in uploadPhotos rather than the requestData argument.
        record.setRequestData(uplinkJson);
        record.setRecordsId(String.valueOf(id));
        record.setType("2");
        record.setFunctionType("54");
        recordManager.save(record);

        // Message info is built with a JSON data type and content reshaped from the same request.
        IMMessageInfo im = new IMMessageInfo();
        im.setDataType("json");
        im.setFunctionType("54");
        im.setReqContent(buildUploadContent(uplinkJson));
    }

    /**
     * 构造立即上传的消息内容
     */
    private String buildUploadContent(String uplinkStr) {
        // Stays empty when no user info is found for the device, and then photo paths are built
        // from the file name alone.
        String entPicPath = "";
        UserInfo userInfo = new UserInfo.UserInfoBuilder(context).build(UserSession.getDeviceId(context));
        if (userInfo != null) {
            entPicPath = userInfo.getEntPicPath();
        }
        JSONObject root = new JSONObject();
        try {
            // Parses the request again and copies the customer, device and time fields to the top
            // level.
            JSONObject uplink = new JSONObject(uplinkStr);
            JSONObject data = uplink.getJSONObject("data");
            root.put("renderTime", data.get("renderTime").toString());
            root.put("customer_name", data.get("customer_name").toString());
            root.put("customer_code", data.get("customer_code").toString());
            root.put("deviceId", data.get("deviceId").toString());
            JSONArray arrayNode = data.getJSONArray("files");
            JSONArray array = new JSONArray();
            for (int i = 0; i < arrayNode.length(); i++) {
                JSONObject node = arrayNode.getJSONObject(i);
                JSONObject item = new JSONObject();
                item.put("description", node.get("description"));
                // Each photo path joins the enterprise picture path and the picture name through
                // CardTextUtil.buildPath.
                item.put("photoPath",
                        CardTextUtil.buildPath(entPicPath, node.get("name").toString()));
                item.put("typeName", node.get("categoryName"));
                array.put(item);
            }

            root.put("ReqContent", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return root.toString();
    }

}
