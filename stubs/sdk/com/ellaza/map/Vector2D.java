// Stand-in for the maker's map library (com.ellaza.map): a pair of floats (pivots, anchors,
// text offsets as fractions of an image).
package com.ellaza.map;

public class Vector2D {

    public float x;
    public float y;

    public Vector2D(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
