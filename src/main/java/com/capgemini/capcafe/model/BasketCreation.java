/*
 * Mirrors a basket or order record as JSON: order number, last-modified text, total, customer and
 * billing details, and lists of shipments, product lines and payment instruments. Each
 * @SerializedName fixes the JSON key, so a Java field can be renamed without changing what is sent
 * or read. Getters and setters only pass values through; nothing here checks or computes them.
 */
package com.capgemini.capcafe.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Basket Creation
 */
public class BasketCreation {
    @SerializedName("order_no")
    private String order_no;

    @SerializedName("last_modified")
    private String last_modified;

    /**
     * Primitive double, so a total that is absent from the JSON reads as 0.0 and can't be told
     * apart from a real zero total.
     */
    @SerializedName("order_total")
    private double order_total;

    @SerializedName("customer_info")
    private Customer_info customer_info;

    @SerializedName("shipments")
    private List<Shipments> shipments;

    @SerializedName("product_items")
    private List<Product_items> product_items;

    @SerializedName("payment_instruments")
    private List<Payment_instruments> payment_instruments;

    @SerializedName("billing_address")
    private Billing_address billing_address;

    public String getOrder_no() {
        return order_no;
    }

    public void setOrder_no(String order_no) {
        this.order_no = order_no;
    }

    public String getLast_modified() {
        return last_modified;
    }

    public void setLast_modified(String last_modified) {
        this.last_modified = last_modified;
    }

    public double getOrder_total() {
        return order_total;
    }

    public void setOrder_total(double order_total) {
        this.order_total = order_total;
    }

    public Customer_info getCustomer_info() {
        return customer_info;
    }

    public void setCustomer_info(Customer_info customer_info) {
        this.customer_info = customer_info;
    }

    public List<Shipments> getShipments() {
        return shipments;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show through this
     * object; the same holds for the other list setters.
     */
    public void setShipments(List<Shipments> shipments) {
        this.shipments = shipments;
    }

    public List <Product_items> getProduct_items() {
        return product_items;
    }

    public void setProduct_items(List <Product_items> product_items) {
        this.product_items = product_items;
    }

    public List<Payment_instruments> getPayment_instruments() {
        return payment_instruments;
    }

    public void setPayment_instruments(List<Payment_instruments> payment_instruments) {
        this.payment_instruments = payment_instruments;
    }

    public Billing_address getBilling_address() {
        return billing_address;
    }

    public void setBilling_address(Billing_address billing_address) {
        this.billing_address = billing_address;
    }

    @Override
    public String toString(){
        // Leaves out order_no and last_modified, so two records that differ only in those print
        // alike.
        return "ClassPojo [order_total = "+order_total+", customer_info = "+customer_info+", shipments = "+shipments+", product_items = "+product_items+", payment_instruments = "+payment_instruments+", billing_address = "+billing_address+"]";
    }

}
