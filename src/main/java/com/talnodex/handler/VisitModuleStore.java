/*
 * Stores per-module visit form values in shared preferences under keys prefixed with
 * visit_module_, and resets them to a fixed placeholder text. A reset also blanks five cached
 * customer and promotion entries whose keys start with the stored "id" preference.
 */
package com.talnodex.handler;

import android.content.Context;

import com.talnodex.dao.Module;
import com.talnodex.dao.Submodule;
import com.talnodex.util.ModuleUtils;
import com.talnodex.util.storage.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

public class VisitModuleStore extends BaseHandler {

	private PreferenceHelper prefs;
	
	public VisitModuleStore(Context context) {
		super(context);
		ModuleUtils.init(context);
		prefs = PreferenceHelper.getInstance(context);
	}
	
	public ArrayList<Module> getVisitModules(){
		return ModuleUtils.getModules("29");
	}
	
	public void setModuleValue(String key,String value){
		prefs.putString("visit_module_"+key, value);
	}
	
	public String getModuleValue(String key){
		return prefs.getString("visit_module_"+key);
	}
	
	/**
	 * Writes the placeholder for every module id and each submodule id. A null or empty list skips
	 * the loop, but the promotion cache is still cleared.
	 */
	public void resetModuleValues(List<Module> lstModules){
		if(lstModules != null && lstModules.size() > 0){
			for(Module module : lstModules){
				setModuleValue(module.getId(), "未填写");
				if(module.getSubModuleList() != null && module.getSubModuleList().size() > 0){
					for(Submodule subModule : module.getSubModuleList()){
						setModuleValue(subModule.getId(), "未填写");
					}
				}
			}
		}
		
		clearPromotionCache();
	}
	
	private void clearPromotionCache() {
		PreferenceHelper pref = PreferenceHelper.getInstance(mContext);
		pref.putString(pref.getString("id")+"_v30_md_customer_name", "");
		pref.putString(pref.getString("id")+"_v30_md_customer_code", "");
		pref.putString(pref.getString("id")+"_v30_bd_promotion_code", "");
		pref.putString(pref.getString("id")+"_v30_bd_promotion_starttime", "");
		pref.putString(pref.getString("id")+"_v30_bd_promotion_endtime", "");
	}

}
