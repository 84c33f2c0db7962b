package com.talnodex.messages;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The kind of apply a detail screen is opened for (0 leave, 1 outing, 2 business trip, 3 and
 * others general) and the title of the chosen sub kind.
 */
public class ApplyObject implements Parcelable {

	private int type;
	private String title;

	public ApplyObject() {
	}

	public ApplyObject(int type) {
		this.type = type;
	}

	protected ApplyObject(Parcel in) {
		type = in.readInt();
		title = in.readString();
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		dest.writeString(title);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<ApplyObject> CREATOR = new Creator<ApplyObject>() {
		@Override
		public ApplyObject createFromParcel(Parcel in) {
			return new ApplyObject(in);
		}

		@Override
		public ApplyObject[] newArray(int size) {
			return new ApplyObject[size];
		}
	};
}
