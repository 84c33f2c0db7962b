/*
 * Maps a tag string to a new renderer instance.
 */
package com.talnodex.map;

import android.content.Context;

/**
 * 各地图实现工厂类
 */
public class MapRendererFactory {
    public static MapRenderer create(Context context, String tag){
        MapRenderer renderer = null;
        // A null tag throws, as any switch on a null String does, and an unrecognised tag returns
        // null; each call makes a fresh renderer, and caching is left to MapController.
        switch (tag) {
            case "com.talnodex.sales.baidu":
                renderer = new BaiduMapRenderer(context);
                break;
            case "com.talnodex.sales.gaode":
                renderer = new GaodeMapRenderer(context);
                break;
        }

        return renderer;
    }
}
