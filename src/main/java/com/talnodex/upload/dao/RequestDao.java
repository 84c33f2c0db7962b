/*
 * Storage for pending upload requests, used by the uploader and the response handlers to save,
 * list, flag offline and delete them.
 */
package com.talnodex.upload.dao;

import com.talnodex.entity.RequestInfo;

import java.util.List;

public interface RequestDao {
    
    public boolean saveRequest(RequestInfo requestInfo);
    
    public List<RequestInfo> loadAllRequests();
    
    public boolean markOffline(RequestInfo requestInfo);

    public boolean deleteRequest(RequestInfo requestInfo);
}
