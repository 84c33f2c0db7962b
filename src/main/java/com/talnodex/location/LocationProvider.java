/*
 * The shared contract that LocationProviderFactory returns, whichever map vendor the app type
 * selects.
 */
package com.talnodex.location;

public interface LocationProvider {
    void setCallback(LocationCallback locationCallback);
    void start();
    void searchNearby(Location location);
    void destroy();
    void pause();
    void showLocation(Location loc);
}
