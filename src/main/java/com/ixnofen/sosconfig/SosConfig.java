package com.ixnofen.sosconfig;

/**
 * Client settings read by the form, location, upload and statistics code.
 */
public class SosConfig {
	/** Message "what" with which parsed form elements are handed to the form. */
	public static final int ELEMENT_TYPE = 1;
	/** Log priority (android.util.Log.ERROR) of the lines written for form failures. */
	public static final int LOG_LEVEL = 6;
	/** Network mode the upload dialog starts in. */
	public static int networkMode = 3;
	/** Location attempts before the form offers to go on without a fix. */
	public static int locationRetryTimes = 3;
	/** Minutes between statistics uploads. */
	public static int statisticsIntervalMinutes = 30;
}
