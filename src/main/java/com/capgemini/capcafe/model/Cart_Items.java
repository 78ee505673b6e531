/*
 * Pairs a basket id with the product lines in it. Its fields carry no @SerializedName, so a
 * reflective mapper such as Gson keys them by their Java names.
 */
package com.capgemini.capcafe.model;

import java.util.List;

public class Cart_Items {
    private String basket_id;

    public String getBasket_id() {
        return basket_id;
    }

    public void setBasket_id(String basket_id) {
        this.basket_id = basket_id;
    }

    public List<Product_items> getProduct_items() {
        return product_items;
    }

    public void setProduct_items(List<Product_items> product_items) {
        this.product_items = product_items;
    }

    private List <Product_items> product_items;
}
