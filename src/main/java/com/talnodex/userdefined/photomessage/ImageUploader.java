/*
 * Builds a multipart upload for one photo message. upload() reads the message's customer code and
 * name and its detail rows from InfoDataManager, packs them into JSON with the image file paths
 * attached, and sends it asynchronously through UploadUtils. When every detail row has a category,
 * this object is registered as the saved-request listener. onRequestSaved then writes an operator
 * record and queues a reshaped copy of the same JSON for the IM group. That callback reads the
 * JSON that upload() stored in paramsData, so upload() must run first.
 */
package com.talnodex.userdefined.photomessage;

import android.annotation.SuppressLint;
import android.content.Context;

import com.talnodex.config.Config;
import com.talnodex.config.sharedconfig.PersistentSharedConfig;
import com.talnodex.dao.IMMessageInfo;
import com.talnodex.dao.MyOperatorRecord;
import com.talnodex.http.RequestParams;
import com.talnodex.server.MyOperatorRecordHandler;
import com.talnodex.uploader.UploadUtils;
import com.talnodex.user.UserInfo;
import com.talnodex.util.CardDetailView;
import com.talnodex.util.DateTool;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageUploader implements UploadUtils.OnRequestSavedListener {
	public static final String TAG = "UploadImageThread";
	private Context context;
	private long id;
	/**
	 * Set by upload(); the callback path reads this field, not the string passed to it.
	 */
	private String paramsData; // 上行请求内容
	private String content; // 要记录的log信息

	private InfoDataManager db; // 数据库操作管理类

	/**
	 * Only stores the arguments and creates the record handler; the database manager is opened in
	 * each upload() call.
	 */
	public ImageUploader(Context ctx, long _id, String content) {
		this.context = ctx;
		this.id = _id;
		this.content = content;
		operatorHandler = new MyOperatorRecordHandler(context);
	}

	@SuppressLint("NewApi")
	public void upload() {
		// Cleared when any detail row has an empty category; then no listener is set and no
		// operator record or IM queue entry follows this upload.
		boolean isRecords = true;
		db = new InfoDataManager(context);
		JSONObject reqJson = new JSONObject(); // 总的JSONObject
		JSONObject dataJson = new JSONObject(); // data下的JSONObject

		// file下的列表
		JSONArray filearray = new JSONArray();
		ArrayList<Map<String, Object>> list = db.getMsgDl(id);
		// One local path per detail row, in the same order as the files array, so each attached
		// file lines up with its JSON entry by position.
		String filenames[] = new String[list.size()];
		try {
			reqJson.put("type", "photograph");
			dataJson.put("deviceId",
                    PersistentSharedConfig.getUserId(context));

			String code = db.getPhotoCode(id);
			dataJson.put("customer_code", code);

			String name = db.getPhotoName(id);
			dataJson.put("customer_name", name);

			dataJson.put("renderTime",
					DateTool.getCurrentTime("yyyy-MM-dd HH:mm:ss"));
			if (list != null && list.size() > 0) {
				for (int i = 0; i < list.size(); i++) {
					JSONObject fileJson = new JSONObject();
					fileJson.put("name", list.get(i).get("picName")
							.toString());
					fileJson.put("category", list.get(i).get("category")
							.toString());
					// Example: with two rows whose categories are "A" and "", the second row sets
					// isRecords to false, yet both rows are still sent.
					if(list.get(i).get("category").toString().isEmpty())
						isRecords = false;
					fileJson.put("categoryName", list.get(i).get("categoryName")
							.toString());
					fileJson.put("description", list.get(i).get("description")
							.toString());
					filearray.put(fileJson);
					filenames[i] = list.get(i).get("picPath").toString();
				}
			}
			dataJson.put("files", filearray);
			reqJson.put("data", dataJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		paramsData = reqJson.toString();
		RequestParams requestParams = new RequestParams("uplinkStr",
				paramsData);
		requestParams.putFiles(filenames);
		requestParams.setUseMultipart(true);

		UploadUtils uploadUtils = new UploadUtils(context);
		if(isRecords)
		/* 增加监听 */
		uploadUtils.setOnSavedListener(this);

		// The function code "54" is also written into the operator record and the IM message
		// below; keep all three equal.
		uploadUtils.asyncUpload(Config.getUplinkUrl(), "54", requestParams);
	}

	/*********************************************************************/
	/***************************** 监听器区 ******************************/
	/*********************************************************************/
	/*
	 * 请求保存后
	 */
	@Override
	public void onRequestSaved(int id, String function, String paramsData) {
		dealOperatorRecord(content, id, paramsData);
	}

	/*********************************************************************/
	/**************************** 消息存储区 *****************************/
	/*********************************************************************/

	public MyOperatorRecordHandler operatorHandler = null;

	/**
	 * Inserts the operator record first and then queues the IM message; both use the JSON held in
	 * this.paramsData rather than the paramsData argument.
	 */
	private void dealOperatorRecord(String content, long id, String paramsData) {
		/* 上行信息 */
		MyOperatorRecord vo = new MyOperatorRecord();
		vo.setContent(content);
		vo.setCreatetime(String.valueOf(System.currentTimeMillis()));
		vo.setStatus("-1");
		vo.setRequestData(this.paramsData);
		vo.setRecordsId(String.valueOf(id));
		vo.setType("2");
		vo.setFunctionType("54");

		operatorHandler.insertOperRecords(vo);

		IMMessageInfo messageInfo = new IMMessageInfo();
		messageInfo.setDataType("json");
		messageInfo.setFunctionType("54");
		messageInfo.setReqContent(changeRequestData(this.paramsData));
		// 保存到imqueue表
		operatorHandler.sendInfoToIMGroup(messageInfo);
	}

	/**
	 * Reshapes the upload JSON for the IM queue. It keeps the four header fields and turns each
	 * file entry into description, typeName (from categoryName) and a photoPath built from the
	 * current user's enterprise picture path and the file name. If no user is found, that path
	 * base is empty. On a parse error it returns whatever was put so far, at worst "{}".
	 */
	private String changeRequestData(String paramsData) {
		UserInfo.UserInfoDao dao = new UserInfo.UserInfoDaoImpl(context);
		UserInfo info = dao.getUserInfoByAccount(PersistentSharedConfig.getUserId(context));
		String entPicPath = "";
		if(info != null)
		{
			entPicPath = info.getEntPicPath();
		}
		JSONObject data = new JSONObject();
		try {
			JSONObject dataJson = new JSONObject(paramsData)
					.getJSONObject("data");
			data.put("renderTime", dataJson.get("renderTime")
					.toString());
			data.put("customer_name", dataJson.get("customer_name").toString());
			data.put("customer_code", dataJson.get("customer_code")
					.toString());
			data.put("deviceId", dataJson.get("deviceId").toString());
			JSONArray filearray = dataJson.getJSONArray("files");

			JSONArray ReqContent = new JSONArray();
			for (int i = 0; i < filearray.length(); i++) {
				JSONObject fileJson = filearray.getJSONObject(i);
				JSONObject content = new JSONObject();
				content.put("description", fileJson.get("description"));
				content.put("photoPath", CardDetailView.transformationPhotoPath(entPicPath, fileJson.get("name").toString()));
				content.put("typeName", fileJson.get("categoryName"));
				ReqContent.put(content);
			}
			data.put("ReqContent", ReqContent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data.toString();
	}

}
