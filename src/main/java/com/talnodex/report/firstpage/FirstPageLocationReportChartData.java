/*
 * Holds the inputs of the first-page location report: per-person gray point records, location
 * records and summary rows. From them it derives the percentage bars, the red, blue and gray point
 * counts, and the per-capita gray figure. getRedPointNum computes the counts lazily and caches
 * them until setLocationInfoList is called again, so getBluePointNum and getGrayPointNum are
 * current only after getRedPointNum has run. testUncertainData reads a table's last sync time
 * through SyncDbTools. When the data is uncertain, percentages drop to 0 and the per-capita value
 * becomes "---".
 */
package com.talnodex.report.firstpage;

import android.content.Context;

import com.talnodex.config.Config;
import com.talnodex.dao.GrayPoint;
import com.talnodex.dao.SummaryTable;
import com.talnodex.exreport.dao.LocationInfo;
import com.talnodex.sync.SyncDbTools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FirstPageLocationReportChartData {

	private List<SummaryTable> mSummaryTableList;
	private List<GrayPoint> mGrayPointList;
	private List<LocationInfo> mLocationInfoList;
	private int mGrayPointNum;
	private int mRedPointNum;
	private int mBluePointNum;
	/**
	 * Cleared by setLocationInfoList and set once getRedPointNum has counted.
	 */
	private boolean mRedBlueGreyPointNumComputed;
	/**
	 * When true, every percentage is 0 and the per-capita text is "---". testUncertainData or
	 * setHasUncertainData sets it.
	 */
	private boolean mHasUncertainData = false;
	
	private Context mContext;
	
	public FirstPageLocationReportChartData(Context context) {
		mContext = context;
	}

	public void setLocationInfoList(List<LocationInfo> locationInfoList) {
		mRedBlueGreyPointNumComputed = false;
		mLocationInfoList = locationInfoList;
	}
	
	/**
	 * Replacing this list does not reset the cached counts, although the gray count uses its size.
	 */
	public void setGrayPointList(List<GrayPoint> grayPointList) {
		mGrayPointList = grayPointList;
	}
	
	public void setmSummaryTableList(List<SummaryTable> mSummaryTableList) {
		this.mSummaryTableList = mSummaryTableList;
	}

	public List<GrayPointPercentage> getGrayPointPercentageList() {
		List<GrayPointPercentage> ret = new ArrayList<GrayPointPercentage>();
		if (null == mGrayPointList) {
			return ret;
		}
		
		for (GrayPoint grayPoint : mGrayPointList) {
			
			String name = grayPoint.getName();
			// Names of five or more characters are cut to their first three plus "..", e.g. ABCDE
			// becomes ABC... Shorter names pass unchanged.
			if (null != name && name.length() >= 5) {
				name = name.substring(0, 3) + "..";
			}
			
			float percent;
			// A "---" value for a person becomes a 0% bar.
			if (mHasUncertainData || grayPoint.getGrayPoint().equals("---")) {
				percent = 0f;
			} else {
				percent = Float.parseFloat(grayPoint.getGrayPoint());
			}
			
			GrayPointPercentage grayPointPercentage = new GrayPointPercentage(name, percent);
			ret.add(grayPointPercentage);
		}
		
		return ret;
	}

	/**
	 * Blue and gray counts are filled only here, so this getter must run first. setViewData calls
	 * it first.
	 */
	public int getRedPointNum() {
		if (!mRedBlueGreyPointNumComputed) {
			computeRedBlueGreyPointNum(mLocationInfoList);
			mRedBlueGreyPointNumComputed = true;
		}
		return mRedPointNum;
	}

	public int getBluePointNum() {
		return mBluePointNum;
	}

	public int getGrayPointNum() {
		return mGrayPointNum;
	}
	
	public String getGrayPointPerCapita() {
		String grayPoint;
		if (mHasUncertainData
				|| mSummaryTableList == null
				|| mSummaryTableList.size() == 0) {
			grayPoint = "---";
		} else {
			// Only the first summary row is read. A null value also shows as "---".
			grayPoint = mSummaryTableList.get(0).getGrayPoint();
			if (grayPoint == null) {
				grayPoint = "---";
			}
		}

		return grayPoint;
	}
	
	private void computeRedBlueGreyPointNum(List<LocationInfo> locationInfos) {
		mRedPointNum = 0;
		mGrayPointNum = 0;
		mBluePointNum = 0;
		
		int i = 0;
		if (locationInfos != null) {
			while (i < locationInfos.size()) {
				// Status "1" counts as blue, "2" as gray, and any other value, null included, as
				// red.
				if ("1".equals(locationInfos.get(i).getStatus())) {
					mBluePointNum++;
				} else if ("2".equals(locationInfos.get(i).getStatus())) {
					mGrayPointNum++;
				} else {
					mRedPointNum++;
				}
				i++;
			}
		}
		
		// 没有定位数据的人员也计入灰点
		if (mLocationInfoList != null && mGrayPointList != null) {
			// Adds one gray point for each person in the gray point list beyond the number of
			// location records, e.g. 12 people with 9 records adds 3.
			int peopleNum = mGrayPointList.size();
			int hasLocationPeopleNum = mLocationInfoList.size();
			mGrayPointNum += peopleNum - hasLocationPeopleNum;
		}
	}
	

	/**
	 * Demo mode leaves the flag untouched. The final assignment overrides the earlier flags, so
	 * data is uncertain only when the last update is on another calendar day and more than
	 * 900000 ms (15 minutes) old.
	 */
	public void testUncertainData() {
		if (Config.isDemo()) {
			return;
		}
		
		Calendar cal = Calendar.getInstance();
		Date now = new Date();
		cal.setTime(now);
        long nowTimeStamp = cal.getTimeInMillis();
        
        
		SyncDbTools syncDbTools = new SyncDbTools(mContext);

		String updateTimeStampString = syncDbTools.queryUpdateTime("ixnofen_today_point_tb");
		long lastUpdateTimeStamp = 0;
		if (updateTimeStampString == null || updateTimeStampString.equals("")) {
			mHasUncertainData = true;
		}
		try {
			// The stored value is read as epoch milliseconds.
			lastUpdateTimeStamp = Long.valueOf(updateTimeStampString);
		} catch (NumberFormatException e) {
			mHasUncertainData = true;
		}
		
		int nowDay = cal.get(Calendar.DAY_OF_YEAR);
		int nowYear = cal.get(Calendar.YEAR);
		// Reuses the calendar to get the day and year of the last update for the comparison below.
		cal.setTimeInMillis(lastUpdateTimeStamp);
		int lastTimeDay = cal.get(Calendar.DAY_OF_YEAR);
		int lastTimeYear = cal.get(Calendar.YEAR);
		// DAY_OF_YEAR is compared together with the year. A missing or unparseable time leaves the
		// timestamp at 0.
		mHasUncertainData = (lastTimeDay != nowDay || lastTimeYear != nowYear)
				&& nowTimeStamp - lastUpdateTimeStamp > 900000L;
	}

	public void setHasUncertainData(boolean hasUncertainData) {
		mHasUncertainData = hasUncertainData;
	}
}
