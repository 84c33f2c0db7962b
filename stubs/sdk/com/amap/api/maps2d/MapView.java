// Stand-in for the AMap 2D map SDK (com.amap.api.maps2d): no tiles are rendered; this is a plain
// FrameLayout that draws the markers of its AMap. The short lifecycle names are the ones the app calls: a(Bundle)
// create, a() resume, b() pause, b(Bundle) save state, c() destroy.
package com.amap.api.maps2d;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final AMap map;

    public MapView(Context context, AMapOptions options) {
        super(context);
        map = new AMap(this);
        setBackgroundColor(0xffe8e4d8);
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        map.draw(canvas);
    }

    /** Like a real map's surface, the view takes all the room it is offered, whatever its children. */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec), getDefaultSize(getSuggestedMinimumHeight(), heightSpec));
    }

    public AMap getMap() {
        return map;
    }

    public void a(Bundle state) {
    }

    public void a() {
    }

    public void b() {
    }

    public void b(Bundle state) {
    }

    public void c() {
        map.b();
    }
}
