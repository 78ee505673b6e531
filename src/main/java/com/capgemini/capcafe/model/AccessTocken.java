/*
 * Gson fills accessToken from the token response by reflection, and the getter returns null when
 * the key is absent.
 */
package com.capgemini.capcafe.model;

import com.google.gson.annotations.SerializedName;

/**
 * Token answer of the Marketing Cloud calls; the JSON key "accessToken" holds the token.
 */
public class AccessTocken {
    @SerializedName("accessToken")
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }
}
