/*
 * Shows the current customer's profile from the shared Const.createCustomerResponse and lets the
 * user edit name, email, company and an email-verification toggle. On save, validation checks the
 * fields and createUser sends an update for the stored customer id through Retrofit. A successful
 * reply is copied back into the shared object so later readers see the server's values, and each
 * outcome is reported with a toast. Further methods request a guest token (then call createUser),
 * fetch a token for a second client, and post the contact's details through that client.
 * Const.createCustomerResponse must be set before the view is built.
 */
package com.capgemini.capcafe.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.valtenor.sdk.ValteNorSDK;
import com.capgemini.capcafe.MainActivity;
import com.capgemini.capcafe.R;
import com.capgemini.capcafe.app.Const;
import com.capgemini.capcafe.dialog.AlertDialogBox;
import com.capgemini.capcafe.model.AccessTocken;
import com.capgemini.capcafe.model.ContactItem;
import com.capgemini.capcafe.model.ContactItemValue;
import com.capgemini.capcafe.model.ContactValue;
import com.capgemini.capcafe.model.CreateCustomerResponse;
import com.capgemini.capcafe.model.Guest;
import com.capgemini.capcafe.model.RequestTocken;
import com.capgemini.capcafe.model.UpdateCustomer;
import com.capgemini.capcafe.rest.ApiClient;
import com.capgemini.capcafe.rest.ApiClientForMarketingCloud;
import com.capgemini.capcafe.rest.ApiClientForMarketingCloudOther;
import com.capgemini.capcafe.rest.ApiInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsFragment extends Fragment implements View.OnClickListener {

    private TextView mName, mLastName, mEmail, mTermNCondition;
    private EditText mCompanyEdt;
    private Button mSignUp;
    private CheckBox mAcceptTerms;
    private ImageView mBackBtn;
    private ProgressBar progressbar;
    /**
     * Set only in generateAccessToken's response and read by createUserMarketingCloud as the
     * ContactID value, so it stays null until that response arrives.
     */
    private String mCustomerID;
    /**
     * Taken from MainActivity's simple name, so this fragment's log lines appear under that tag.
     */
    private String TAG = MainActivity.class.getSimpleName();
    private ToggleButton toggleButton;
    /**
     * Mirrors the toggle. initView seeds it from the stored customer, the listener keeps it in
     * step, and createUser sends it as c_verifyEmail.
     */
    private boolean toggleValue = false;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        initView(rootView);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setIcon(null);

        // Tells the host that this fragment adds no items to the options menu.
        setHasOptionsMenu(false);

        return rootView;
    }

    /**
     * Only delegates to the superclass, so behaviour is the standard one.
     */
    @Override
    public void setHasOptionsMenu(boolean hasMenu) {

        super.setHasOptionsMenu(hasMenu);
    }

    /**
     * Reads Const.createCustomerResponse several times, so that object must be non-null before the
     * view is created.
     */
    public void initView(View rootView) {
        mSignUp = (Button) rootView.findViewById(R.id.btn_save);
        // The font is loaded through the ValteNor SDK's application context rather than the
        // fragment's, so that context must already be set when this view is built.
        Typeface custom_font = Typeface.createFromAsset(ValteNorSDK.getApplicationContext().getAssets(), "fonts/Ubuntu-Medium.ttf");
        mSignUp.setTypeface(custom_font);
        mName = (TextView) rootView.findViewById(R.id.name_edt);
        mLastName = (TextView) rootView.findViewById(R.id.lastname_edt);
        mEmail = (TextView) rootView.findViewById(R.id.email_edt);
        mSignUp.setOnClickListener(this);
        progressbar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        // Stays hidden until createUser starts a request.
        progressbar.setVisibility(View.GONE);
        mName.setText(Const.createCustomerResponse.getFirst_name());
        mLastName.setText(Const.createCustomerResponse.getLast_name());
        mEmail.setText(Const.createCustomerResponse.getEmail());
        toggleButton = (ToggleButton) rootView.findViewById(R.id.noti_toggle);
        // The checked state and toggleValue are seeded from the same stored flag, so saving
        // without touching the toggle sends the stored value back unchanged.
        toggleButton.setChecked(Const.createCustomerResponse.isC_verifyEmail());
        toggleValue = Const.createCustomerResponse.isC_verifyEmail();

        mCompanyEdt = (EditText) rootView.findViewById(R.id.company_edt);
        mCompanyEdt.setText(Const.createCustomerResponse.getC_company());
        // Both branches together amount to toggleValue = isChecked.
        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    toggleValue = true;
                }else{
                    toggleValue = false;
                }
            }
        });

    }

    @Override
    public void onClick(View view) {
        // In the code here only the save button has this fragment as its click listener; the other
        // cases run only for views with those ids that are given this listener.
        switch (view.getId()) {
            case R.id.backbtn:
                getActivity().getFragmentManager().popBackStack();
                break;

            case R.id.btn_save:
                validation();

                break;

            case R.id.txt_termandcondition:
                callTermNConditionDialog();
                break;
        }

    }

    /**
     * Checks run in order and only the first failure is shown. For example, with both last name
     * and email empty, only "Please Enter Last Name" appears. createUser runs only when all three
     * fields are non-empty and the email matches the pattern.
     */
    public void validation() {


        if (TextUtils.isEmpty(mName.getText().toString())) {
            alertDialog("Please Enter First Name");
        } else if (TextUtils.isEmpty(mLastName.getText().toString())) {
            alertDialog("Please Enter Last Name");
        } else if (TextUtils.isEmpty(mEmail.getText().toString())) {
            alertDialog("Please Enter Email ID");
        } else if (isEmailValid(mEmail.getText().toString())) {
            createUser();
        } else {
            alertDialog("Invalid Email ID");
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
        // Shown through this fragment's own fragment manager under a fixed tag.
        AlertDialogBox alertDialog = AlertDialogBox.newInstance(msg);
        alertDialog.show(getFragmentManager(), "AlertDialogFragment");
    }

    public void callTermNConditionDialog() {

    }

    public void callSignUpSuccessDialog() {

    }

    public void createUser() {
        // The bar is hidden again in both callbacks, whatever the outcome.
        progressbar.setVisibility(View.VISIBLE);
        ApiInterface apiService =
                ApiClient.getClient().create(ApiInterface.class);

        // Built only from the on-screen values and toggleValue. Customer number and modification
        // time are not sent.
        UpdateCustomer cust = new UpdateCustomer();
        cust.setEmail(mEmail.getText().toString());
        cust.setFirst_name(mName.getText().toString());
        cust.setLast_name(mLastName.getText().toString());
        cust.setC_verifyEmail(toggleValue);
        cust.setC_company(mCompanyEdt.getText().toString());
        // The path id comes from the shared response object, not from mCustomerID.
        Call<CreateCustomerResponse> call = apiService.updateCustomer(Const.createCustomerResponse.getCustomer_id(),cust);
        call.enqueue(new Callback<CreateCustomerResponse>() {
            @Override
            public void onResponse(Call<CreateCustomerResponse> call, Response<CreateCustomerResponse> response) {
                // Any unsuccessful status is reported as an error; a success reads response.body().
                if (!response.isSuccessful()) {

                    // The callback arrives asynchronously, so the fragment may already be
                    // detached, and a toast needs a context.
                    if (getContext() != null) {
                        Toast.makeText(getContext(), "Error", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Every returned field, including customer_no and last_modified, which are not
                    // shown on screen, is copied into the shared object so other screens read the
                    // server's version.
                    Const.createCustomerResponse.setCustomer_id(response.body().getCustomer_id());
                    Const.createCustomerResponse.setCustomer_no(response.body().getCustomer_no());
                    Const.createCustomerResponse.setEmail(response.body().getEmail());
                    Const.createCustomerResponse.setFirst_name(response.body().getFirst_name());
                    Const.createCustomerResponse.setLast_name(response.body().getLast_name());
                    Const.createCustomerResponse.setLast_modified(response.body().getLast_modified());
                    Const.createCustomerResponse.setC_verifyEmail(response.body().isC_verifyEmail());
                    Const.createCustomerResponse.setC_company(response.body().getC_company());
                    if (getContext() != null) {
                        Toast.makeText(getContext(), "Updated Successfully", Toast.LENGTH_LONG).show();
                    }
                      }
                progressbar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<CreateCustomerResponse> call, Throwable t) {
                // The failure is logged with its throwable text before the user sees the generic
                // error toast.
                Log.e(TAG, t.toString());
                if (getContext() != null) {
                    Toast.makeText(getContext(), "Error", Toast.LENGTH_LONG).show();
                }
                progressbar.setVisibility(View.GONE);
            }
        });
    }

    public void generateAccessToken() {
        // Posts a Guest of type "guest". The reply's Authorization header is stored in the static
        // ApiClient.tocken, and the body's customer id goes into mCustomerID before createUser
        // runs.
        ApiInterface apiService =
                ApiClient.getClient().create(ApiInterface.class);

        Guest guest = new Guest();
        guest.setType("guest");
        Call<CreateCustomerResponse> call = apiService.generateAccessTocken(guest);
        call.enqueue(new Callback<CreateCustomerResponse>() {
            @Override
            public void onResponse(Call<CreateCustomerResponse> call, Response<CreateCustomerResponse> response) {
                ApiClient.tocken = response.headers().get("Authorization");
                CreateCustomerResponse createCustomerResponse = null;
                createCustomerResponse = response.body();
                mCustomerID = createCustomerResponse.getCustomer_id();
                // This runs only after the header and id have been stored, because the update
                // request is sent after them.
                createUser();
            }

            @Override
            public void onFailure(Call<CreateCustomerResponse> call, Throwable t) {
                Log.e(TAG, t.toString());
            }
        });
    }

    public void generateAccessTokenForMarketingCloud() {


        // Posts the client id and secret through ApiClientForMarketingCloud. The returned access
        // token is stored in the static ApiClientForMarketingCloudOther.tocken, on the client that
        // createUserMarketingCloud uses.
        ApiInterface apiService =
                ApiClientForMarketingCloud.getClient().create(ApiInterface.class);

        RequestTocken requestTocken = new RequestTocken();
        requestTocken.setClientId("YOUR_CLIENT_ID");
        requestTocken.setClientSecret("YOUR_CLIENT_SECRET");
        Call<AccessTocken> call = apiService.generateAccessTockenMarketingCloud(requestTocken);
        call.enqueue(new Callback<AccessTocken>() {
            @Override
            public void onResponse(Call<AccessTocken> call, Response<AccessTocken> response) {
                int statusCode = response.code();
                ApiClientForMarketingCloudOther.tocken = response.body().getAccessToken();
            }

            @Override
            public void onFailure(Call<AccessTocken> call, Throwable t) {
                Log.e(TAG, t.toString());
            }
        });

    }

    public void createUserMarketingCloud() {

        // Nests four name/value pairs (ContactID, Firstname, Lastname, Email, in that order) in
        // one ContactItemValue inside a ContactItem. ContactID comes from mCustomerID, so
        // generateAccessToken's response must arrive first or that value is null.
        ApiInterface apiService =
                ApiClientForMarketingCloudOther.getClient().create(ApiInterface.class);
        ContactValue contactValue = new ContactValue();
        contactValue.setName("ContactID");
        contactValue.setValue(mCustomerID);
        ContactValue Email = new ContactValue();
        Email.setName("Email");
        Email.setValue(mEmail.getText().toString());
        ContactValue Firstname = new ContactValue();
        Firstname.setName("Firstname");
        Firstname.setValue(mName.getText().toString());
        ContactValue Lastname = new ContactValue();
        Lastname.setName("Lastname");
        Lastname.setValue(mLastName.getText().toString());

        List<ContactValue> contactValues = new ArrayList<>();
        contactValues.add(contactValue);
        contactValues.add(Firstname);
        contactValues.add(Lastname);
        contactValues.add(Email);

        ContactItemValue contactItemValue = new ContactItemValue();
        contactItemValue.setValues(contactValues);

        List<ContactItemValue> contactItemValues = new ArrayList<>();
        contactItemValues.add(contactItemValue);

        ContactItem contactItem = new ContactItem();
        contactItem.setItems(contactItemValues);

        // The second argument is passed alongside the body as the fixed string
        // "name:Contact_Details".
        Call<AccessTocken> call = apiService.contactDetail(contactItem, "name:Contact_Details");
        call.enqueue(new Callback<AccessTocken>() {
            @Override
            public void onResponse(Call<AccessTocken> call, Response<AccessTocken> response) {
                // Only status 400 counts as "login in use". Every other status, error codes
                // included, goes to callSignUpSuccessDialog.
                if (response.code() == 400) {
                    alertDialog("The login is already in use.");
                } else {
                    callSignUpSuccessDialog();
                }
            }

            @Override
            public void onFailure(Call<AccessTocken> call, Throwable t) {
                // A transport failure is only logged; the user sees no message here.
                Log.e(TAG, t.toString());
            }
        });

    }
}
