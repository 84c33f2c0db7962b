package com.talnodex.report.module;

import android.os.Parcel;
import android.os.Parcelable;

import com.talnodex.report.model.CustomerLevel;
import com.talnodex.widget.popMenu.entity.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The filter of a report screen: chart or table ("统计图"/"统计表"), the time range, the department
 * (name and code), whether the user sees a department and whether the code names a department,
 * and for customer reports the chosen level and visit count. The department menu and the level
 * list are caches built on demand and are not parcelled.
 */
public class ReportSift implements Parcelable {

    public String type = "";
    public String time = "";
    public String department = "";
    public String code = "";
    public boolean isOwner;
    public boolean isDept;
    /** Month of "历史数据", as yyyy-MM. */
    public String history_month = "";
    public String customerlevel = "";
    public String customerVisitConut;
    public ArrayList<CustomerLevel> customerlevels;
    public HashMap<String, String> customerlevelsMap;
    public MenuItem departmentMenuItem;

    public ReportSift() {
    }

    public ReportSift(String time, String customerlevel) {
        this.time = time;
        this.customerlevel = customerlevel;
    }

    public ReportSift(String type, String time, String department, String code, boolean isOwner, boolean isDept) {
        this.type = type;
        this.time = time;
        this.department = department;
        this.code = code;
        this.isOwner = isOwner;
        this.isDept = isDept;
    }

    /**
     * The child indexes from root down to the item whose code is code, e.g. [2,0,3] for
     * root.children[2].children[0].children[3]. [0] when no item has that code.
     */
    public ArrayList<Integer> getSelectedPositions(String code, MenuItem root) {
        ArrayList<Integer> path = new ArrayList<Integer>();
        if (root == null || code == null || !findPath(root, code, path)) {
            path.clear();
            path.add(0);
        }
        return path;
    }

    public ArrayList<Integer> getDepartmentSelection(String code, MenuItem root) {
        return getSelectedPositions(code, root);
    }

    public ArrayList<Integer> getSelectedIndexes(String code, MenuItem root) {
        return getSelectedPositions(code, root);
    }

    public ArrayList<Integer> getCheckedPositions(String code, MenuItem root) {
        return getSelectedPositions(code, root);
    }

    public ArrayList<Integer> findSelectedPositions(String code, MenuItem root) {
        return getSelectedPositions(code, root);
    }

    private static boolean findPath(MenuItem parent, String code, ArrayList<Integer> path) {
        ArrayList<MenuItem> children = parent.getChildren();
        if (children == null) {
            return false;
        }
        for (int i = 0; i < children.size(); i++) {
            MenuItem child = children.get(i);
            path.add(i);
            if (code.equals(child.getCode()) || findPath(child, code, path)) {
                return true;
            }
            path.remove(path.size() - 1);
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(time);
        dest.writeString(department);
        dest.writeString(code);
        dest.writeInt(isOwner ? 1 : 0);
        dest.writeInt(isDept ? 1 : 0);
        dest.writeString(history_month);
        dest.writeString(customerlevel);
        dest.writeString(customerVisitConut);
    }

    public static final Creator<ReportSift> CREATOR = new Creator<ReportSift>() {
        @Override
        public ReportSift createFromParcel(Parcel in) {
            ReportSift sift = new ReportSift(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readInt() == 1, in.readInt() == 1);
            sift.history_month = in.readString();
            sift.customerlevel = in.readString();
            sift.customerVisitConut = in.readString();
            return sift;
        }

        @Override
        public ReportSift[] newArray(int size) {
            return new ReportSift[size];
        }
    };
}
