package com.talnodex.chart;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.ellaza.map.CustomAnnotation;
import com.ellaza.map.Vector2D;

/**
 * A customer's marker on the customer map; it keeps the customer it stands for.
 */
public class CustomerOverlayItem extends CustomAnnotation {

    private CustomerBean customer;

    public CustomerOverlayItem(int type, Point position, int id, Vector2D pivot, Bitmap icon) {
        super(type, position, id, pivot, icon);
    }

    public void setCustomer(CustomerBean customer) {
        this.customer = customer;
    }
}
