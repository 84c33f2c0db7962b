package com.talnodex.sync;

/**
 * The older name of SyncCallback: hears the result of each sync started under a name.
 */
public interface ISync extends SyncCallback {
}
