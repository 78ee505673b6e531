/*
 * Single-key body in which Gson writes only type, and leaves it out when it was never set.
 */
package com.capgemini.capcafe.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a guest login; type is "guest".
 */
public class Guest {
    @SerializedName("type")
    private String type;

    public void setType(String type) {
        this.type = type;
    }
}
