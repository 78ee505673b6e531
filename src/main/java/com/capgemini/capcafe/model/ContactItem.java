/*
 * Holds the array under the JSON key "items" as ContactItemValue entries; the list is null when
 * the key is absent.
 */
package com.capgemini.capcafe.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ContactItem {
    public List<ContactItemValue> getItems() {
        return items;
    }

    public void setItems(List<ContactItemValue> items) {
        this.items = items;
    }

    @SerializedName("items")
    private List<ContactItemValue> items;
}
