package com.talnodex.dao;

import android.app.Activity;
import android.content.Intent;

import com.talnodex.activity.TempCustomerActivity;
import com.talnodex.config.ModuleClassManager;
import com.talnodex.config.ModulsId;
import com.talnodex.convertible.TsTabActivity;

/**
 * Opens the screen of a configured (non-plugin) quick operation, as the work tab opens a module:
 * the module's own screen when one is mapped to its group id, otherwise the configured tab screen.
 * The fixed item, 临时拜访, opens the temporary visit's customer list, as the visits tab's 临时拜访 does.
 */
public class QuickOperationLoadPZ {

	public static void onClickPZ(Activity activity, QuickOperationModel model) {
		Class<?> cls = ModulsId.TEMP_VISIT.equals(model.getModuleId()) ? TempCustomerActivity.class : ModuleClassManager.getActivityClass(model.getModulesId());
		Intent intent = new Intent(activity, cls != null ? cls : TsTabActivity.class);
		intent.putExtra("btntag", model.getModulesId());
		intent.putExtra("moduleId", model.getModuleId());
		activity.startActivity(intent);
	}
}
