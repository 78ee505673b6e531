/*
 * Checks that a guest's order is tagged with a table only by a nearby table beacon. The order is
 * placed through the shop API directly with the test login's token, the stored login is set, and
 * the beacon SDK is started with two synced table beacons before drawer item 4 is selected and the
 * app picks up the order number. A far scan of table 3 must leave the order untagged; a near scan
 * of table 4 must tag it with "4" and bring a push request. stopSdk ends the SDK service after
 * each test.
 */
package com.capgemini.capcafe;

import static org.junit.Assert.assertFalse;

import android.content.Context;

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

public class TakeYourSeatTest extends AppTestBase {

    /**
     * Posts the JSON body with the token the server issued for LOGIN and parses the answer; it
     * throws if the body is not a JSON object.
     */
    private JsonObject shop(String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(ApiClient.BASE_URL + path)).header("Authorization", server.tokenFor(LOGIN))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return new JsonParser().parse(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
    }

    @After
    public void stopSdk() {
        BeaconSdkTest.stopSdkService();
    }

    @Test
    public void nearTableBeaconTagsTheOrderAndAFarOneDoesNot() throws Exception {
        // The order is made from the basket's id, so the basket must be created first.
        String basket = shop("baskets", "{\"product_items\":[{\"product_id\":\"CCappuccino\",\"quantity\":1}]}").get("basket_id").getAsString();
        String orderNo = shop("orders", "{\"basket_id\":\"" + basket + "\"}").get("order_no").getAsString();
        // The stored login and customer number make the app act as the customer who owns the
        // order.
        RuntimeEnvironment.getApplication().getSharedPreferences(Const.MyPREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(Const.Name, LOGIN).putString(Const.CustomerNumber, server.customerByLogin(LOGIN).get("customer_id").getAsString()).commit();
        // Const.orderNumber is static and may carry over from an earlier test, so it is cleared
        // for the wait below to see only a value set in this run.
        Const.orderNumber = null;
        BeaconSdkTest.startBehindTheCheck();
        BeaconSdkTest.storeSyncedBeacon("TABLE3", 3);
        BeaconSdkTest.storeSyncedBeacon("TABLE4", 4);
        // Selecting drawer item 4 is what leads the app to fill Const.orderNumber, which the next
        // wait needs.
        Robolectric.buildActivity(MainDrawerActivity.class).setup().get().selectItem(4);
        waitFor(() -> Const.orderNumber != null);
        // Waiting for a ranging callback proves the far scan was processed; without it the
        // assertFalse could pass only because the scan had not been handled yet.
        boolean[] ranged = new boolean[1];
        BCBeaconManagerCallback seen = new BCBeaconManagerCallback() {
            @Override
            public void didRangeBeacons(List<BCBeacon> beacons) {
                ranged[0] = true;
            }
        };
        new BCBeaconManager().registerCallback(seen);
        // About 6 m away: too far for a table.
        BeaconSdkTest.scan("AA:BB:CC:DD:EE:03", BeaconSdkTest.iBeacon(3), -75);
        waitFor(() -> ranged[0]);
        assertFalse(server.order(orderNo).has("c_table_id"));
        BeaconSdkTest.scan("AA:BB:CC:DD:EE:04", BeaconSdkTest.iBeacon(4), -59);
        // Polls until the order's table id is exactly "4", the number stored with TABLE4.
        waitFor(() -> server.order(orderNo).has("c_table_id") && server.order(orderNo).get("c_table_id").getAsString().equals("4"));
        // The café manager was told of the guest through the push service.
        waitFor(() -> server.requests().stream().anyMatch(r -> r.path().equals("/fcm/send")));
    }
}
