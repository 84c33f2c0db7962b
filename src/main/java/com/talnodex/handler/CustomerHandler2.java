/*
 * Reads active customers from the local v30_md_customer table, turns each row into a Farmers
 * object and hands the list to the caller's Handler as a Message whose what code tells which path
 * produced it. syncCustomers first asks DataSyncManager to sync the customer and workplan-history
 * tables when the network is up, and posts the local list once the sync reports success or
 * failure. loadCustomersAsync does the same read on a new thread, and searchCustomers filters by
 * name or name_py. buildCustomer adds dictionary lookups and a visit-history count to each row, so
 * one row can cost up to three extra queries.
 */
package com.talnodex.handler;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.talnodex.util.DeviceTools;
import com.talnodex.dao.Farmers;
import com.talnodex.log.Logger;
import com.talnodex.sync.DataSyncManager;
import com.talnodex.sync.SyncListener;
import com.talnodex.util.storage.DbHelper;

import java.util.ArrayList;
import java.util.List;

public class CustomerHandler2 {

    private Context context = null;
    private DbHelper dbHelper = null;
    /**
     * Receives every result Message this class produces; context is used for the network check,
     * the sync manager and the DbHelper instance.
     */
    private Handler handler = null;

    public CustomerHandler2(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.dbHelper = DbHelper.getInstance(this.context);
    }

    /**
     * Online, the listener posts a fresh local read under 1048593 after a successful sync or
     * 1048595 after a failed one. Offline, the read runs at once and is posted under 1048596. The
     * receiver gets local data either way and can tell from what whether a sync ran first.
     */
    public void syncCustomers() {
        if (DeviceTools.isNetworkAvailable(this.context)) {
            DataSyncManager dataSyncManager = new DataSyncManager(this.context);
            dataSyncManager.syncInitial(new String[]{"v30_md_customer", "ixnofen_workplan_history"}, new SyncListener() {
                @Override
                public void onSyncSuccess() {
                    Message msg = CustomerHandler2.this.handler.obtainMessage();
                    msg.what = 1048593;
                    msg.obj = CustomerHandler2.this.loadCustomers();
                    CustomerHandler2.this.handler.sendMessage(msg);
                }

                @Override
                public void onSyncFailure() {
                    Message msg = CustomerHandler2.this.handler.obtainMessage();
                    msg.what = 1048595;
                    msg.obj = CustomerHandler2.this.loadCustomers();
                    CustomerHandler2.this.handler.sendMessage(msg);
                }
            });
            // Returning here keeps the offline read below from also posting a second list while
            // the sync is pending.
            return;
        }
        Message msg = new Message();
        msg.what = 1048596;
        msg.obj = loadCustomers();
        this.handler.sendMessage(msg);
    }

    /**
     * The read runs off the calling thread. It posts 1048592, the same code searchCustomers uses,
     * so the receiver handles both results alike.
     */
    public void loadCustomersAsync() {
        new Thread() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 1048592;
                msg.obj = CustomerHandler2.this.loadCustomers();
                CustomerHandler2.this.handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Unlike loadCustomersAsync, this runs on the caller's thread. Slashes are doubled first so
     * the escapes added next are not doubled again: "50%_a/b" becomes "50%_a//b", then
     * "50%/_a//b", then "50/%/_a//b".
     */
    public void searchCustomers(String key) {
        // Escape LIKE wildcards (and the escape character itself) with '/'
        String escapedKey = key.replace("/", "//").replace("_", "/_").replace("%", "/%");
        List<Farmers> farmers = new ArrayList<>();
        // The pattern is wrapped in % for a substring match on either name column, with the same
        // status, type and sort order as loadCustomers.
        Cursor c = this.dbHelper.query("v30_md_customer", null, "status=? and type=? and (name like ? ESCAPE '/' or name_py like ? ESCAPE '/')", new String[]{"0", "cus", "%" + escapedKey + "%", "%" + escapedKey + "%"}, null, null, "customerStatus desc,name_py");
        if (c != null) {
            while (c.moveToNext()) {
                farmers.add(buildCustomer(c));
            }
            c.close();
        }
        Message msg = new Message();
        msg.what = 1048592;
        msg.obj = farmers;
        this.handler.sendMessage(msg);
    }

    /**
     * Returns an empty list, not null, when the cursor is null or no row matches; rows with higher
     * customerStatus codes come first, then by name_py.
     */
    private List<Farmers> loadCustomers() {
        List<Farmers> farmers = new ArrayList<>();
        Cursor c = this.dbHelper.query("v30_md_customer", null, "type=? and status=?", new String[]{"cus", "0"}, null, null, "customerStatus desc,name_py");
        if (c != null) {
            while (c.moveToNext()) {
                farmers.add(buildCustomer(c));
            }
            c.close();
        }
        return farmers;
    }

    /**
     * Returns "" for an empty code, a null cursor or no matching row; only the first matching
     * row's text is used.
     */
    private String getDictionaryText(String code) {
        if (TextUtils.isEmpty(code)) {
            return "";
        }
        String result = "";
        Cursor c = this.dbHelper.query("v30_md_ent_dictionary", null, "code=?", new String[]{code}, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                result = c.getString(c.getColumnIndex("text"));
            }
            c.close();
        }
        return result;
    }

    /**
     * benchMarking becomes true only when its dictionary text equals the literal "是".
     * customerStatus is stored as dictionary text, while the query sorted on the raw code.
     */
    private Farmers buildCustomer(Cursor c) {
        Farmers farmers = new Farmers();
        farmers.setId(c.getLong(c.getColumnIndex("id")));
        String code = c.getString(c.getColumnIndex("code"));
        farmers.setCode(code);
        farmers.setName(c.getString(c.getColumnIndex("name")));
        farmers.setBenchMarking("是".equals(getDictionaryText(c.getString(c.getColumnIndex("benchMarking")))));
        farmers.setFatteningPig(c.getString(c.getColumnIndex("fatAmount")));
        farmers.setSow(c.getString(c.getColumnIndex("sowAmount")));
        farmers.setVisitHistory(String.valueOf(countVisitHistory(code)));
        farmers.setCustomerStatus(getDictionaryText(c.getString(c.getColumnIndex("customerStatus"))));
        return farmers;
    }

    public int countVisitHistory(String customerId) {
        Logger.info("FarmersHandler", "查询历史拜访:" + customerId);
        // Quote-escape the value since the query is built as raw SQL
        String safeCustomerId = customerId == null ? null : customerId.replace("'", "''");
        // With the doubled quotes, a code of O'Neil produces the literal 'O''Neil' in the where
        // clause.
        return this.dbHelper.queryInt("select count(*) from " + "ixnofen_workplan_history" + " where " + "customer_code" + "=" + "'" + safeCustomerId + "'");
    }
}
