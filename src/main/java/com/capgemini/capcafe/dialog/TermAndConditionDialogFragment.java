/*
 * Presents terms and conditions in a full-screen dialog whose agree button is shown only when a
 * listener was registered through setmListener before the view is built. Pressing agree notifies
 * the listener and shows a progress overlay while leaving the dialog open. The close icon
 * dismisses it.
 */
package com.capgemini.capcafe.dialog;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valtenor.sdk.ValteNorSDK;
import com.capgemini.capcafe.R;

public class TermAndConditionDialogFragment extends DialogFragment {
    private IAgreeListener mListener;
    private RelativeLayout mProgrssRel;
    private Button mBtnAgree;

    /**
     * Must be called before the dialog's view is created, because initView checks the listener
     * only once and hides the agree button if it is still null.
     */
    public void setmListener(IAgreeListener mListener) {
        this.mListener = mListener;
    }

    public TermAndConditionDialogFragment() {

    }

    public static TermAndConditionDialogFragment newInstance() {
        TermAndConditionDialogFragment ss = new TermAndConditionDialogFragment();
        ss.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        return ss;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View rootView = inflater.inflate(R.layout.term_and_condition_dialog_layout, container, false);
        initView(rootView);

        return rootView;
    }

    public void initView(View view) {
        ImageView close = (ImageView) view.findViewById(R.id.close_btn);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mProgrssRel = (RelativeLayout) view.findViewById(R.id.progreebar_rel);
        mBtnAgree = (Button) view.findViewById(R.id.agree);
        // The agree button's font is loaded from the app assets through the SDK's application
        // context each time the view is created.
        Typeface custom_font = Typeface.createFromAsset(ValteNorSDK.getApplicationContext().getAssets(), "fonts/Ubuntu-Medium.ttf");
        mBtnAgree.setTypeface(custom_font);
        // The progress overlay starts hidden and becomes visible only after an agree press reaches
        // a listener.
        mProgrssRel.setVisibility(View.GONE);
        mBtnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onAgreeUpdated();
                    // This handler does not dismiss the dialog, so it stays up behind the progress
                    // overlay.
                    mProgrssRel.setVisibility(View.VISIBLE);
                }
            }
        });
        if(mListener ==null){
            mBtnAgree.setVisibility(View.GONE);
        }
    }

    public interface IAgreeListener {
        void onAgreeUpdated();
    }
}
