/*
 * One name/value pair as Gson sends it. Both fields are strings, so numbers or dates must be
 * turned into text before setValue.
 */
package com.capgemini.capcafe.model;

import com.google.gson.annotations.SerializedName;

/**
 * One name/value pair of a data extension row.
 */
public class ContactValue {
    @SerializedName("name")
    private String name;

    @SerializedName("value")
    private String value;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
