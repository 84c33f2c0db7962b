/*
 * Holds one row of the today, week or month point tables as GreyRateDataManager reads it, with
 * every column kept as the text the cursor returns.
 */
package com.talnodex.userdefined.warings;

/** The grey point rate of an employee or department (a row of the location point tables). */
public class GreyPoint {

    private String code;
    private String type;
    /**
     * Parsed as a number and compared with the rate filter in GreyRateDataManager; a null or
     * non-numeric value drops the row from the filtered list.
     */
    private String grayPoint;
    private String bluePoint;
    private String redPoint;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getGrayPoint() {
        return grayPoint;
    }

    public void setGrayPoint(String grayPoint) {
        this.grayPoint = grayPoint;
    }

    public String getBluePoint() {
        return bluePoint;
    }

    public void setBluePoint(String bluePoint) {
        this.bluePoint = bluePoint;
    }

    public String getRedPoint() {
        return redPoint;
    }

    public void setRedPoint(String redPoint) {
        this.redPoint = redPoint;
    }
}
