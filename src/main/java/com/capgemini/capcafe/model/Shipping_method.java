/*
 * Names a shipping method by id only, and Gson omits the id when it was never set.
 */
package com.capgemini.capcafe.model;

import com.google.gson.annotations.SerializedName;

/**
 * Shipping method of a shipment, given by its id.
 */
public class Shipping_method {
    @SerializedName("id")
    private String id;

    public void setId(String id) {
        this.id = id;
    }
}
