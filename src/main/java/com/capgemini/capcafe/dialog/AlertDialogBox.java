/*
 * Reuses ExitDialogBox's message and layout setup, storing the text in the static mMessage before
 * the instance exists. The OK button is routed to onOk so subclasses can change what OK does.
 */
package com.capgemini.capcafe.dialog;

import android.support.v4.app.DialogFragment;
import android.view.View;

import com.capgemini.capcafe.R;

/**
 * The exit dialog's message box, whose OK only closes the dialog.
 */
public class AlertDialogBox extends ExitDialogBox {

    public static AlertDialogBox newInstance(String msg) {
        mMessage = msg;
        AlertDialogBox fragment = new AlertDialogBox();
        fragment.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Dialog);
        return fragment;
    }

    @Override
    public void initView(View view) {
        super.initView(view);
        view.findViewById(R.id.btn_ok).setOnClickListener(v -> onOk());
    }

    public void onOk() {
        dismiss();
    }
}
