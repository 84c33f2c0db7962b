/*
 * Loads customer rows from the local database on a background thread, turns those with usable
 * coordinates into map overlay items, and posts the resulting list to the Handler given at
 * construction. getOverlayItemList combines agency and farmer rows, while getFarmersItemList and
 * getAgencyItemList each use one set. All three convert coordinates, pick a marker bitmap and send
 * a message with the same what code. getCoorByAgency and getCoorByFarmers select rows by their
 * type column and fill value objects, calling getDictValue and the count helpers once per row for
 * extra fields. The two bitmaps and the pivot are created once and shared by every item built.
 */
package com.talnodex.server;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;

import com.talnodex.dao.CustomerCoorVO;
import com.talnodex.dao.MyOverlayItem;
import com.talnodex.sales.R;
import com.talnodex.util.db.DbOperator;
import com.ellaza.map.Vector2D;
import com.ixnofen.logapi.tools.log.LogApi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CusCoorHandler {

    private static final String TAG = "CusCoorHandler";
    /**
     * A single pivot instance is passed unchanged to every MyOverlayItem created here, so all
     * items hold the same object.
     */
    Vector2D mPivot = new Vector2D(0.5f, 0);
    private DbOperator db;
    /**
     * Marker images are decoded once in the constructor, and every overlay item of the matching
     * type reuses the same Bitmap object rather than decoding its own.
     */
    private Bitmap mBitmapAgency, mBitmapFarmers;
    private Context ctx;
    /**
     * Receives the GET_CUSTOMER_OVERLAYITEM messages; it is set only in the constructor, so every
     * loader posts to the same target.
     */
    private Handler handler = null;

    /**
     * Used by getAgencyName; the other queries in this class spell the same table name as a
     * literal.
     */
    public static final String TABLE_NAME = "v30_md_customer";

    /**
     * The what value on every message posted by the three loaders, so the receiver gets the same
     * code whichever filter produced the list.
     */
    public static final int GET_CUSTOMER_OVERLAYITEM = 0x800001;

    /**
     * These three keys are plain strings; AGENCY_CUSTOMER_COOR and FARMERS_CUSTOMER_COOR equal the
     * type values that getCoorByAgency and getCoorByFarmers set on their value objects.
     */
    public static final String ALL_CUSTOMER_COOR = "all";

    public static final String FARMERS_CUSTOMER_COOR = "farmers";

    public static final String AGENCY_CUSTOMER_COOR = "agency";

    public CusCoorHandler(Context ctx, Handler handler) {

        this.ctx = ctx;
        // The database helper is obtained through getInstance rather than built here, and the
        // bitmaps below are decoded eagerly so the loader threads only read the finished fields.
        db = DbOperator.getInstance(ctx);
        this.handler = handler;
        mBitmapAgency = BitmapFactory.decodeResource(ctx.getResources(),
                R.drawable.agency_location);
        mBitmapFarmers = BitmapFactory.decodeResource(ctx.getResources(),
                R.drawable.farmers_loaction);
    }

    public void getOverlayItemList() {

        // Each call starts a fresh thread, so database reads and parsing stay off the caller's
        // thread; two calls start two independent threads that may post in either order.
        new Thread() {
            public void run() {

                List<MyOverlayItem> mGeoList;
                CustomerCoorVO vo;
                mGeoList = new ArrayList<MyOverlayItem>();

                // Agency rows come first in this list, then farmer rows, so the index i below runs
                // across both sets.
                List<CustomerCoorVO> list = getALLList();

                for (int i = 0; i < list.size(); i++) {

                    vo = list.get(i);

                    // Rows whose coordinate text was missing or malformed carry "0" from the query
                    // helpers and are skipped here; the test compares text exactly, so only "0"
                    // and the empty string are rejected, while a value such as "0.0" passes.
                    if (!vo.getLatitude().equals("0")
                            && !vo.getLatitude().equals("")
                            && !vo.getLongitude().equals("0")
                            && !vo.getLongitude().equals("")) {

                        LogApi.getInstance("talnodex/log/").debug(TAG, "customer old lat = "+vo.getLatitude()+"; lon = "+vo.getLongitude());

                        // Degrees are scaled to integer units of 1e-5 degree with floor rounding;
                        // for example latitude "23.25" gives 2325000 and longitude "113.5" gives
                        // 11350000, stored as Point(x = lon, y = lat). Text that
                        // Double.parseDouble cannot read throws NumberFormatException, which ends
                        // this thread before any message is sent.
                        int lat = (int) Math.floor(Double.parseDouble(vo
                                .getLatitude()) * 100000);
                        int lon = (int) Math.floor(Double.parseDouble(vo
                                .getLongitude()) * 100000);

                        MyOverlayItem mFor;

                        // The marker image is chosen by the type set in the query helpers, and
                        // anything other than "agency" gets the farmers bitmap. The index i is the
                        // position in the source list, so skipped rows leave gaps in the numbers
                        // passed to items.
                        if (vo.getType().equals("agency"))
                            mFor = new MyOverlayItem(new Point(lon, lat),
                                    mPivot, mBitmapAgency, i);
                        else {
                            mFor = new MyOverlayItem(new Point(lon, lat),
                                    mPivot, mBitmapFarmers, i);

                            LogApi.getInstance("talnodex/log/").debug(TAG, "customer farmer name = " + vo.getF_name()+"; code = "+vo.getF_code());
                        }

                        // The value object travels with the item so the receiver can show the
                        // customer's fields without another query.
                        mFor.setVo(vo);
                        mGeoList.add(mFor);
                    }

                }

                // The list is posted even when empty, so each run that reaches this point sends
                // exactly one reply.
                Message msg = new Message();
                msg.obj = mGeoList;

                msg.what = GET_CUSTOMER_OVERLAYITEM;

                // sendMessage queues the message for the Handler's own thread; this thread does
                // not touch the list after posting.
                handler.sendMessage(msg);
            }
        }.start();

    }

    public void getFarmersItemList() {

        new Thread() {
            public void run() {

                List<MyOverlayItem> mGeoList;
                CustomerCoorVO vo;
                mGeoList = new ArrayList<MyOverlayItem>();

                List<CustomerCoorVO> list = new ArrayList<CustomerCoorVO>();

                // Same pipeline as getOverlayItemList but limited to rows of type "cus";
                // getCoorByFarmers appends to the empty list passed in and returns that same list.
                list = getCoorByFarmers(list);
                for (int i = 0; i < list.size(); i++) {

                    vo = list.get(i);

                    if (!vo.getLatitude().equals("0")
                            && !vo.getLatitude().equals("")
                            && !vo.getLongitude().equals("0")
                            && !vo.getLongitude().equals("")) {

                        int lat = (int) Math.floor(Double.parseDouble(vo
                                .getLatitude()) * 100000);
                        int lon = (int) Math.floor(Double.parseDouble(vo
                                .getLongitude()) * 100000);

                        MyOverlayItem mFor;

                        if (vo.getType().equals("agency")) {
                            mFor = new MyOverlayItem(new Point(lon, lat),
                                    mPivot, mBitmapAgency, i);

                            LogApi.getInstance("talnodex/log/").debug(TAG, "customer agency name = " + vo.getA_name()+"; code = "+vo.getA_code());
                        }
                        else {
                            mFor = new MyOverlayItem(new Point(lon, lat),
                                    mPivot, mBitmapFarmers, i);

                            LogApi.getInstance("talnodex/log/").debug(TAG, "customer farmer name = " + vo.getF_name()+"; code = "+vo.getF_code());
                        }

                        mFor.setVo(vo);
                        mGeoList.add(mFor);
                    }

                }

                Message msg = new Message();
                msg.obj = mGeoList;

                msg.what = GET_CUSTOMER_OVERLAYITEM;

                handler.sendMessage(msg);
            }
        }.start();

    }

    public void getAgencyItemList() {

        new Thread() {
            public void run() {

                List<MyOverlayItem> mGeoList;
                CustomerCoorVO vo;
                mGeoList = new ArrayList<MyOverlayItem>();

                List<CustomerCoorVO> list = new ArrayList<CustomerCoorVO>();

                // Same pipeline limited to rows of type "dis", which getCoorByAgency tags as
                // "agency".
                list = getCoorByAgency(list);

                for (int i = 0; i < list.size(); i++) {

                    vo = list.get(i);

                    if (!vo.getLatitude().equals("0")
                            && !vo.getLatitude().equals("")
                            && !vo.getLongitude().equals("0")
                            && !vo.getLongitude().equals("")) {

                        int lat = (int) Math.floor(Double.parseDouble(vo
                                .getLatitude()) * 100000);
                        int lon = (int) Math.floor(Double.parseDouble(vo
                                .getLongitude()) * 100000);

                        MyOverlayItem mFor;

                        if (vo.getType().equals("agency")) {
                            mFor = new MyOverlayItem(new Point(lon, lat),
                                    mPivot, mBitmapAgency, i);

                            LogApi.getInstance("talnodex/log/").debug(TAG, "customer agency name = " + vo.getA_name()+"; code = "+vo.getA_code());
                        }
                        else {
                            mFor = new MyOverlayItem(new Point(lon, lat),
                                    mPivot, mBitmapFarmers, i);

                            LogApi.getInstance("talnodex/log/").debug(TAG, "customer farmer name = " + vo.getF_name()+"; code = "+vo.getF_code());
                        }

                        mFor.setVo(vo);
                        mGeoList.add(mFor);
                    }

                }

                Message msg = new Message();
                msg.obj = mGeoList;

                msg.what = GET_CUSTOMER_OVERLAYITEM;

                handler.sendMessage(msg);
            }
        }.start();

    }

    /**
     * Builds one list by passing it through both helpers in turn: agency rows are appended first,
     * then farmer rows.
     */
    private List<CustomerCoorVO> getALLList() {

        List<CustomerCoorVO> list = new ArrayList<CustomerCoorVO>();

        list = getCoorByAgency(list);

        list = getCoorByFarmers(list);

        return list;
    }

    /**
     * Reads every row whose type column is "dis", appends one value object per row to the given
     * list and returns that same list. Each row costs extra queries: two dictionary lookups, a
     * farmer count and a stock sum, all keyed on the row's code.
     */
    private List<CustomerCoorVO> getCoorByAgency(List<CustomerCoorVO> list) {

        LogApi.getInstance("talnodex/log/").debug(TAG, "getCoorByAgency begin");

        Cursor cursor = db.query("v30_md_customer", null, "type=?",
                new String[]{"dis"}, null, null, null);

        // With a null cursor the list comes back unchanged; the finally block closes the cursor
        // even if a column lookup throws.
        if (cursor != null) {

            String coordinate;

            try {
            while (cursor.moveToNext()) {
                CustomerCoorVO vo = new CustomerCoorVO();
                coordinate = cursor.getString(cursor
                        .getColumnIndex("coordinate"));

                // The coordinate column holds "longitude,latitude", so "113.5,23.25" sets
                // longitude "113.5" and latitude "23.25". A null or a value without a comma falls
                // back to "0", which the loaders then skip, and parts past the second are ignored.
                String[] latlon = coordinate == null ? new String[0] : coordinate.split(",");

                if (latlon.length > 1) {
                    vo.setLongitude(latlon[0]);

                    vo.setLatitude(latlon[1]);
                } else {
                    vo.setLongitude("0");

                    vo.setLatitude("0");
                }

                cursor.getString(cursor.getColumnIndex("amountFarmer"));
                cursor.getString(cursor.getColumnIndex("sowAmount"));
                cursor.getString(cursor.getColumnIndex("fatAmount"));

                // Null code and name columns are stored as empty strings.
                vo.setA_code(cursor.getString(cursor.getColumnIndex("code"))==null?"":cursor.getString(cursor.getColumnIndex("code")));

                vo.setA_name(cursor.getString(cursor.getColumnIndex("name"))==null?"":cursor.getString(cursor.getColumnIndex("name")));

                // Dictionary codes are turned into their display text; a null column is passed as
                // "" and getDictValue returns "" when no dictionary row matches.
                vo.setA_isUniqueSale(getDictValue(cursor.getString(cursor.getColumnIndex("isUniqueSale"))==null?"":cursor.getString(cursor.getColumnIndex("isUniqueSale"))));

                // Farmer count and stock totals come from rows whose disCode equals this row's
                // code and whose status is "0".
                vo.setA_amountFarmer(getFarmerCountFromAgency(cursor.getString(cursor.getColumnIndex("code"))));

                vo.setA_amountStock(getSowCounts(cursor.getString(cursor.getColumnIndex("code"))));

                vo.setA_fundAbility(getDictValue(cursor.getString(cursor.getColumnIndex("fundAbility"))==null?"":cursor.getString(cursor.getColumnIndex("fundAbility"))));

                vo.setType("agency");


                list.add(vo);

            }

            } finally {
                cursor.close();
            }

            return list;
        }

        return list;
    }

    /**
     * Counterpart for rows of type "cus": coordinates are parsed the same way, the name is copied
     * as read and may be null, the stock text is built from the row's own sowAmount and fatAmount,
     * and customerStatus is mapped through the dictionary.
     */
    private List<CustomerCoorVO> getCoorByFarmers(List<CustomerCoorVO> list) {

        LogApi.getInstance("talnodex/log/").debug(TAG, "getCoorByAgency begin");

        Cursor cursor = db.query("v30_md_customer", null, "type=?",
                new String[]{"cus"}, null, null, null);

        if (cursor != null) {

            String coordinate;

            try {
            while (cursor.moveToNext()) {

                CustomerCoorVO vo = new CustomerCoorVO();

                coordinate = cursor.getString(cursor
                        .getColumnIndex("coordinate"));

                String[] latlon = coordinate == null ? new String[0] : coordinate.split(",");

                if (latlon.length > 1) {
                    vo.setLongitude(latlon[0]);

                    vo.setLatitude(latlon[1]);
                } else {
                    vo.setLongitude("0");

                    vo.setLatitude("0");
                }

                vo.setF_name(cursor.getString(cursor.getColumnIndex("name")));

                String sowAmount = cursor.getString(cursor.getColumnIndex("sowAmount"));

                String fatAmount = cursor.getString(cursor.getColumnIndex("fatAmount"));

                // The two amounts are concatenated as read, so a null column appears as the text
                // "null" inside the label.
                vo.setF_amountStock("母猪(" + sowAmount + ") 育肥(" + fatAmount + ")");

                vo.setF_stageCode(getDictValue(cursor.getString(cursor.getColumnIndex("customerStatus"))==null?"":cursor.getString(cursor.getColumnIndex("customerStatus"))));

                vo.setType("farmers");

                list.add(vo);

            }

            } finally {
                cursor.close();
            }
            return list;
        }

        return list;
    }

    /**
     * Returns the name of the first row whose code matches, or "" when none matches; a null name
     * column is returned as null.
     */
    private String getAgencyName(String code) {

        String name = "";

        Cursor cursor = db.query(TABLE_NAME, null, "code=?",
                new String[]{code}, null, null, null);

        if (cursor != null) {

            if (cursor.moveToFirst()) {

                name = cursor.getString(cursor.getColumnIndex("name"));
            }

            cursor.close();
        }

        return name;
    }

    /**
     * Looks up display text in v30_md_ent_dictionary by code and returns the text column of the
     * first match, or "" when there is no match or no cursor.
     */
    private String getDictValue(String code) {

        String name = "";

        Cursor cursor = db.query("v30_md_ent_dictionary", null,
                "code=?", new String[]{code}, null, null, null);

        if (cursor != null) {

            if (cursor.moveToFirst()) {

                name = cursor.getString(cursor.getColumnIndex("text"));
            }

            cursor.close();
        }

        return name;
    }

    /**
     * Returns the whole days elapsed since a millisecond timestamp given as text. The long
     * division already drops the fraction before Math.floor runs: a record 302400000 ms (3.5 days)
     * in the past gives 302400000 / 86400000 = 3, returned as "3". Null or empty input returns "".
     */
    private String calcRangeVisit(String record) {

        if (record != null && !"".equals(record)) {

            long distance = new Date().getTime() - Long.parseLong(record);

            Double distanceNew = Math.floor(distance / (1000 * 60 * 60 * 24));

            return distanceNew.intValue() + "";
        }

        return "";
    }

    /**
     * Formats a millisecond timestamp given as text as year-month-day in the device's default time
     * zone; null or empty input returns "", and non-numeric text throws NumberFormatException.
     */
    private String convertTimeFormat(String mills) {

        if (mills != null && !mills.equals("")) {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

            Date date = new Date(Long.parseLong(mills));

            return sdf.format(date);
        }

        return "";

    }

    /**
     * Counts rows linked to this code through disCode with status "0" and returns the number as
     * text, so a count of 4 becomes "4". The code is embedded in the SQL literal, so a'b is
     * written as 'a''b', and a null code becomes the text "null".
     */
    private String getFarmerCountFromAgency(String A_code) {

        String f_count = "";

        // Escape single quotes so the code cannot break out of the SQL literal
        String sql = "select count(*) from v30_md_customer where disCode='"
                + String.valueOf(A_code).replace("'", "''") + "' and status='0'";

        int c = db.getCounts(sql);

        f_count = String.valueOf(c);

        return f_count;
    }

    private String getSowCounts(String A_code) {


        int allSowAmout = 0;
        int allFatAmout = 0;

        // Both sums come back in one aggregate row, and the columns are then looked up by the
        // exact expression text used in the projection.
        Cursor cursor = db.query("v30_md_customer", new String[]{
                        "sum(sowAmount)", "sum(fatAmount)"}, "disCode=? and status=?",
                new String[]{A_code, "0"}, null, null, null);

        if (cursor != null) {

            // If no row is read, both totals stay 0. Two linked rows with sowAmount 10 and 5 and
            // fatAmount 20 and 0 give 15 and 20 in the label.
            while (cursor.moveToNext()) {

                allSowAmout = cursor.getInt(cursor
                        .getColumnIndex("sum(sowAmount)"));

                allFatAmout = cursor.getInt(cursor
                        .getColumnIndex("sum(fatAmount)"));
            }

            cursor.close();
        }

        return "母猪(" + allSowAmout + ") 育肥猪(" + allFatAmout + ")";
    }


}
