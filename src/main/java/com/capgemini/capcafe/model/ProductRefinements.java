/*
 * A refinement label with its list of ProductRefinementsValue entries, both filled by Gson from
 * the response.
 */
package com.capgemini.capcafe.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One refinement of a product search, with its values.
 */
public class ProductRefinements {
    @SerializedName("label")
    private String label;

    /**
     * This is null, not empty, when the key is missing.
     */
    @SerializedName("values")
    private List<ProductRefinementsValue> values;

    public String getLabel() {
        return label;
    }

    public List<ProductRefinementsValue> getValues() {
        return values;
    }
}
