/*
 * Maps one order summary whose JSON keys start with a capital letter: booth and table arrival,
 * table number, order status, contact id and order id. The Java fields copy those capitalized
 * names, so each setter assigns to its field directly without this.
 */
package com.capgemini.capcafe.model;

import com.google.gson.annotations.SerializedName;

public class DataOrderSummary {
    public String getBoothArrival() {
            return BoothArrival;
        }

    public void setBoothArrival(String boothArrival) {
            BoothArrival = boothArrival;
        }

    public String getTableArrival() {
            return TableArrival;
        }

    public void setTableArrival(String tableArrival) {
            TableArrival = tableArrival;
        }

    public int getTableNumber() {
            return TableNumber;
        }

    public void setTableNumber(int tableNumber) {
            TableNumber = tableNumber;
        }

    public String getOrderStatus() {
            return OrderStatus;
        }

    public void setOrderStatus(String orderStatus) {
            OrderStatus = orderStatus;
        }

    public String getContactID() {
            return ContactID;
        }

    public void setContactID(String contactID) {
            ContactID = contactID;
        }

    public String getOrderID() {
            return OrderID;
        }

    public void setOrderID(String orderID) {
            OrderID = orderID;
        }

    @SerializedName("BoothArrival")
        private String BoothArrival;

        @SerializedName("TableArrival")
        private String TableArrival;

        /**
         * An int here, while ProductDetailSFMC keeps the same TableNumber key as a String; a
         * missing key reads as 0, so table 0 and no table look the same.
         */
        @SerializedName("TableNumber")
        private int TableNumber;

        @SerializedName("OrderStatus")
        private String OrderStatus;

        @SerializedName("ContactID")
        private String ContactID;

        @SerializedName("OrderID")
        private String OrderID;

    }
