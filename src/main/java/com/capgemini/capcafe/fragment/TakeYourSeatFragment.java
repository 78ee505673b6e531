/*
 * Displays the first order returned for the logged-in customer and tags that order with the table
 * the customer sits at. Creation posts a topic push notification, reads the stored customer number
 * and login name, then logs in. A successful login stores customer fields in Const and chains the
 * order fetch, which fills Const.orderNumber and draws the order text, image and titles. Meanwhile
 * a beacon manager reports ranged beacons, and the first near beacon with a TABLE prefix supplies
 * the table id sent for the first order, using the fields the two earlier calls stored.
 */
package com.capgemini.capcafe.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCBeaconManager;
import com.valtenor.sdk.BCBeaconManagerCallback;
import com.capgemini.capcafe.activity.TrackOrder;
import com.capgemini.capcafe.R;
import com.capgemini.capcafe.app.Const;
import com.capgemini.capcafe.model.AccessTocken;
import com.capgemini.capcafe.model.CreateCustomerResponse;
import com.capgemini.capcafe.model.Login;
import com.capgemini.capcafe.model.Notification;
import com.capgemini.capcafe.model.NotificationBody;
import com.capgemini.capcafe.model.OrderServe;
import com.capgemini.capcafe.model.OrdersDetail;
import com.capgemini.capcafe.model.ProductSearch;
import com.capgemini.capcafe.rest.ApiClient;
import com.capgemini.capcafe.rest.ApiClientForNotification;
import com.capgemini.capcafe.rest.ApiInterface;
import com.capgemini.capcafe.rest.ServiceGenerator;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Welcome Screen to Show Order Details and Order Status
 */


