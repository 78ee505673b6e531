/*
 * Maps one order line record whose JSON keys start with a capital letter: contact, product and
 * order ids, quantity, table number, table and booth arrival, and order status. Every value,
 * numbers included, is held as a String, and each setter writes its capitalized field directly.
 */
package com.capgemini.capcafe.model;

import com.google.gson.annotations.SerializedName;

/**
 * Product SFMC
 */
public class ProductDetailSFMC {

    @SerializedName("ContactID")
    private String ContactID;

    @SerializedName("ProductID")
    private String ProductID;

    /**
     * Quantity is text, so callers must parse it before doing arithmetic; Gson reads a JSON number
     * here as its digits.
     */
    @SerializedName("Quantity")
    private String Quantity;

    @SerializedName("TableArrival")
    private String TableArrival;

    /**
     * Also text, while DataOrderSummary maps the same TableNumber key to an int, so copying a
     * value between the two needs a parse or format step.
     */
    @SerializedName("TableNumber")
    private String TableNumber;

    @SerializedName("BoothArrival")
    private String BoothArrival;

    @SerializedName("OrderStatus")
    private String OrderStatus;

    public String getOrderID() {
        return OrderID;
    }

    public void setOrderID(String orderID) {
        OrderID = orderID;
    }

    @SerializedName("OrderID")
    private String OrderID;

    public String getContactID() {
        return ContactID;
    }

    public void setContactID(String contactID) {
        ContactID = contactID;
    }

    public String getProductID() {
        return ProductID;
    }

    public void setProductID(String productID) {
        ProductID = productID;
    }

    public String getQuantity() {
        return Quantity;
    }

    public void setQuantity(String quantity) {
        Quantity = quantity;
    }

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

    public String getTableNumber() {
        return TableNumber;
    }

    public void setTableNumber(String tableNumber) {
        TableNumber = tableNumber;
    }

    public String getOrderStatus() {
        return OrderStatus;
    }

    public void setOrderStatus(String orderStatus) {
        OrderStatus = orderStatus;
    }


}
