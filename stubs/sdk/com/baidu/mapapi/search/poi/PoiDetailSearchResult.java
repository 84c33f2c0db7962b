// Stand-in for the Baidu search SDK (com.baidu.mapapi.search.poi): an answer kind this app never
// asks for (only nearby searches run).
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailSearchResult extends SearchResult {
}
