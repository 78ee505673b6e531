/*
 * Lets the user rate an order with a star bar and submit the rating as an OrderServe update for
 * the order number passed to newInstance. The rating bar listener keeps the latest value in
 * ratingValue. The confirm tap hides the confirm area, shows a spinner and calls setRating. A 200
 * response starts MainDrawerActivity with the order history extra and dismisses the dialog. Other
 * codes and failures leave the spinner showing, and the close icon only dismisses.
 */
package com.capgemini.capcafe.dialog;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.capgemini.capcafe.R;
import com.capgemini.capcafe.app.MainDrawerActivity;
import com.capgemini.capcafe.model.OrderServe;
import com.capgemini.capcafe.model.ProductSearch;
import com.capgemini.capcafe.rest.ApiClient;
import com.capgemini.capcafe.rest.ApiInterface;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

//All the buttons action are covered
public class RateYourOrderDialogBox extends DialogFragment {
    private TextView mTrackOrder;
    private ImageView mCloseBtn;
    private ProgressBar progressLoader;
    RelativeLayout cancelLayout;
    private RatingBar ratingbarDefault;
    /**
     * Static; set by newInstance and shared by all instances.
     */
    private static String orderNo;
    /**
     * Stays 0.0 until the bar reports a change, so confirming without touching the stars submits
     * 0.0.
     */
    private double ratingValue;


    //New Instance
    public static RateYourOrderDialogBox newInstance(String orderNumber) {
        orderNo = orderNumber;
        RateYourOrderDialogBox fragment = new RateYourOrderDialogBox();
        fragment.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Dialog);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        View v = inflater.inflate(R.layout.orderrating_dialog, container, false);
        initView(v);
        return v;
    }

    //set Order rating
    public void setRating(String mOrderNo, double rating) {
        // The try covers only building and enqueuing the call; exceptions inside the callbacks
        // happen later and are not caught here.
        try {
            OrderServe orderServe = new OrderServe();
            // The bar's float value is widened to a double, so a bar at 3.5 stars sends 3.5.
            orderServe.setC_rating(rating);
            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
            Call<ProductSearch> call = apiService.updateOrder(mOrderNo, orderServe);
            call.enqueue(new Callback<ProductSearch>() {
                @Override
                public void onResponse(Call<ProductSearch> call, Response<ProductSearch> response) {
                    // Only exactly 200 is treated as success; with any other code the dialog stays
                    // open with the spinner visible.
                    if (response.code() == 200) {
                        // getActivity() is read inside the callback, so the fragment must still be
                        // attached when the response arrives.
                        Intent dialogIntent = new Intent(getActivity(), MainDrawerActivity.class);
                        dialogIntent.putExtra("orderHistory","orderHistoryFragment");   //Opens the order history fragment
                        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(dialogIntent);
                        RateYourOrderDialogBox.this.dismiss();
                    }
                }

                @Override
                public void onFailure(Call<ProductSearch> call, Throwable t) {

                }
            });

        } catch (Exception e) {

        }
    }

    //Initializing all view object
    public void initView(View view) {
        mCloseBtn = (ImageView) view.findViewById(R.id.close_btn);
        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        cancelLayout = (RelativeLayout) view.findViewById(R.id.cancelLayout);
        progressLoader = (ProgressBar) view.findViewById(R.id.progressLoader);
        progressLoader.setVisibility(View.GONE);
        ratingbarDefault = (RatingBar) view.findViewById(R.id.ratingbar_default);
        ratingbarDefault.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Reads the value from the bar instead of the rating parameter and ignores
                // fromUser, so changes made in code are stored too.
                ratingValue = ratingBar.getRating();
            }
        });
        mTrackOrder = (TextView) view.findViewById(R.id.order_confirm);
        mTrackOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps the confirm area for the spinner while the update is in flight.
                cancelLayout.setVisibility(View.GONE);
                progressLoader.setVisibility(View.VISIBLE);
                setRating(orderNo, ratingValue);
            }
        });
    }
}
