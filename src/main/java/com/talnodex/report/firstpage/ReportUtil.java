/*
 * Works out which report tables the first page must sync, from the types of the subscribed cards.
 * One pass over FirstPageHelper.getItems() sets three flags: location, visit and customer.
 * Location cards bring in the location tables, each decided by a LocationNeedSyncStrategy. Visit
 * and customer cards bring in their tables only if those tables have never been synced. Tables are
 * added location first, then visit, then customer, and the list is empty when no card of these
 * groups is subscribed.
 */
package com.talnodex.report.firstpage;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Which report tables the subscribed first page cards need synced.
 */
public class ReportUtil {

    public enum ReportSyncType {
        /** The sync after login: tables never synced, and location tables older than a minute. */
        INIT_SYNC
    }

    private static final String[] LOCATION_TABLES = {"ixnofen_report_location_tb", "ixnofen_today_point_tb",
            "ixnofen_graypoint_sort_tb", "v30_md_organization"};
    private static final String[] VISIT_TABLES = {"v40_visit_average", "ixnofen_month_visit_tb"};
    private static final String[] CUSTOMER_TABLES = {"v40_customer_report"};

    public static List<String> getNeedSyncTables(Context context, ReportSyncType syncType) {
        boolean location = false;
        boolean visit = false;
        boolean customer = false;
        // Other types, such as plugin, work analysis or the rank cards, set no flag. Several cards
        // of one group set the same flag, so their tables are still checked only once.
        for (ReportItem item : FirstPageHelper.getItems()) {
            String type = item.getType();
            if (ReportItem.TYPE_LOCATION.equals(type)) {
                location = true;
            } else if (ReportItem.TYPE_CUSTOMER_VISIT.equals(type)) {
                visit = true;
            } else if (ReportItem.TYPE_NEW_CUSTOMER.equals(type) || ReportItem.TYPE_TOTAL_CUSTOMER.equals(type)) {
                customer = true;
            }
        }
        List<String> tables = new ArrayList<String>();
        if (location) {
            // Each location table is judged on its own by LocationNeedSyncStrategy, so any subset
            // of the four may be returned.
            for (String table : LOCATION_TABLES) {
                if (new LocationNeedSyncStrategy(context, table).needSync()) {
                    tables.add(table);
                }
            }
        }
        if (visit) {
            addNeverSynced(context, VISIT_TABLES, tables);
        }
        if (customer) {
            addNeverSynced(context, CUSTOMER_TABLES, tables);
        }
        // Example: with a location card and a total-customer card subscribed, the list holds the
        // location tables whose strategy asks for a sync, then v40_customer_report if it has never
        // synced.
        return tables;
    }

    private static void addNeverSynced(Context context, String[] names, List<String> tables) {
        for (String table : names) {
            // The anonymous strategy asks for a sync only when lastUpdateTimeStamp is 0, so a
            // table synced before is left alone whatever its age.
            NeedSyncStrategy strategy = new NeedSyncStrategy(context, table) {
                @Override
                public boolean needSync() {
                    return lastUpdateTimeStamp == 0;
                }
            };
            // The contains check keeps a name from being added twice if it is already in the list.
            if (strategy.needSync() && !tables.contains(table)) {
                tables.add(table);
            }
        }
    }
}
