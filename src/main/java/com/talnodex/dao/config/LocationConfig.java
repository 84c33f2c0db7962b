/*
 * Collects one location setting through setters alone, with no validation. Begin time, end time
 * and period are free text; duration, offsets, interval, repeat count and strategy are plain ints.
 * Until set, the three switches are false, the texts are null and the numbers are 0, which is
 * exactly the state of the fresh objects ConfigConstant.setDefaultValues creates.
 */
package com.talnodex.dao.config;

/**
 * One location setting of the server configuration (when and how often to locate, by GPS and/or
 * network).
 */
public class LocationConfig {

	private boolean activate;
	private String beginTime;
	private String endTime;
	private int locDuration;
	private int gpsoffset;
	private boolean gpsSwitch;
	private int locInterval;
	private int netoffset;
	private boolean netSwitch;
	private String locPeriod;
	private int locRepeat;
	private int strategy;

	public void setActivate(boolean activate) {
		this.activate = activate;
	}

	public void setBeginTime(String beginTime) {
		this.beginTime = beginTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public void setLocDuration(int locDuration) {
		this.locDuration = locDuration;
	}

	public void setGpsoffset(int gpsoffset) {
		this.gpsoffset = gpsoffset;
	}

	public void setGpsSwitch(boolean gpsSwitch) {
		this.gpsSwitch = gpsSwitch;
	}

	public void setLocInterval(int locInterval) {
		this.locInterval = locInterval;
	}

	public void setNetoffset(int netoffset) {
		this.netoffset = netoffset;
	}

	public void setNetSwitch(boolean netSwitch) {
		this.netSwitch = netSwitch;
	}

	public void setLocPeriod(String locPeriod) {
		this.locPeriod = locPeriod;
	}

	public void setLocRepeat(int locRepeat) {
		this.locRepeat = locRepeat;
	}

	public void setStrategy(int strategy) {
		this.strategy = strategy;
	}
}
