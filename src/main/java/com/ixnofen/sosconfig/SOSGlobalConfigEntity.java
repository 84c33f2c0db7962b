package com.ixnofen.sosconfig;

/**
 * Global client settings read by the older form and upload code.
 */
public class SOSGlobalConfigEntity {
	/** Whether the upload response handlers write their failures to the log. */
	public static boolean logFlag = true;
	/** Retries allowed for an extra element (such as a location) of a form. */
	public static int retryCount = 3;
}
