package com.talnodex.mapevent;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ellaza.map.MapRenderer;

/**
 * The map view of the annotation overlays (customers, locations): its renderer keeps the
 * annotations, the world centre and the zoom level.
 */
public class MyMapView extends FrameLayout {

    private final MapRenderer mapRenderer;

    public MyMapView(Context context) {
        this(context, null);
    }

    public MyMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mapRenderer = new MapRenderer(this);
    }

    public MapRenderer getMapRenderer() {
        return mapRenderer;
    }

    /** Asks for a redraw after the renderer changed. */
    public void onNeedsDisplay() {
        postInvalidate();
    }
}
