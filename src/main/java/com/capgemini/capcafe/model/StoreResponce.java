/*
 * Gson fills the store list from the JSON "data" array of the getStores reply; the list stays null
 * if that key is absent.
 */
package com.capgemini.capcafe.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class StoreResponce {
    @SerializedName("data")
    private ArrayList<StoreDetail> data;

    public ArrayList<StoreDetail> getData() {
        return data;
    }

    public void setData(ArrayList<StoreDetail> data) {
        this.data = data;
    }
}
