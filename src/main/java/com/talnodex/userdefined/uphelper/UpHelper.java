package com.talnodex.userdefined.uphelper;

import com.talnodex.userdefined.upload.UploadDataManager;

/** Builds the uplink message of one stored row. */
public interface UpHelper {

    /** The message body, read through the data manager. */
    String makeJson(UploadDataManager dataManager);
}
