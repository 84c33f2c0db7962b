/*
 * Models a node in an organization tree behind a menu: a name, its pinyin form, a code, a checked
 * flag, an optional value and links to child and parent nodes. Parcelling writes the subtree
 * recursively and rebuilds parent links on read, because the parent reference itself is never
 * written. Identity rests on code alone: equals and hashCode ignore every other field, so nodes
 * sharing a code collide as set members or map keys. clone copies shallowly, so the child list and
 * the parent stay shared.
 */
package com.talnodex.dao;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 全量客户菜单实体类
 */
/*组织机构 Map<String, Organization> */
public class Organization implements Parcelable,Cloneable {

    // 标题名称
    private String name;
    //名称的拼音形式
    private String name_py;
    // 标识
    private String code;
    private boolean hasChild;//仅是否有孩子项
    private boolean hasParent; // 是否有父项
    private boolean hasChecked;//是否被选中

    /**
     * Parcelled only when hasChild is true; setChildOrgItems does not update hasChild, so both
     * must be set for children to survive a parcel.
     */
    private ArrayList<Organization> childOrgItems;//记录子项组织机构
    /**
     * Never parcelled; the reading constructor sets it on each child, and a top-level node that is
     * read back has none.
     */
    private Organization parentOrg;//父组织机构


    private String value;//记录一些数据

    public Organization() {
    }

    /**
     * 浅复制当前对象，失败时返回新对象
     */
    public Object clone(){
        Organization cloneInstance;
        try {
            // Shallow copy: the clone shares childOrgItems and parentOrg with the original, so
            // adding a child through one shows in both.
            cloneInstance =  (Organization)super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            cloneInstance = null;
        }
        return cloneInstance == null ? new Organization():cloneInstance;
    }

    private Organization(Parcel in) {
        this.name = in.readString();
        this.name_py = in.readString();
        this.code = in.readString();
        this.hasChild = in.readByte() != 0;
        // Children are read with the same CREATOR, so this rebuilds the whole subtree depth first,
        // and each child then gets this node as its parent.
        if(this.hasChild){
            childOrgItems = new ArrayList<Organization>(1);
            in.readTypedList(childOrgItems, CREATOR);
            for (Organization object : childOrgItems){ object.setParentOrg(this);}
        }
        // Must follow writeToParcel's order, where hasParent, hasChecked and value come after the
        // child list.
        this.hasParent = in.readByte() != 0;
        this.hasChecked = in.readByte() != 0;
        this.value = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.name_py);
        dest.writeString(this.code);
        dest.writeByte(this.hasChild ? (byte) 1 : (byte) 0);
        if(this.hasChild){dest.writeTypedList(this.childOrgItems);}
        dest.writeByte(this.hasParent ? (byte) 1 : (byte) 0);
        dest.writeByte(this.hasChecked ? (byte) 1 : (byte) 0);
        dest.writeString(this.value);
    }

    public static final Creator<Organization> CREATOR = new Creator<Organization>() {
        public Organization createFromParcel(Parcel source) {
            return new Organization(source);
        }

        public Organization[] newArray(int size) {
            return new Organization[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName_py() {
        return name_py;
    }

    public void setName_py(String name_py) {
        this.name_py = name_py;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isHasChild() {
        return hasChild;
    }

    public ArrayList<Organization> getChildOrgItems() {
        return childOrgItems;
    }

    public void setChildOrgItems(ArrayList<Organization> childOrgItems) {
        this.childOrgItems = childOrgItems;
    }

    public Organization getParentOrg() {
        return parentOrg;
    }

    public void setParentOrg(Organization parentOrg) {
        this.parentOrg = parentOrg;
    }

    public void setHasChild(boolean hasChild) {
        this.hasChild = hasChild;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Prints only name, code, hasChild and hasParent.
        return "MenuItem{" +
                "name='" + name + '\'' +
                ", code='" + code + '\'' +
                ", hasChild=" + hasChild +
                ", hasParent=" + hasParent +
                '}';
    }

    public boolean isHasChecked() {
        return hasChecked;
    }

    public void setHasChecked(boolean hasChecked) {
        this.hasChecked = hasChecked;
    }

    public boolean isHasParent() {
        return hasParent;
    }

    public void setHasParent(boolean hasParent) {
        this.hasParent = hasParent;
    }

    public boolean getHasChecked() {
        return hasChecked;
    }

    /**
     * 以code的值作为hashcode的计算数据
     */
    @Override
    public int hashCode() {
        // Uses only code, matching equals: code "A" gives 31 + 65 = 96, and a null code gives 31.
        return 31 + ((code == null) ? 0 : code.hashCode());
    }

    /**
     * 当前对象项的比较方法:以code的值作为比较值
     * @param obj 为目标比较项
     */
    @Override
    public boolean equals(Object obj) {
        boolean rValue = true;
        //通过比较顺序以减少比较的次数
        if(this == obj){
            rValue =  true;
        }
        else if(obj ==null){
            rValue =  false;
        }
        else if(getClass() != obj.getClass()){
            rValue =  false;
        }
        else{
            // Two nodes whose codes are both null count as equal; the getClass check above means a
            // subclass instance is never equal to a plain Organization.
            Organization other = (Organization) obj;
            if (code == null) {//排除当前对象的code为空的情况
                if (other.code != null) {
                    rValue = false;
                }
            } else if (!code.equals(other.code)) {//比较两个对象的code
                rValue = false;
            }
        }
        return rValue;
    }
}
