/*
 * Shows the one-coffee-per-day layout in the dialog frame built by HowToUseDialogFragment; only
 * the layout id differs, and newInstance sets the same borderless style.
 */
package com.capgemini.capcafe.dialog;

import android.support.v4.app.DialogFragment;

import com.capgemini.capcafe.R;

/**
 * Tells the guest that today's coffee has already been ordered (one coffee per day). The close button dismisses it.
 */
public class OneCoffeeOneDayDialogFragment extends HowToUseDialogFragment {

    //New Instance
    public static OneCoffeeOneDayDialogFragment newInstance() {
        OneCoffeeOneDayDialogFragment fragment = new OneCoffeeOneDayDialogFragment();
        fragment.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Dialog);
        return fragment;
    }

    @Override
    protected int layoutId() {
        return R.layout.one_coffee_one_day_dialog;
    }
}
