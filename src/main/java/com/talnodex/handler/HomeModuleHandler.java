package com.talnodex.handler;

import android.content.Context;
import android.os.Handler;

import com.talnodex.dao.Modules;
import com.talnodex.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Presenter of the work tab's module table: holds the application context and the tab's handler
 * that module results are sent to.
 */
public class HomeModuleHandler {

	/** The message whose obj is the list of the work tab's modules. */
	public static final int MSG_MODULES = 1;

	/**
	 * Module groups that are no tiles: the home screen's own tabs and what they open (visit plans
	 * 84, customers 32, more 202) and the form group that the order screens read (30). Visits 29
	 * is a tile: today's visits (ModuleClassManager). The promotion group (31) is a tile: its tabs
	 * hold the promotion lists (55, 56) that read its forms.
	 */
	private static final List<String> NOT_TILES = Arrays.asList("30", "32", "84", "202");

	private final Context context;
	private final Handler handler;

	public HomeModuleHandler(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	/** Reads the module groups that the sync stored and hands the tiles' ones to the handler. */
	public void loadModules() {
		ModuleUtils.init(context);
		ArrayList<Modules> modules = new ArrayList<Modules>();
		for (Modules group : ModuleUtils.getModules()) {
			if (!NOT_TILES.contains(group.getId())) {
				modules.add(group);
			}
		}
		handler.obtainMessage(MSG_MODULES, modules).sendToTarget();
	}
}
