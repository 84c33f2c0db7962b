package com.talnodex.workinfo.entity;

import android.content.ContentValues;
import android.text.TextUtils;
import android.view.View;

import com.talnodex.application.SOSApplication;
import com.talnodex.im.dao.IMFriend;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One post of the work circle (a row of the work_info table): who posted it and when, its text,
 * pictures, likes and comments.
 */
public class WorkInfo {

	public String id = "";
	public String userId = "";
	public String type = "";
	public long createTime;
	public long updateTime;
	public int contentType;
	public String nickname;
	public String avatar;
	public String message;
	public String images;
	public List<String> picPath;
	/** A card shown under the text, and whether tapping it opens the detail. */
	public View cardView;
	public boolean startNext;
	public List<WorkComment> fabulous;
	public List<WorkComment> comment;
	public String innerMessageStr;

	public String getType() {
		return type;
	}

	public void parseText(String text) {
		message = text;
	}

	/** Comma-separated picture urls; empty gives no pictures. */
	public void parseImage(String images) {
		this.images = images;
		picPath = TextUtils.isEmpty(images) ? new ArrayList<String>()
				: new ArrayList<String>(Arrays.asList(images.split(",")));
	}

	/**
	 * Splits the innerMessage array into likes (type 1) and comments (types 2 and 3). A text that
	 * is no JSON array leaves both lists empty.
	 */
	public void parseInnerText(String inner) {
		innerMessageStr = inner;
		fabulous = new ArrayList<WorkComment>();
		comment = new ArrayList<WorkComment>();
		if (TextUtils.isEmpty(inner)) {
			return;
		}
		try {
			JSONArray array = new JSONArray(inner);
			for (int i = 0; i < array.length(); i++) {
				WorkComment item = new WorkComment(array.getJSONObject(i).toString());
				IMFriend friend = SOSApplication.getInstance().getFriendMap().get(item.getUserId());
				if (friend != null) {
					item.setNickname(friend.getName());
				}
				if ("1".equals(item.getType())) {
					fabulous.add(item);
				} else if ("2".equals(item.getType()) || "3".equals(item.getType())) {
					comment.add(item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** The row of the work_info table. */
	public ContentValues contentValues() {
		ContentValues cv = new ContentValues();
		cv.put("id", id);
		cv.put("createon", String.valueOf(createTime));
		cv.put("updateon", String.valueOf(updateTime));
		cv.put("content_type", String.valueOf(contentType));
		cv.put("login_id", userId);
		cv.put("type", type);
		cv.put("text", message);
		cv.put("images", images);
		cv.put("innerMessage", innerMessageStr);
		return cv;
	}
}
