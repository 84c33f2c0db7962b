/*
 * Picks the OfflineDataManager subclass for a table name and builds it with that name. Every call
 * makes a new instance and stores it in one static field, which the next call overwrites. Both
 * warning tables share WaringUploadManager, which receives the actual table name. Any other name
 * throws a RuntimeException instead of returning null.
 */
package com.talnodex.userdefined.offline;

import android.content.Context;

import com.talnodex.userdefined.offline.impl.AttendanceDataManger;
import com.talnodex.userdefined.offline.impl.OfflineXmlDataManager;
import com.talnodex.userdefined.offline.impl.PhotoDataManager;
import com.talnodex.userdefined.offline.impl.VisitDataManager;
import com.talnodex.userdefined.offline.impl.WaringUploadManager;
import com.talnodex.userdefined.offline.impl.WorkDailyDataManager;
import com.ixnofen.logapi.tools.log.LogApi;

public class OfflineDataManagerFactory{
	private static final String TAG = "UpHelperFactory";
	private static OfflineDataManager offlineDataManager;
	
	public static OfflineDataManager create(Context ctx , final String type){
		LogApi.getInstance("talnodex/log/").debug(TAG, "create_OfflineDataManager_type:" +type);
		if("ixnofen_photoMessage_tb".equals(type)){
			offlineDataManager = new PhotoDataManager(ctx,type);	
		}
		else if("ixnofen_workdaily_tb".equals(type)){
			offlineDataManager = new WorkDailyDataManager(ctx, type);	
		}
		else if("ixnofen_attendance_tb".equals(type)){
			offlineDataManager= new AttendanceDataManger(ctx,type);
		}
		else if("ixnofen_visit_tb".equals(type)){
			offlineDataManager= new VisitDataManager(ctx,type);
		}
		else if("v30_md_xml_records".equals(type)){
			offlineDataManager= new OfflineXmlDataManager(ctx,type);
		}
		else if(  "ixnofen_issue_waring_reply_offline_tb".equals(type) ||  "ixnofen_issue_waring_tb".equals(type)){
			offlineDataManager= new WaringUploadManager(ctx,type);
		}
		else
			throw new RuntimeException("UpHelperFactory:"+type+"；请设置与"+type+"对应的实例");
		return offlineDataManager;
		
	}

}
