package com.talnodex.handler;

import android.content.Context;
import android.location.Location;
import android.os.Message;

import com.talnodex.dao.config.BDPointInfo;
import com.ixnofen.soslocation.LocationCallback;
import com.ixnofen.soslocation.LocationConfigLoader;
import com.ixnofen.soslocation.LocationListener;
import com.ixnofen.soslocation.LocationServiceFactory;

/**
 * Locates the device once for the customer lists. The listener gets a Message: what 2305 with the
 * fix (WGS-84) as a BDPointInfo in obj, or what 2306 when no fix came.
 */
public class LocationHelper extends BaseHandler {

    private static final int LOCATION_SUCCESS = 2305;
    private static final int LOCATION_FAILED = 2306;

    public LocationHelper(Context context) {
        super(context);
    }

    public void startLocation() {
        LocationCallback config = (LocationCallback) LocationConfigLoader.load(mContext, 2);
        LocationServiceFactory.create(mContext, config).requestLocation(new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Message msg = new Message();
                if (location != null) {
                    BDPointInfo info = new BDPointInfo();
                    info.setLatitude(location.getLatitude());
                    info.setLongitude(location.getLongitude());
                    msg.what = LOCATION_SUCCESS;
                    msg.obj = info;
                } else {
                    msg.what = LOCATION_FAILED;
                }
                if (mHandlerListener != null) {
                    mHandlerListener.onResult2(msg);
                }
            }
        });
    }
}
