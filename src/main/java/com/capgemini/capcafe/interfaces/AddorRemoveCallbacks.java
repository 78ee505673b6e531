package com.capgemini.capcafe.interfaces;

/**
 * Add and Remove Callback
 */
public interface AddorRemoveCallbacks {
    /**
     * Called after a product is added, so the listener can react to the change.
     */
    void onAddProduct();

    /**
     * Called after a product is removed, the counterpart of onAddProduct.
     */
    void onRemoveProduct();

}
