// Stand-in for the AMap 2D map SDK (com.amap.api.maps2d.model): a marker kept by AMap.
// a() removes it from the map, b() marks its info window (title and snippet) as shown.
package com.amap.api.maps2d.model;

public final class Marker {

    private final java.util.List<Object> owner;
    final MarkerOptions options;
    boolean infoWindowShown;

    public Marker(java.util.List<Object> owner, MarkerOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public void a() {
        owner.remove(this);
        infoWindowShown = false;
    }

    public void b() {
        infoWindowShown = true;
    }

    public LatLng getPosition() {
        return options.position;
    }

    /** Draws the marker's icon (without one, a red 48 px square) anchored at (x, y) of the map view. */
    public void draw(android.content.res.Resources res, android.graphics.Canvas canvas, float x, float y) {
        android.graphics.Bitmap icon = options.icon == null ? null : android.graphics.BitmapFactory.decodeResource(res, options.icon.resId);
        float left = x - (icon == null ? 48 : icon.getWidth()) * options.anchorU;
        float top = y - (icon == null ? 48 : icon.getHeight()) * options.anchorV;
        if (icon == null) {
            android.graphics.Paint paint = new android.graphics.Paint();
            paint.setColor(0xffe53935);
            canvas.drawRect(left, top, left + 48, top + 48, paint);
        } else {
            canvas.drawBitmap(icon, left, top, null);
        }
    }
}
