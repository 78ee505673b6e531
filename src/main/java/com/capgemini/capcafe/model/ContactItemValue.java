/*
 * Wraps a list of ContactValue pairs under the key values. The setter stores the list reference,
 * so later changes to that list are serialized too.
 */
package com.capgemini.capcafe.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One row of a data extension, given as its name/value pairs.
 */
public class ContactItemValue {
    @SerializedName("values")
    private List<ContactValue> values;

    public void setValues(List<ContactValue> values) {
        this.values = values;
    }
}
