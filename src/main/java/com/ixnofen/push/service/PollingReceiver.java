package com.ixnofen.push.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixnofen.push.api.PushServiceHelper;
import com.ixnofen.push.config.PushConfig;

/**
 * Fired by the polling alarm of PushService: brings the push connection back with the stored topics.
 */
public class PollingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (PushConfig.permission) {
			PushServiceHelper.connectStored(context);
		}
	}
}
