// Stand-in for the AMap search SDK's reverse geocoder (com.amap.api.services.geocoder), under the
// names the app's code uses. No geocoding service is reached: no query is ever answered.
package com.amap.api.services.geocoder;

import android.content.Context;

public class b_2 {

    /** Hears the answers of the geocoder. */
    public interface a_2 {
        void a(d result, int code);

        void a(com.amap.api.services.geocoder.a_2 result, int code);
    }

    private a_2 listener;

    public b_2(Context context) {
    }

    /** Sets the listener that hears the answers. */
    public void a(a_2 listener) {
        this.listener = listener;
    }
}
