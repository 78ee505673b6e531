/*
 * Maps the JSON returned for a customer record: names, email, company, customer id and number,
 * delivery time, last-modified text and an email-verification flag. Every field is bound to its
 * key by @SerializedName and passed through plain getters and setters, and times stay as raw
 * strings with no parsing here.
 */
package com.capgemini.capcafe.model;

import com.google.gson.annotations.SerializedName;

public class CreateCustomerResponse {
    @SerializedName("c_deliveryTime")
    private String c_deliveryTime;

    @SerializedName("c_company")
    private String c_company;

    /**
     * Primitive boolean, so a reply without c_verifyEmail reads as false; its getter uses the
     * is-prefix form, isC_verifyEmail.
     */
    @SerializedName("c_verifyEmail")
    private boolean c_verifyEmail;

    @SerializedName("last_name")
    private String last_name;

    /**
     * Kept as text, so any date comparison needs the caller to parse it first.
     */
    @SerializedName("last_modified")
    private String last_modified;

    /**
     * customer_id and customer_no are separate keys, each kept as received; neither getter falls
     * back to the other when one is null.
     */
    @SerializedName("customer_id")
    private String customer_id;

    @SerializedName("customer_no")
    private String customer_no;

    @SerializedName("email")
    private String email;

    @SerializedName("first_name")
    private String first_name;

    public String getC_deliveryTime() {
        return c_deliveryTime;
    }

    public void setC_deliveryTime(String c_deliveryTime) {
        this.c_deliveryTime = c_deliveryTime;
    }

    public String getC_company() {
        return c_company;
    }

    public void setC_company(String c_company) {
        this.c_company = c_company;
    }

    public boolean isC_verifyEmail() {
        return c_verifyEmail;
    }

    public void setC_verifyEmail(boolean c_verifyEmail) {
        this.c_verifyEmail = c_verifyEmail;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getLast_modified() {
        return last_modified;
    }

    public void setLast_modified(String last_modified) {
        this.last_modified = last_modified;
    }

    public String getCustomer_id() {
        return customer_id;
    }

    public void setCustomer_id(String customer_id) {
        this.customer_id = customer_id;
    }

    public String getCustomer_no() {
        return customer_no;
    }

    public void setCustomer_no(String customer_no) {
        this.customer_no = customer_no;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }
}
