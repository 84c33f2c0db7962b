// Stand-in for the Baidu search SDK (com.baidu.mapapi.search.poi): places found by a nearby search.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class PoiResult extends SearchResult {

    private List<PoiInfo> pois;

    public List<PoiInfo> getAllPoi() {
        return pois;
    }

    public void setPoiInfo(List<PoiInfo> pois) {
        this.pois = pois;
    }
}
