package com.talnodex.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.talnodex.application.SOSApplication;
import com.talnodex.plugin.PluginInfo;
import com.talnodex.plugin.PluginManager;
import com.talnodex.util.ModuleParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The quick operations the user picked, in his order. The candidates are the items of the loaded
 * module configuration and the installed plugins; the picked ones are kept as identity ids in
 * the preferences. Until the user saves once, the fixed item (group 29, item 47) is picked.
 */
public class QuickOperationDao {

	private static final String PREFS = "quick_operation";
	private static final String KEY_SELECTED = "selected";
	private static final String FIXED_ID = "29_47";

	private static QuickOperationDao instance;

	private final Context context;

	private QuickOperationDao(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized QuickOperationDao getInstance() {
		if (instance == null) {
			instance = new QuickOperationDao(SOSApplication.getInstance());
		}
		return instance;
	}

	/** The picked items in the saved order (selected true), or the other candidates. */
	public List<QuickOperationModel> getItems(boolean selected) {
		LinkedHashMap<String, QuickOperationModel> all = loadCandidates();
		List<QuickOperationModel> picked = new ArrayList<QuickOperationModel>();
		for (String id : readSelectedIds()) {
			QuickOperationModel model = all.remove(id);
			if (model != null) {
				picked.add(model);
			}
		}
		return selected ? picked : new ArrayList<QuickOperationModel>(all.values());
	}

	/** Keeps the given items, in this order, as the picked ones. */
	public void save(List<QuickOperationModel> items) {
		StringBuilder sb = new StringBuilder();
		for (QuickOperationModel model : items) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(model.getIdentityId());
		}
		prefs().edit().putString(KEY_SELECTED, sb.toString()).apply();
	}

	private String[] readSelectedIds() {
		String saved = prefs().getString(KEY_SELECTED, null);
		if (saved == null) {
			return new String[] { FIXED_ID };
		}
		return TextUtils.isEmpty(saved) ? new String[0] : saved.split(",");
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private LinkedHashMap<String, QuickOperationModel> loadCandidates() {
		LinkedHashMap<String, QuickOperationModel> all = new LinkedHashMap<String, QuickOperationModel>();
		if (ModuleParser.getAllModule().isEmpty()) {
			ModuleParser.load(context);
		}
		for (HashMap<String, String> group : ModuleParser.getModules()) {
			List<HashMap<String, String>> items = ModuleParser.getModule(group.get("id"));
			if (items == null) {
				continue;
			}
			for (HashMap<String, String> item : items) {
				QuickOperationModel model = new QuickOperationModel();
				model.setModulesId(group.get("id"));
				model.setModuleId(item.get("id"));
				model.setName(item.get("text"));
				model.setIdentityId(group.get("id") + "_" + item.get("id"));
				model.setUserTrackName(model.getIdentityId());
				all.put(model.getIdentityId(), model);
			}
		}
		for (PluginInfo plugin : PluginManager.getInstance().plugins) {
			QuickOperationModel model = new QuickOperationModel();
			model.setPlugin(true);
			model.setModulesId(String.valueOf(plugin.getAppid()));
			model.setName(plugin.getAppname());
			model.setPluginIconUrl(plugin.getIcon());
			model.setIdentityId("plugin_" + plugin.getAppid());
			all.put(model.getIdentityId(), model);
		}
		return all;
	}
}
