/*
 * Carries one basket line: product and item ids, product name, quantity, and string-valued choices
 * for crumble, coffee, snacks, milk, sauce and sugar. Each field has a plain getter and setter
 * with no checks, so any value, including null, is stored as given. ApiInterface.updateQty sends
 * an instance as the JSON body of a basket item update.
 */
package com.capgemini.capcafe.model;

public class Product_items {

    private String product_name;

    private String item_id;

    private String c_crumbleOpted;

    private String c_coffeeOpted;

    private String c_snacksOpted;

    private String c_milkOpted;

    private String c_milk;

    private String c_sugar;

    private String product_id;

    /**
     * A primitive int, so a quantity that was never set reads as 0 rather than null, and Gson
     * still writes that 0 into a request body.
     */
    private int quantity;

    public String getC_sauceOpted() {
        return c_sauceOpted;
    }

    public void setC_sauceOpted(String c_sauceOpted) {
        this.c_sauceOpted = c_sauceOpted;
    }

    private String c_sauceOpted;

    public String getC_crumbleOpted() {
        return c_crumbleOpted;
    }

    public void setC_crumbleOpted(String c_crumbleOpted) {
        this.c_crumbleOpted = c_crumbleOpted;
    }

    public String getC_sugar() {
        return c_sugar;
    }

    public void setC_sugar(String c_sugar) {
        this.c_sugar = c_sugar;
    }

    public String getC_milk() {
        return c_milk;
    }

    public void setC_milk(String c_milk) {
        this.c_milk = c_milk;
    }

    public String getItem_id() {
        return item_id;

    }


    public void setItem_id(String item_id) {
        this.item_id = item_id;
    }

    public String getProduct_name() {
        return product_name;
    }

    public void setProduct_name(String product_name) {
        this.product_name = product_name;
    }


    public String getC_coffeeOpted() {
        return c_coffeeOpted;
    }

    public void setC_coffeeOpted(String c_coffeeOpted) {
        this.c_coffeeOpted = c_coffeeOpted;
    }

    public String getC_milkOpted() {
        return c_milkOpted;
    }

    public void setC_milkOpted(String c_milkOpted) {
        this.c_milkOpted = c_milkOpted;
    }

    public String getC_snacksOpted() {
        return c_snacksOpted;
    }

    public void setC_snacksOpted(String c_snacksOpted) {
        this.c_snacksOpted = c_snacksOpted;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    @Override
    public String toString() {
        // Reports only product_id and quantity. The name, item id and every option field are left
        // out, so logged output will not show a line's customisations.
        return "ClassPojo [product_id = " + product_id + ", quantity = " + quantity + "]";
    }
}
