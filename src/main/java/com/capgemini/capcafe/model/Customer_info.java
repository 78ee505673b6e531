/*
 * Customer block of a basket, written through setters only. customer_no is a string, so leading
 * zeros or letters survive unchanged, and Gson leaves out unset fields.
 */
package com.capgemini.capcafe.model;

import com.google.gson.annotations.SerializedName;

/**
 * Customer part of a basket.
 */
public class Customer_info {
    @SerializedName("customer_name")
    private String customer_name;

    @SerializedName("customer_no")
    private String customer_no;

    @SerializedName("email")
    private String email;

    public void setCustomer_name(String customer_name) {
        this.customer_name = customer_name;
    }

    public void setCustomer_no(String customer_no) {
        this.customer_no = customer_no;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
