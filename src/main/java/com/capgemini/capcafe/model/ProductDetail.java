/*
 * Read-only search hit filled by Gson, in which the nested Represented_product carries just an id.
 */
package com.capgemini.capcafe.model;

import com.google.gson.annotations.SerializedName;

/**
 * One hit of a product search. represented_product is the variation a variation search found.
 */
public class ProductDetail {
    @SerializedName("product_id")
    private String product_id;

    @SerializedName("product_name")
    private String product_name;

    /**
     * This is null when the hit has no represented_product key, so callers of
     * getRepresented_product must check before calling getId.
     */
    @SerializedName("represented_product")
    private Represented_product represented_product;

    /**
     * Ids and names stay strings exactly as the response gives them.
     */
    public String getProduct_id() {
        return product_id;
    }

    public String getProduct_name() {
        return product_name;
    }

    public Represented_product getRepresented_product() {
        return represented_product;
    }

    public static class Represented_product {
        @SerializedName("id")
        private String id;

        public String getId() {
            return id;
        }
    }
}
