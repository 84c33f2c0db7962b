/*
 * Listens for upgrade broadcasts and passes only those whose action is ACTION_UPGRADE and whose
 * state extra equals ACTION_TO_INSTALL_UPDATE to the given UpgradeHandler's showUpdateTips. All
 * other intents are ignored.
 */
package com.talnodex.userdefined.upgrade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.talnodex.log.Logger;

public class UpgradeBrocastReceiver extends BroadcastReceiver {
	
	private String logTag = "UpgradeBrocastReceiver";
	private UpgradeHandler handler = null;
	
	public UpgradeBrocastReceiver(UpgradeHandler handler) {
		this.handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			String type = (String) intent.getCharSequenceExtra(UpgradeService.ACTION_UPGRADE_STATE_KEY);
			// isEmpty runs before equals, so a missing or empty state extra simply skips the
			// branch.
			if (	
					   action.equals(UpgradeService.ACTION_UPGRADE)
					&& !TextUtils.isEmpty(type)
					&& type.equals(UpgradeService.ACTION_TO_INSTALL_UPDATE)) {
				
				Logger.info(logTag, "UpgradeBrocastReceiver action=ACTION_TO_INSTALL_UPDATE");
				if (handler != null) {
					handler.showUpdateTips();
				}
				else {
					Logger.info(logTag, "mHandler is null");
				}
				
			}
		}
	}
	


}
