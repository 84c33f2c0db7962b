/*
 * Loads order rows for a caller-supplied Handler, either after an incremental sync of the order
 * table when the network is up or straight from the local OrderDao. The optional state string, set
 * through setState, is used as a code filter by every query here, so it should be set before
 * loading. loadOrders delivers its result asynchronously as a Message whose what field tells
 * success, sync failure or no network. queryOrders and getOrderNames read the database
 * synchronously.
 */
package com.talnodex.userdefined.order;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.talnodex.log.Logger;
import com.talnodex.sync.DataSyncManager2;
import com.talnodex.sync.SyncListener;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.statistics.StatisticsUploader;

import java.util.ArrayList;
import java.util.HashMap;

public class OrderLoader {

    private Context context;
    private Activity activity;
    private ArrayList<HashMap<String, Object>> orders;
    private Handler handler = null;
    /**
     * Code filter shared by all queries; null means no code filter.
     */
    private String state = null;

    public OrderLoader(Context context, Activity activity, Handler handler) {
        this.context = context;
        this.activity = activity;
        this.handler = handler;
        orders = new ArrayList<HashMap<String, Object>>();
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * Sync success and sync failure both still reload from the local database, so the handler gets
     * cached rows even when the sync fails. Only the offline branch sends no rows.
     */
    public void loadOrders() {
        Logger.debug("OrderLoader", "getOrderData net");
        if (NetworkUtil2.isNetworkAvailable(context)) {
            DataSyncManager2 dataSyncManager = new DataSyncManager2(activity);
            dataSyncManager.startIncrementalSync("ixnofen_order_tb", new SyncListener() {

                public void sendResult(int code) {
                    Message msg = new Message();
                    // Only 0 and 1 are passed in, from the two listener callbacks below.
                    switch (code) {
                        case 0:
                            msg.what = 1048592;
                            break;
                        case 1:
                            msg.what = 1048594;
                            break;
                    }
                    if (state == null) {
                        msg.obj = new OrderDao(context).queryAllOrders();
                    } else {
                        msg.obj = new OrderDao(context).queryOrdersByCode(state);
                    }
                    handler.sendMessage(msg);
                }

                @Override
                public void onSyncSuccess() {
                    sendResult(0);
                }

                @Override
                public void onSyncFailure() {
                    sendResult(1);
                }
            });

        } else {
            // Offline, the message carries no obj, so the handler must not expect a list for
            // 1048595.
            StatisticsUploader.reportSync(context, "2");
            Message msg = new Message();
            msg.what = 1048595;
            handler.sendMessage(msg);
        }
    }

    public String[] getOrderNames() {
        OrderDao orderDao = new OrderDao(context);
        return state == null ? orderDao.queryAllStates() : orderDao.queryStatesByCode(state);
    }

    /**
     * An empty orderState means no state filter. Null is not treated as empty, because
     * "".equals(null) is false, so null goes to the by-state queries.
     */
    public ArrayList<HashMap<String, Object>> queryOrders( String orderState) {
        Logger.debug("OrderLoader", "getOrderData db state = " + orderState);
        OrderDao orderDao = new OrderDao(context);

        if (state == null) {
            if ("".equals(orderState)) {
                orders = orderDao.queryAllOrders();
            } else {
                orders = orderDao.queryOrdersByState(orderState);
            }
        } else {
            if ("".equals(orderState)) {
                orders = orderDao.queryOrdersByCode(state);
            } else {
                orders = orderDao.queryOrdersByStateAndCode(orderState, state);
            }
        }

        return orders;
    }

}