public class TakeYourSeatFragment extends Fragment {
    /**
     * Both are read from shared preferences in onCreateView before initView starts the login, and
     * stay null when their key is absent; mCustomerNumber becomes part of the orders path.
     */
    String mCustomerNumber, mLoginName;
    private static final String TAG = "MainActivity";
    private TextView mOrderDetailTxt;
    /**
     * Name of the table beacon chosen for this screen; empty or null means none yet.
     * getBeaconNames sets it, and callAPIForManagerList clears it when the update cannot be sent
     * or the request fails, which lets a later ranging pass pick a table again.
     */
    String beaconName;
    private ImageView mCoffee_snack;
    BCBeaconManager mBCBeaconManager;
    // Held here because the beacon manager keeps its callback only weakly.
    private final BCBeaconManagerCallback mBeaconCallback = new BCBeaconManagerCallback() {
        @Override
        public void didRangeBeacons(List<BCBeacon> beacons) {
            // The order is tagged once, when the first near table beacon is found.
            boolean tagged = !TextUtils.isEmpty(beaconName);
            // getBeaconNames is called for its side effect as well as for the log text: it may set
            // beaconName, so tagged must be computed before this call to tell a newly found table
            // from one found earlier.
            Log.d(TAG, getBeaconNames(beacons));
            // Example: beaconName "TABLE12" gives table id "12" by cutting off the five-character
            // prefix.
            if (!tagged && !TextUtils.isEmpty(beaconName)) {
                callAPIForManagerList(beaconName.substring("TABLE".length()));
            }
        }
    };
    private ProgressBar progressbar;
    private RelativeLayout relcapcafe;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_choose_your_table, container, false);
        // The notification goes out on every creation of the view, whatever the login outcome.
        sendNotificationToManager();
        // Const.sharedpreferences is a shared static that is refreshed here before the keys below
        // are read.
        Const.sharedpreferences = getActivity().getSharedPreferences(Const.MyPREFERENCES, Context.MODE_PRIVATE);
        // for getting the customer Number of the customer used for login
        if (Const.sharedpreferences.contains(Const.CustomerNumber)) {
            mCustomerNumber = Const.sharedpreferences.getString(Const.CustomerNumber, "");
        }
        if (Const.sharedpreferences.contains(Const.Name)) {
            mLoginName = Const.sharedpreferences.getString(Const.Name, "");
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("");
        rootView.setOnKeyListener(new View.OnKeyListener() {

            private Boolean exit = false;

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Down and up of a single press both arrive here; only the up event counts, so one
                // physical press sets the flag and a second one finishes the activity.
                if (keyCode == KeyEvent.KEYCODE_BACK) {

                    if (event.getAction() != KeyEvent.ACTION_UP) {
                        return true;
                    }
                    if (exit) {
                        getActivity().finish();
                    } else {
                        Toast.makeText(getContext(), "Press Back again to Exit.",
                                Toast.LENGTH_SHORT).show();
                        exit = true;
                        // The flag clears after 3000 ms, so the second press must come within
                        // three seconds to finish the activity.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                exit = false;
                            }
                        }, 3000);

                    }
                    return true;
                } else {
                    // Other keys return false so they still get the view's default handling.
                    return false;
                }
            }
        });

        // initView starts the login, so it must run after mLoginName has been read above.
        initView(rootView);
        return rootView;
    }

    public void initView(View rootView) {
        mOrderDetailTxt = (TextView) rootView.findViewById(R.id.orderdetail);
        mCoffee_snack = (ImageView) rootView.findViewById(R.id.coffeensnack);
        progressbar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        relcapcafe = (RelativeLayout) rootView.findViewById(R.id.relcapcafe);
        // The order panel stays hidden until getAllOrders gets a successful response.
        relcapcafe.setVisibility(View.GONE);
        CallLoginAPI();
        // Login, order fetch and beacon ranging all start here without waiting on each other. If a
        // table beacon is ranged before Const.orderNumber holds an order, callAPIForManagerList
        // fails its index, clears beaconName, and the next ranging pass tries again.
        mBCBeaconManager = new BCBeaconManager();
        mBCBeaconManager.registerCallback(mBeaconCallback);
    }

    /**
     * Builds a log string such as "[S1 TABLE3,S2 DOOR,]", with a trailing comma before the
     * bracket; an empty list gives "[]". While walking the list it stores the name of the first
     * beacon whose name starts with TABLE and whose accuracy is at most Const.accuracy. It does so
     * only while beaconName is empty, so later near table beacons never replace it.
     */
    private String getBeaconNames(List<BCBeacon> beacons) {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (BCBeacon beacon : beacons) {
            sb.append(beacon.getSerialNumber() + " " + beacon.getName());
            sb.append(',');
            if (beacon.getName().startsWith("TABLE")) {
                if (beacon.getAccuracy() <= Const.accuracy) {
                    if (TextUtils.isEmpty(beaconName)) {
                        beaconName = beacon.getName();
                    } else {
                        if (beaconName.equalsIgnoreCase(beacon.getName())) {
                        } else {

                        }
                    }
                }
            }
        }
        sb.append(']');
        return sb.toString();
    }


    /**
     * Tags the first stored order with the table and the customer's last-modified time;
     * Const.orderNumber must be filled and non-empty first, or the index throws and the catch
     * clears the table name, so the next ranging tries again.
     */
    public void callAPIForManagerList(String tableID) {
        try {
            OrderServe orderServe = new OrderServe();
            orderServe.setC_table_id(tableID);
            // The table time is the last_modified value that CallLoginAPI copied into
            // Const.createCustomerResponse.
            orderServe.setC_tableTime(Const.createCustomerResponse.getLast_modified());
            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

            Call<ProductSearch> call = apiService.updateOrder(Const.orderNumber[0], orderServe);
            call.enqueue(new Callback<ProductSearch>() {
                @Override
                public void onResponse(Call<ProductSearch> call, Response<ProductSearch> response) {
                    int statusCode = response.code();

                    // Only a 200 reply refreshes the TrackOrder table display. Any other status
                    // leaves beaconName set, so no further attempt is made from this screen.
                    if (statusCode == 200) {
                        TrackOrder.UpdateUITable(orderServe.getC_tableTime(), tableID);
                    }

                }

                @Override
                public void onFailure(Call<ProductSearch> call, Throwable t) {
                    // Clearing the name lets the next ranging pass choose a table and send again.
                    beaconName = null;
                }
            });

        } catch (Exception ee) {
            beaconName = null;
        }
    }

    /**
     * Posts a high-priority notification with a body text and content_available to the
     * /topics/global topic through the notification client. The reply status is read but not acted
     * on; only a failed request is logged.
     */
    public void sendNotificationToManager() {
        ApiInterface apiService = ApiClientForNotification.getClient().create(ApiInterface.class);
        Notification notification = new Notification();
        notification.setTo("/topics/global");
        NotificationBody notificationBody = new NotificationBody();
        notificationBody.setBody("Cebit Manager");
        notificationBody.setContent_available(true);
        notificationBody.setPriority("high");
        notification.setNotification(notificationBody);

        Call<AccessTocken> call = apiService.sendPushNotificationtoManger(notification);
        call.enqueue(new Callback<AccessTocken>() {
            @Override
            public void onResponse(Call<AccessTocken> call, Response<AccessTocken> response) {
                int statusCode = response.code();
            }

            @Override
            public void onFailure(Call<AccessTocken> call, Throwable t) {
                Log.e(TAG, t.toString());
            }
        });
    }


    /**
     * Logs in with credentials built from mLoginName. On success the Authorization response header
     * is kept in ApiClient.tocken. The customer id, number, email, first name and last_modified
     * are copied into Const.createCustomerResponse before getAllOrders runs, so the order fetch
     * and the later table update see them. An unsuccessful status is ignored and a failed request
     * is only logged, which leaves the order panel hidden.
     */
    public void CallLoginAPI() {
        Login login = new Login();
        login.setType("credentials");
        ApiInterface apiService = ServiceGenerator.createService(ApiInterface.class, mLoginName, "YOUR_PASSWORD");
        Call<CreateCustomerResponse> call = apiService.basicLogin(login);
        call.enqueue(new Callback<CreateCustomerResponse>() {
            @Override
            public void onResponse(Call<CreateCustomerResponse> call, Response<CreateCustomerResponse> response) {

                if (response.isSuccessful()) {
                    ApiClient.tocken = response.headers().get("Authorization");
                    Const.createCustomerResponse.setCustomer_id(response.body().getCustomer_id());
                    Const.createCustomerResponse.setCustomer_no(response.body().getCustomer_no());
                    Const.createCustomerResponse.setEmail(response.body().getEmail());
                    Const.createCustomerResponse.setFirst_name(response.body().getFirst_name());
                    Const.createCustomerResponse.setLast_modified(response.body().getLast_modified());
                    getAllOrders();
                }

            }

            @Override
            public void onFailure(Call<CreateCustomerResponse> call, Throwable t) {
                Log.d("Error", String.valueOf(t.getMessage()));
            }
        });
    }

    // Get All Orders
    public void getAllOrders() {
        // mCustomerNumber is concatenated as it is, so a missing preference puts the text null
        // into the path.
        final String path = "https://shop.example/s/CebitCafeShop/dw/shop/v18_3/customers/"
                + mCustomerNumber + "/orders?client_id=aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";
        ApiInterface apiService =
                ApiClient.getClient().create(ApiInterface.class);

        Call<OrdersDetail> call = apiService.getAllOrders(path);
        call.enqueue(new Callback<OrdersDetail>() {
            @Override
            public void onResponse(Call<OrdersDetail> call, Response<OrdersDetail> response) {
                // The reply can arrive after the fragment has left its activity; returning early
                // then avoids touching getActivity and resources.
                if (!isAdded()) {
                    return;
                }
                if (!response.isSuccessful()) {
                    progressbar.setVisibility(View.GONE);
                    Toast.makeText(getContext(), "Server error", Toast.LENGTH_LONG).show();
                    return;
                }
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("" + getContext().getResources().getString(R.string.successfully_send));
                progressbar.setVisibility(View.GONE);
                relcapcafe.setVisibility(View.VISIBLE);
                int statusCode = response.code();
                try {
                    // Order numbers are copied in the order the server lists them; element 0 is
                    // the one shown and the one callAPIForManagerList tags. With an empty list the
                    // array has length 0, the index on the title line throws, the catch only
                    // prints it, and Const.orderNumber stays empty.
                    Const.orderNumber = new String[response.body().getData().size()];
                    for (int i = 0; i < Const.orderNumber.length; i++) {
                        Const.orderNumber[i] = response.body().getData().get(i).getOrder_no();
                    }
                    // show the first order number in the action bar
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getContext().getResources().getString(R.string.successfully_send) + Const.orderNumber[0]);
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(getContext().getResources().getString(R.string.will_be_freshly));
                    // Only the first product of the first order is read. The snack is added unless
                    // it equals No Muffin or - (case ignored). Example: coffee X, milk Y and snack
                    // Z give "A deliciously X with Y and a Z on top.", while snack "-" gives only
                    // "A deliciously X with Y".
                    if (!response.body().getData().get(0).getProduct_items().get(0).getC_snacksOpted().equalsIgnoreCase("No Muffin")
                            && !response.body().getData().get(0).getProduct_items().get(0).getC_snacksOpted().equalsIgnoreCase("-")) {
                        mOrderDetailTxt.setText(Html.fromHtml("A deliciously" + " " + "<b>" + response.body().getData().get(0).getProduct_items().get(0).getC_coffeeOpted() + "</b>" + " " + "with" + " " + "<b>" + response.body().getData().get(0).getProduct_items().get(0).getC_milkOpted()
                                + "</b>" + " " + "and a" + " " + "<b>" + response.body().getData().get(0).getProduct_items().get(0).getC_snacksOpted() + "</b>" + " " + "on top."));
                    } else {
                        mOrderDetailTxt.setText(Html.fromHtml("A deliciously" + " " + "<b>" + response.body().getData().get(0).getProduct_items().get(0).getC_coffeeOpted() + "</b>" + " " + "with" + " " + "<b>" + response.body().getData().get(0).getProduct_items().get(0).getC_milkOpted()));
                    }
                    // Comparisons ignore case. Each coffee is tested with the snack first, so a
                    // matching snack picks the muffin image before the plain one. If no coffee
                    // string matches, the image is left as it was.
                    if (response.body().getData().get(0).getProduct_items().get(0).getC_coffeeOpted().equalsIgnoreCase(getResources().getString(R.string.cappuccino)) && response.body().getData().get(0).getProduct_items().get(0).getC_snacksOpted().equalsIgnoreCase(getResources().getString(R.string.snack))) {
                        mCoffee_snack.setImageResource(R.mipmap.cappuccino_muffin);
                    } else if (response.body().getData().get(0).getProduct_items().get(0).getC_coffeeOpted().equalsIgnoreCase(getResources().getString(R.string.cappuccino))) {
                        mCoffee_snack.setImageResource(R.mipmap.cappuccino);
                    } else if (response.body().getData().get(0).getProduct_items().get(0).getC_coffeeOpted().equalsIgnoreCase(getResources().getString(R.string.espresso)) && response.body().getData().get(0).getProduct_items().get(0).getC_snacksOpted().equalsIgnoreCase(getResources().getString(R.string.snack))) {
                        mCoffee_snack.setImageResource(R.mipmap.espresso_muffin);
                    } else if (response.body().getData().get(0).getProduct_items().get(0).getC_coffeeOpted().equalsIgnoreCase(getResources().getString(R.string.espresso))) {
                        mCoffee_snack.setImageResource(R.mipmap.espresso);
                    } else if (response.body().getData().get(0).getProduct_items().get(0).getC_coffeeOpted().equalsIgnoreCase(getResources().getString(R.string.caffe_latte)) && response.body().getData().get(0).getProduct_items().get(0).getC_snacksOpted().equalsIgnoreCase(getResources().getString(R.string.snack))) {
                        mCoffee_snack.setImageResource(R.mipmap.coffee_muffin);
                    } else if (response.body().getData().get(0).getProduct_items().get(0).getC_coffeeOpted().equalsIgnoreCase(getResources().getString(R.string.caffe_latte))) {
                        mCoffee_snack.setImageResource(R.mipmap.caffe_latte);
                    } else if (response.body().getData().get(0).getProduct_items().get(0).getC_coffeeOpted().equalsIgnoreCase(getResources().getString(R.string.latte_macchiato)) && response.body().getData().get(0).getProduct_items().get(0).getC_snacksOpted().equalsIgnoreCase(getResources().getString(R.string.snack))) {
                        mCoffee_snack.setImageResource(R.mipmap.latte_macchiato_muffin);
                    } else if (response.body().getData().get(0).getProduct_items().get(0).getC_coffeeOpted().equalsIgnoreCase(getResources().getString(R.string.latte_macchiato))) {
                        mCoffee_snack.setImageResource(R.mipmap.latte_macchiato);
                    }
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<OrdersDetail> call, Throwable t) {
                // Log error here since request failed
                Log.e(TAG, t.toString());
            }
        });
    }

    /**
     * onPreExecute runs on the UI thread and starts CallLoginAPI there; the background step only
     * returns a fixed string, and the other callbacks do nothing.
     */
    private class AsynckTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
        }

        @Override
        protected void onPreExecute() {
            CallLoginAPI();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
