/*
 * Confirms a placed order by showing the order reference and a thank-you line, and offers a close
 * icon and a track-order link. newInstance keeps the order number and nickname in static fields
 * that initView reads, so all instances share them. The dialog is made non-cancelable, so back
 * presses and outside taps do not close it. The only exits are the close icon, which finishes the
 * cart activity, and the track link.
 */
package com.capgemini.capcafe.dialog;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.capgemini.capcafe.R;
import com.capgemini.capcafe.activity.CartActivity;
import com.capgemini.capcafe.activity.TrackOrder;
import com.capgemini.capcafe.app.Const;

//All the buttons action are covered
public class OrderPlaceDialogBox extends DialogFragment {
    private TextView mCustName, mTrackOrder, mCustomerName, mOrderNo;
    /**
     * Static and read when the view is created; a later newInstance call overwrites it for any
     * instance that has not yet inflated.
     */
    private static String orderNo;
    private ImageView cancelLayout;
    private RatingBar ratingbarDefault;
    private static String userNickName;

    //New Instance
    public static OrderPlaceDialogBox newInstance(String orderNumber, String nickName) {
        orderNo = orderNumber;
        userNickName = nickName;
        OrderPlaceDialogBox fragment = new OrderPlaceDialogBox();
        fragment.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Dialog);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        // Blocks dismissal by back press or outside tap, so the two click handlers below are the
        // only ways out.
        setCancelable(false);
        View v = inflater.inflate(R.layout.orderplace_dialog, container, false);
        initView(v);
        return v;
    }

    //Initializing all view object
    public void initView(View view) {
        mCustName = (TextView) view.findViewById(R.id.text_msg);
        mOrderNo = (TextView) view.findViewById(R.id.order_no);
        mOrderNo.setText("Order Ref #" + orderNo);
        // An empty or null nickname falls back to the first name in the stored customer response.
        // For example, nickname "" and first name "Sam" gives "Thank you Sam!".
        if (TextUtils.isEmpty(userNickName)) {
            mCustName.setText("Thank you " + Const.createCustomerResponse.getFirst_name() + "!");
        } else {
            mCustName.setText("Thank you " + userNickName + "!");
        }

        cancelLayout = (ImageView) view.findViewById(R.id.close_btn);
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the cart activity through its static reference rather than dismissing
                // this dialog.
                CartActivity.cartActivity.finish();
            }
        });

        mTrackOrder = (TextView) view.findViewById(R.id.track_order);
        mTrackOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is set before the start call, so it is already false when TrackOrder
                // begins.
                Const.isOrderHistory = false;
                Intent myIntent = new Intent(getActivity(), TrackOrder.class);
                // Nothing here dismisses the dialog, so it stays open and non-cancelable behind
                // the started activity.
                getActivity().startActivity(myIntent);
            }
        });
    }
}
