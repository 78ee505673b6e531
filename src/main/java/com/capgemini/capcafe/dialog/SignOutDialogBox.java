/*
 * Shows a frameless, non-cancellable sign-out confirmation. Confirming wipes the app's private
 * preferences, finishes the drawer and main activities through their static references and starts
 * a fresh MainActivity. Declining only dismisses the dialog.
 */
package com.capgemini.capcafe.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.capgemini.capcafe.MainActivity;
import com.capgemini.capcafe.R;
import com.capgemini.capcafe.app.Const;
import com.capgemini.capcafe.app.MainDrawerActivity;

public class SignOutDialogBox extends DialogFragment {
    RelativeLayout cancelLayout;

    public SignOutDialogBox() {

    }

    /**
     * Use this factory rather than the constructor: it applies the no-frame, device-default dialog
     * style before the fragment is shown, and a bare constructor call would skip that.
     */
    public static SignOutDialogBox newInstance() {
        SignOutDialogBox ss = new SignOutDialogBox();

        ss.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Dialog);
        return ss;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not cancellable, so back presses and taps outside are ignored and only the two buttons
        // close the dialog.
        setCancelable(false);

        View rootView = inflater.inflate(R.layout.signout_dialog, container, false);
        initView(rootView);

        return rootView;
    }

    public void initView(View view) {
        cancelLayout = (RelativeLayout) view.findViewById(R.id.cancelLayout);
        LinearLayout btnYes = (LinearLayout) view.findViewById(R.id.trackorder);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                cancelLayout.setVisibility(View.GONE);
                Intent intent;
                // Every key in the preferences file is removed and committed synchronously before
                // MainActivity is relaunched, so the new activity starts with no stored session
                // values.
                Const.sharedpreferences = getActivity().getSharedPreferences(Const.MyPREFERENCES, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = Const.sharedpreferences.edit();
                editor.clear();
                editor.commit();
                // Both activities are finished through static fields, which must point at live
                // instances at this moment; the new MainActivity is then started from this
                // fragment's activity.
                MainDrawerActivity.act.finish();

                MainActivity.mainactivity.finish();
                intent = new Intent(getActivity(), MainActivity.class);
                getActivity().startActivity(intent);
            }
        });
        LinearLayout btnNo = (LinearLayout) view.findViewById(R.id.acceptbutton);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

            }
        });
    }
}
