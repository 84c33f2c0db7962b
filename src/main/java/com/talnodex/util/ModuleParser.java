/*
 * Holds one parsed XML module configuration in a static dom4j document and answers lookups against
 * it. load chooses a source from the persisted login mode, and every load method ends in
 * loadFromStream, which replaces the shared document only when parsing succeeds. The queries
 * assume a layered shape: root children are module groups keyed by id, modules sit below a group
 * (searched at any depth), and modules hold item or submodule elements. Until a load succeeds,
 * lookups find nothing and the list methods return empty lists, null, or only their built-in
 * entries.
 */
package com.talnodex.util;

import android.content.Context;
import android.util.Log;

import com.talnodex.application.SOSApplication;
import com.talnodex.config.Config;
import com.talnodex.config.sharedconfig.PersistentSharedConfig;
import com.talnodex.dao.Module;
import com.talnodex.dao.Modules;
import com.talnodex.dao.Submodule;
import com.talnodex.util.json.JSONException;
import com.talnodex.util.json.JSONObject;
import com.lidroid.xutils.util.IOUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ModuleParser {
	/**
	 * Shared parsed document read by every query; it stays null until loadFromStream parses
	 * successfully, and each later successful load replaces it for all callers.
	 */
	private static Document sDoc;
	private final static String TAG = "ModuleParser";
	/**
	 * Tag name of submodule child elements; getModule, getModuleAAH, getModuleByModulesId and
	 * getSubModule check for it.
	 */
	private final static String subModuleKey = "submodule";

	/**
	 * A null context falls back to the application context. Login mode 1 reads the module config
	 * from assets, and modes 2 and 3 read it from app-private storage; in both cases a failed load
	 * falls back to the empty.xml asset. Any other mode loads nothing and leaves the previous
	 * document in place.
	 */
	public static void load(Context context) {
		if (context == null) {
			context = SOSApplication.getAppContext();
		}

		int loadMode = PersistentSharedConfig.LoginConfig.getLoginMode();
		if (loadMode == 1) {
			if (!loadFromAsset(context, Config.FILE_MODULE_CONFIG)) {
				loadFromAsset(context, "empty.xml");
			}
		} else if (loadMode == 2 || loadMode == 3) {
			if (!loadFromPrivate(context, Config.FILE_MODULE_CONFIG)) {
				loadFromAsset(context, "empty.xml");
			}
		}
	}

	/**
	 * Opens a path on the file system and parses it; returns false when the file is missing or its
	 * content fails to parse.
	 */
	public static boolean loadFromFile(String file) {
		FileInputStream in;

		try {
			Log.i(TAG, "load modules from file: " + file);
			in = new FileInputStream(file);
			return loadFromStream(in);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Reads through openFileInput, so the name is resolved inside the app's private files
	 * directory and must be a bare file name rather than a path.
	 */
	public static boolean loadFromPrivate(Context context, String file) {
		FileInputStream in;

		try {
			Log.i(TAG, "load modules from private: " + file);
			in = context.openFileInput(file);
			return loadFromStream(in);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Reads a file bundled in the APK assets; any IOException, including a missing asset, yields
	 * false.
	 */
	public static boolean loadFromAsset(Context context, String file) {
		InputStream is;

		try {
			Log.i(TAG, "load modules from asset: " + file);
			is = context.getAssets().open(file);
			return loadFromStream(is);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		return false;
	}

	/**
	 * Decodes the stream as UTF-8, appends the lines and parses the text as XML into sDoc.
	 * readLine drops line terminators, so lines are joined with no separator; markup still parses,
	 * but text that spanned lines loses its break. Returns true only after a successful parse; on
	 * I/O or XML errors the previous document is kept. Closing the reader in finally also closes
	 * the underlying stream.
	 */
	public static boolean loadFromStream(InputStream in) {
		BufferedReader bin = null;
		StringBuilder mystring = new StringBuilder();
		try {
			bin = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String myreadline;
			while (bin.ready()) {
				myreadline = bin.readLine();
				mystring.append(myreadline);
			}

			sDoc = DocumentHelper.parseText(mystring.toString());
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(bin);
		}

		return false;
	}

	/**
	 * Scans only the root's direct children and returns the first whose id attribute equals id;
	 * null when no document is loaded or nothing matches.
	 */
	private static Element getModulesById(String id) {
		if (null != sDoc) {
			Element root = sDoc.getRootElement();

			Iterator<Element> rootIter = root.elementIterator();
			while (rootIter.hasNext()) {
				Element modules = rootIter.next();
				String mid = modules.attributeValue("id");
				if (mid.equals(id)) {
					return modules;
				}
			}

			return null;
		}

		return null;
	}

	/**
	 * Depth-first search: each child is matched on its own id first, then its subtree is searched
	 * before the next sibling, so the first match in document order wins at any depth. Calling
	 * id.equals(mid) lets children without an id attribute be skipped. Example: for group > A(id
	 * 1) > B(id 5), searching 5 checks A, recurses into A and returns B.
	 */
	private static Element getModuleById(Element modules, String id) {
		Iterator<Element> iter = modules.elementIterator();
		while (iter.hasNext()) {
			Element item = iter.next();
			String mid = item.attributeValue("id");
			if (id.equals(mid)) {
				return item;
			}

			// A non-null result from the subtree ends the sibling scan immediately; the recursive
			// search is run once to test and again to fetch the element.
			if (item != null && getModuleById(item, id) != null) {
				item = getModuleById(item, id);
				return item;
			}

		}

		return null;
	}

	/**
	 * True when the group exists and holds a module with this id at any depth below it.
	 */
	public static boolean hasModule(String modulesid, String id) {
		return getModuleById(modulesid, id) != null ? true : false;
	}

	/**
	 * Two-step lookup: find the group, then search it recursively; null if either step misses.
	 */
	public static Element getModuleById(String modulesid, String id) {
		Element modules = getModulesById(modulesid);
		if (modules != null) {
			return getModuleById(modules, id);
		}

		return null;
	}

	/**
	 * Unlike getModuleById, this checks only the direct children of module and does not recurse.
	 */
	private static Element getItemById(Element module, String id) {
		Iterator<Element> iter = module.elementIterator();
		while (iter.hasNext()) {
			Element itemElement = iter.next();
			String itemid = itemElement.attributeValue("id");
			if (itemid.equals(id)) {
				return itemElement;
			}
		}

		return null;
	}

	/**
	 * Here mid names a group, so the item is looked up among the group's own direct children.
	 */
	private static Element getItemById(String mid, String id) {
		Element module = getModulesById(mid);
		if (module == null)
			return null;

		return getItemById(module, id);
	}

	/**
	 * Finds the module anywhere within the group, then looks for the item among that module's
	 * direct children only.
	 */
	private static Element getItemById(String modulesid, String moduleid,
			String id) {
		Element modules = getModulesById(modulesid);
		if (modules == null)
			return null;
		Element module = getModuleById(modules, moduleid);

		return getItemById(module, id);
	}

	/**
	 * Flattens the whole tree into id/text maps in document order, each parent before its
	 * children, by a depth-first walk from the root.
	 */
	public static ArrayList<HashMap<String, String>> getAllModule() {
		ArrayList<HashMap<String, String>> arr = new ArrayList<HashMap<String, String>>();

		if (null != sDoc) {
			Element root = sDoc.getRootElement();
			getElement(arr, root);
		}

		return arr;
	}

	/**
	 * Only elements with a non-empty id are added, but the walk still descends into id-less
	 * elements so their descendants are collected. Example: root > group(id g) > wrapper(no id) >
	 * module(id m) yields maps for g and m.
	 */
	private static void getElement(ArrayList<HashMap<String, String>> list,
			Element ele) {
		Iterator<Element> eleIter = ele.elementIterator();
		while (eleIter.hasNext()) {
			Element item = eleIter.next();
			HashMap<String, String> map = new HashMap<String, String>();
			if (item.attributeValue("id") != null
					&& !item.attributeValue("id").equals("")) {
				map.put("id", item.attributeValue("id"));
				map.put("text", item.attributeValue("text"));
				list.add(map);
			}
			getElement(list, item);
		}
	}

	/**
	 * Returns group ids in document order; a group without an id attribute contributes null. The
	 * list is empty when no document is loaded.
	 */
	public static ArrayList<String> getAllModulesIds() {
		ArrayList<String> arr = new ArrayList<String>();

		if (null != sDoc) {
			Element root = sDoc.getRootElement();

			Iterator<Element> rootIter = root.elementIterator();
			while (rootIter.hasNext()) {
				Element modulesElement = rootIter.next();
				String mid = modulesElement.attributeValue("id");
				arr.add(mid);
			}

			return arr;
		}

		return arr;
	}

	/**
	 * mid is a group id; returns that group element's attribute, or null when the group or the
	 * attribute is absent.
	 */
	public static String getModuleAttr(String mid, String key) {
		Element module = getModulesById(mid);
		if (module != null)
			return module.attributeValue(key);

		return null;
	}

	/**
	 * Attribute of a direct child of group mid; null when either lookup misses.
	 */
	public static String getItemAttr(String mid, String id, String key) {
		Element item = getItemById(mid, id);
		if (item != null)
			return item.attributeValue(key);

		return null;
	}

	/**
	 * Treats the attribute value as a JSON object string and returns one field from it. When
	 * parsing or getString throws JSONException, the error is logged and the empty string is
	 * returned instead of null.
	 */
	public static String getItemJsonvalue(String mid, String id, String key,
			String jsonkey) {
		String strjson = getItemAttr(mid, id, key);

		String rs = "";
		try {
			JSONObject j = new JSONObject(strjson);
			rs = j.getString(jsonkey);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return rs;
	}

	/**
	 * One map per root group with id, type, text and icon, then the built-in entry from
	 * addDefineModules is appended, so the list has at least one element even with no document
	 * loaded.
	 */
	public static ArrayList<HashMap<String, String>> getModules() {
		ArrayList<HashMap<String, String>> arr = new ArrayList<HashMap<String, String>>();

		if (null != sDoc) {
			Element root = sDoc.getRootElement();

			Iterator<Element> rootIter = root.elementIterator();
			while (rootIter.hasNext()) {
				Element modules = rootIter.next();
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("id", modules.attributeValue("id"));
				map.put("type", modules.attributeValue("type"));
				map.put("text", modules.attributeValue("text"));
				map.put("icon", modules.attributeValue("icon"));
				arr.add(map);
			}
		}

		arr.add(addDefineModules());
		return arr;
	}

	// 增加自定义模块
	public static HashMap<String, String> addDefineModules() {
		// A new map is built on each call, so callers may change it freely; its id 201 and type
		// sys_module match genWorkModules.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("id", "201");
		map.put("type", "sys_module");
		map.put("text", "工作总结");
		map.put("icon", "");
		return map;
	}

	/**
	 * Builds Modules objects from the root groups with icon fixed to 1, then appends the built-in
	 * entries 201 and 202, so those two always end the list in that order.
	 */
	public static ArrayList<Modules> getMainModules() {
		ArrayList<Modules> arr = new ArrayList<Modules>();

		if (null != sDoc) {
			Element root = sDoc.getRootElement();
			Iterator<Element> rootIter = root.elementIterator();
			while (rootIter.hasNext()) {
				Element element = rootIter.next();
				Modules modules = new Modules();
				modules.setId(element.attributeValue("id"));
				modules.setText(element.attributeValue("text"));
				modules.setType(element.attributeValue("type"));
				modules.setIcon(1);
				arr.add(modules);
			}

		}
		arr.add(genWorkModules());

		arr.add(genDefineMainModules());

		return arr;
	}

	public static Modules genWorkModules() {
		// Same id, text and type as the map from addDefineModules, as a Modules object.
		Modules modules = new Modules();
		modules.setId("201");
		modules.setText("工作总结");
		modules.setType("sys_module");
		modules.setIcon(1);
		return modules;
	}

	public static Modules genDefineMainModules() {
		// Built-in entry with id 202, appended last by getMainModules.
		Modules modules = new Modules();
		modules.setId("202");
		modules.setText("更多");
		modules.setType("sys_module");
		modules.setIcon(1);
		return modules;
	}

	/**
	 * Maps a group's direct children; hassubmod is "1" when the child has at least one submodule
	 * element and "0" otherwise. Returns null rather than an empty list when the group is missing.
	 */
	public static ArrayList<HashMap<String, String>> getModule(String modulesid) {
		Element ele = getModulesById(modulesid);

		if (ele == null)
			return null;

		ArrayList<HashMap<String, String>> arr = new ArrayList<HashMap<String, String>>();

		Iterator<Element> iter = ele.elementIterator();
		while (iter.hasNext()) {
			Element item = iter.next();
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("id", item.attributeValue("id"));
			map.put("type", item.attributeValue("type"));
			map.put("text", item.attributeValue("text"));
			map.put("title", item.attributeValue("title"));

			Element submod = item.element(subModuleKey);
			String hassubmod = "0";
			if (submod != null)
				hassubmod = "1";

			map.put("hassubmod", hassubmod);
			arr.add(map);
		}

		return arr;
	}

	/**
	 * 获取各模块的所有subModule
	 */
	public static ArrayList<HashMap<String, String>> getModuleAAH(
			String modulesid) {
		Element ele = getModulesById(modulesid);

		if (ele == null)
			return null;

		ArrayList<HashMap<String, String>> arr = new ArrayList<HashMap<String, String>>();

		if (null != ele) {
			Iterator<Element> iter = ele.elementIterator();
			while (iter.hasNext()) {
				Element item = iter.next();
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("id", item.attributeValue("id"));
				map.put("type", item.attributeValue("type"));
				map.put("text", item.attributeValue("text"));
				map.put("title", item.attributeValue("title"));

				// Each submodule is sorted by planType: "1" stores its id under addId, while any
				// other value or no planType stores it under workId. Later submodules of the same
				// kind overwrite earlier ones; for example s1(planType 1), s2, s3 give addId s1
				// and workId s3.
				List<Element> submods = item
						.elements(ModuleParser.subModuleKey);
				String hassubmod = "0";
				if (submods != null && submods.size() > 0) {
					hassubmod = "1";
					for (int i = 0; i < submods.size(); i++) {
						String planType = submods.get(i).attributeValue(
								"planType");
						if (planType != null && "1".equals(planType)) {
							// 加
							map.put("addId", submods.get(i)
									.attributeValue("id"));
						} else {
							// 总结
							map.put("workId", submods.get(i)
									.attributeValue("id"));
						}
					}
				}

				map.put("hassubmod", hassubmod);
				arr.add(map);
			}
		}

		return arr;
	}

	/**
	 * 根据模块id获取mudule response
	 */
	public static ArrayList<Module> getModuleByModulesId(String modulesid) {
		// Builds Module objects for a group's direct children; returns null when the group is
		// missing.
		Element ele = getModulesById(modulesid);

		if (ele == null)
			return null;

		ArrayList<Module> arr = new ArrayList<Module>();
		if (null != ele) {
			Iterator<Element> iter = ele.elementIterator();
			while (iter.hasNext()) {
				Module m = new Module();
				Element item = iter.next();
				m.setId(item.attributeValue("id"));
				m.setType(item.attributeValue("type"));
				m.setText(item.attributeValue("text"));
				m.setTitle(item.attributeValue("title"));

				Element submod = item.element(ModuleParser.subModuleKey);
				// 如果含有子模块
				if (submod != null) {
					// Once one submodule child exists, every child element of the module becomes a
					// Submodule, whatever its tag, each carrying the module's id as parentId.
					// setSubModuleList is not called for modules without a submodule child.
					ArrayList<Submodule> subArr = new ArrayList<Submodule>();
					Iterator<Element> subIter = item.elementIterator();
					while (subIter.hasNext()) {
						Submodule subm = new Submodule();
						Element subModule = subIter.next();
						subm.setId(subModule.attributeValue("id"));
						subm.setType(subModule.attributeValue("type"));
						subm.setText(subModule.attributeValue("text"));
						subm.setTitle(subModule.attributeValue("title"));
						subm.setParentId(item.attributeValue("id"));
						subArr.add(subm);
					}
					m.setSubModuleList(subArr);
				}

				arr.add(m);
			}
		}
		return arr;
	}

	public static ArrayList<HashMap<String, String>> getSubModule(
			String modulesid, String moduleid) {

		ArrayList<HashMap<String, String>> arr = new ArrayList<HashMap<String, String>>();

		// The module may sit at any depth in the group. Without a submodule child an empty list is
		// returned; otherwise every direct child, of any tag, is mapped.
		Element module = getModuleById(modulesid, moduleid);
		Element submod = module.element(subModuleKey);

		if (submod == null)
			return arr;

		Iterator<Element> iter = module.elementIterator();
		while (iter.hasNext()) {
			Element item = iter.next();
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("id", item.attributeValue("id"));
			map.put("type", item.attributeValue("type"));
			map.put("text", item.attributeValue("text"));
			map.put("title", item.attributeValue("title"));
			arr.add(map);
		}

		return arr;
	}

	/**
	 * Maps the module's direct children using item attributes id, type, value, sumid and showsum;
	 * the list is empty when the module is not found.
	 */
	public static ArrayList<HashMap<String, String>> getItemList(
			String modulesid, String moduleid) {
		Element ele = getModuleById(modulesid, moduleid);

		ArrayList<HashMap<String, String>> arr = new ArrayList<HashMap<String, String>>();
		if (ele != null) {

			Iterator<Element> iter = ele.elementIterator();
			while (iter.hasNext()) {
				Element item = iter.next();
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("id", item.attributeValue("id"));
				map.put("type", item.attributeValue("type"));
				map.put("value", item.attributeValue("value"));
				map.put("sumid", item.attributeValue("sumid"));
				map.put("showsum", item.attributeValue("showsum"));
				arr.add(map);
			}

		}

		return arr;
	}

	/**
	 * Returns the same Element objects held by sDoc, so changes made through them affect the
	 * shared document.
	 */
	public static ArrayList<Element> getItemElemList(String modulesid,
			String moduleid) {
		Element ele = getModuleById(modulesid, moduleid);

		ArrayList<Element> arr = new ArrayList<Element>();

		Iterator<Element> iter = ele.elementIterator();
		while (iter.hasNext()) {
			Element item = iter.next();
			arr.add(item);
		}

		return arr;
	}

	/**
	 * parentid is the module searched for within the group, and moduleid must be one of its direct
	 * children. Only the first child with that id is used: its own children are mapped and the
	 * loop breaks. Example: group > P > [C1, C2 > [i1, i2]] with parentid P and moduleid C2 gives
	 * maps for i1 and i2.
	 */
	public static ArrayList<HashMap<String, String>> getItemList(
			String modulesid, String parentid, String moduleid) {
		Element ele = getModuleById(modulesid, parentid);

		ArrayList<HashMap<String, String>> arr = new ArrayList<HashMap<String, String>>();

		Iterator<Element> iter = ele.elementIterator();
		while (iter.hasNext()) {
			Element item = iter.next();
			if (!item.attributeValue("id").equals(moduleid))
				continue;

			Iterator<Element> itemIter = item.elementIterator();
			while (itemIter.hasNext()) {
				// item is reused to hold each grandchild; the break after this loop ends the outer
				// scan.
				item = itemIter.next();
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("id", item.attributeValue("id"));
				map.put("type", item.attributeValue("type"));
				map.put("value", item.attributeValue("value"));
				map.put("sumid", item.attributeValue("sumid"));
				map.put("showsum", item.attributeValue("showsum"));
				arr.add(map);
			}

			break;
		}

		return arr;
	}

	/**
	 * Same selection as the three-argument getItemList, but returns the matching child's own
	 * element children instead of maps.
	 */
	public static ArrayList<Element> getItemElemList(String modulesid,
			String parentid, String moduleid) {
		Element ele = getModuleById(modulesid, parentid);

		ArrayList<Element> arr = new ArrayList<Element>();

		Iterator<Element> iter = ele.elementIterator();
		while (iter.hasNext()) {
			Element item = iter.next();
			if (!item.attributeValue("id").equals(moduleid))
				continue;

			Iterator<Element> itemIter = item.elementIterator();
			while (itemIter.hasNext()) {
				item = itemIter.next();
				arr.add(item);
			}

			break;
		}

		return arr;
	}
}
