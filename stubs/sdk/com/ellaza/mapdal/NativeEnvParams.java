// Stand-in for the maker's map engine (com.ellaza.mapdal): the settings the engine is started
// with (data folder, app name, screen density, SDK key, and who hears the key checks).
package com.ellaza.mapdal;

public class NativeEnvParams {

    final String appPath;
    final String appName;
    final int dpi;
    final String key;
    final NativeEnv.AuthCallback authCallback;

    public NativeEnvParams(String appPath, String appName, int dpi, String key,
            NativeEnv.AuthCallback authCallback) {
        this.appPath = appPath;
        this.appName = appName;
        this.dpi = dpi;
        this.key = key;
        this.authCallback = authCallback;
    }
}
