// Stand-in for the maker's location library (com.ixnofen.soslocation): the location settings of
// one kind (1 = attendance, 2 = location of records), as LocationConfigLoader reads them.
package com.ixnofen.soslocation;

public class LocationCallback {

    private final int workDays;
    private final String workTime;
    private final String startTime;
    private final String endTime;
    private final long interval;

    LocationCallback(int workDays, String workTime, String startTime, String endTime, long interval) {
        this.workDays = workDays;
        this.workTime = workTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.interval = interval;
    }

    /** Bit (d - 1) is set when day d of the week (1 = Sunday ... 7 = Saturday) is a work day. */
    public int getWorkDays() {
        return workDays;
    }

    /** "HH:mm:ss-HH:mm:ss", start and end of the work day. */
    public String getWorkTime() {
        return workTime;
    }

    /** "HH:mm:ss", start of the daily range in which locations are collected. */
    public String getStartTime() {
        return startTime;
    }

    /** "HH:mm:ss", end of the daily range in which locations are collected. */
    public String getEndTime() {
        return endTime;
    }

    /** Milliseconds between two fixes of the timed location service. */
    public long getInterval() {
        return interval;
    }
}
