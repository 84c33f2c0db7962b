// Stand-in for the Baidu search SDK (com.baidu.mapapi.search.geocode): the address of a point,
// as android.location.Geocoder gave it.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class ReverseGeoCodeResult extends SearchResult {

    public static class AddressComponent {
        public String city;
    }

    String address;
    AddressComponent addressDetail = new AddressComponent();
    LatLng location;
    List<PoiInfo> poiList = new ArrayList<PoiInfo>();

    public String getAddress() {
        return address;
    }

    public AddressComponent getAddressDetail() {
        return addressDetail;
    }

    public LatLng getLocation() {
        return location;
    }

    /** Named places at the point (the Geocoder's feature name), nearest first. */
    public List<PoiInfo> getPoiList() {
        return poiList;
    }
}
