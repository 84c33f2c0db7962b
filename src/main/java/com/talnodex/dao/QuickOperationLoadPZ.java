package com.talnodex.dao;

import android.app.Activity;
import android.content.Intent;

import com.talnodex.config.ModuleClassManager;
import com.talnodex.convertible.TsTabActivity;

/**
 * Opens the screen of a configured (non-plugin) quick operation, as the work tab opens a module:
 * the module's own screen when one is mapped to its group id, otherwise the configured tab screen.
 */
public class QuickOperationLoadPZ {

	public static void onClickPZ(Activity activity, QuickOperationModel model) {
		Class<?> cls = ModuleClassManager.getActivityClass(model.getModulesId());
		Intent intent = new Intent(activity, cls != null ? cls : TsTabActivity.class);
		intent.putExtra("btntag", model.getModulesId());
		intent.putExtra("moduleId", model.getModuleId());
		activity.startActivity(intent);
	}
}
