/*
 * Checks that the app tags a customer's order with a table when a synced beacon is ranged close
 * by, using the shop server held by the base class and the SDK test helpers to feed scans. Each
 * test first places an order over HTTP and stores the customer in the app's preferences through
 * placedOrder, then opens MainDrawerActivity and selects item 4; the tag is read back from the
 * server's copy of the order as c_table_id. Const.orderNumber is static state shared with the app,
 * cleared before each activity starts.
 */
package com.capgemini.capcafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import com.capgemini.capcafe.app.Const;
import com.capgemini.capcafe.app.MainDrawerActivity;
import com.capgemini.capcafe.rest.ApiClient;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCBeaconManager;
import com.valtenor.sdk.BCBeaconManagerCallback;
import com.valtenor.sdk.BeaconSdkTest;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import okhttp3.OkHttpClient;

public class TakeYourSeatTest extends AppTestBase {

    private JsonObject shop(String path, String body) throws Exception {
        // Posts a JSON body to ApiClient.BASE_URL plus path, signed in as LOGIN with a token the
        // server issues on the spot, and parses the reply as an object; a fault reply has no
        // basket_id or order_no, so the callers' getAsString then throws and ends the test.
        HttpRequest request = HttpRequest.newBuilder(URI.create(ApiClient.BASE_URL + path)).header("Authorization", server.tokenFor(LOGIN))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return new JsonParser().parse(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
    }

    @After
    public void stopSdk() {
        BeaconSdkTest.stopSdkService();
    }

    /** Places an order for the stored guest, as the cart does, and returns its number. */
    private String placedOrder() throws Exception {
        // The stub refuses a second open basket for one customer; placing the order at the next
        // line removes this one from its baskets.
        String basket = shop("baskets", "{\"product_items\":[{\"product_id\":\"CCappuccino\",\"quantity\":1}]}").get("basket_id").getAsString();
        // The order number is the stub's serial padded to eight digits, such as 00000001; the
        // serial is not cleared by reset.
        String orderNo = shop("orders", "{\"basket_id\":\"" + basket + "\"}").get("order_no").getAsString();
        // commit writes the login and customer_id synchronously, before any activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences(Const.MyPREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(Const.Name, LOGIN).putString(Const.CustomerNumber, server.customerByLogin(LOGIN).get("customer_id").getAsString()).commit();
        // With no known order numbers, each test decides how they become known: by the app's own
        // orders load or by setting this field.
        Const.orderNumber = null;
        return orderNo;
    }

    /**
     * A missing c_table_id gives false rather than a dereference of null, and the value is
     * compared as a string, so table 4 must be stored as "4".
     */
    private boolean tagged(String orderNo, String table) {
        return server.order(orderNo).has("c_table_id") && server.order(orderNo).get("c_table_id").getAsString().equals(table);
    }

    @Test
    public void nearTableBeaconTagsTheOrderAndAFarOneDoesNot() throws Exception {
        String orderNo = placedOrder();
        BeaconSdkTest.startBehindTheCheck();
        // Two synced beacons, numbered 3 and 4, so each scan below is of a known beacon.
        BeaconSdkTest.storeSyncedBeacon("TABLE3", 3);
        BeaconSdkTest.storeSyncedBeacon("TABLE4", 4);
        Robolectric.buildActivity(MainDrawerActivity.class).setup().get().selectItem(4);
        // Scanning starts only once the app holds the order numbers, so a missing tag after the
        // far scan can't be put down to unknown orders.
        waitFor(() -> Const.orderNumber != null);
        // A one-element array lets the anonymous callback set a flag the waitFor lambda reads,
        // since captured locals must be effectively final.
        boolean[] ranged = new boolean[1];
        BCBeaconManagerCallback seen = new BCBeaconManagerCallback() {
            @Override
            public void didRangeBeacons(List<BCBeacon> beacons) {
                ranged[0] = true;
            }
        };
        // The callback proves the far scan was ranged, so the assertion below runs after the app
        // saw that beacon.
        new BCBeaconManager().registerCallback(seen);
        // About 6 m away: too far for a table.
        BeaconSdkTest.scan("AA:BB:CC:DD:EE:03", BeaconSdkTest.iBeacon(3), -75);
        waitFor(() -> ranged[0]);
        assertFalse(server.order(orderNo).has("c_table_id"));
        // -59 is the near reading; the 4 given to both storeSyncedBeacon and iBeacon is what
        // c_table_id must carry.
        BeaconSdkTest.scan("AA:BB:CC:DD:EE:04", BeaconSdkTest.iBeacon(4), -59);
        waitFor(() -> tagged(orderNo, "4"));
        // The café manager was told of the guest through the push service.
        waitFor(() -> server.requests().stream().anyMatch(r -> r.path().equals("/fcm/send")));
    }

    @Test
    public void aTableRangedBeforeAnyOrderIsKnownOrWhileTheTagFailsIsTaggedAtALaterRanging() throws Exception {
        String orderNo = placedOrder();
        // The stub matches the whole "METHOD path" against this pattern, so only GETs whose path
        // ends in /orders get 500; reading or patching a single order still works.
        server.fail("GET .*/orders", 500);
        BeaconSdkTest.startBehindTheCheck();
        BeaconSdkTest.storeSyncedBeacon("TABLE4", 4);
        MainDrawerActivity home = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        home.selectItem(4);
        // A refused orders load is reported, not shown as a sent order.
        waitFor(() -> "Server error".equals(ShadowToast.getTextOfLatestToast()));
        assertNotEquals("Order sent ", home.getSupportActionBar().getTitle());
        int[] rangings = new int[1];
        new BCBeaconManager().registerCallback(new BCBeaconManagerCallback() {
            @Override
            public void didRangeBeacons(List<BCBeacon> beacons) {
                rangings[0]++;
            }
        });
        // This ranging comes while Const.orderNumber is still null; the wait makes sure the app
        // has handled it before the orders become known.
        BeaconSdkTest.scan("AA:BB:CC:DD:EE:04", BeaconSdkTest.iBeacon(4), -59);
        waitFor(() -> rangings[0] >= 1);
        // The orders become known, as another screen loads them; the first tag is dropped on its way.
        Const.orderNumber = new String[]{orderNo};
        // Status 0 makes the stub close the connection without any answer.
        server.fail("PATCH .*/orders/.*", 0);
        BeaconSdkTest.scan("AA:BB:CC:DD:EE:04", BeaconSdkTest.iBeacon(4), -59);
        waitFor(() -> server.requests().stream().anyMatch(r -> r.method().equals("PATCH")));
        // A null status lifts the outage, so later PATCHes reach the order.
        server.fail("PATCH .*/orders/.*", null);
        // The condition scans again on each evaluation, so the app keeps getting rangings until a
        // retried tag lands; tagged is consulted only after a scan that returned non-null.
        waitFor(() -> BeaconSdkTest.scan("AA:BB:CC:DD:EE:04", BeaconSdkTest.iBeacon(4), -59) != null && tagged(orderNo, "4"));
    }

    @Test
    public void oneBackPressOnlyWarnsAndOrdersArrivingAfterTheScreenIsLeftAreLetGo() throws Exception {
        placedOrder();
        MainDrawerActivity home = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        home.selectItem(4);
        home.getSupportFragmentManager().executePendingTransactions();
        View root = home.getSupportFragmentManager().findFragmentById(R.id.frame).getView();
        // The fragment's root is focused so the back key events reach it; a width above zero shows
        // it has been laid out.
        root.setFocusableInTouchMode(true);
        root.requestFocus();
        waitFor(() -> root.isFocused() && root.getWidth() > 0);
        // The assertion at the start of the second pass shows the first press did not finish the
        // activity; the one after the loop shows the second did. Only the latest toast is read, so
        // the second pass's check can be met by the first press's toast.
        for (int press = 1; press <= 2; press++) {
            assertFalse(home.isFinishing());
            home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertEquals("Press Back again to Exit.", ShadowToast.getTextOfLatestToast());
        }
        assertTrue(home.isFinishing());

        // A fresh activity opens item 4 and leaves it at once for item 0, so its orders load can
        // answer after the screen is gone.
        home = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        home.selectItem(4);
        home.getSupportFragmentManager().executePendingTransactions();
        home.selectItem(0);
        home.getSupportFragmentManager().executePendingTransactions();
        OkHttpClient shop = (OkHttpClient) ApiClient.getClient().callFactory();
        // Count 2 expects one GET of the orders list per activity that selected item 4; the wait
        // ends once both are sent and OkHttp has no call still running.
        waitFor(() -> server.requests().stream().filter(r -> r.method().equals("GET") && r.path().endsWith("/orders")).count() == 2
                && shop.dispatcher().runningCallsCount() == 0);
    }
}
