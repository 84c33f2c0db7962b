/*
 * Keeps a single process-wide copy of the configuration values, reached only through static
 * setters and a few static getters, with no instances and no locking. The static block runs
 * setDefaultValues on first use of the class, so the five location settings and the photo list are
 * non-null objects from the start. Each later reset replaces those objects with fresh ones, so
 * references obtained earlier no longer reflect the current configuration. Setters store what they
 * are given, including null, without copying or checking it.
 */
package com.talnodex.dao.config;

import java.util.ArrayList;

/**
 * The mobile configuration sent by the server (table ixnofen_config_tb), held in static fields.
 * setDefaultValues() puts every value back to its default before a new configuration is applied.
 */
public class ConfigConstant {

	private static int shakeInterval;
	private static int offlineInterval;
	private static int spaceLimit;
	private static String planPeriod;
	private static LocationConfig addLocation;
	private static LocationConfig autoLocation;
	private static LocationConfig visitLocation;
	private static LocationConfig travelLocation;
	private static LocationConfig attendLocation;
	private static int logConfig;
	private static String logUploadWay;
	private static int monitorInterval;
	private static int syncInterval;
	private static int reportSyncInterval;
	private static int accompanyVist;
	private static boolean hideRdState;
	private static boolean watermark;
	private static String configData;
	private static int offlineDataTime;
	private static ArrayList<PhotoConfig> photoConfig;

	static {
		// Runs once at class initialisation. Without it, the LocationConfig fields and photoConfig
		// would start null, and getAddLocation or getPhotoConfig would return null.
		setDefaultValues();
	}

	/**
	 * Resets every field, configData included, so a new configuration is applied on top of a known
	 * state. Each call builds five new LocationConfig objects and a new empty list rather than
	 * clearing the old ones.
	 */
	public static void setDefaultValues() {
		shakeInterval = 0;
		offlineInterval = 0;
		spaceLimit = 0;
		planPeriod = null;
		addLocation = new LocationConfig();
		autoLocation = new LocationConfig();
		visitLocation = new LocationConfig();
		travelLocation = new LocationConfig();
		attendLocation = new LocationConfig();
		// Starts at -1, unlike the other int settings, which reset to 0 or a positive value.
		logConfig = -1;
		logUploadWay = null;
		monitorInterval = 0;
		// syncInterval is the only interval field reset to a non-zero value; the shake, offline,
		// monitor and report intervals all reset to 0.
		syncInterval = 30;
		reportSyncInterval = 0;
		accompanyVist = 0;
		hideRdState = false;
		watermark = false;
		configData = null;
		// 30 * 24 * 3600 = 2,592,000, the number of seconds in 30 days, which fits easily in an
		// int.
		offlineDataTime = 30 * 24 * 3600;
		// A fresh empty list, so photos attached to entries of the previous list are not carried
		// into the new configuration.
		photoConfig = new ArrayList<PhotoConfig>();
	}

	public static void setShakeInterval(int shakeInterval) {
		ConfigConstant.shakeInterval = shakeInterval;
	}

	public static void setOfflineInterval(int offlineInterval) {
		ConfigConstant.offlineInterval = offlineInterval;
	}

	public static void setSpaceLimit(int spaceLimit) {
		ConfigConstant.spaceLimit = spaceLimit;
	}

	public static void setPlanPeriod(String planPeriod) {
		ConfigConstant.planPeriod = planPeriod;
	}

	/**
	 * Returns the stored object itself, so any change a caller makes to it alters the shared
	 * configuration.
	 */
	public static LocationConfig getAddLocation() {
		return addLocation;
	}

	public static void setAddLocation(LocationConfig addLocation) {
		ConfigConstant.addLocation = addLocation;
	}

	public static void setAutoLocation(LocationConfig autoLocation) {
		ConfigConstant.autoLocation = autoLocation;
	}

	public static void setVisitLocation(LocationConfig visitLocation) {
		ConfigConstant.visitLocation = visitLocation;
	}

	public static void setTravelLocation(LocationConfig travelLocation) {
		ConfigConstant.travelLocation = travelLocation;
	}

	public static void setAttendLocation(LocationConfig attendLocation) {
		ConfigConstant.attendLocation = attendLocation;
	}

	public static int getLogConfig() {
		return logConfig;
	}

	public static void setLogConfig(int logConfig) {
		ConfigConstant.logConfig = logConfig;
	}

	public static void setLogUploadWay(String logUploadWay) {
		ConfigConstant.logUploadWay = logUploadWay;
	}

	public static void setMonitorInterval(int monitorInterval) {
		ConfigConstant.monitorInterval = monitorInterval;
	}

	public static int getSyncInterval() {
		return syncInterval;
	}

	public static void setSyncInterval(int syncInterval) {
		ConfigConstant.syncInterval = syncInterval;
	}

	public static void setReportSyncInterval(int reportSyncInterval) {
		ConfigConstant.reportSyncInterval = reportSyncInterval;
	}

	public static int getAccompanyVist() {
		return accompanyVist;
	}

	public static void setAccompanyVist(int accompanyVist) {
		ConfigConstant.accompanyVist = accompanyVist;
	}

	public static boolean getHideRdState() {
		return hideRdState;
	}

	public static void setHideRdState(boolean hideRdState) {
		ConfigConstant.hideRdState = hideRdState;
	}

	public static void setWatermark(boolean watermark) {
		ConfigConstant.watermark = watermark;
	}

	public static String getConfigData() {
		return configData;
	}

	public static void setConfigData(String configData) {
		ConfigConstant.configData = configData;
	}

	public static int getOfflineDataTime() {
		return offlineDataTime;
	}

	public static void setOfflineDataTime(int offlineDataTime) {
		ConfigConstant.offlineDataTime = offlineDataTime;
	}

	/**
	 * Returns the live list, not a copy: adding or removing entries changes the configuration that
	 * every caller sees.
	 */
	public static ArrayList<PhotoConfig> getPhotoConfig() {
		return photoConfig;
	}

	/**
	 * Stores the caller's list by reference, so later changes to that list show up here. A null
	 * argument is kept as null.
	 */
	public static void setPhotoConfig(ArrayList<PhotoConfig> photoConfig) {
		ConfigConstant.photoConfig = photoConfig;
	}
}
