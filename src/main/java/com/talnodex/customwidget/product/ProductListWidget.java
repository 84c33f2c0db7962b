package com.talnodex.customwidget.product;

/**
 * A form field that lists products; the form hands it the code (customer or auto number) that
 * the products are chosen for.
 */
public interface ProductListWidget {

    void setCode(String code);
}
