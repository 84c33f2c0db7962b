/*
 * Fixed compile-time switches read by License: SDCARD picks the device id type passed to native
 * init, and DEBUG turns on the extra logging.
 */
package com.ellaza.license;

public class LicenseConfig {
	public final static String CONFIG_FILE = "com/ellaza/license/Config";
	public final static boolean USE_CONFIG_FILE = false;
	public final static boolean AUTH_ACTIVATE_ON_INIT = false;
	public final static boolean SDCARD = true;
	public final static boolean FIRST_SDCARD = true;
	public final static boolean DEBUG = true;
	public final static boolean USE_IDENTIFY = false;
	public final static boolean TOOL_MODE = false;
}
