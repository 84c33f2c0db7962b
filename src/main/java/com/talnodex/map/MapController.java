/*
 * Keeps one renderer per tag and forwards each map call to the one picked by the latest
 * switchRenderer. Renderers are built by MapRendererFactory the first time a tag is used and
 * reused afterwards, and each switch hands the renderer the listener given to the constructor.
 * Every forwarding method checks for a current renderer, so calls made before switchRenderer are
 * ignored and getView returns null. The host calls switchRenderer, places getView, then forwards
 * create, onResume, onPause, saveState and release in lifecycle order.
 */
package com.talnodex.map;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * 地图控制器，定义统一的调用接口，将具体的地图操作委托到某个MapRenderer具体实现上
 */
public class MapController {
    /**
     * A cache keyed by tag; its entries live as long as the controller.
     */
    private Map<String,MapRenderer> renderers = new HashMap<>();
    private MapRenderer renderer;
    private Context context;
    private MapReadyListener listener = null;



    public MapController(Context context,MapReadyListener listener){
        this.context = context;
        this.listener = listener;
    }

    /**
     * The Activity argument, not the stored context, is used to build renderers.
     */
    public void switchRenderer(Activity context,String tag){
        renderer = renderers.get(tag);
        if (renderer == null){
            // An unknown tag makes the factory return null, which is stored and then makes
            // setCallback below throw.
            renderers.put(tag, MapRendererFactory.create(context,tag));
            renderer = renderers.get(tag);
        }

        // Reapplied on every switch, including for reused renderers.
        renderer.setCallback(listener);
    }

    public View getView(){
        if (renderer != null){
            return renderer.getView();
        } else {
            return null;
        }
    }

    public void moveToLocation(MapLocation location){
        if (renderer != null){
            renderer.moveToLocation(location);
        }
    }

    public void release(){
        // Only the current renderer is released; other cached renderers are left as they are.
        if (renderer != null){
            renderer.release();
        }
    }

    public void saveState(Bundle data){
        if (renderer != null){
            renderer.onSaveInstanceState(data);
        }
    }

    public void create(Bundle data){
        if (renderer != null){
            renderer.onCreate(data);
        }
    }

    public void onResume(){
        if (renderer != null){
            renderer.onResume();
        }
    }

    public void onPause(){
        if (renderer != null){
            renderer.onPause();
        }
    }

    public void takeScreenshot(String path){
        if (renderer != null){
            renderer.takeScreenshot(path);
        }
    }

    public void addCircleOverlay(MapLocation location){
        if (renderer != null){
            renderer.addCircleOverlay(location);
        }
    }

    public void addOverlay(MapLocation location){
        if (renderer != null){
            renderer.addOverlay(location);
        }
    }

    public void removeOverlay(MapLocation location){
        if (renderer != null){
            renderer.removeOverlay(location);
        }
    }

    public void changeOverlay(MapLocation old, MapLocation now) {
        if (renderer != null){
            renderer.changeOverlay(old,now);
        }
    }

    public void clearOverlay() {
        if (renderer != null){
            renderer.clearOverlay();
        }
    }

}
