// Stand-in for the maker's POI library (com.ellaza.poiquery): the parts of an address found by
// ReverseGeocoder; a part that is not known is "".
package com.ellaza.poiquery;

public class ReverseGeocoderDetail {

    public String city = "";
    public String area = "";
    public String roadName = "";
    public String roadDirection = "";
    public String poiAddress = "";
}
