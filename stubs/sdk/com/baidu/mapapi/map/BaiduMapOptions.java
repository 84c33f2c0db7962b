// Stand-in for the Baidu map SDK (com.baidu.mapapi.map): the plain map view takes no options.
package com.baidu.mapapi.map;

public class BaiduMapOptions {
}
