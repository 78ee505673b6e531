/*
 * Builds a borderless, titleless dialog with a transparent window whose content comes from
 * layoutId. Subclasses override layoutId to show another message in the same frame, and every such
 * layout needs a close_btn.
 */
package com.capgemini.capcafe.dialog;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.capgemini.capcafe.R;

/**
 * Explains the drawer order: a coffee, then milk, then a snack, sent in one go. The close button dismisses it.
 */
public class HowToUseDialogFragment extends DialogFragment {

    //New Instance
    public static HowToUseDialogFragment newInstance() {
        HowToUseDialogFragment fragment = new HowToUseDialogFragment();
        fragment.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Dialog);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Clearing the window background lets rounded or partly transparent layouts show without
        // the default dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        View v = inflater.inflate(layoutId(), container, false);
        v.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return v;
    }

    /**
     * Read once in onCreateView; OneCoffeeOneDayDialogFragment returns its own layout here.
     */
    protected int layoutId() {
        return R.layout.how_to_use_dialog;
    }
}
