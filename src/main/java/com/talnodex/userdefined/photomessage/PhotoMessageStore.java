/*
 * Forwards each insert or update of photo message values to a new PhotoMessageDao built from the
 * stored context; the Activity argument is not kept.
 */
package com.talnodex.userdefined.photomessage;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

public class PhotoMessageStore {
	private Context context;
	public PhotoMessageStore(Activity activity,Context context) {
		this.context = context;
	}
	 public long insert(ContentValues values){
		return new PhotoMessageDao(context).insert(values);
	 }
	 
	 
	 public long update(ContentValues values){
		return new PhotoMessageDao(context).update(values);
	 }
	 
	 
	
}
