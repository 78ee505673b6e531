/*
 * Wraps a list of Cart_Items, each a basket id with its product lines; the list stays null until
 * it is set.
 */
package com.capgemini.capcafe.model;

import java.util.List;

/**
 * Basket list
 */
public class Basket
{
    private List<Cart_Items> baskets;

    public List<Cart_Items> getBaskets ()
    {
        return baskets;
    }

    public void setBaskets (List<Cart_Items> baskets)
    {
        this.baskets = baskets;
    }

}
