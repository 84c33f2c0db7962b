/*
 * Serializable holder of a product's code, name and supply price, with plain getters and setters.
 */
package com.talnodex.dao;

import java.io.Serializable;

/**
 * A product with its supply price.
 */
public class Product implements Serializable {

    private String code;
    private String name;
    /**
     * The supply price is kept as text, so any numeric parsing or formatting is left to the code
     * that reads it.
     */
    private String supply_price;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSupply_price() {
        return supply_price;
    }

    public void setSupply_price(String supply_price) {
        this.supply_price = supply_price;
    }
}
