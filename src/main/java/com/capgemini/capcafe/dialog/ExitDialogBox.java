/*
 * Shows a frameless, untitled dialog with a fixed "CapCafe" title, a caller-supplied message and
 * one OK button that finishes the hosting activity. newInstance stores the message in a static
 * field, and initView reads that field when the view is built, so the text shown is whatever was
 * passed to the most recent newInstance call.
 */
package com.capgemini.capcafe.dialog;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.capgemini.capcafe.R;

//All the buttons action are covered
public class ExitDialogBox extends DialogFragment {
    private TextView title, message;
    /**
     * Static, so all instances share it; a second newInstance call before the first dialog
     * inflates replaces the text both will show.
     */
    static String mMessage;
    private Button btnOk;

    //New Instance
    public static ExitDialogBox newInstance(String msg) {
        mMessage = msg;
        ExitDialogBox fragment = new ExitDialogBox();
        fragment.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Dialog);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A fully transparent colour (alpha 0) removes the default dialog window background so the
        // layout's own background shows.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        View v = inflater.inflate(R.layout.alert_dialog, container, false);
        initView(v);
        return v;
    }

    //Initializing all view object
    public void initView(View view) {
        title = (TextView) view.findViewById(R.id.title_name);
        title.setText("CapCafe");
        btnOk = (Button) view.findViewById(R.id.btn_ok);
        message = (TextView) view.findViewById(R.id.text_msg);
        message.setText(mMessage);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the activity that hosts the dialog instead of only dismissing the
                // dialog.
                getActivity().finish();
            }
        });
    }
}
