/*
 * Shows a splash screen that decides where the user goes next, either after about 3.5 seconds or
 * as soon as the start image is tapped. If the shared preferences already hold a user name, it
 * logs in with that name and copies the returned customer fields and Authorization header into
 * static fields on Const and ApiClient. It then fetches that customer's orders before opening
 * MainDrawerActivity. Without a stored name it shows OnBoardingFragment in fragment_frame instead.
 * Each route ends with a Bluetooth check: a toast when there is no adapter, a dialog when it is
 * switched off, and navigation only when it is on.
 */
package com.capgemini.capcafe.fragment;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.capgemini.capcafe.R;
import com.capgemini.capcafe.app.Const;
import com.capgemini.capcafe.app.MainDrawerActivity;
import com.capgemini.capcafe.dialog.BlueToothDialogBox;
import com.capgemini.capcafe.dialog.BlueToothDialogBoxNew;
import com.capgemini.capcafe.dialog.ExitDialogBox;
import com.capgemini.capcafe.model.CreateCustomerResponse;
import com.capgemini.capcafe.model.Login;
import com.capgemini.capcafe.model.OrdersDetail;
import com.capgemini.capcafe.rest.ApiClient;
import com.capgemini.capcafe.rest.ApiInterface;
import com.capgemini.capcafe.rest.ServiceGenerator;

