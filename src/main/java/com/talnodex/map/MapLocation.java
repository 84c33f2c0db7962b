/*
 * Holds one map point as integers scaled by 100000, plus display text. Renderers divide these by
 * 100000.0, so latitude 3012345 becomes 30.12345 degrees.
 */
package com.talnodex.map;

import com.talnodex.exreport.dao.LocationInfo;

/**
 * 表示地图坐标点等属性的数据结构
 */
public class MapLocation {
    /**
     * The fields are package-private, so renderers read title directly.
     */
    int longitude;
    int latitude;
    float accuracy;
    String title;
    String content;
    int rank;
    LocationInfo info;

    /**
     * Arguments come longitude first, then latitude; title and content stay null, so the Baidu
     * renderer shows no info window.
     */
    public MapLocation(int longitude,int latitude){
        this.longitude = longitude;
        this.latitude = latitude;
    }
    public MapLocation(int longitude,int latitude,String title,String content){
        this.longitude = longitude;
        this.latitude = latitude;
        this.title= title;
        this.content = content;
    }
    /**
     * accuracy is set only here; the other constructors leave it at 0.
     */
    public MapLocation(int longitude,int latitude,String title,String content,float accuracy){
        this.longitude = longitude;
        this.latitude = latitude;
        this.title= title;
        this.content = content;
        this.accuracy = accuracy;
    }

    public LocationInfo getInfo() {
        return info;
    }

    public void setInfo(LocationInfo info) {
        this.info = info;
    }

    public int getLongitude() {
        return longitude;
    }

    public int getLatitude() {
        return latitude;
    }

    public String getTitle() { return title; }

    public void setTitle(String title){this.title = title; }

    public String getContent() { return content; }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setContent(String content){this.content = content; }
}
