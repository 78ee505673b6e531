/*
 * Read-only response model: Gson fills short_description, and the getter returns null when the
 * response lacks it.
 */
package com.capgemini.capcafe.model;

import com.google.gson.annotations.SerializedName;

/**
 * Product details; only the short description is read.
 */
public class ProductDescription {
    @SerializedName("short_description")
    private String short_description;

    public String getShort_description() {
        return short_description;
    }
}
