/*
 * Takes the labels as an ArrayList and passes them with their images straight to MilkAdapter,
 * adding no behaviour.
 */
package com.capgemini.capcafe.adapter;

import android.content.Context;

import java.util.ArrayList;

/**
 * Rows of the second option list of a product (sugar or crumble), drawn as MilkAdapter draws them.
 */
public class SnackAdapter extends MilkAdapter {

    public SnackAdapter(Context c, ArrayList<String> web, int[] imageId) {
        super(c, web, imageId);
    }
}
