/*
 * Signs a user in by email alone. The login button checks the address against a regex, then sends
 * a basic-auth login. On success the shared customer record in Const is filled, the Authorization
 * header is kept as the client token, and the email, customer id and delivery time are saved to
 * preferences before the drawer activity opens. Two follow-up async calls then read that shared
 * record: a push registration that ends by sending the device token to the customer-update
 * endpoint, and an orders fetch. The soft keyboard is forced open when the view is built and
 * hidden on back, sign-up and pause.
 */
package com.capgemini.capcafe.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valtenor.sdk.ValteNorSDK;
import com.capgemini.capcafe.MainActivity;
import com.capgemini.capcafe.R;
import com.capgemini.capcafe.app.Const;
import com.capgemini.capcafe.app.MainDrawerActivity;
import com.capgemini.capcafe.dialog.AlertDialogBox;
import com.capgemini.capcafe.model.CreateCustomerResponse;
import com.capgemini.capcafe.model.Login;
import com.capgemini.capcafe.model.OrdersDetail;
import com.capgemini.capcafe.model.UpdateCustomer;
import com.capgemini.capcafe.rest.ApiClient;
import com.capgemini.capcafe.rest.ApiInterface;
import com.capgemini.capcafe.rest.ServiceGenerator;
import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.salesforce.marketingcloud.registration.RegistrationManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginFragment extends Fragment implements View.OnClickListener {
    private TextView mTxtSignup;
    private ImageView mBackBtn;
    private EditText mEmail;
    private Button mLoginBtn;

    private String TAG = MainActivity.class.getSimpleName();
    private ProgressBar progressbar;
    private String deviceTocken;
    /**
     * Holds the root view so onPause can hide the keyboard through its window token.
     */
    View keyboardview;
    /**
     * Built at field initialisation from the application context, so it works before the fragment
     * is attached. It is shared by initView, onClick and onPause.
     */
    InputMethodManager imm = (InputMethodManager) ValteNorSDK.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        initView(rootView);
        keyboardview = rootView;
        return rootView;
    }

    public void initView(View rootView) {
        mLoginBtn = rootView.findViewById(R.id.login_btn);
        mLoginBtn.setOnClickListener(this);

        mEmail = rootView.findViewById(R.id.email);
        mBackBtn = rootView.findViewById(R.id.back_btn);
        mBackBtn.setOnClickListener(this);
        progressbar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        progressbar.setVisibility(View.GONE);

        mTxtSignup = rootView.findViewById(R.id.signup_btn);
        mEmail.requestFocus();
        mTxtSignup.setTextColor(Color.parseColor("#2b0b3d"));
        Typeface customFont = Typeface.createFromAsset(ValteNorSDK.getApplicationContext().getAssets(), "fonts/Ubuntu-Medium.ttf");
        mLoginBtn.setTypeface(customFont);
        mTxtSignup.setOnClickListener(this);
        // Assigns a static on Const that CallLoginAPI's success path writes through, so initView
        // must have run before a login response arrives.
        Const.sharedpreferences = getActivity().getSharedPreferences(Const.MyPREFERENCES, Context.MODE_PRIVATE);
        // Forces the keyboard open for the email field that was focused at the requestFocus call
        // above.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                getActivity().getSupportFragmentManager().popBackStack();
                imm.hideSoftInputFromWindow(view.getWindowToken(),0);
                break;
            case R.id.login_btn:
                // An empty field never reaches the network. The progress bar and button are set
                // back to their idle state.
                if (TextUtils.isEmpty(mEmail.getText().toString())) {
                    alertDialog("Please Enter Email ID");
                    progressbar.setVisibility(View.GONE);
                    mLoginBtn.setEnabled(true);
                    return;
                } else {
                    if (isEmailValid(mEmail.getText().toString())) {
                        // The button is disabled before the call is enqueued so repeated taps
                        // cannot start a second login. Every callback branch re-enables it.
                        mLoginBtn.setEnabled(false);
                        CallLoginAPI();
                        progressbar.setVisibility(View.VISIBLE);

                    } else {
                        alertDialog("Please Enter Valid Email ID");

                    }
                }
                break;
            case R.id.signup_btn:
                callSignUpFragment();
                imm.hideSoftInputFromWindow(view.getWindowToken(),0);
                break;
        }
    }

    public boolean isEmailValid(String email) {
        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }


    public void alertDialog(String msg) {
        AlertDialogBox alertDialog = AlertDialogBox.newInstance(msg);
        // Shown through getFragmentManager, the manager that hosts this fragment.
        alertDialog.show(getFragmentManager(), "AlertDialogFragment");
    }

    public void CallLoginAPI() {
        Login login = new Login();
        login.setType("credentials");
        // The typed email becomes the basic-auth user name. The service generator also receives a
        // fixed password string, so only the email varies between logins.
        ApiInterface apiInterface = ServiceGenerator.createService(ApiInterface.class, mEmail.getText().toString(), "YOUR_PASSWORD");
        Call<CreateCustomerResponse> call = apiInterface.basicLogin(login);
        call.enqueue(new Callback<CreateCustomerResponse>() {
            @Override
            public void onResponse(Call<CreateCustomerResponse> call, Response<CreateCustomerResponse> response) {
                if (response.isSuccessful()) {
                    Log.i("response.isSuccessful()", response.isSuccessful() + "");
                    progressbar.setVisibility(View.GONE);
                    mLoginBtn.setEnabled(true);
                    // Stored on ApiClient before registerSFMC and checkOrderStatus run. Both of
                    // those build their service through ApiClient.getClient().
                    ApiClient.tocken = response.headers().get("Authorization");
                    // Fields are copied into the existing Const record rather than replacing it.
                    // Both follow-up calls read the customer id from this record, so it must be
                    // filled before registerSFMC.
                    Const.createCustomerResponse.setCustomer_id(response.body().getCustomer_id());
                    Const.createCustomerResponse.setCustomer_no(response.body().getCustomer_no());
                    Const.createCustomerResponse.setEmail(response.body().getEmail());
                    Const.createCustomerResponse.setFirst_name(response.body().getFirst_name());
                    Const.createCustomerResponse.setLast_name(response.body().getLast_name());
                    Const.createCustomerResponse.setLast_modified(response.body().getLast_modified());
                    Const.createCustomerResponse.setC_verifyEmail(response.body().isC_verifyEmail());
                    Const.createCustomerResponse.setC_company(response.body().getC_company());
                    Const.createCustomerResponse.setC_deliveryTime(response.body().getC_deliveryTime());

                    registerSFMC();
                    checkOrderStatus();
                    // commit writes synchronously, so the saved email, id and delivery time are on
                    // disk before the activity starts.
                    SharedPreferences.Editor sharedPrefeditor = Const.sharedpreferences.edit();
                    sharedPrefeditor.putString(Const.Name, mEmail.getText().toString());
                    sharedPrefeditor.putString(Const.CustomerNumber, response.body().getCustomer_id());
                    sharedPrefeditor.putString(Const.DeliveryTime, response.body().getC_deliveryTime());
                    sharedPrefeditor.commit();

                    Intent mainIntent = new Intent(getActivity(), MainDrawerActivity.class);
                    startActivity(mainIntent);

                } else {
                    // Any non-2xx answer is reported as an unknown email, whatever the actual
                    // status code.
                    alertDialog("Email Does Not Exist");
                    progressbar.setVisibility(View.GONE);
                    mLoginBtn.setEnabled(true);
                }
            }

            @Override
            public void onFailure(Call<CreateCustomerResponse> call, Throwable t) {
                // String.valueOf turns a null message into "null". A transport failure only resets
                // the progress bar and button and shows no dialog.
                Log.d("Error", String.valueOf(t.getMessage()));
                progressbar.setVisibility(View.GONE);
                mLoginBtn.setEnabled(true);
            }
        });

    }

    public void callSignUpFragment() {
        SignUpFragment signUpFragment = new SignUpFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The transaction is added to the back stack so the sign-up screen's back navigation can
        // pop back to this fragment.
        fragmentTransaction.replace(R.id.fragment_frame, signUpFragment).addToBackStack("my_fragment");
        fragmentTransaction.commit();
    }


    public void registerSFMC() {
        // The lambda runs once the Marketing Cloud SDK is ready. The contact key is the customer
        // id, and the + "" turns a null name into the text "null".
        MarketingCloudSdk.requestSdk(sdk -> {
            RegistrationManager registrationManager = sdk.getRegistrationManager();

            registrationManager.edit()
                    .setContactKey(Const.createCustomerResponse.getCustomer_id())
                    .setAttribute("FirstName", Const.createCustomerResponse.getFirst_name() + "")
                    .setAttribute("LastName", Const.createCustomerResponse.getLast_name() + "")
                    .commit();

            // The token is read from the registration manager inside the same SDK callback, so the
            // update request only starts after the attributes are committed.
            updateDeviceTocken(registrationManager.getSystemToken());
        });

    }


    public void updateDeviceTocken(String deviceTocken) {
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        UpdateCustomer cust = new UpdateCustomer();
        cust.setC_deviceTokens(deviceTocken);
        // The customer id from the shared record is the path key, and the body carries only the
        // device token.
        Call<CreateCustomerResponse> call = apiService.updateCustomer(Const.createCustomerResponse.getCustomer_id(), cust);
        call.enqueue(new Callback<CreateCustomerResponse>() {
            @Override
            public void onResponse(Call<CreateCustomerResponse> call, Response<CreateCustomerResponse> response) {
                // Only status 400 raises a toast. Other non-success codes pass silently.
                if (response.code() == 400) {
                    Toast.makeText(getContext(), "Error", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<CreateCustomerResponse> call, Throwable t) {
                // Log error here since request failed
                Log.e(TAG, t.toString());
                Toast.makeText(getContext(), "Error", Toast.LENGTH_LONG).show();
            }
        });
    }

  @Override
    public void onPause() {
      super.onPause();

      // keyboardview is assigned in onCreateView, so this relies on the view having been created.
      imm.hideSoftInputFromWindow(keyboardview.getWindowToken(),0);
    }

    public void checkOrderStatus() {
        // The full request URL is assembled here with the customer id and passed as a dynamic path
        // to getAllOrders.
        String path = "https://shop.example/s/CebitCafeShop/dw/shop/v18_3/customers/" + Const.createCustomerResponse.getCustomer_id() + "/orders?client_id=aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<OrdersDetail> call = apiService.getAllOrders(path);
        call.enqueue(new Callback<OrdersDetail>() {
            @Override
            public void onResponse(Call<OrdersDetail> call, Response<OrdersDetail> response) {
                // Only an exact 200 replaces Const.ordersDetail. Any other code, or a failure,
                // leaves the previous value in place.
                if (response.code() == 200) {
                    Const.ordersDetail = response.body();
                }
            }
            @Override
            public void onFailure(Call<OrdersDetail> call, Throwable t) {
            }
        });

    }
}
