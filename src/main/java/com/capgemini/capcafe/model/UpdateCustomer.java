/*
 * Partial customer update in which only the keys set through setters reach the JSON, since Gson
 * drops null fields.
 */
package com.capgemini.capcafe.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a customer update; keys left null are not sent.
 */
public class UpdateCustomer {
    /**
     * c_deviceTokens is one string, and the class neither joins nor splits several tokens.
     */
    @SerializedName("c_deviceTokens")
    private String c_deviceTokens;

    @SerializedName("email")
    private String email;

    @SerializedName("first_name")
    private String first_name;

    @SerializedName("last_name")
    private String last_name;

    /**
     * A boxed Boolean can stay null and be omitted. setC_verifyEmail takes a primitive, so once it
     * is called the field always sends true or false.
     */
    @SerializedName("c_verifyEmail")
    private Boolean c_verifyEmail;

    @SerializedName("c_company")
    private String c_company;

    public void setC_deviceTokens(String c_deviceTokens) {
        this.c_deviceTokens = c_deviceTokens;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public void setC_verifyEmail(boolean c_verifyEmail) {
        this.c_verifyEmail = c_verifyEmail;
    }

    public void setC_company(String c_company) {
        this.c_company = c_company;
    }
}
