/*
 * Reads the basket_id key from a JSON reply; the field stays null when the reply has no such key.
 */
package com.capgemini.capcafe.model;

import com.google.gson.annotations.SerializedName;

/**
 * Basket Responce
 */
public class BasketResponce {
    @SerializedName("basket_id")
    private String basket_id;

    public String getBasket_id() {
        return basket_id;
    }

    public void setBasket_id(String basket_id) {
        this.basket_id = basket_id;
    }
}
