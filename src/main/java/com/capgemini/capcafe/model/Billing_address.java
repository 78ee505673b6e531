/*
 * Request-side value object: callers fill it through setters and Gson writes each field under its
 * snake-case key, with no getters to read it back. Gson's default settings leave a null field out
 * of the JSON, so only the parts that were set are sent.
 */
package com.capgemini.capcafe.model;

import com.google.gson.annotations.SerializedName;

/**
 * Billing address of a basket.
 */
public class Billing_address {
    @SerializedName("first_name")
    private String first_name;

    @SerializedName("last_name")
    private String last_name;

    @SerializedName("address1")
    private String address1;

    @SerializedName("address2")
    private String address2;

    @SerializedName("city")
    private String city;

    /**
     * country_code and state_code are sent exactly as given, since this class checks neither case
     * nor length.
     */
    @SerializedName("country_code")
    private String country_code;

    /**
     * phone is a free string that is not checked here, so whatever the caller passes is sent as
     * is.
     */
    @SerializedName("phone")
    private String phone;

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

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry_code(String country_code) {
        this.country_code = country_code;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPostal_code(String postal_code) {
        this.postal_code = postal_code;
    }

    public void setState_code(String state_code) {
        this.state_code = state_code;
    }
}
