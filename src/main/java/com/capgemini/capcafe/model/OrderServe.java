/*
 * Holds order fields keyed for JSON: the served text, rating, order date, nickname, device tokens,
 * table id, and table and booth times. With Gson's default settings null strings are left out of
 * the JSON, but the primitive c_rating is always written.
 */
package com.capgemini.capcafe.model;

import com.google.gson.annotations.SerializedName;

/**
 * Order Serve Status
 */
public class OrderServe {
    public double getC_rating() {
        return c_rating;
    }

    public void setC_rating(double c_rating) {
        this.c_rating = c_rating;
    }

    public String getC_orderDate() {
        return c_orderDate;
    }

    public void setC_orderDate(String c_orderDate) {
        this.c_orderDate = c_orderDate;
    }

    @SerializedName("c_orderDate")
    private String c_orderDate;

    /**
     * Primitive double, so an OrderServe whose rating was never set sends 0.0 and a reply without
     * the key reads as 0.0; OrderDetailData uses a nullable Double for the same key.
     */
    @SerializedName("c_rating")
    private double c_rating;

    public String getC_served() {
        return c_served;
    }

    public void setC_served(String c_served) {
        this.c_served = c_served;
    }

    @SerializedName("c_served")
    private String c_served;

    /**
     * A single String, so a JSON array under this key would not map to it.
     */
    @SerializedName("c_deviceTokens")
    private String c_deviceTokens;

    public String getC_deviceTokens() {
        return c_deviceTokens;
    }

    public void setC_deviceTokens(String c_deviceTokens) {
        this.c_deviceTokens = c_deviceTokens;
    }

    @SerializedName("c_nickName")
    private String c_nickName;

    public String getC_nickName() {
        return c_nickName;
    }

    public void setC_nickName(String c_nickName) {
        this.c_nickName = c_nickName;
    }

    public String getC_tableTime() {
        return c_tableTime;
    }

    public void setC_tableTime(String c_tableTime) {
        this.c_tableTime = c_tableTime;
    }

    public String getC_table_id() {
        return c_table_id;
    }

    public void setC_table_id(String c_table_id) {
        this.c_table_id = c_table_id;
    }

    public String getC_boothTime() {
        return c_boothTime;
    }

    public void setC_boothTime(String c_boothTime) {
        this.c_boothTime = c_boothTime;
    }

    @SerializedName("c_tableTime")
    private String c_tableTime;

    @SerializedName("c_table_id")
    private String c_table_id;

    @SerializedName("c_boothTime")
    private String c_boothTime;

}
