/*
 * Presents a terms-and-conditions prompt with a close icon, a tappable text that opens the full
 * TermAndConditionDialogFragment, and an Agree button wired to an IAgreeListener. The listener
 * must be set through setmListener before the view is created, because initView hides the Agree
 * button when none is present, which leaves the dialog read-only. Tapping Agree calls the listener
 * and then reveals a progress overlay. This fragment dismisses itself only from the close icon, so
 * closing after agreement is up to whoever handles onAgreeUpdated.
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
import com.capgemini.capcafe.app.NativelyCustomTextView;

//All the buttons action are covered
public class NewTermAndConditionDialogFragment extends DialogFragment {
    /**
     * Null means there is no Agree action; it is checked both in the click handler and at the end
     * of initView.
     */
    private IAgreeListener mListener;
    private RelativeLayout mProgrssRel;
    private Button mBtnAgree;
    public void setmListener(IAgreeListener mListener) {
        this.mListener = mListener;
    }

    //New Instance
    public static NewTermAndConditionDialogFragment newInstance() {
        NewTermAndConditionDialogFragment fragment = new NewTermAndConditionDialogFragment();
        fragment.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        View v = inflater.inflate(R.layout.new_term_and_condition_dialog_layout, container, false);
        initView(v);
        return v;
    }
    //Open frag
    public void callTermsCondition(){
        TermAndConditionDialogFragment termAndConditionDialogFragment= TermAndConditionDialogFragment.newInstance();
        // No listener is passed on to the nested dialog, so nothing it does reaches this
        // fragment's listener.
        termAndConditionDialogFragment.setmListener(null);
        termAndConditionDialogFragment.show(getFragmentManager(),"TermsNConditionDialogFragment");

    }

    //Initializing all view object
    public void initView(View view) {
        ImageView close = (ImageView) view.findViewById(R.id.close_btn);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // The progress overlay starts hidden and is shown only after an Agree tap made while a
        // listener is set.
        mProgrssRel = (RelativeLayout) view.findViewById(R.id.progreebar_rel);
        mBtnAgree = (Button) view.findViewById(R.id.agree);
       // The font is loaded through the ValteNor SDK application context rather than the
       // fragment's activity.
       Typeface custom_font = Typeface.createFromAsset(ValteNorSDK.getApplicationContext().getAssets(),"fonts/Ubuntu-Medium.ttf");
        mBtnAgree.setTypeface(custom_font);
        NativelyCustomTextView tv = (NativelyCustomTextView) view.findViewById(R.id.lorem_detail);
        // A six-digit hex string parses to a colour with full alpha.
        tv.setTextColor(Color.parseColor("#2b0b3d"));


        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callTermsCondition();
            }
        });
        mProgrssRel.setVisibility(View.GONE);
        mBtnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without a listener the tap does nothing; in that case the button has already
                // been hidden at view creation.
                if(mListener != null){
                    mListener.onAgreeUpdated();
                    mProgrssRel.setVisibility(View.VISIBLE);


                }
            }
        });
        // This is decided once, when the view is built; setting a listener afterwards does not
        // bring the button back.
        if(mListener == null){
            mBtnAgree.setVisibility(View.GONE);
        }

    }
    /**
     * Implemented by the host that reacts when the user accepts; it is called on the main thread
     * from the Agree click handler.
     */
    public interface IAgreeListener{
        public void onAgreeUpdated();
    }
}
