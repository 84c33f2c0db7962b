/*
 * Formats the current system time as local date ("yyyy-MM-dd") or date-time ("yyyy-MM-dd
 * HH:mm:ss") strings, creating a fresh formatter per call.
 */
package com.ixnofen.logapi.tools;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTime {
	public static String getDate(){
		  SimpleDateFormat formatDate=new SimpleDateFormat("yyyy-MM-dd");
		return formatDate.format(new Date(System.currentTimeMillis()));
	}
	public static String getDateTime(){
		  SimpleDateFormat formatDateTime=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return formatDateTime.format(new Date(System.currentTimeMillis()));
	}
}
