/*
 * Pairs a shipping address with a shipping method as one bean; both are plain nested objects,
 * stored without checks.
 */
package com.capgemini.capcafe.model;

public class Shipments {
    private Shipping_address shipping_address;

    private Shipping_method shipping_method;

    public Shipping_address getShipping_address() {
        return shipping_address;
    }

    public void setShipping_address(Shipping_address shipping_address) {
        this.shipping_address = shipping_address;
    }

    public Shipping_method getShipping_method() {
        return shipping_method;
    }

    public void setShipping_method(Shipping_method shipping_method) {
        this.shipping_method = shipping_method;
    }

    @Override
    public String toString() {
        // Builds the text from the nested objects' own toString results, and prints null for
        // either one that was never set.
        return "ClassPojo [shipping_address = " + shipping_address + ", shipping_method = " + shipping_method + "]";
    }
}
