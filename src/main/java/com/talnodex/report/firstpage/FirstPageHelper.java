package com.talnodex.report.firstpage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.talnodex.application.SOSApplication;
import com.talnodex.customer.dao.DictInfo;
import com.talnodex.customer.dict.CustomerDictLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The report cards that the user subscribed to on the first page, in their order, and a second
 * list kept beside them. Both are stored as JSON in the app preferences.
 */
public class FirstPageHelper {

    private static final String PREFS = "first_page_report";
    private static final String KEY_ITEMS = "items";
    private static final String KEY_SECONDARY = "secondary_items";
    /** The report types that have no sub type, in the order they are offered. */
    private static final String[] PLAIN_TYPES = {ReportItem.TYPE_LOCATION, ReportItem.TYPE_CUSTOMER_VISIT,
            ReportItem.TYPE_WORK_ANALYSIS, ReportItem.TYPE_WORK_TRAJECTORY, ReportItem.TYPE_CUSTOMER_VISITED_ANALYSIS,
            ReportItem.TYPE_VISIT_RANK, ReportItem.TYPE_NEW_CUSTOMER_RANK};
    /** Types subscribed once per chosen dictionary node. */
    private static final String[] DICT_TYPES = {ReportItem.TYPE_NEW_CUSTOMER, ReportItem.TYPE_TOTAL_CUSTOMER};
    private static final Gson GSON = new Gson();

    private static FirstPageHelper instance;
    private static List<ReportItem> cache;

    private Context context;
    private List<DictInfo> customerDicts = new ArrayList<DictInfo>();
    private List<DictInfo> newCustomerDicts = new ArrayList<DictInfo>();

