package com.talnodex.handler;

import android.content.Context;

import com.talnodex.server.PhotoImageHandler;

/** The customer's picture as a photo message, under the names CustomerListManager calls. */
public class PicDao extends PhotoImageHandler {

    public PicDao(Context context) {
        super(context.getApplicationContext());
    }

    /** Saves the picture of the customer; returns the photo message's id. */
    public long savePic(String customerCode, String picPath) {
        return insertImgData(customerCode, picPath);
    }

    /** Sends the saved photo message. */
    public void commitPic(long id) {
        uploadImage(id);
    }
}
