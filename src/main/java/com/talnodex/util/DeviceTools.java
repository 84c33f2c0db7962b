package com.talnodex.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date, screen-density and network helpers. Each method creates its own SimpleDateFormat, so no
 * formatter is shared between threads.
 */
public class DeviceTools {

	public static final String DATE_FORMAT_1 = "yyyy-MM-dd HH:mm:ss";
	public static final String DATE_FORMAT_2 = "MM-dd HH:mm";
	public static final String DATE_FORMAT_3 = "MM-dd";
	public static final String DATE_FORMAT_4 = "HH:mm:ss";
	public static final String DATE_FORMAT_5 = "MM.dd";
	public static final String DATE_FORMAT_6 = "HH:mm";
	public static final String DATE_FORMAT_7 = "MM月dd日";
	public static final String DATE_FORMAT_8 = "yyyy-MM-dd";
	public static final String DATE_FORMAT_9 = "yyyyMMddHHmmss";
	public static final String DATE_FORMAT_10 = "yyyyMMddHHmmssSSS";
	public static final String DATE_FORMAT_11 = "yyyy-MM-dd HH:mm";
	
	
	public static final String DATE_YEAR = "yyyy";
	public static final String DATE_MONTH = "M";

	 private static final String[] WEEK_CN_NAME=new String[]{"星期日",
	 "星期一","星期二","星期三","星期四","星期五","星期六"};
	
	
	/**
	 * 转换日历格式
	 * @param original 原始日期
	 * @param originalFormat 原始日期格式
	 * @param targetFormat 目标日期格式
	 * @return String
	 */
	public static String transDateFormat(String original,String originalFormat,String targetFormat){
		SimpleDateFormat origin = new SimpleDateFormat(originalFormat);
		SimpleDateFormat target = new SimpleDateFormat(targetFormat);
		Date date;
		String s = "";
		try {
			date = origin.parse(original);
			s = target.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return s;
	}
	/**
	 * 将日期或格式化后的字符串转成时间戳（毫秒）
	 * @param date 时间字符串
	 * @param format 时间字符串的格式
	 * @return 毫秒数
	 */
	public static long transDateFormat(String date,String format){
		long mills = 0;
		SimpleDateFormat simpleFormat = new SimpleDateFormat(format);
		
		try {
			mills = simpleFormat.parse(date).getTime();
		} catch (ParseException e) {
			System.out.println("transDateFormat exception : "+e.toString());
			throw new IllegalArgumentException("transDateFormat exception : "+e.toString(), e);
		}
		
		return mills;
	}
	
	/**
	 * 获取当天0:00时间戳（毫秒数）
	 * @return 毫秒数
	 */
	public static long getTodayMills(){
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime().getTime();
	}
	/**
	 * 根据时间戳获取格式化时间
	 * @param mills 时间戳
	 * @param match 时间格式
	 * @return 格式化时间字符串
	 */
	public static String getDate(long mills,String match){
		Date date = new Date(mills);
		SimpleDateFormat format = new SimpleDateFormat(match);
		return format.format(date);
	}
	/**
	 * 根据时间戳获取星期几的字符串
	 * @param mills 时间戳
	 * @return 星期几
	 */
	 
	public static String getWeek(long mills) {  
		 Calendar calendar=Calendar.getInstance();  
		 calendar.setTimeInMillis(mills);  
		 // DAY_OF_WEEK runs from 1 (Sunday) to 7, so index 0 to 6 follows WEEK_CN_NAME, which
		 // starts with Sunday.
		 int index=calendar.get(Calendar.DAY_OF_WEEK)-1;  
		 return WEEK_CN_NAME[index];  
	}
	
	 /** 
     * 获取当前周的周日日期的毫秒数 
     */  
    public static long getCurrentSunday() {  
        Calendar calendar=Calendar.getInstance();  
        // Monday is the first day, so moving to Monday stays within the current week. On a Sunday,
        // it goes back six days, and adding 6 returns to that Sunday at midnight.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);  
        calendar.setTimeInMillis(getTodayMills());  
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);  
        calendar.add(Calendar.DAY_OF_WEEK,6);  
        return calendar.getTime().getTime();
    }
	/**
	 * 时间戳转格式化时间
	 * @param str 时间戳
	 * @param format 格式化类型
	 * @return 格式化时间
	 */
	public static String format(String str,String format){
		long l;
		String strTime = "";
		SimpleDateFormat simpleFormat = new SimpleDateFormat(format);
		try {
			l = Long.parseLong(str);
			Date dateTemp = new Date(l);
			strTime = simpleFormat.format(dateTemp);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		return strTime;
	}
	
	/**
	 * 获取密度
	 * @param context 
	 * @return 密度
	 */
	@SuppressLint("NewApi")
	public static int getDpi(Context context)
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.densityDpi;
	}
	
	
	 /** 
     * 往后获取周数 
     */  
	public static String getBeforeWeekMills(int n) {  
        Calendar cal=Calendar.getInstance();  
        cal.setFirstDayOfWeek(Calendar.MONDAY);  
        cal.setTimeInMillis(getTodayMills());  
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);  
        // The result is the Sunday n weeks after this week's Sunday. For example, n=1 lands 13
        // days after this Monday, and a negative n goes back.
        cal.add(Calendar.DAY_OF_WEEK, 6+7*n);  
        return  cal.getTimeInMillis()+"";
    }  
    
    /** 
     * 往后获取天数 
     */  
	public static String getBeforeDayMills(long times,int dayNums) {  
        Calendar cal=Calendar.getInstance();  
        cal.setTimeInMillis(times);  
        // For add, DAY_OF_WEEK works as a day count: dayNums days are added and the time of day is
        // kept.
        cal.add(Calendar.DAY_OF_WEEK, dayNums);  
        return  cal.getTimeInMillis()+"";  
    }  
	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 * @param context 上下文环境
	 * @param dipValue dp
	 * @return 像素
	 */
	public static int dip2px(Context context, float dipValue) { 
		   float scale = context.getResources().getDisplayMetrics().density; 
		   // Adding 0.5 before the cast rounds to the nearest pixel. For example, 3dp at density
		   // 1.5 is 4.5, which becomes 5.
		   return (int) (dipValue * scale + 0.5f); 
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
	 * @param context 上下文环境
	 * @param pxValue 像素
	 * @return dp
	 */
	public static int px2dip(Context context, float pxValue) { 
		   float scale = context.getResources().getDisplayMetrics().density; 
		   // Same rounding in reverse. For example, 5px at density 1.5 is 3.33, which becomes 3.
		   return (int) (pxValue / scale + 0.5f); 
	}
	/**
	 * 正则，判断是否是数字
	 * @param str
	 * @return
	 */
	public static boolean isNum(String str){
	     // Accepts an optional sign followed by digits with an optional fraction, or a bare ".5"
	     // style fraction. Neither alternative may be empty, so "" and a lone "+" or "-" do not
	     // match. "1." does not either.
	     return str.matches("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+)))$");
	}

	/**
	 * 检测网络
	 * 
	 * @param context Activity
	 * @return true 有网络， false 无网络
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns false when there is no service or no active network.
		if (cm != null) {
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null && info.isAvailable()) {
				return true;
			}
		}
		return false;
	}
	
}
