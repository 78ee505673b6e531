/*
 * Exercises the screens a customer sees after ordering: tracking, rating, the paged order history
 * with cancelling, order detail, the last-order status screens, settings and sign-out. Each test
 * first calls loggedInWithOrders, which fills the app's static login state in Const and ApiClient
 * and places orders through the shop API, so the screens load real orders from the StubServer.
 * cafe plays the café's side by changing an order and reading it back. Assertions check both the
 * views and what the server stored. Because this state lives in statics, every test depends on
 * AppTestBase clearing it first.
 */
package com.capgemini.capcafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.capgemini.capcafe.activity.OrderHistoryDetail;
import com.capgemini.capcafe.activity.TrackOrder;
import com.capgemini.capcafe.app.Const;
import com.capgemini.capcafe.app.MainDrawerActivity;
import com.capgemini.capcafe.fragment.SplashScreenFragment;
import com.capgemini.capcafe.interfaces.ValteNorSDKInterfaceService;
import com.capgemini.capcafe.model.BasketCreation;
import com.capgemini.capcafe.model.BasketResponce;
import com.capgemini.capcafe.model.CreateCustomerResponse;
import com.capgemini.capcafe.model.OrderDetailData;
import com.capgemini.capcafe.model.OrderServe;
import com.capgemini.capcafe.model.Product_items;
import com.capgemini.capcafe.rest.ApiClient;
import com.capgemini.capcafe.rest.ApiInterface;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AfterOrderTest extends AppTestBase {

    /**
     * Builds a fresh ApiInterface proxy from ApiClient's client on every call; the helpers below
     * use it only after loggedInWithOrders has set the token.
     */
    private static ApiInterface shop() {
        return ApiClient.getClient().create(ApiInterface.class);
    }

    /**
     * Starts the app (launcher and SDK service) and leaves the seed customer logged in as LoginFragment does (token,
     * customer, stored login, orders), after placing one order of each product through the shop calls the app makes;
     * returns the newest order.
     */
    private OrderDetailData loggedInWithOrders(String... productIds) throws Exception {
        // The seed customer's record as the server holds it; its customer_id feeds the stored
        // login and the orders URL below.
        JsonObject me = server.customerByLogin(LOGIN);
        // Token and customer go into the app's statics before the launcher starts, just as a
        // completed login leaves them.
        ApiClient.tocken = server.tokenFor(LOGIN);
        Const.createCustomerResponse = new Gson().fromJson(me, CreateCustomerResponse.class);
        // Only create() runs for the launcher, which is enough for it to start the SDK service
        // whose intent is read next.
        Robolectric.buildActivity(MainActivity.class).create();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // startCommand(0, 1) passes no flags and start id 1, delivering the same intent the
        // launcher sent.
        Robolectric.buildService(ValteNorSDKInterfaceService.class, service).create().startCommand(0, 1);
        // commit() writes the preferences synchronously, so the stored login exists before any
        // screen reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(Const.MyPREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(Const.Name, LOGIN).putString(Const.CustomerNumber, me.get("customer_id").getAsString()).commit();
        // Each product id gets its own basket of two soy-milk items and then its own order, so
        // three ids yield three orders.
        for (String productId : productIds) {
            Product_items item = new Product_items();
            item.setProduct_id(productId);
            item.setQuantity(2);
            item.setC_milk("Soy Milk");
            BasketCreation basket = new BasketCreation();
            basket.setProduct_items(Collections.singletonList(item));
            BasketResponce order = new BasketResponce();
            // Only the basket id from the creation reply is copied into the order request;
            // placeOrder's reply is never checked.
            order.setBasket_id(shop().basketCreation(basket).execute().body().getBasket_id());
            shop().placeOrder(order).execute();
        }
        // The customer's order list is cached in Const.ordersDetail, as the app holds it after
        // login.
        Const.ordersDetail = shop().getAllOrders(ApiClient.BASE_URL + "customers/" + me.get("customer_id").getAsString() + "/orders").execute().body();
        // Index 0 is taken as the newest order; the history test relies on this order when it
        // cancels the first row.
        return Const.ordersDetail.getData().get(0);
    }

    /** Changes the order as the café (or a table beacon) does, and returns it as the shop now has it. */
    private static OrderDetailData cafe(String orderNo, OrderServe change) throws Exception {
        // The update's reply is ignored; rereading through orderDetail returns the record with the
        // change applied.
        shop().updateOrder(orderNo, change).execute();
        return shop().orderDetail(orderNo).execute().body();
    }

    /**
     * Marks an order served with c_served set to "served", while cancelled orders read "Cancelled"
     * in the tests below.
     */
    private static OrderServe served() {
        OrderServe change = new OrderServe();
        change.setC_served("served");
        return change;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Builds and fully sets up a new MainDrawerActivity, then selects the drawer row;
     * executePendingTransactions makes the chosen fragment's views exist before the caller looks
     * them up.
     */
    private static MainDrawerActivity drawer(int row) {
        MainDrawerActivity home = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        home.selectItem(row);
        home.getSupportFragmentManager().executePendingTransactions();
        return home;
    }

    private static DialogFragment dialog(AppCompatActivity activity, String tag) throws Exception {
        // An always-true condition skips waitFor's loop and only idles the main looper once,
        // letting the pending dialog fragment get added.
        waitFor(() -> true);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void trackingShowsTheStepsThenTheServedStateAndLeadsBackToTheHistory() throws Exception {
        // One cappuccino order; the change below gives it table 7 and a table time.
        String no = loggedInWithOrders("CCappuccino").getOrder_no();
        OrderServe table = new OrderServe();
        table.setC_table_id("7");
        table.setC_tableTime("2024-03-05T14:07:09.123Z");
        Const.orderDetailData = cafe(no, table);
        Const.isOrderHistory = false;
        TrackOrder track = Robolectric.buildActivity(TrackOrder.class).setup().get();
        // The heading is "#" plus the order number, and the item line shows name and the quantity
        // 2 set in loggedInWithOrders.
        assertEquals("#" + no, text(track, R.id.order_no));
        assertEquals("Cappuccino X 2", text(track, R.id.proddetail));
        assertEquals("You have found a table", text(track, R.id.takeseat1));
        // Rating is hidden until the order is served.
        assertEquals(View.GONE, track.findViewById(R.id.rateyourorder).getVisibility());
        // After the café serves the order, getOrderStatus fetches the status again, and waitFor
        // runs the looper until the reply shows the rate button.
        cafe(no, served());
        TrackOrder.getOrderStatus();
        waitFor(() -> track.findViewById(R.id.rateyourorder).getVisibility() == View.VISIBLE);
        // The back-to-history button must start MainDrawerActivity with extra orderHistory set to
        // orderHistoryFragment.
        track.findViewById(R.id.moveorderhistory).performClick();
        Intent history = shadowOf(track).getNextStartedActivity();
        assertEquals(MainDrawerActivity.class.getName(), history.getComponent().getClassName());
        assertEquals("orderHistoryFragment", history.getStringExtra("orderHistory"));
    }

    @Test
    public void ratingAServedOrderStoresTheRatingAndOpensTheHistory() throws Exception {
        String no = loggedInWithOrders("CEspresso").getOrder_no();
        // The order is already served, so the rate button works as soon as the screen opens.
        Const.orderDetailData = cafe(no, served());
        TrackOrder track = Robolectric.buildActivity(TrackOrder.class).setup().get();
        track.findViewById(R.id.rateyourorder).performClick();
        // The rating dialog is found under the tag ErrorDialogFragment.
        DialogFragment rate = dialog(track, "ErrorDialogFragment");
        ((RatingBar) rate.getDialog().findViewById(R.id.ratingbar_default)).setRating(4);
        rate.getDialog().findViewById(R.id.order_confirm).performClick();
        // Rating 4 must come back from the server as c_rating 4.0; the exact double comparison
        // holds because 4 is exactly representable.
        waitFor(() -> server.order(no).get("c_rating").getAsDouble() == 4.0);
        // History opens only after the rating call returns; peek waits without consuming the
        // intent, which the assertion then takes.
        waitFor(() -> shadowOf(track).peekNextStartedActivity() != null);
        assertEquals("orderHistoryFragment", shadowOf(track).getNextStartedActivity().getStringExtra("orderHistory"));
    }

    @Test
    public void historyPagesThroughTheOrdersAndCancelsOne() throws Exception {
        // Twelve latte orders: nCopies gives twelve equal ids and toArray turns them into the
        // varargs.
        String newest = loggedInWithOrders(Collections.nCopies(12, "CLatte").toArray(new String[0])).getOrder_no();
        // Row 6 opens the order history list, lst_acceptorder.
        MainDrawerActivity home = drawer(6);
        ListView list = home.findViewById(R.id.lst_acceptorder);
        // The first load shows only 11 rows although 12 orders exist.
        waitFor(() -> list.getAdapter() != null && list.getCount() == 11);
        // Scrolls half the list height per step until position 10 is visible, after which the list
        // grows to 13 rows.
        while (list.getLastVisiblePosition() < 10) {
            list.scrollListBy(list.getHeight() / 2);
        }
        waitFor(() -> list.getCount() == 13);
        // Back to the top so row 0, the newest order, has a child view whose cancel button can be
        // clicked.
        list.setSelection(0);
        waitFor(() -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.cancel_btn).performClick();
        // The server must record the newest order as Cancelled first, then the first row's status
        // text must follow.
        waitFor(() -> "Cancelled".equals(server.order(newest).get("c_served").getAsString()));
        waitFor(() -> list.getChildCount() > 0 && "Cancelled".equals(((TextView) list.getChildAt(0).findViewById(R.id.txtorderstatus)).getText().toString()));
        // Also requires that some PATCH to a path ending in name:Order_Details was recorded.
        waitFor(() -> server.requests().stream().anyMatch(r -> r.method().equals("PATCH") && r.path().endsWith("name:Order_Details")));
    }

    @Test
    public void orderDetailShowsTheItemsAndCancelsTheOrder() throws Exception {
        String no = loggedInWithOrders("CLatteMacchiato").getOrder_no();
        MainDrawerActivity home = drawer(6);
        ListView list = home.findViewById(R.id.lst_acceptorder);
        // More than one child is awaited before row 0's title is clicked, which starts
        // OrderHistoryDetail with the intent read next.
        waitFor(() -> list.getChildCount() > 1);
        list.getChildAt(0).findViewById(R.id.ll_title).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        OrderHistoryDetail detail = Robolectric.buildActivity(OrderHistoryDetail.class, open).setup().get();
        assertEquals("#" + no, text(detail, R.id.orderid));
        ListView items = detail.findViewById(R.id.lst_acceptorder);
        // The adapter builds row 0 directly with no convertView, so the item text is checked
        // without the ListView laying it out.
        assertEquals("Latte Macchiato X 2", ((TextView) items.getAdapter().getView(0, null, items).findViewById(R.id.coffename)).getText().toString());
        detail.findViewById(R.id.order_cancel).performClick();
        // The removeitem button confirms the cancel; the server is read only after the detail
        // screen has finished.
        dialog(detail, "ErrorDialogFragment").getDialog().findViewById(R.id.removeitem).performClick();
        waitFor(detail::isFinishing);
        assertEquals("Cancelled", server.order(no).get("c_served").getAsString());
    }

    @Test
    public void statusScreensShowTheLastOrder() throws Exception {
        // Two orders with the espresso placed last, so every status screen must show the espresso
        // and the last order number.
        String last = loggedInWithOrders("CCappuccino", "CEspresso").getOrder_no();
        // Drawer rows 3, 5 and 8 each show the last order; row 5 carries the number in its action
        // bar subtitle, the others in the title.
        for (int row : new int[]{3, 5, 8}) {
            MainDrawerActivity home = drawer(row);
            waitFor(() -> text(home, R.id.orderdetail).startsWith("A deliciously Espresso with Soy Milk"));
            // The failure message shows both title and subtitle.
            assertTrue(home.getSupportActionBar().getTitle() + " / " + home.getSupportActionBar().getSubtitle(),
                    (row != 5 ? home.getSupportActionBar().getTitle() : home.getSupportActionBar().getSubtitle()).toString().contains(last));
        }
    }

    @Test
    public void settingsSaveTheChangedName() throws Exception {
        loggedInWithOrders("CEspresso");
        // Row 7 opens settings, prefilled with the seed customer's first name.
        MainDrawerActivity home = drawer(7);
        assertEquals("Ada", text(home, R.id.name_edt));
        ((TextView) home.findViewById(R.id.name_edt)).setText("Adele");
        home.findViewById(R.id.btn_save).performClick();
        // The success toast marks the end of the update; the new name must then be on the server
        // and in Const.createCustomerResponse.
        waitFor(() -> "Updated Successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Adele", server.customerByLogin(LOGIN).get("first_name").getAsString());
        assertEquals("Adele", Const.createCustomerResponse.getFirst_name());
    }

    @Test
    public void signOutClearsTheLoginAndShowsTheSplashAgain() throws Exception {
        loggedInWithOrders("CEspresso");
        // Row 9 opens the SignOutDialogBox confirmation, whose trackorder button confirms.
        MainDrawerActivity home = drawer(9);
        dialog(home, "SignOutDialogBox").getDialog().findViewById(R.id.trackorder).performClick();
        // Confirming removes the stored login name and finishes both the drawer and the launcher
        // kept in MainActivity.mainactivity.
        assertFalse(home.getSharedPreferences(Const.MyPREFERENCES, Context.MODE_PRIVATE).contains(Const.Name));
        assertTrue(home.isFinishing() && MainActivity.mainactivity.isFinishing());
        // The launcher intent started on sign-out is replayed; with no stored login it must show
        // the splash fragment.
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        assertTrue(again.get().getSupportFragmentManager().findFragmentById(R.id.fragment_frame) instanceof SplashScreenFragment);
        again.destroy();
    }
}
