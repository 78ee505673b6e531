/*
 * Request body that Gson writes with the keys clientId and clientSecret. Both are set through
 * setters, and a null one is left out.
 */
package com.capgemini.capcafe.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the Marketing Cloud token request.
 */
public class RequestTocken {
    @SerializedName("clientId")
    private String clientId;

    @SerializedName("clientSecret")
    private String clientSecret;

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }
}
