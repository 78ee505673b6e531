/*
 * msg must not be null; an empty one selects the default prompt. OK enables the default adapter,
 * runs next, then dismisses. Subclasses override next to choose the screen that follows.
 */
package com.capgemini.capcafe.dialog;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v4.app.DialogFragment;

import com.capgemini.capcafe.app.MainDrawerActivity;

/**
 * Asks a logged-in user to turn Bluetooth on; OK turns it on and opens the main screen.
 */
public class BlueToothDialogBox extends AlertDialogBox {

    public static BlueToothDialogBox newInstance(String msg) {
        mMessage = msg.isEmpty() ? "Please turn on Bluetooth to find your table." : msg;
        BlueToothDialogBox fragment = new BlueToothDialogBox();
        fragment.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Dialog);
        return fragment;
    }

    @Override
    public void onOk() {
        // enable only starts the switch-on, so next runs before Bluetooth is actually on.
        BluetoothAdapter.getDefaultAdapter().enable();
        next();
        dismiss();
    }

    public void next() {
        startActivity(new Intent(getActivity(), MainDrawerActivity.class));
    }
}
