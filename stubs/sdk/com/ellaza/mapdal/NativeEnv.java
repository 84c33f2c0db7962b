// Stand-in for the maker's map engine (com.ellaza.mapdal): the native engine is not rebuilt.
// init keeps the settings and runs the SDK and data key checks, which no key passes here: both
// callbacks hear ERROR_NOT_AUTHORIZED.
package com.ellaza.mapdal;

import android.content.Context;

public class NativeEnv {

    /** The result code for a key that is refused. */
    public static final int ERROR_NOT_AUTHORIZED = 1;

    public interface AuthCallback {
        void onSdkAuthComplete(int errorCode);

        void onDataAuthComplete(int errorCode);
    }

    private static NativeEnvParams params;

    public static synchronized void init(Context appContext, NativeEnvParams p) {
        params = p;
        if (p.authCallback != null) {
            p.authCallback.onSdkAuthComplete(ERROR_NOT_AUTHORIZED);
            p.authCallback.onDataAuthComplete(ERROR_NOT_AUTHORIZED);
        }
    }

    static synchronized boolean isInitialized() {
        return params != null;
    }
}
