/*
 * Wraps a Baidu GeoCoder that turns a point into an address: the constructor attaches the
 * listener, reverseGeocode starts a lookup whose answer goes to that listener, and release
 * destroys the coder.
 */
package com.talnodex.handler;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;

public class ReverseGeocoder {
	private GeoCoder geoCoder;
	{
		geoCoder = GeoCoder.newInstance();
	}
	
	public ReverseGeocoder(OnGetGeoCoderResultListener resultListener) {
		geoCoder.setOnGetGeoCodeResultListener(resultListener);
	}
	
	public void reverseGeocode(LatLng latLng) {
		geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(latLng));
	}
	
	public void release() {
		geoCoder.destroy();
	}
}
