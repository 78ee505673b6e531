/*
 * Shipment address written through setters and serialized by Gson under the snake-case keys, with
 * fields left null kept out of the JSON.
 */
package com.capgemini.capcafe.model;

import com.google.gson.annotations.SerializedName;

/**
 * Shipping address of a shipment.
 */
public class Shipping_address {
    @SerializedName("first_name")
    private String first_name;

    @SerializedName("last_name")
    private String last_name;

    /**
     * full_name is its own key and is never derived from first_name and last_name here, so set it
     * separately if the server should get it.
     */
    @SerializedName("full_name")
    private String full_name;

    @SerializedName("address1")
    private String address1;

    /**
     * salutation is a free string sent as given.
     */
    @SerializedName("salutation")
    private String salutation;

    @SerializedName("city")
    private String city;

    /**
     * country_code, postal_code and state_code are plain strings that this class does not check
     * for format.
     */
    @SerializedName("country_code")
    private String country_code;

    @SerializedName("postal_code")
    private String postal_code;

    @SerializedName("state_code")
    private String state_code;

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public void setFull_name(String full_name) {
        this.full_name = full_name;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public void setSalutation(String salutation) {
        this.salutation = salutation;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry_code(String country_code) {
        this.country_code = country_code;
    }

    public void setPostal_code(String postal_code) {
        this.postal_code = postal_code;
    }

    public void setState_code(String state_code) {
        this.state_code = state_code;
    }
}
