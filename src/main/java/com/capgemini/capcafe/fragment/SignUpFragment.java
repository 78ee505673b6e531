/*
 * Reuses LoginFragment's view setup, validation helpers, dialogs and login call, and overrides
 * onClick so the main button validates name and email before asking for agreement to the terms.
 * Agreement arrives in onAgreeUpdated, which builds the customer from the same fields and creates
 * it on the server. On success it logs in through CallLoginAPI. The terms dialog stays open until
 * the create call answers.
 */
package com.capgemini.capcafe.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.capgemini.capcafe.R;
import com.capgemini.capcafe.dialog.NewTermAndConditionDialogFragment;
import com.capgemini.capcafe.dialog.TermAndConditionDialogFragment;
import com.capgemini.capcafe.model.CreateCustomerResponse;
import com.capgemini.capcafe.model.CustomerMain;
import com.capgemini.capcafe.rest.ApiClient;
import com.capgemini.capcafe.rest.ApiInterface;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sign-up: the login screen with name fields. The new customer agrees to the terms, is created,
 * and is then logged in as the login screen does it.
 */
public class SignUpFragment extends LoginFragment implements NewTermAndConditionDialogFragment.IAgreeListener {

    /**
     * Kept so both create callbacks can dismiss the dialog that triggered them; replaced each time
     * the button passes validation.
     */
    private NewTermAndConditionDialogFragment mTermsDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sign_up, container, false);
        initView(rootView);
        // Set so inherited code that uses keyboardview sees this layout.
        keyboardview = rootView;
        return rootView;
    }

    private String text(int id) {
        // Reads a field of this fragment's view, trimmed, so spaces alone count as empty. getView
        // is null before onCreateView returns.
        return ((EditText) getView().findViewById(id)).getText().toString().trim();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_btn:
                // Checks run in order and stop at the first failure: both names, then an empty
                // email, then the email format.
                if (TextUtils.isEmpty(text(R.id.name_edt)) || TextUtils.isEmpty(text(R.id.lastname_edt))) {
                    alertDialog("Please Enter First and Last Name");
                } else if (TextUtils.isEmpty(text(R.id.email))) {
                    alertDialog("Please Enter Email ID");
                } else if (!isEmailValid(text(R.id.email))) {
                    alertDialog("Please Enter Valid Email ID");
                } else {
                    mTermsDialog = NewTermAndConditionDialogFragment.newInstance();
                    mTermsDialog.setmListener(this);
                    mTermsDialog.show(getFragmentManager(), "NewTermsNConditionDialogFragment");
                }
                break;
            // Here signup_btn only shows the terms to read; agreement comes through the main
            // button's dialog.
            case R.id.signup_btn:
                TermAndConditionDialogFragment.newInstance().show(getFragmentManager(), "TermsNConditionDialogFragment");
                break;
            default:
                // Any other id is handled as on the login screen.
                super.onClick(view);
        }
    }

    @Override
    public void onAgreeUpdated() {
        CustomerMain.Customer customer = new CustomerMain.Customer();
        // The email doubles as the login name.
        customer.setLogin(text(R.id.email));
        customer.setEmail(text(R.id.email));
        customer.setFirst_name(text(R.id.name_edt));
        customer.setLast_name(text(R.id.lastname_edt));
        CustomerMain customerMain = new CustomerMain();
        customerMain.setCustomer(customer);
        customerMain.setPassword("YOUR_PASSWORD");
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        apiService.createUser(customerMain).enqueue(new Callback<CreateCustomerResponse>() {
            @Override
            public void onResponse(Call<CreateCustomerResponse> call, Response<CreateCustomerResponse> response) {
                mTermsDialog.dismiss();
                // Any status outside 2xx is reported as the login being taken.
                if (response.isSuccessful()) {
                    CallLoginAPI();
                } else {
                    alertDialog("The login is already in use.");
                }
            }

            @Override
            public void onFailure(Call<CreateCustomerResponse> call, Throwable t) {
                Log.e("SignUpFragment", t.toString());
                mTermsDialog.dismiss();
                alertDialog("Error");
            }
        });
    }
}
