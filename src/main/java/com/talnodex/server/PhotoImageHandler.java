package com.talnodex.server;

import android.content.ContentValues;
import android.content.Context;

import com.talnodex.userdefined.photomessage.ImageUploader;
import com.talnodex.userdefined.photomessage.InfoDataManager;
import com.talnodex.util.DateTool;

/**
 * A customer's picture (its icon) as a photo message: stored in the photo message tables and
 * uploaded with the other photos.
 */
public class PhotoImageHandler {

	private static final String NAME = "客户头像";
	private Context mContext;

	public PhotoImageHandler(Context context) {
		mContext = context;
	}

	/** Stores the picture at picPath for the customer; returns the photo message's row id. */
	public long insertImgData(String customerCode, String picPath) {
		InfoDataManager db = new InfoDataManager(mContext);
		ContentValues data = new ContentValues();
		data.put("code", customerCode);
		data.put("name", NAME);
		data.put("renderTime", DateTool.showTime());
		data.put("off_line_identification", "-1");
		long id = db.insertData(data);

		ContentValues file = new ContentValues();
		file.put("description", NAME);
		file.put("category", "");
		file.put("categoryName", "");
		file.put("picPath", picPath);
		file.put("picName", picPath.substring(picPath.lastIndexOf("/") + 1));
		file.put("photo_msg_id", id);
		db.insertDlData(file);
		return id;
	}

	/** Uploads the photo message stored under id. */
	public void uploadImage(long id) {
		new ImageUploader(mContext, id, NAME).upload();
	}
}
