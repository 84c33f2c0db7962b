package com.talnodex.location;

import android.content.Context;

/**
 * Provider for the AMap (Gaode) map type. AMap's location SDK is not part of this build; the fixes
 * (GCJ-02, as AMap uses), addresses and nearby points come from the same location and search
 * services as the Baidu provider, with the same callbacks.
 */
public class GaodeLocationProvider extends BaiduLocationProvider {

    public GaodeLocationProvider(Context context) {
        super(context);
    }
}
