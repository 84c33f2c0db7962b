/*
 * Holds a code, a display name and a checked flag for one selectable filter entry, and implements
 * Parcelable so entries can travel in a Bundle, as FilterItemFragment reads them from its
 * arguments.
 */
package com.talnodex.filter.filterentity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 主要用于筛选项目的通用数据对象
 */
public class ItemModle implements Parcelable {

    private String code;
    private String name;
    private boolean isCheck;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isChecked() {
        return isCheck;
    }

    public void setChecked(boolean isCheck) {
        this.isCheck = isCheck;
    }

    public ItemModle() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them (name, code, flag); any non-zero
     * byte reads as checked.
     */
    private ItemModle(Parcel in) {
        name = in.readString();
        code = in.readString();
        isCheck = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Changing this order requires the same change in the Parcel constructor.
        dest.writeString(name);
        dest.writeString(code);
        dest.writeByte((byte) (isCheck ? 1 : 0));
    }

    /**
     * Android's Parcelable mechanism looks up this static CREATOR to rebuild instances and arrays;
     * both methods delegate to the helpers below.
     */
    public static final Creator<ItemModle> CREATOR = new Creator<ItemModle>() {
        @Override
        public ItemModle createFromParcel(Parcel in) {
            return createModle(in);
        }

        @Override
        public ItemModle[] newArray(int size) {
            return createArray(size);
        }
        public ItemModle createModle(Parcel in) {
            return new ItemModle(in);
        }
        public ItemModle[] createArray(int size) {
            return new ItemModle[size];
        }
    };
}
