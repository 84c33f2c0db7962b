package com.talnodex.uploader.dao;

import com.talnodex.entity.RequestInfo;

import java.util.List;

/**
 * Storage of upload requests: saved before sending, deleted when answered, moved to the offline
 * store (offline = 1) when sending failed.
 */
public interface RequestDao {

    boolean saveRequestInfo(RequestInfo requestInfo);

    List<RequestInfo> getOfflineRequestInfo();

    boolean updateRequestInfoToOfflineById(int requestInfoId);

    boolean updateRequestInfoToOffline(RequestInfo requestInfo);

    boolean deleteRequestInfo(RequestInfo requestInfo);

    boolean clearData();
}
