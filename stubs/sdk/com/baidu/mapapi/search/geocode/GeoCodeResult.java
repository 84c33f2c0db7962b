// Stand-in for the Baidu search SDK (com.baidu.mapapi.search.geocode): answer of an address
// search; this app asks for none.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
