/*
 * Holds the array under the JSON key "items" as ProductDetailSFMC records; the list stays null
 * when the key is absent.
 */
package com.capgemini.capcafe.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProductArray
{
    public List<ProductDetailSFMC> getItems() {
        return items;
    }

    public void setItems(List<ProductDetailSFMC> items) {
        this.items = items;
    }

    @SerializedName("items")
    private List<ProductDetailSFMC> items;

}
