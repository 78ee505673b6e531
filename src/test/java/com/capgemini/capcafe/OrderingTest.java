/*
 * Robolectric tests that drive the ordering screens end to end against the test server inherited
 * from AppTestBase. They cover browsing, adding variations through AddToCartActivity, editing and
 * ordering the cart, and the drawer's coffee, milk and snack flow. Each test logs a guest in
 * through the real login call and resets the static Const choices and the cart count, because
 * those outlive any one activity. Helpers read the screen (shown, rows), act on it (tap, click)
 * and wait on asynchronous replies with waitFor. Results are checked on screen and in the server's
 * stored baskets and orders, and server.fail makes matching requests get refused or dropped.
 */
package com.capgemini.capcafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.capgemini.capcafe.activity.AddToCartActivity;
import com.capgemini.capcafe.activity.CartActivity;
import com.capgemini.capcafe.activity.ProductLandingActivity;
import com.capgemini.capcafe.app.Const;
import com.capgemini.capcafe.app.MainDrawerActivity;
import com.capgemini.capcafe.fragment.MilkSlectionFragment;
import com.capgemini.capcafe.fragment.OrderStatusFragment;
import com.capgemini.capcafe.fragment.SnackSlectionFragment;
import com.capgemini.capcafe.model.BasketCreation;
import com.capgemini.capcafe.model.BasketResponce;
import com.capgemini.capcafe.model.CreateCustomerResponse;
import com.capgemini.capcafe.model.Login;
import com.capgemini.capcafe.model.Product_items;
import com.capgemini.capcafe.rest.ApiClient;
import com.capgemini.capcafe.rest.ApiClientForGet;
import com.capgemini.capcafe.rest.ApiInterface;
import com.capgemini.capcafe.rest.ServiceGenerator;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import okhttp3.OkHttpClient;
import retrofit2.Response;

/** The ordering jobs on a phone-sized screen (411 x 891 dp). */
@Config(qualifiers = "w411dp-h891dp")
public class OrderingTest extends AppTestBase {

    /** Logs the guest in with LoginFragment's calls, then opens the main screen (extra takeYourSeat = screen). */
    private MainDrawerActivity loggedIn(String screen) throws Exception {
        Login login = new Login();
        login.setType("credentials");
        // The reply's Authorization header is kept in ApiClient.tocken, and its body becomes the
        // current customer, just as a real login leaves them.
        Response<CreateCustomerResponse> reply = ServiceGenerator.createService(ApiInterface.class, LOGIN, "YOUR_PASSWORD").basicLogin(login).execute();
        ApiClient.tocken = reply.headers().get("Authorization");
        Const.createCustomerResponse = reply.body();
        // Static choices left by an earlier test would otherwise carry a milk, snack or selected
        // position into this one. The positions are reset to -1 and the ids to null.
        Const.milk_id = Const.snack_id = null;
        Const.previousMilk = Const.previousSnack = Const.previousSelectedPosition = -1;
        MainDrawerActivity.cart_count = 0;
        // A null screen puts no value under takeYourSeat. The coffee-flow tests pass
        // "coffeeselection".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainDrawerActivity.class).putExtra("takeYourSeat", screen);
        return Robolectric.buildActivity(MainDrawerActivity.class, intent).setup().get();
    }

