// Stand-in for the maker's map library (com.ellaza.map): how an annotation's callout (title
// bubble) looks. Icons are icon ids of the library (0 = none), sizes are text sizes.
package com.ellaza.map;

public class CalloutStyle {

    public Vector2D anchor = new Vector2D(0.5f, 0f);
    public int leftIcon;
    public int rightIcon;
    public int titleSize = 15;
    public int titleColor = 0xff000000;
    public int subtitleSize = 13;
    public int subtitleColor = 0xff666666;
}