import okhttp3.Headers;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashScreenFragment extends Fragment implements View.OnClickListener {

    private ImageView mGetstart;
    private String mLoginName;
    /**
     * Timer thread started in initView; onClick interrupts it so that a wait still in progress
     * ends without navigating.
     */
    Thread splashTread;
    /**
     * Set in onCreateView; null on a device without Bluetooth, which both callStartFragment and
     * checkOrderStatus test for before navigating.
     */
    BluetoothAdapter bt = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.splash_screen, container, false);
        // Fetched before initView starts the timer, because the timer's call to callStartFragment
        // reads bt.
        bt = BluetoothAdapter.getDefaultAdapter();

        initView(rootView);
        return rootView;
    }

    public void initView(View rootView) {
        mGetstart = (ImageView) rootView.findViewById(R.id.getstart);
        mGetstart.setOnClickListener(this);

        splashTread = new Thread() {
            @Override
            public void run() {
                try {
                    int waited = 0;
                    // Sleeps in 100 ms steps: waited goes 0, 100, … 3400, so 35 sleeps make 3500
                    // ms, and an interrupt during any of them jumps to the catch and skips
                    // navigation.
                    while (waited < 3500) {
                        sleep(100);
                        waited += 100;
                    }
                    // Navigates on the UI thread, unless the screen was left during the wait; a tap
                    // on the start button interrupts this wait.
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            if (isAdded()) {
                                callStartFragment();
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    // do nothing
                }
            }
        };
        splashTread.start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.getstart:
                // Interrupt before navigating so that a timer still sleeping exits instead of
                // calling callStartFragment a second time.
                splashTread.interrupt();
                callStartFragment();


                break;
            default:
                // Any other clicked view is ignored.
                return;
        }

    }

    /**
     * Chooses between logging in again and onboarding, based only on whether a user name is stored
     * in preferences.
     */
    public void callStartFragment() {

        // Assigns the shared static preferences object; CallLoginAPI's callback later writes
        // DeliveryTime through this same reference.
        Const.sharedpreferences = getActivity().getSharedPreferences(Const.MyPREFERENCES, Context.MODE_PRIVATE);
        if (Const.sharedpreferences.contains(Const.Name)) {
            mLoginName = Const.sharedpreferences.getString(Const.Name, "");
            CallLoginAPI();
        } else {
            if (bt == null) {
                // bt is always null in this branch, so the toast text ends in "null".
                Toast.makeText(getContext(), "No bluetooth found.." + bt, Toast.LENGTH_LONG).show();
            } else if (!bt.isEnabled()) {
                // Bluetooth is off, so only a dialog is shown and no fragment replacement happens
                // here.
                BlueToothDialogBoxNew alertDialog = BlueToothDialogBoxNew.newInstance("");
                alertDialog.show(getFragmentManager(), "AlertDialogFragment");
            } else {


                OnBoardingFragment onBoardingFragment = new OnBoardingFragment();
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                // Added to the back stack, so pressing back returns to the splash screen.
                fragmentTransaction.replace(R.id.fragment_frame, onBoardingFragment).addToBackStack("my_fragment");
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * Sends a "credentials" login with basic auth built from the stored name; success saves the
     * session data and chains into checkOrderStatus, while an HTTP error or a network failure
     * shows the exit dialog.
     */
    public void CallLoginAPI() {

        // Log in with the stored user name
        Login login = new Login();
        login.setType("credentials");
        ApiInterface apiService =
                ServiceGenerator.createService(ApiInterface.class, mLoginName, "PASSWORD_PLACEHOLDER");

        Call<CreateCustomerResponse> call = apiService.basicLogin(login);

        call.enqueue(new Callback<CreateCustomerResponse>() {
            @Override
            public void onResponse(Call<CreateCustomerResponse> call, Response<CreateCustomerResponse> response) {
                if (response.isSuccessful()) {
                    Log.i("response.isSuccessful()", "" + response.isSuccessful());
                    Headers headerList = response.headers();
                    // The Authorization header is kept in the static field ApiClient.tocken, and
                    // the Date header in Const.serverTime.
                    ApiClient.tocken = headerList.get("Authorization");
                    Const.serverTime = headerList.get("Date");

                    // Copies each field into the shared Const.createCustomerResponse;
                    // checkOrderStatus needs customer_id set here before it builds its URL.
                    Const.createCustomerResponse.setCustomer_id(response.body().getCustomer_id());
                    Const.createCustomerResponse.setCustomer_no(response.body().getCustomer_no());
                    Const.createCustomerResponse.setEmail(response.body().getEmail());
                    Const.createCustomerResponse.setFirst_name(response.body().getFirst_name());
                    Const.createCustomerResponse.setLast_modified(response.body().getLast_modified());
                    Const.createCustomerResponse.setLast_name(response.body().getLast_name());
                    Const.createCustomerResponse.setC_verifyEmail(response.body().isC_verifyEmail());
                    Const.createCustomerResponse.setC_company(response.body().getC_company());
                    Const.createCustomerResponse.setC_deliveryTime(response.body().getC_deliveryTime());

                    SharedPreferences.Editor editor = Const.sharedpreferences.edit();
                    editor.putString(Const.DeliveryTime, response.body().getC_deliveryTime());
                    // commit writes synchronously, so DeliveryTime is saved before the order
                    // request starts.
                    editor.commit();
                    checkOrderStatus();

                } else {
                    // Any non-2xx login response shows the fixed message "Error".
                    alertDialog("Error");
                }

            }

            @Override
            public void onFailure(Call<CreateCustomerResponse> call, Throwable t) {
                alertDialog(t.getMessage());
            }
        });


    }

    /**
     * Builds the orders URL from the customer id stored by CallLoginAPI, so it must run only after
     * a successful login.
     */
    public void checkOrderStatus() {
        String path = "https://shop.example/s/CebitCafeShop/dw/shop/v18_3/customers/" + Const.createCustomerResponse.getCustomer_id() + "/orders?client_id=aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<OrdersDetail> call = apiService.getAllOrders(path);

        call.enqueue(new Callback<OrdersDetail>() {
            @Override
            public void onResponse(Call<OrdersDetail> call, Response<OrdersDetail> response) {
                // Only a 200 replaces Const.ordersDetail; any other code leaves the previous
                // value, yet the Bluetooth check and navigation below still run.
                if (response.code() == 200) {
                    Const.ordersDetail = response.body();
                }

                // Same Bluetooth check as callStartFragment, but an off adapter shows
                // BlueToothDialogBox and success opens MainDrawerActivity instead of onboarding.
                if (bt == null) {
                    Toast.makeText(getContext(), "No bluetooth found.." + bt, Toast.LENGTH_LONG).show();
                } else if (!bt.isEnabled()) {
                    BlueToothDialogBox alertDialog = BlueToothDialogBox.newInstance("");
                    alertDialog.show(getFragmentManager(), "AlertDialogFragment");
                } else {
                    Intent intent = new Intent(getActivity(), MainDrawerActivity.class);
                    startActivity(intent);
                }


            }

            // A failed order request shows its message in the exit dialog, as a failed login does.
            @Override
            public void onFailure(Call<OrdersDetail> call, Throwable t) {
                alertDialog(t.getMessage());
            }
        });
    }

    /**
     * Shows the message in an ExitDialogBox, under the same "AlertDialogFragment" tag the
     * Bluetooth dialogs use.
     */
    public void alertDialog(String msg) {
        ExitDialogBox alertDialog = ExitDialogBox.newInstance(msg);
        alertDialog.show(getFragmentManager(), "AlertDialogFragment");
    }


}
