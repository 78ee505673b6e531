/*
 * Holds one product line to put in a basket: a product id, a quantity, and separate string options
 * for sauce, crumble, sugar, milk, coffee, milk choice and snacks. Each value is set on its own
 * through a setter, and any option never set stays null.
 */
package com.capgemini.capcafe.model;

/**
 * Add Items in Basket
 */
public class Add_Items {
    private String product_id;

    /**
     * A primitive int, so an item whose quantity is never set reads as 0, not null.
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

    private String c_crumbleOpted;

    public String getC_sugar() {
        return c_sugar;
    }

    public void setC_sugar(String c_sugar) {
        this.c_sugar = c_sugar;
    }

    private String c_sugar;

    public String getC_milk() {
        return c_milk;
    }

    public void setC_milk(String c_milk) {
        this.c_milk = c_milk;
    }

    private String c_milk;

    public void setC_coffeeOpted(String c_coffeeOpted) {
        this.c_coffeeOpted = c_coffeeOpted;
    }

    private String c_coffeeOpted;

    public void setC_milkOpted(String c_milkOpted) {
        this.c_milkOpted = c_milkOpted;
    }

    private String c_milkOpted;

    public void setC_snacksOpted(String c_snacksOpted) {
        this.c_snacksOpted = c_snacksOpted;
    }

    private String c_snacksOpted;

    public String getProduct_id ()
    {
        return product_id;
    }

    public void setProduct_id (String product_id)
    {
        this.product_id = product_id;
    }

    public int getQuantity ()
    {
        return quantity;
    }

    public void setQuantity (int quantity)
    {
        this.quantity = quantity;
    }

    @Override
    public String toString()
    {
        // Prints only product_id and quantity and leaves out the option strings, so two items that
        // differ only in their options print alike.
        return "ClassPojo [product_id = "+product_id+", quantity = "+quantity+"]";
    }
}
