package com.talnodex.handler;

import android.content.Context;
import android.os.Handler;

/**
 * Presenter of the work tab's module table: holds the application context and the tab's handler
 * that module results are sent to.
 */
public class HomeModuleHandler {

	private final Context context;
	private final Handler handler;

	public HomeModuleHandler(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}
}
