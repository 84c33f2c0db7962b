/*
 * Loads the organisation rows of the local table v40_accompany_org and hands them to
 * mHandlerListener through onResult2, always from a background thread. loadAndNotify first runs an
 * incremental sync of that table when the network is up, while notifyCached reads the table
 * directly. Both paths build the list with queryOrgs, which adds a pinyin index letter to each
 * row. getDefaultUserCode and getOrgCodes read only the code column, synchronously on the caller's
 * thread.
 */
package com.talnodex.handler;

import android.content.Context;
import android.database.Cursor;
import android.os.Message;
import android.text.TextUtils;

import com.talnodex.dao.AccompanyOrg;
import com.talnodex.sync.DataSyncManager2;
import com.talnodex.sync.SyncListener;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.PinyinUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 外勤: 加载陪访对象（组织）
 */
public class AccompanyOrgLoader extends BaseHandler {


    public AccompanyOrgLoader(Context context, HandlerListener handlerListener) {
        super(context, handlerListener);
    }

    public AccompanyOrgLoader(Context context) {
        super(context);
    }

    /**
     * 同步并返回列表
     */
    public void loadAndNotify() {
        // The whole check and sync run on a new thread, so onResult2 is never called on the
        // caller's thread here; a listener that touches views must switch threads itself.
        new Thread() {
            public void run() {
                // 网络可用时先同步陪访组织，再从本地读取
                if (NetworkUtil2.isNetworkAvailable(mContext)) {
                    DataSyncManager2 dataSyncManager2 = new DataSyncManager2(mContext);
                    // Syncs the same table that queryOrgs reads, so the list sent on success
                    // already holds the synced rows. On failure only what 65538 is sent, with no
                    // obj, so the listener gets no list.
                    dataSyncManager2.startIncrementalSync("v40_accompany_org", new SyncListener() {
                        @Override
                        public void onSyncSuccess() {
                            Message msg = new Message();
                            msg.what = 65537;
                            msg.obj = queryOrgs();
                            // A loader built without a listener drops every result without notice.
                            if (mHandlerListener != null) {
                                mHandlerListener.onResult2(msg);
                            }
                        }

                        @Override
                        public void onSyncFailure() {
                            Message msg = new Message();
                            msg.what = 65538;
                            if (mHandlerListener != null) {
                                mHandlerListener.onResult2(msg);
                            }
                        }
                    });


                } else {
                    // 无网络
                    Message msg = new Message();
                    // With no network nothing is synced and no cached list is sent; a caller that
                    // wants local data anyway must call notifyCached.
                    msg.what = 65539;
                    if (mHandlerListener != null) {
                        mHandlerListener.onResult2(msg);
                    }
                }
            }
        }.start();
    }

    /**
     * 从本地读取并返回列表
     */
    public void notifyCached() {
        new Thread() {
            public void run() {
                Message msg = new Message();
                msg.what = 65537;
                // Uses the same what as the synced success path, so the listener cannot tell
                // cached rows from freshly synced ones.
                msg.obj = queryOrgs();
                if (mHandlerListener != null) {
                    mHandlerListener.onResult2(msg);
                }
            }
        }.start();
    }

    /**
     * 从本地读取
     */
    private List<AccompanyOrg> queryOrgs() {
        List<AccompanyOrg> orgs = new ArrayList<AccompanyOrg>();

        // All columns, ordered by code, so the list order matches getDefaultUserCode and
        // getOrgCodes.
        Cursor cursor = mDbOperator.query("v40_accompany_org", null, null, null, null,
                null, "code");

        // A null cursor gives an empty list; the method never returns null.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                AccompanyOrg accompanyOrg = new AccompanyOrg();
                String orgName = cursor.getString(cursor.getColumnIndex("name"));
                accompanyOrg.setCode(cursor.getString(cursor
                        .getColumnIndex("code")));
                accompanyOrg.setName(orgName);
                accompanyOrg.setOrgCode(cursor.getString(cursor
                        .getColumnIndex("orgCode")));
                accompanyOrg.setOrgName(cursor.getString(cursor
                        .getColumnIndex("orgName")));

                // The index letter is the first pinyin character, upper-cased: "beijing" gives
                // "B", while a pinyin starting with a digit gives "#". An empty pinyin leaves the
                // letter unset but is still stored as namePy.
                String pinyin = PinyinUtil.getInstance().toPinyin(orgName);
                if (!TextUtils.isEmpty(pinyin)) {
                    String letter = pinyin.substring(0, 1).toUpperCase();
                    if (letter.matches("[A-Z]")) {
                        accompanyOrg.setLetter(letter.toUpperCase());
                    } else {
                        accompanyOrg.setLetter("#");
                    }
                }
                accompanyOrg.setNamePy(pinyin);
                orgs.add(accompanyOrg);
            }
            cursor.close();
        }

        return orgs;
    }

    /**
     * 默认人员code：本地陪访对象中按code排序的第一个，没有时返回""
     */
    public String getDefaultUserCode() {
        String code = "";
        Cursor cursor = mDbOperator.query("v40_accompany_org", new String[]{"code"},
                null, null, null, null, "code");
        if (cursor != null) {
            // Skips null or empty codes and stops at the first real one. For example, codes null,
            // "", "A01" give "A01"; a table with no usable code gives "".
            while (code.isEmpty() && cursor.moveToNext()) {
                String c = cursor.getString(0);
                code = c == null ? "" : c;
            }
            cursor.close();
        }
        return code;
    }

    /**
     * 获取机构code，以逗号分隔
     */
    public String getOrgCodes() {
        String orgCodes = "";
        Cursor cursor = mDbOperator.query("v40_accompany_org", new String[]{"code"},
                null, null, null,
                null, "code");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String code = cursor.getString(0);
                if (code != null && !code.isEmpty()) {
                    // Each usable code is followed by a comma and the last comma is cut off below.
                    // For example, "A", "", "B" builds "A,B," and returns "A,B"; no usable code
                    // returns "".
                    orgCodes += code + ",";
                }
            }
            cursor.close();
        }

        if ((orgCodes.length() > 0)) {
            orgCodes = orgCodes.substring(0, orgCodes.length() - 1);
        }
        return orgCodes;
    }
}
