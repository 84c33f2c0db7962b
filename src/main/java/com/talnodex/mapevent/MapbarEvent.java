/*
 * Reads the default display's density and passes it, with the app path, app name, an auth key and
 * an auth callback, to NativeEnv.init, then initializes the WorldManager singleton. The order
 * matters: WorldManager.init runs only after NativeEnv.init has returned. The method is static and
 * keeps no state of its own.
 */
package com.talnodex.mapevent;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.ellaza.mapdal.NativeEnv;
import com.ellaza.mapdal.NativeEnvParams;
import com.ellaza.mapdal.WorldManager;

public class MapbarEvent {
    public static void NativeEnvironmentInit(Context appContext, String mAppPath, String appName) {
        WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // densityDpi is the screen's bucketed density, for example 480 on an xxhdpi device. It is
        // forwarded unchanged as the native environment's dpi.
        int dpi = dm.densityDpi;
        NativeEnvParams params = new NativeEnvParams(mAppPath, appName, dpi, "YOUR_MAPBAR_AUTH_KEY", new NativeEnv.AuthCallback() {

            @Override
            public void onSdkAuthComplete(int errorCode) {
                // Every error code falls to the empty default branch, so neither the SDK nor the
                // data auth result changes anything here.
                switch (errorCode) {
                    default:
                        break;
                }
            }

            @Override
            public void onDataAuthComplete(int errorCode) {
                switch (errorCode) {
                    default:
                        break;
                }
            }
        });
        NativeEnv.init(appContext, params);
        WorldManager.getInstance().init();
    }
}
