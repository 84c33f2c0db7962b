/*
 * Keeps pending upload requests in an xUtils database named by the app config, stamping each with
 * the account it was opened for. Database errors are caught and reported through boolean or null
 * results.
 */
package com.talnodex.upload.dao;

import android.content.Context;
import android.util.Log;

import com.talnodex.config.AppConfig;
import com.talnodex.entity.RequestInfo;
import com.talnodex.log.Logger;
import com.talnodex.util.UserSession;
import com.talnodex.util.storage.DaoConfigFactory;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.List;

public class DefaultRequestDao implements RequestDao {

    private DbUtils db;
    private String account;

    public DefaultRequestDao(Context context) {
        // Binds to the account of the current user session at construction time.
        this(context, UserSession.getAccount());
    }

    public DefaultRequestDao(Context context, String account) {
        this.account = account;
        db = DbUtils
                .create(DaoConfigFactory.getConfig(context, AppConfig.getHttpOfflineDbName(context)));
    }

    @Override
    public boolean saveRequest(RequestInfo requestInfo) {
        boolean result = false;
        try {
            requestInfo.setAccount(account);
            // saveBindingId writes the generated id back into requestInfo, which is the id
            // doUpload later reads and returns.
            result = db.saveBindingId(requestInfo);
        } catch (DbException e) {
            Logger.info("DefaultRequestDao", "save request info exception: " 
                    + e.getCause());
            result = false;
        }
        return result;
    }

    @Override
    public List<RequestInfo> loadAllRequests() {
        List<RequestInfo> requestInfos = null;
        try {
            // Reads every stored row, whatever account it was saved under, then stamps each with
            // this DAO's account; returns null on a database error.
            requestInfos = db.findAll(Selector
                    .from(RequestInfo.class));
            if (requestInfos != null) {
                for (RequestInfo requestInfo : requestInfos) {
                    requestInfo.setAccount(account);
                }
            }
        } catch (DbException e) {
            requestInfos = null;
        }
        return requestInfos;
    }

    @Override
    public boolean markOffline(RequestInfo requestInfo) {
        boolean result = true;
        try {
            // Only the offline column is written to the row, so other fields changed in memory are
            // not saved.
            requestInfo.setOffline(1);
            Logger.debug("DefaultRequestDao", "requestInfo: " + requestInfo);
            db.update(requestInfo, "offline");
        } catch (DbException e) {
            Logger.debug("DefaultRequestDao", "update requestInfo fail: " + Log.getStackTraceString(e));
            result = false;
        }
        return result;
    }

    @Override
    public boolean deleteRequest(RequestInfo requestInfo) {

        boolean result = false;
        try {
            // A null request returns false, and so does a database error.
            if (requestInfo != null) {
                db.delete(requestInfo);
               result=true;
            }
        } catch (DbException e) {
           
            e.printStackTrace();
        }
        return result;
    }
}
