/*
 * Holds a compact customer record as plain public fields, filled by the loaders in this package
 * from server lists or database rows. Equality and hashing use the same six fields, so the class
 * can serve as a map key or set element as long as those fields are not changed while it is
 * stored.
 */
package com.talnodex.customer.dao;

import android.graphics.Point;

/**
 * 精简的客户信息
 */
public class BriefCustomerInfo {

    /**
     * Stored in the database by ordinal, so ALL is written as 0 and NEW as 1; reordering the
     * constants would change how existing rows are read.
     */
    public enum CustomerStatus {ALL,NEW}

    public String name;
    public String code;
    public String poiId;
    public String latlon;
    /**
     * Integer form of latlon, filled from it when loading from the database: each degree value is
     * multiplied by 100000 and truncated, with latitude as x, so "39.9,116.4" becomes (3990000,
     * 11640000).
     */
    public Point latlonPoint;
    public String levelCode;
    public String levelText;
    public String typeCode;
    public String typeText;
    public String clientCityId;
    public CustomerStatus status;

    @Override
    public String toString() {
        return "BriefCustomerInfo [name=" + name + ", code=" + code
               + ", poiId=" + poiId + ", latlon=" + latlon + ", latlonPoint="
               + latlonPoint + ", levelCode=" + levelCode + ", levelText="
               + levelText + ", typeCode=" + typeCode + ", typeText="
               + typeText + ", clientCityId="
               + clientCityId + ", status=" + status + "]";
    }

    /**
     * Combines code, latlonPoint, levelCode, name, poiId and typeCode, the same fields equals
     * compares, with a null field counting as 0.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((code == null) ? 0 : code.hashCode());
        result = prime * result
                 + ((latlonPoint == null) ? 0 : latlonPoint.hashCode());
        result = prime * result
                 + ((levelCode == null) ? 0 : levelCode.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((poiId == null) ? 0 : poiId.hashCode());
        result = prime * result + ((typeCode == null) ? 0 : typeCode.hashCode());
        return result;
    }

    /**
     * Two records are equal when their classes match and each of the six identity fields is equal
     * or null on both; latlon, the text fields, clientCityId and status are ignored, so the same
     * customer under two statuses compares equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        BriefCustomerInfo other = (BriefCustomerInfo) obj;
        if (code == null) {
            if (other.code != null) {
                return false;
            }
        } else if (!code.equals(other.code)) {
            return false;
        }
        if (latlonPoint == null) {
            if (other.latlonPoint != null) {
                return false;
            }
        } else if (!latlonPoint.equals(other.latlonPoint)) {
            return false;
        }
        if (levelCode == null) {
            if (other.levelCode != null) {
                return false;
            }
        } else if (!levelCode.equals(other.levelCode)) {
            return false;
        }
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        if (poiId == null) {
            if (other.poiId != null) {
                return false;
            }
        } else if (!poiId.equals(other.poiId)) {
            return false;
        }
        if (typeCode == null) {
            if (other.typeCode != null) {
                return false;
            }
        } else if (!typeCode.equals(other.typeCode)) {
            return false;
        }
        return true;
    }

}