    /** Opens the activity that the given one started last, as the system would. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Robolectric only records the intent a start produces, so this checks the target class
        // and then builds and resumes that activity itself.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the result of the finished activity back to the one that asked for it. */
    private static void returned(Activity to, Activity finished) {
        // Robolectric does not deliver activity results by itself; this passes the finished
        // activity's result code and data to the caller.
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /**
     * The fragment currently in the drawer's content frame; it changes with every replace.
     */
    private static Fragment shown(MainDrawerActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /** The labels of the rows the list or grid shows. */
    private static List<String> rows(AbsListView list) {
        // Reads R.id.grid_text from each child view, so only rows that have been laid out are
        // counted.
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.grid_text)).getText().toString());
        }
        return labels;
    }

    private static void shows(AbsListView list, List<String> labels) throws Exception {
        // Passes only when the labels match exactly in order and in count.
        waitFor(() -> labels.equals(rows(list)));
    }

    private static void tap(AbsListView list, String label) throws Exception {
        // Waits because grids are filled after network replies. The child index is then used as
        // the adapter position, which holds while the list is scrolled to the top.
        waitFor(() -> rows(list).contains(label));
        int position = rows(list).indexOf(label);
        list.performItemClick(list.getChildAt(position), position, position);
    }

    private static void click(View view) throws Exception {
        view.performClick();
        waitFor(() -> true);
    }

    /** Waits for the dialog of the tag and returns its view. */
    private static View dialog(FragmentActivity activity, String tag) throws Exception {
        // The one-element array lets the lambda keep the fragment it found. A dialog counts as
        // shown only once its view exists.
        Fragment[] dialog = new Fragment[1];
        waitFor(() -> (dialog[0] = activity.getSupportFragmentManager().findFragmentByTag(tag)) != null && dialog[0].getView() != null);
        return dialog[0].getView();
    }

    /**
     * Logs in with no target screen, taps the given tile on the first fragment and opens the
     * ProductLandingActivity that the tap starts.
     */
    private ProductLandingActivity landing(int tile) throws Exception {
        MainDrawerActivity home = loggedIn(null);
        shown(home).getView().findViewById(tile).performClick();
        return next(home, ProductLandingActivity.class);
    }

    /** Gives the guest a basket of the variants through the app's basket call; returns its id. */
    private String basket(String... variants) throws Exception {
        // Each variant id becomes a line of quantity 1. The call runs synchronously with execute,
        // so the basket exists before the test goes on.
        List<Product_items> items = new ArrayList<>();
        for (String variant : variants) {
            Product_items item = new Product_items();
            item.setProduct_id(variant);
            item.setQuantity(1);
            items.add(item);
        }
        BasketCreation basket = new BasketCreation();
        basket.setProduct_items(items);
        return ApiClient.getClient().create(ApiInterface.class).basketCreation(basket).execute().body().getBasket_id();
    }

    private JsonArray lines() {
        // A customer without a basket on the server yields an empty array, so size checks read 0
        // instead of failing on null.
        JsonObject basket = server.basketOf(Const.createCustomerResponse.getCustomer_id());
        return basket == null ? new JsonArray() : basket.getAsJsonArray("product_items");
    }

    /**
     * The yoghurt list reached through the landing screen's button must also be what drawer item 2
     * shows.
     */
    @Test
    public void browseListsTheCataloguesCoffeesAndYoghurts() throws Exception {
        ProductLandingActivity landing = landing(R.id.coffee_rl);
        AbsListView grid = landing.findViewById(R.id.coffee_grid);
        shows(grid, Arrays.asList("Cappuccino", "Espresso", "Latte Macchiato", "Caffe Latte"));
        assertEquals(View.GONE, landing.findViewById(R.id.addtocart).getVisibility());
        click(landing.findViewById(R.id.btn_yogurt));
        List<String> yoghurts = Arrays.asList("Frozen Yoghurt White Choco", "Frozen Yoghurt Smarties", "Frozen Yoghurt Strawberry");
        shows(grid, yoghurts);
        MainDrawerActivity home = loggedIn(null);
        home.selectItem(2);
        waitFor(() -> shown(home).getView() != null);
        shows(shown(home).getView().findViewById(R.id.coffee_grid), yoghurts);
    }

    @Test
    public void optionsAndAddPutTheChosenVariationIntoTheBasketAndASecondAddJoinsIt() throws Exception {
        ProductLandingActivity landing = landing(R.id.coffee_rl);
        AbsListView grid = landing.findViewById(R.id.coffee_grid);
        tap(grid, "Cappuccino");
        AddToCartActivity add = next(landing, AddToCartActivity.class);
        TextView description = add.findViewById(R.id.prod_detail);
        waitFor(() -> description.getText().toString().startsWith("Espresso topped with steamed milk"));
        AbsListView milk = add.findViewById(R.id.milk_grid);
        shows(milk, Arrays.asList("Whole Milk", "Skimmed Milk", "Soy Milk", "No Milk"));
        // No Milk is refused for a Cappuccino with a toast and leaves Const.milk_id unset, so the
        // next tap makes the real choice.
        tap(milk, "No Milk");
        assertEquals("Please select other milk product", ShadowToast.getTextOfLatestToast());
        assertNull(Const.milk_id);
        tap(milk, "Soy Milk");
        tap(add.findViewById(R.id.sugar_grid), "No Sugar");
        ((EditText) add.findViewById(R.id.edtqty)).setText("2");
        click(add.findViewById(R.id.addtocart));
        waitFor(add::isFinishing);
        returned(landing, add);
        TextView badge = landing.findViewById(R.id.cart_item_the);
        // The badge counts basket lines, not units: one line with quantity 2 shows "1".
        waitFor(() -> "1".equals(badge.getText().toString()));
        JsonObject coffee = lines().get(0).getAsJsonObject();
        // The expected id joins the coffee, milk and sugar picked: Cappuccino, Soy Milk and No
        // Sugar give CCappuccino-SoyMilk-NoSugar.
        assertEquals("CCappuccino-SoyMilk-NoSugar", coffee.get("product_id").getAsString());
        assertEquals(2, coffee.get("quantity").getAsInt());

        click(landing.findViewById(R.id.btn_yogurt));
        tap(grid, "Frozen Yoghurt Strawberry");
        add = next(landing, AddToCartActivity.class);
        tap(add.findViewById(R.id.milk_grid), "Caramel");
        tap(add.findViewById(R.id.sugar_grid), "Granola");
        click(add.findViewById(R.id.addtocart));
        waitFor(add::isFinishing);
        returned(landing, add);
        waitFor(() -> "2".equals(badge.getText().toString()));
        // The second add joins the same basket as a second line, so both the badge and the order
        // button read 2.
        assertEquals("Order Now (2 items)", ((TextView) landing.findViewById(R.id.txt_items)).getText().toString());
        assertEquals("FYStrawberry-Caramel-Granola", lines().get(1).getAsJsonObject().get("product_id").getAsString());
    }

    @Test
    public void cartChangesAQuantityRemovesAnItemPlacesTheOrderAndEmpties() throws Exception {
        ProductLandingActivity landing = landing(R.id.coffee_rl);
        basket("CCappuccino-WholeMilk-Sugar", "CEspresso-NoMilk-Sugar");
        click(landing.findViewById(R.id.cart_layout));
        CartActivity cart = next(landing, CartActivity.class);
        AbsListView list = cart.findViewById(R.id.cart_list);
        waitFor(() -> list.getChildCount() == 2);
        EditText quantity = list.getChildAt(0).findViewById(R.id.edtqty);
        // An empty quantity is submitted first. The test then waits only for the later value 3 to
        // reach the server line.
        quantity.setText("");
        quantity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        quantity.setText("3");
        quantity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> lines().get(0).getAsJsonObject().get("quantity").getAsInt() == 3);
        click(list.getChildAt(1).findViewById(R.id.itemremove));
        // Removing a line asks for confirmation in a dialog tagged ErrorDialogFragment. The line
        // goes, and the dialog closes, only after confirming.
        click(dialog(cart, "ErrorDialogFragment").findViewById(R.id.removeitem));
        waitFor(() -> list.getChildCount() == 1 && cart.getSupportFragmentManager().findFragmentByTag("ErrorDialogFragment") == null);
        assertEquals(1, lines().size());

        click(cart.findViewById(R.id.placeorder));
        View placed = dialog(cart, "OrderPlaceDialogBox");
        // Const.orderDetailData holds the placed order, and its number must match both the dialog
        // text and the server's record.
        String orderNo = Const.orderDetailData.getOrder_no();
        assertEquals("Order Ref #" + orderNo, ((TextView) placed.findViewById(R.id.order_no)).getText().toString());
        assertEquals("Thank you Ada!", ((TextView) placed.findViewById(R.id.text_msg)).getText().toString());
        JsonObject order = server.order(orderNo);
        assertEquals(3, order.getAsJsonArray("product_items").get(0).getAsJsonObject().get("quantity").getAsInt());
        // After the order the customer has no basket lines left.
        assertEquals(0, lines().size());
        click(placed.findViewById(R.id.close_btn));
        assertTrue(cart.isFinishing());

        // A new basket is then emptied with the trash button, which also asks for confirmation and
        // then closes the cart.
        basket("CLatte-SoyMilk-Sugar");
        click(landing.findViewById(R.id.cart_layout));
        CartActivity again = next(landing, CartActivity.class);
        waitFor(() -> ((AbsListView) again.findViewById(R.id.cart_list)).getChildCount() == 1);
        click(again.findViewById(R.id.emptycart));
        click(dialog(again, "RemoveTrashDialogBox").findViewById(R.id.removeitem));
        waitFor(again::isFinishing);
        assertEquals(0, lines().size());
    }

    @Test
    public void coffeeMilkSnackFlowSendsTheOrderAndShowsItsStatus() throws Exception {
        MainDrawerActivity home = loggedIn("coffeeselection");
        JsonObject order = orderCappuccinoWithSoyMilkAndSnack(home);
        // The nickname comes from the order reply and is handed to OrderStatusFragment as an
        // argument.
        assertEquals("Ada", shown(home).getArguments().getString(Const.nickName));
        assertEquals("Soy Milk", order.get("c_milkOpted").getAsString());
        assertEquals("Snack", order.get("c_snacksOpted").getAsString());
        // The drawer flow picks no sugar, so the variant id holds only the coffee and the milk.
        assertEquals("CCappuccino-SoyMilk", order.getAsJsonArray("product_items").get(0).getAsJsonObject().get("product_id").getAsString());
    }

    @Test
    public void aCoffeeOrderedWhileABasketExistsIsAddedToItWithItsChoices() throws Exception {
        MainDrawerActivity home = loggedIn("coffeeselection");
        // With an open basket whose id is in Const.mBasketID, the order must keep the old line
        // first and hold the new coffee, with its choices, second.
        Const.mBasketID = basket("CLatte-SoyMilk-Sugar");
        JsonArray lines = orderCappuccinoWithSoyMilkAndSnack(home).getAsJsonArray("product_items");
        assertEquals(2, lines.size());
        JsonObject added = lines.get(1).getAsJsonObject();
        assertEquals("CCappuccino-SoyMilk", added.get("product_id").getAsString());
        assertEquals("Cappuccino", added.get("c_coffeeOpted").getAsString());
        assertEquals("Snack", added.get("c_snacksOpted").getAsString());
    }

    /** Chooses a Cappuccino with Soy Milk and a Snack on the coffee screen, sends it, and returns the order. */
    private JsonObject orderCappuccinoWithSoyMilkAndSnack(MainDrawerActivity home) throws Exception {
        // The coffee screen first opens its how-to-use dialog, and the test waits for it before
        // using the grid.
        dialog(home, "callOneHowtoUseDialog");
        tap(shown(home).getView().findViewById(R.id.grid), "Cappuccino");
        click(shown(home).getView().findViewById(R.id.whts_with_milk));
        // Each step is reached through its button and checked by fragment type before its grid is
        // used.
        assertTrue(shown(home) instanceof MilkSlectionFragment);
        AbsListView milk = shown(home).getView().findViewById(R.id.grid);
        tap(milk, "No Milk");
        assertEquals("Please select other milk product", ShadowToast.getTextOfLatestToast());
        assertNull(Const.milk_id);
        tap(milk, "Soy Milk");
        click(shown(home).getView().findViewById(R.id.add_snack));
        assertTrue(shown(home) instanceof SnackSlectionFragment);
        tap(shown(home).getView().findViewById(R.id.grid), "Snack");
        click(shown(home).getView().findViewById(R.id.send_order));
        waitFor(() -> shown(home) instanceof OrderStatusFragment);
        // The order number passed to OrderStatusFragment is looked up on the server, so the
        // returned order is the one actually stored.
        return server.order(shown(home).getArguments().getString(Const.paraorderid));
    }

    @Test
    public void failedProductSearchesAreReportedInsteadOfCrashingOrSpinning() throws Exception {
        server.fail("GET .*/product_search", 500);
        MainDrawerActivity home = loggedIn("coffeeselection");
        OkHttpClient search = (OkHttpClient) ApiClientForGet.getClient().callFactory();
        // Waits until the startup search has reached the server and the search client has no call
        // in flight, so its failure has been handled before Const.isFlag is checked.
        waitFor(() -> server.requests().stream().anyMatch(r -> r.path().endsWith("/product_search")) && search.dispatcher().runningCallsCount() == 0);
        assertFalse(Const.isFlag);
        // Refused, then dropped unanswered.
        for (Integer status : new Integer[]{500, 0}) {
            server.fail("GET .*/product_search", status);
            ShadowToast.reset();
            // Each round reopens the yoghurt list from the drawer and expects the error toast with
            // the spinner hidden.
            home.selectItem(2);
            waitFor(() -> "Server error".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.GONE, shown(home).getView().findViewById(R.id.progressbar).getVisibility());
        }
        // Passing null clears the earlier rule. Then only the variation search fails, and that is
        // the search the add-to-cart path makes.
        server.fail("GET .*/product_search", null);
        server.fail("GET .*/product_search/variations", 500);
        ProductLandingActivity landing = landing(R.id.coffee_rl);
        tap(landing.findViewById(R.id.coffee_grid), "Cappuccino");
        AddToCartActivity add = next(landing, AddToCartActivity.class);
        tap(add.findViewById(R.id.milk_grid), "Soy Milk");
        tap(add.findViewById(R.id.sugar_grid), "No Sugar");
        ShadowToast.reset();
        click(add.findViewById(R.id.addtocart));
        waitFor(() -> "Server error".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, add.findViewById(R.id.progreebar_rel).getVisibility());
    }

    @Test
    public void coffeeSelectionLeftBeforeItsAnswersLetsThemGo() throws Exception {
        MainDrawerActivity home = loggedIn(null);
        // Switches away and back before the replies arrive.
        home.selectItem(1);
        home.getSupportFragmentManager().executePendingTransactions();
        home.selectItem(0);
        home.getSupportFragmentManager().executePendingTransactions();
        OkHttpClient shop = (OkHttpClient) ApiClient.getClient().callFactory();
        OkHttpClient search = (OkHttpClient) ApiClientForGet.getClient().callFactory();
        // Passes once an orders request has been made and neither client still has a running call.
        waitFor(() -> server.requests().stream().anyMatch(r -> r.path().endsWith("/orders"))
                && shop.dispatcher().runningCallsCount() == 0 && search.dispatcher().runningCallsCount() == 0);
    }

    @Test
    public void aCoffeeOrderedTodayBringsTheOneCoffeePerDayNotice() throws Exception {
        MainDrawerActivity home = loggedIn(null);
        BasketResponce ordered = new BasketResponce();
        ordered.setBasket_id(basket("CEspresso-WholeMilk"));
        // Places an order through the API first, so that opening item 1 brings the once-a-day
        // dialog instead of the how-to-use dialog.
        assertEquals(200, ApiClient.getClient().create(ApiInterface.class).placeOrder(ordered).execute().code());
        home.selectItem(1);
        dialog(home, "oneCoffeeOneDayDialogFragment");
        assertNull(home.getSupportFragmentManager().findFragmentByTag("callOneHowtoUseDialog"));
    }
}
