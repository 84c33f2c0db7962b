package com.talnodex.exreport.manager;

import android.content.Context;

import com.talnodex.sync.Synchronization;
import com.talnodex.sync.SynchronizedListener;

/**
 * Base of the report data managers: syncs a whole table from the server.
 */
public class BaseManager {

    /** Fetches the table's rows changed since its last sync and stores them. */
    protected void syncWhole(String tableName, SynchronizedListener listener, Context context) {
        new Synchronization(context).syncTables(tableName, listener);
    }
}
