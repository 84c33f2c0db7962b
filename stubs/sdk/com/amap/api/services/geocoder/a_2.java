// Stand-in for the AMap search SDK's geocoding result (com.amap.api.services.geocoder).
package com.amap.api.services.geocoder;

public class a_2 {
}
