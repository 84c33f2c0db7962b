package com.talnodex.userdefined.warings;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

/**
 * Loads the organization tree for the receiver list on a worker thread; see OrganizationDataThread.
 */
public class DepartmentLoader extends OrganizationDataThread {

	public DepartmentLoader(Handler handler, Context context, String code, int jumpType, Double greyRate,
			int greyTime, ArrayList<String> codes) {
		super(handler, context, code, jumpType, greyRate, greyTime, codes);
	}
}
