/*
 * Read-only value of a refinement, and getLabel returns null when the response has no label key.
 */
package com.capgemini.capcafe.model;

import com.google.gson.annotations.SerializedName;

/**
 * One value of a product search refinement.
 */
public class ProductRefinementsValue {
    @SerializedName("label")
    private String label;

    public String getLabel() {
        return label;
    }
}
