/*
 * Shows the same Bluetooth prompt as its parent, but next replaces the pre-login frame with the
 * onboarding and keeps the previous screen on the back stack. It must be shown from an activity
 * whose layout has fragment_frame, as MainActivity's does.
 */
package com.capgemini.capcafe.dialog;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;

import com.capgemini.capcafe.R;
import com.capgemini.capcafe.fragment.OnBoardingFragment;

/**
 * Asks a new user to turn Bluetooth on; OK turns it on and opens the onboarding.
 */
public class BlueToothDialogBoxNew extends BlueToothDialogBox {

    public static BlueToothDialogBoxNew newInstance(String msg) {
        mMessage = msg.isEmpty() ? "Please turn on Bluetooth to find your table." : msg;
        BlueToothDialogBoxNew fragment = new BlueToothDialogBoxNew();
        fragment.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Dialog);
        return fragment;
    }

    @Override
    public void next() {
        // Uses the fragment manager this dialog is attached to.
        getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .replace(R.id.fragment_frame, new OnBoardingFragment()).addToBackStack("my_fragment").commit();
    }
}
