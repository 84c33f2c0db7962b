package com.talnodex.userdefined.setting;

/**
 * State of one side (local upload or server download) of the manual sync on the settings page.
 */
public enum SyncState {
	SYNCING, SYNC_SUCCESS, SYNC_FAIL, SYNC_CANCELED, SYNC_NEED_LOGOUT
}
