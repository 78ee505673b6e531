/*
 * Shows the customer's latest order: it logs in, fetches the customer's orders and fills the
 * screen from the first one. onCreateView reads the customer number and login name from shared
 * preferences and sets the title, then initView binds the views and starts the login call. The
 * login success callback stores the Authorization header and customer fields in shared statics and
 * only then calls getAllOrders. The orders response fills Const.orderNumber, sets the subtitle and
 * renders the first product item of the first order as HTML text and a picture. A failed call, a
 * non-success login or any exception while parsing orders shows the no-data layout and hides the
 * progress bar and data panel.
 */
package com.capgemini.capcafe.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.capgemini.capcafe.R;
import com.capgemini.capcafe.app.Const;
import com.capgemini.capcafe.model.CreateCustomerResponse;
import com.capgemini.capcafe.model.Login;
import com.capgemini.capcafe.model.OrdersDetail;
import com.capgemini.capcafe.rest.ApiClient;
import com.capgemini.capcafe.rest.ApiInterface;
import com.capgemini.capcafe.rest.ServiceGenerator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OrderServedFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "MainActivity";

    private TextView mOrderDetailTxt;
    private ImageView mCoffee_snack;
    /**
     * Left null when the preferences hold no customer number; it is only read when building the
     * orders address.
     */
    String mCustomerNumber;
    /**
     * Used as the user name for the login call; null if the preferences lack the key.
     */
    String mLoginName;
    private LinearLayout mNoViewLyt;
    /**
     * No code in this class shows it; every outcome of both network calls hides it.
     */
    public ProgressBar progressbar;
    /**
     * Panel holding the order details, hidden until an orders response has been parsed.
     */
    private RelativeLayout mDatafetch;
    String beaconName;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_order_served, container, false);

        // Const.sharedpreferences is a shared static, so this assignment replaces whatever
        // instance another screen stored there.
        Const.sharedpreferences = getActivity().getSharedPreferences(Const.MyPREFERENCES, Context.MODE_PRIVATE);

        // The contains check means the "" default is never used; a missing key leaves the field
        // unchanged.
        if (Const.sharedpreferences.contains(Const.CustomerNumber)) {
            mCustomerNumber = Const.sharedpreferences.getString(Const.CustomerNumber, "");
        }

        if (Const.sharedpreferences.contains(Const.Name)) {
            mLoginName = Const.sharedpreferences.getString(Const.Name, "");
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getContext().getResources().getString(R.string.you_will_received));

        // initView starts the login call, so network work begins while the view is still being
        // created.
        initView(rootView);

        return rootView;
    }

    public void initView(View view) {
        mOrderDetailTxt = (TextView) view.findViewById(R.id.orderdetail);
        progressbar = (ProgressBar) view.findViewById(R.id.progressbar);
        mNoViewLyt = (LinearLayout)view.findViewById(R.id.no_view_lyt);
        mDatafetch = (RelativeLayout)view.findViewById(R.id.datafetch);
        mCoffee_snack = (ImageView) view.findViewById(R.id.coffeensnack);

        // Kept hidden so no stale content shows before the orders arrive; the orders callback
        // shows it again.
        mDatafetch.setVisibility(View.GONE);


        CallLoginAPI();

    }

    /**
     * Both calls are queued asynchronously with Retrofit's enqueue, so this returns at once and
     * results arrive in the callbacks below.
     */
    public void CallLoginAPI(){

        Login login = new Login();
        login.setType("credentials");

        // The login name is passed as the user name along with a fixed password string to build
        // the login service.
        ApiInterface loginService = ServiceGenerator.createService(ApiInterface.class, mLoginName,"YOUR_PASSWORD");
        Call<CreateCustomerResponse> call = loginService.basicLogin(login);
        call.enqueue(new Callback<CreateCustomerResponse>() {
            @Override
            public void onResponse(Call<CreateCustomerResponse> call, Response<CreateCustomerResponse> response) {

                if(response.isSuccessful()){
                    // OkHttp's Headers.get returns null when the response has no Authorization
                    // header, so the token can be null even on success.
                    ApiClient.tocken = response.headers().get("Authorization");
                    // The success path reads response.body() without a null check and overwrites
                    // the fields of the shared Const.createCustomerResponse.
                    Const.createCustomerResponse.setCustomer_id(response.body().getCustomer_id());
                    Const.createCustomerResponse.setCustomer_no(response.body().getCustomer_no());
                    Const.createCustomerResponse.setEmail(response.body().getEmail());
                    Const.createCustomerResponse.setFirst_name(response.body().getFirst_name());
                    Const.createCustomerResponse.setLast_modified(response.body().getLast_modified());

                    // Orders are fetched only when login succeeds. A non-success login response
                    // shows the no-data view and hides the progress bar.
                    getAllOrders();
                } else {
                    mNoViewLyt.setVisibility(View.VISIBLE);
                    progressbar.setVisibility(View.GONE);
                    mDatafetch.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<CreateCustomerResponse> call, Throwable t) {
                // Called for network or conversion errors; the throwable is logged before the
                // no-data view is shown.
                Log.d("Error", "Login request failed", t);
                mNoViewLyt.setVisibility(View.VISIBLE);
                progressbar.setVisibility(View.GONE);
                mDatafetch.setVisibility(View.GONE);
            }
        });


    }

    /**
     * The customer number is concatenated into the address, so a null mCustomerNumber appears as
     * the text null in it.
     */
    public void getAllOrders() {

        String mCallAllProducts = "https://shop.example/s/CebitCafeShop/dw/shop/v18_3/customers/" + mCustomerNumber + "/orders?client_id=aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";

        // The whole address string is handed to getAllOrders instead of being built from path
        // parameters.
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

        Call<OrdersDetail> call = apiService.getAllOrders(mCallAllProducts);
        call.enqueue(new Callback<OrdersDetail>() {
            @Override
            public void onResponse(Call<OrdersDetail> call, Response<OrdersDetail> response) {

                response.code();

                // Covers a null body, an empty order list and missing fields: each throws, and the
                // catch switches back to the no-data view.
                try {

                    // The data panel is shown before parsing, which is why the catch block has to
                    // hide it again.
                    mNoViewLyt.setVisibility(View.GONE);
                    progressbar.setVisibility(View.GONE);
                    mDatafetch.setVisibility(View.VISIBLE);

                    // One slot per returned order, copied in list order; with three orders the
                    // array has length 3 and index 0 is the first order. With none, the length is
                    // 0 and orderNumber[0] below throws into the catch.
                    Const.orderNumber = new String[response.body().getData().size()];

                    for (int r = 0; r < Const.orderNumber.length; r++) {
                        Const.orderNumber[r] = response.body().getData().get(r).getOrder_no();
                    }

                    ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("#" + Const.orderNumber[0] + " " + getContext().getResources().getString(R.string.shortly_at_table) + " " + response.body().getData().get(0).getC_table_id());


                    // Only the first product item of the first order is shown; a snack value of
                    // "No Muffin" or "-", in any case, gives the shorter text without a snack.
                    if(response.body().getData().get(0).getProduct_items().get(0).getC_snacksOpted().equalsIgnoreCase("No Muffin") || response.body().getData().get(0).getProduct_items().get(0).getC_snacksOpted().equalsIgnoreCase("-"))
                    {
                        mOrderDetailTxt.setText(Html.fromHtml("A deliciously <b>" + response.body().getData().get(0).getProduct_items().get(0).getC_coffeeOpted() + "</> with <b>" + response.body().getData().get(0).getProduct_items().get(0).getC_milkOpted() ));

                    }
                    else {
                        // For coffee Espresso, milk Oat and snack Muffin this renders "A
                        // deliciously Espresso with Oat and a Muffin on top." with bold parts.
                        mOrderDetailTxt.setText(Html.fromHtml("A deliciously <b>" + response.body().getData().get(0).getProduct_items().get(0).getC_coffeeOpted() + "</> with <b>" + response.body().getData().get(0).getProduct_items().get(0).getC_milkOpted() + "</b> and a <b>" + response.body().getData().get(0).getProduct_items().get(0).getC_snacksOpted() + "</b> on top."));
                    }

                    // The coffee name is matched against string resources, and for each coffee the
                    // with-snack test comes before the plain one. Swapping them would let the
                    // plain branch catch snack orders. If no coffee matches, the image keeps its
                    // layout default.
                    if (response.body().getData().get(0).getProduct_items().get(0).getC_coffeeOpted().equalsIgnoreCase(getResources().getString(R.string.cappuccino)) && response.body().getData().get(0).getProduct_items().get(0).getC_snacksOpted().equalsIgnoreCase(getResources().getString(R.string.snack)))
                    {
                        mCoffee_snack.setImageResource(R.mipmap.cappuccino_muffin);
                    }
                    else if (response.body().getData().get(0).getProduct_items().get(0).getC_coffeeOpted().equalsIgnoreCase(getResources().getString(R.string.cappuccino)))
                    {
                        mCoffee_snack.setImageResource(R.mipmap.cappuccino);
                    }


                    else if (response.body().getData().get(0).getProduct_items().get(0).getC_coffeeOpted().equalsIgnoreCase(getResources().getString(R.string.espresso)) && response.body().getData().get(0).getProduct_items().get(0).getC_snacksOpted().equalsIgnoreCase(getResources().getString(R.string.snack)))
                    {
                        mCoffee_snack.setImageResource(R.mipmap.espresso_muffin);
                    }
                    else if (response.body().getData().get(0).getProduct_items().get(0).getC_coffeeOpted().equalsIgnoreCase(getResources().getString(R.string.espresso)))
                    {
                        mCoffee_snack.setImageResource(R.mipmap.espresso);
                    }


                    else if (response.body().getData().get(0).getProduct_items().get(0).getC_coffeeOpted().equalsIgnoreCase(getResources().getString(R.string.caffe_latte)) && response.body().getData().get(0).getProduct_items().get(0).getC_snacksOpted().equalsIgnoreCase(getResources().getString(R.string.snack)))
                    {
                        mCoffee_snack.setImageResource(R.mipmap.coffee_muffin);
                    }
                    else if (response.body().getData().get(0).getProduct_items().get(0).getC_coffeeOpted().equalsIgnoreCase(getResources().getString(R.string.caffe_latte)))
                    {
                        mCoffee_snack.setImageResource(R.mipmap.caffe_latte);
                    }


                    else if (response.body().getData().get(0).getProduct_items().get(0).getC_coffeeOpted().equalsIgnoreCase(getResources().getString(R.string.latte_macchiato)) && response.body().getData().get(0).getProduct_items().get(0).getC_snacksOpted().equalsIgnoreCase(getResources().getString(R.string.snack)))
                    {
                        mCoffee_snack.setImageResource(R.mipmap.latte_macchiato_muffin);

                    }

                    else if (response.body().getData().get(0).getProduct_items().get(0).getC_coffeeOpted().equalsIgnoreCase(getResources().getString(R.string.latte_macchiato)))
                    {
                        mCoffee_snack.setImageResource(R.mipmap.latte_macchiato);

                    }


                }
                catch (Exception e){
                    // The stack trace is printed, then the screen falls back to the same state as
                    // a failed call.
                    e.printStackTrace();

                    mDatafetch.setVisibility(View.GONE);
                    mNoViewLyt.setVisibility(View.VISIBLE);
                    progressbar.setVisibility(View.GONE);
                }

            }

            @Override
            public void onFailure(Call<OrdersDetail> call, Throwable t) {

                // Same fallback as the login failure: no-data view shown, progress bar and data
                // panel hidden.
                mNoViewLyt.setVisibility(View.VISIBLE);
                progressbar.setVisibility(View.GONE);
                mDatafetch.setVisibility(View.GONE);
            }
        });

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

        }

    }
}
