/*
 * Same shape as Guest, so only the value given to setType tells the two apart in the JSON.
 */
package com.capgemini.capcafe.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a credentials login; type is "credentials".
 */
public class Login {
    @SerializedName("type")
    private String type;

    public void setType(String type) {
        this.type = type;
    }
}
