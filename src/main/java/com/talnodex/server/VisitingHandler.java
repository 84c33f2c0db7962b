/*
 * Supplies the visit modules, which are module id "29", and keeps a text value for each module in
 * shared preferences under keys prefixed with KEY. clearSharepreFerence resets those values to a
 * placeholder and blanks the cached promotion fields for the current user.
 */
package com.talnodex.server;

import android.content.Context;

import com.talnodex.dao.Module;
import com.talnodex.dao.Submodule;
import com.talnodex.util.ModuleParser;
import com.talnodex.util.db.SharedPreferenceTools;

import java.util.ArrayList;
import java.util.List;

public class VisitingHandler extends BaseHandler {

	private SharedPreferenceTools mSharedPreference;

	public static final String KEY = "visit_module_";

	public VisitingHandler(Context context) {
		super(context);
		// Loads the module definitions so that getVisitModule can look them up.
		ModuleParser.load(context);
		mSharedPreference = SharedPreferenceTools.getInstance(context);
	}
	
	public ArrayList<Module> getVisitModule() {
		return ModuleParser.getModuleByModulesId("29");
	}
	public void setSharedpreference(String key, String values) {
		mSharedPreference.setCache(KEY + key, values);
	}

	public String getSharedpreference(String key) {
		return mSharedPreference.getCache(KEY + key);
	}

	/**
	 * Resets every module and submodule in the list to the "未填写" placeholder, then clears the
	 * promotion cache.
	 */
	public void clearSharepreFerence(List<Module> moduleCodelist) {

		for (Module module : moduleCodelist) {
			setSharedpreference(module.getId(), "未填写");

			if (module.getSubModuleList() != null && module.getSubModuleList().size() > 0) {
				for (Submodule submodule : module.getSubModuleList()) {
					setSharedpreference(submodule.getId(), "未填写");
				}
			}
		}
		
		clearPromtionDate();
		
	}
	/**
	 * These five keys are prefixed with the cached "id" value rather than with KEY, so they are
	 * written directly through SharedPreferenceTools.
	 */
	private void clearPromtionDate() {
		SharedPreferenceTools spt = SharedPreferenceTools.getInstance(mContext);
		
		String userId = spt.getCache("id");
		spt.setCache(userId + "_" + "v30_md_customer_name","");
		spt.setCache(userId + "_" + "v30_md_customer_code","");
		spt.setCache(userId + "_" + "v30_bd_promotion_code","");
		spt.setCache(userId + "_" + "v30_bd_promotion_starttime","");
		spt.setCache(userId + "_" + "v30_bd_promotion_endtime","");
	}
}
