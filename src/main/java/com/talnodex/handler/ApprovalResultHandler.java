package com.talnodex.handler;

import android.content.Context;

import com.talnodex.log.Logger;
import com.talnodex.messages.EventBusObject;
import com.talnodex.util.json.JsonObject2;

import de.greenrobot.event.EventBus;

/**
 * Runs after an approval sync answer has been saved: when it carried applies or their process
 * steps, the apply and approve lists are told to reload (event 1001).
 */
public class ApprovalResultHandler {

	public ApprovalResultHandler(Context context) {
	}

	public void handle(JsonObject2 result) {
		if (result == null || !(result.has("examine") || result.has("examineFlow"))) {
			return;
		}
		Logger.info("Approve", "审批增量数据已保存, 刷新列表");
		EventBusObject event = new EventBusObject();
		event.setType(1001);
		EventBus.getDefault().post(event);
	}
}
