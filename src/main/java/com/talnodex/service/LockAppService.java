/*
 * Reports through needDoWork that it has no work to do, returning false on every call.
 */
package com.talnodex.service;

public class LockAppService extends TimedService {
    private final static String TAG = "LockAppService";

    @Override
    public boolean needDoWork() {
        return false;
    }
}
