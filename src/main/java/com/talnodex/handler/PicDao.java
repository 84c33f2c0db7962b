package com.talnodex.handler;

import android.content.ContentValues;
import android.content.Context;

import com.talnodex.userdefined.photomessage.ImageUploader;
import com.talnodex.userdefined.photomessage.InfoDataManager;
import com.talnodex.util.DateTool;

/**
 * Records a customer's picture as a photo message (the message and its one picture) and sends it
 * with the photo uploader.
 */
public class PicDao {

    private final Context context;

    public PicDao(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Saves the picture of the customer; returns the photo message's id (-1 when not saved). */
    public long savePic(String customerCode, String picPath) {
        InfoDataManager manager = new InfoDataManager(context);
        ContentValues message = new ContentValues();
        message.put("code", customerCode);
        message.put("name", "客户照片");
        message.put("renderTime", DateTool.showTime().toString());
        message.put("off_line_identification", "-1");
        long id = manager.insertData(message);
        if (id < 0 || picPath == null) {
            return id;
        }
        ContentValues picture = new ContentValues();
        picture.put("description", "客户照片");
        picture.put("category", "");
        picture.put("categoryName", "");
        picture.put("picPath", picPath);
        picture.put("picName", picPath.substring(picPath.lastIndexOf('/') + 1));
        picture.put("photo_msg_id", id);
        manager.insertDlData(picture);
        return id;
    }

    /** Sends the saved photo message. */
    public void commitPic(long id) {
        if (id >= 0) {
            new ImageUploader(context, id, "客户照片").upload();
        }
    }
}
