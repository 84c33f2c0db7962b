// Stand-in for the maker's map library (com.ellaza.map): an icon at a world point (x = longitude,
// y = latitude, both degrees x 100000) with a callout, kept by a MapRenderer.
package com.ellaza.map;

import android.graphics.Bitmap;
import android.graphics.Point;

public class CustomAnnotation {

    private final int type;
    private final Point position;
    private final int id;
    private final Vector2D pivot;
    private final Bitmap icon;
    private boolean clickable;
    private boolean selected;
    private String title;
    private String subtitle;
    private CalloutStyle calloutStyle = new CalloutStyle();
    private String iconText;
    private int iconTextColor;
    private Vector2D iconTextPivot;

    public CustomAnnotation(int type, Point position, int id, Vector2D pivot, Bitmap icon) {
        this.type = type;
        this.position = new Point(position);
        this.id = id;
        this.pivot = pivot;
        this.icon = icon;
    }

    public Point getPosition() {
        return new Point(position);
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public CalloutStyle getCalloutStyle() {
        return calloutStyle;
    }

    public void setCalloutStyle(CalloutStyle style) {
        calloutStyle = style;
    }

    /** Text drawn with the icon, in the given colour, placed at the pivot (fractions of the icon). */
    public void setIconText(String text, int color, Vector2D pivot) {
        iconText = text;
        iconTextColor = color;
        iconTextPivot = pivot;
    }
}
