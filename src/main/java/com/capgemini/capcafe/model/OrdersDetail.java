/*
 * Maps a reply whose "data" key holds an array of OrderDetailData records; the list is null when
 * that key is missing.
 */
package com.capgemini.capcafe.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Orders Detail
 */
public class OrdersDetail
{
    @SerializedName("data")
    private List<OrderDetailData> data;

    public List<OrderDetailData> getData() {
        return data;
    }

    public void setData(List <OrderDetailData> data) {
        this.data = data;
    }
}