    private FirstPageHelper(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized FirstPageHelper getInstance(Context context) {
        if (instance == null) {
            instance = new FirstPageHelper(context);
        }
        return instance;
    }

    public static FirstPageHelper create(Context context) {
        return getInstance(context);
    }

    private static SharedPreferences prefs() {
        return SOSApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static List<ReportItem> read(String key) {
        String json = prefs().getString(key, null);
        List<ReportItem> list = null;
        if (json != null) {
            try {
                list = GSON.fromJson(json, new TypeToken<ArrayList<ReportItem>>() {
                }.getType());
            } catch (JsonParseException e) {
                list = null;
            }
        }
        return list == null ? new ArrayList<ReportItem>() : list;
    }

    /** A copy of the subscribed items in their order; changes are kept by saveItems. */
    public static synchronized List<ReportItem> getItems() {
        if (cache == null) {
            cache = read(KEY_ITEMS);
        }
        return new ArrayList<ReportItem>(cache);
    }

    public static List<ReportItem> getReportItems() {
        return getItems();
    }

    /**
     * Stores the subscribed items. With renumber each item's order becomes its position; with
     * append the items go after the stored ones instead of replacing them.
     */
    public static synchronized void saveItems(List<ReportItem> items, boolean renumber, boolean append) {
        List<ReportItem> list = append ? getItems() : new ArrayList<ReportItem>();
        if (items != null) {
            list.addAll(items);
        }
        if (renumber) {
            for (int i = 0; i < list.size(); i++) {
                list.get(i).setOrder(i);
            }
        }
        prefs().edit().putString(KEY_ITEMS, GSON.toJson(list)).apply();
        cache = list;
    }

    public static void saveReportItems(List<ReportItem> items, boolean renumber, boolean append) {
        saveItems(items, renumber, append);
    }

    public static synchronized List<ReportItem> getSecondaryItems() {
        return read(KEY_SECONDARY);
    }

    public static synchronized void saveSecondaryItems(List<ReportItem> items) {
        prefs().edit().putString(KEY_SECONDARY, GSON.toJson(items == null ? new ArrayList<ReportItem>() : items)).apply();
    }

    /** Drops the items kept in memory, so the next read loads them again. */
    public static synchronized void refresh() {
        cache = null;
    }

    /** Removes both lists. */
    public static synchronized void clearAll() {
        prefs().edit().clear().apply();
        cache = null;
    }

    /** Adds a card unless one of the same type and sub type is subscribed. */
    public void addItem(String type, String subType, String subTypeText) {
        List<ReportItem> items = getItems();
        for (ReportItem item : items) {
            if (same(item, type, subType)) {
                return;
            }
        }
        items.add(new ReportItem(type, subType, subTypeText, items.size()));
        saveItems(items, true, false);
    }

    public void subscribe(String type, String subType) {
        String text = null;
        if (subType != null) {
            for (DictInfo dict : ReportItem.TYPE_NEW_CUSTOMER.equals(type) ? newCustomerDicts : customerDicts) {
                if (subType.equals(dict.getCode())) {
                    text = dict.getText();
                }
            }
        }
        addItem(type, subType, text);
    }

    public void subscribePlugin(String type, String pluginId, String name) {
        addItem(type, pluginId, name);
    }

    public void removeItem(ReportItem reportItem) {
        if (reportItem == null) {
            return;
        }
        List<ReportItem> items = getItems();
        for (int i = 0; i < items.size(); i++) {
            if (same(items.get(i), reportItem.getType(), reportItem.getSubType())) {
                items.remove(i);
                break;
            }
        }
        saveItems(items, true, false);
    }

    public void unsubscribe(ReportItem reportItem) {
        removeItem(reportItem);
    }

    public void removeItemAt(int position) {
        List<ReportItem> items = getItems();
        if (position >= 0 && position < items.size()) {
            items.remove(position);
            saveItems(items, true, false);
        }
    }

    public void swapItems(int first, int second) {
        List<ReportItem> items = getItems();
        if (first >= 0 && second >= 0 && first < items.size() && second < items.size()) {
            Collections.swap(items, first, second);
            saveItems(items, true, false);
        }
    }

    /** The subscribed items keyed by sub type (the plugin id or node code), else by type. */
    public HashMap<String, ReportItem> getReportItemMap() {
        HashMap<String, ReportItem> map = new HashMap<String, ReportItem>();
        for (ReportItem item : getItems()) {
            map.put(item.getSubType() != null ? item.getSubType() : item.getType(), item);
        }
        return map;
    }

    public HashMap<String, ReportItem> getSubscribedMap() {
        return getReportItemMap();
    }

    /**
     * The cards that can still be added: each plain type not yet subscribed, then the
     * dictionary types, which can be added once per node.
     */
    public ArrayList<ReportItem> getAvailableItems() {
        List<ReportItem> items = getItems();
        ArrayList<ReportItem> available = new ArrayList<ReportItem>();
        for (String type : PLAIN_TYPES) {
            boolean subscribed = false;
            for (ReportItem item : items) {
                if (type.equals(item.getType())) {
                    subscribed = true;
                    break;
                }
            }
            if (!subscribed) {
                available.add(new ReportItem(type, null, null, available.size()));
            }
        }
        for (String type : DICT_TYPES) {
            available.add(new ReportItem(type, null, null, available.size()));
        }
        return available;
    }

    /**
     * Loads the level dictionaries of the customer cards: a new-customer card, too, is one level's
     * (the code its pie preselects as its level and its month's increase is counted by).
     */
    public void loadDicts() {
        CustomerDictLoader loader = new CustomerDictLoader(context);
        customerDicts = loader.loadCustomerLevels();
        newCustomerDicts = loader.loadCustomerLevels();
    }

    public List<DictInfo> getCustomerDicts() {
        return customerDicts;
    }

    public List<DictInfo> getNewCustomerDicts() {
        return newCustomerDicts;
    }

    private static boolean same(ReportItem item, String type, String subType) {
        if (type == null || !type.equals(item.getType())) {
            return false;
        }
        return subType == null ? item.getSubType() == null : subType.equals(item.getSubType());
    }
}
