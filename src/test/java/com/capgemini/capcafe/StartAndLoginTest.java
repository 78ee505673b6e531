/*
 * Robolectric tests of starting the app and logging in. They cover launching MainActivity with
 * Bluetooth on or off, stepping through onboarding to the login fragment, email checks, login of a
 * known or remembered user, sign-up, and the main drawer screen. startApp also runs the service
 * that the launch starts, and atLogin checks the setup that launch leaves behind before tapping
 * through two screens. Messages are read from the dialog tagged AlertDialogFragment, which alert
 * then dismisses so that a later one can be found. A remembered login is set up by writing the
 * email into the app's shared preferences before launch.
 */
package com.capgemini.capcafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.capgemini.capcafe.activity.CartActivity;
import com.capgemini.capcafe.app.Const;
import com.capgemini.capcafe.app.MainApplication;
import com.capgemini.capcafe.app.MainDrawerActivity;
import com.capgemini.capcafe.dialog.BlueToothDialogBoxNew;
import com.capgemini.capcafe.fragment.LoginFragment;
import com.capgemini.capcafe.fragment.OnBoardingFragment;
import com.capgemini.capcafe.fragment.ProductCategoryFragment;
import com.capgemini.capcafe.fragment.SignUpFragment;
import com.capgemini.capcafe.interfaces.ValteNorSDKInterfaceService;
import com.google.gson.JsonObject;
import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.valtenor.sdk.ValteNorSDK;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartAndLoginTest extends AppTestBase {

    /** Launches the app as a phone would: the launcher, then the service it starts. */
    private MainActivity startApp(boolean bluetoothOn) {
        // Set before the activity is built, because the start button's path depends on it, as the
        // Bluetooth-off test shows.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric records started services but does not run them. The test checks which
        // service was started, then creates it and runs its start command with start id 1.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ValteNorSDKInterfaceService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(ValteNorSDKInterfaceService.class, service).create().startCommand(0, 1);
        return activity;
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
    }

    private static void tap(MainActivity activity, int id) throws Exception {
        shown(activity).getView().findViewById(id).performClick();
        waitFor(() -> true);
    }

    private static String alert(MainActivity activity) {
        // Dismissing and then executing pending transactions removes the alert at once, so the
        // next lookup by this tag finds only a new dialog.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AlertDialogFragment");
        String text = ((TextView) dialog.getDialog().findViewById(R.id.text_msg)).getText().toString();
        dialog.dismiss();
        activity.getSupportFragmentManager().executePendingTransactions();
        return text;
    }

    private static Intent startedActivity(MainActivity activity) throws Exception {
        Intent[] next = new Intent[1];
        // The array slot keeps the intent found inside the lambda. The wait is needed because the
        // next activity starts only after the login reply.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private MainActivity atLogin() throws Exception {
        MainActivity activity = startApp(true);
        // The launch must already have set the SDK's application context and
        // MainApplication.medium before the user taps anything.
        assertNotNull(ValteNorSDK.getApplicationContext());
        assertNotNull(MainApplication.medium);
        tap(activity, R.id.getstart);
        assertTrue(shown(activity) instanceof OnBoardingFragment);
        tap(activity, R.id.onboarding_next);
        assertTrue(shown(activity) instanceof LoginFragment);
        return activity;
    }

    private static void type(MainActivity activity, int id, String text) {
        ((EditText) shown(activity).getView().findViewById(id)).setText(text);
    }

    @Test
    public void firstRunLeadsThroughOnboardingToLoginWhichRefusesBadEmails() throws Exception {
        MainActivity activity = atLogin();
        tap(activity, R.id.login_btn);
        // An empty email, and then one whose domain has no dot, are refused without a server call.
        // An unknown but well-formed email needs the server's answer, hence the wait.
        assertEquals("Please Enter Email ID", alert(activity));
        type(activity, R.id.email, "guest@capcafe");
        tap(activity, R.id.login_btn);
        assertEquals("Please Enter Valid Email ID", alert(activity));
        type(activity, R.id.email, "nobody@capcafe.test");
        tap(activity, R.id.login_btn);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("AlertDialogFragment") != null);
        assertEquals("Email Does Not Exist", alert(activity));
    }

    @Test
    public void knownEmailLogsInRegistersForPushAndOpensTheMainScreen() throws Exception {
        MainActivity activity = atLogin();
        type(activity, R.id.email, LOGIN);
        tap(activity, R.id.login_btn);
        assertEquals(MainDrawerActivity.class.getName(), startedActivity(activity).getComponent().getClassName());
        String customerId = server.customerByLogin(LOGIN).get("customer_id").getAsString();
        // A successful login keeps the email in preferences under Const.Name, which is what the
        // returning-user tests write by hand.
        assertEquals(LOGIN, activity.getSharedPreferences(Const.MyPREFERENCES, Context.MODE_PRIVATE).getString(Const.Name, null));
        String[] contactKey = new String[1];
        // The push SDK's contact key must equal the customer id the server holds for this login.
        MarketingCloudSdk.requestSdk(sdk -> contactKey[0] = sdk.getRegistrationManager().getContactKey());
        assertEquals(customerId, contactKey[0]);
        // The device token reaches the customer record asynchronously, so the test waits for the
        // field to appear.
        waitFor(() -> server.customerByLogin(LOGIN).has("c_deviceTokens"));
    }

    @Test
    public void returningUserIsLoggedInAgainWithTheOrders() throws Exception {
        // With an email already stored, the start button logs in directly and skips the onboarding
        // and login screens.
        RuntimeEnvironment.getApplication().getSharedPreferences(Const.MyPREFERENCES, Context.MODE_PRIVATE)
                .edit().putString(Const.Name, LOGIN).commit();
        MainActivity activity = startApp(true);
        tap(activity, R.id.getstart);
        assertEquals(MainDrawerActivity.class.getName(), startedActivity(activity).getComponent().getClassName());
        assertNotNull(Const.ordersDetail);
        // The orders request must carry the token obtained at login.
        assertTrue(server.requests().stream().anyMatch(r -> r.path().endsWith("/orders")
                && com.capgemini.capcafe.rest.ApiClient.tocken.equals(r.authorization())));
    }

    @Test
    public void returningUserIsToldWhenTheOrdersCannotBeLoaded() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences(Const.MyPREFERENCES, Context.MODE_PRIVATE)
                .edit().putString(Const.Name, LOGIN).commit();
        // With status 0 the orders request goes unanswered. The user gets an alert and no next
        // activity is started.
        server.fail("GET .*/orders", 0);
        MainActivity activity = startApp(true);
        tap(activity, R.id.getstart);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("AlertDialogFragment") != null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void bluetoothOffAsksToTurnItOnBeforeOnboarding() throws Exception {
        MainActivity activity = startApp(false);
        tap(activity, R.id.getstart);
        BlueToothDialogBoxNew dialog = (BlueToothDialogBoxNew) activity.getSupportFragmentManager().findFragmentByTag("AlertDialogFragment");
        // Confirming the dialog must turn Bluetooth on and continue to onboarding.
        dialog.getDialog().findViewById(R.id.btn_ok).performClick();
        waitFor(() -> true);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(shown(activity) instanceof OnBoardingFragment);
    }

    @Test
    public void signUpAgreesToTheTermsCreatesTheCustomerAndLogsIn() throws Exception {
        MainActivity activity = atLogin();
        tap(activity, R.id.signup_btn);
        assertTrue(shown(activity) instanceof SignUpFragment);
        type(activity, R.id.name_edt, "Grace");
        type(activity, R.id.lastname_edt, "Hopper");
        type(activity, R.id.email, "grace@capcafe.test");
        tap(activity, R.id.login_btn);
        // Sign-up shows the terms dialog first. Only agreeing creates the customer and starts the
        // main screen.
        DialogFragment terms = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("NewTermsNConditionDialogFragment");
        terms.getDialog().findViewById(R.id.agree).performClick();
        assertEquals(MainDrawerActivity.class.getName(), startedActivity(activity).getComponent().getClassName());
        JsonObject customer = server.customerByLogin("grace@capcafe.test");
        assertEquals("Hopper", customer.get("last_name").getAsString());
        // The customer created at sign-up becomes Const.createCustomerResponse, matched by id with
        // the server's record.
        assertEquals(customer.get("customer_id").getAsString(), Const.createCustomerResponse.getCustomer_id());
    }

    @Test
    public void mainScreenShowsTheCategoriesAndItsCartItemOpensTheCart() throws Exception {
        // Set before the activity is built, so the cart menu item is expected to read "Cart (2)".
        MainDrawerActivity.cart_count = 2;
        MainDrawerActivity home = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof ProductCategoryFragment);
        assertEquals(" CapCafe", home.getSupportActionBar().getTitle());
        ArrayList<View> cart = new ArrayList<>();
        // Menu views are laid out after setup, so the search for the text is repeated until a
        // matching view exists.
        waitFor(() -> {
            home.getWindow().getDecorView().findViewsWithText(cart, "Cart (2)", View.FIND_VIEWS_WITH_TEXT);
            return !cart.isEmpty();
        });
        cart.get(0).performClick();
        assertEquals(CartActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
