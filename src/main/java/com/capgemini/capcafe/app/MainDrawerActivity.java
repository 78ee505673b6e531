/*
 * Hosts the screens after login: selectItem maps each drawer row by position to a fragment and
 * swaps it into R.id.frame under the shared tag CURRENT_TAG. act and cart_count are static so
 * other classes reach them, as CartActivity and SnackSlectionFragment do. cart_count feeds the
 * cart menu item, which is rebuilt on every resume and whenever a screen reports an added or
 * removed product through AddorRemoveCallbacks.
 */
package com.capgemini.capcafe.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.capgemini.capcafe.R;
import com.capgemini.capcafe.activity.CartActivity;
import com.capgemini.capcafe.adapter.DataModel;
import com.capgemini.capcafe.dialog.SignOutDialogBox;
import com.capgemini.capcafe.fragment.CoffeeSlectionFragment;
import com.capgemini.capcafe.fragment.HistoryFragment;
import com.capgemini.capcafe.fragment.OrderServedFragment;
import com.capgemini.capcafe.fragment.OrderStatusDrawerFragment;
import com.capgemini.capcafe.fragment.ProductCategoryFragment;
import com.capgemini.capcafe.fragment.SettingsFragment;
import com.capgemini.capcafe.fragment.TakeYourSeatDrawerFragment;
import com.capgemini.capcafe.fragment.TakeYourSeatFragment;
import com.capgemini.capcafe.fragment.YoghurtLandingFragment;
import com.capgemini.capcafe.interfaces.AddorRemoveCallbacks;
import com.capgemini.capcafe.model.ProductSearch;

/**
 * Main screen after login: a drawer of the app's screens over the frame that shows the chosen
 * one. The extras "orderHistory" and "takeYourSeat" open the order history and the coffee
 * selection. The cart count shows in the action bar.
 */
public class MainDrawerActivity extends AppCompatActivity implements AddorRemoveCallbacks {
    /**
     * Set in onCreate; SnackSlectionFragment casts it to AddorRemoveCallbacks to refresh the cart
     * label.
     */
    public static Activity act;
    public static ProductSearch productSearch;
    public static ProductSearch frozenYogurt;
    /**
     * Shared basket item count: CartActivity sets it from each basket load and zeroes it after an
     * order, and onCreateOptionsMenu prints it.
     */
    public static int cart_count;
    /**
     * Every screen is added under this one tag, so a lookup by tag finds whichever screen is
     * showing.
     */
    public static String CURRENT_TAG = "home";

    private DrawerLayout mDrawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_drawer);
        act = this;
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Row order must match selectItem: position i here is case i there, for example row 6
        // "Order History" is case 6.
        final DataModel[] items = {
                new DataModel(R.mipmap.title_logo, R.mipmap.title_logo, "Home"),
                new DataModel(R.mipmap.cappuccino, R.mipmap.title_logo, "Coffee"),
                new DataModel(R.mipmap.strawberry, R.mipmap.title_logo, "Frozen Yoghurt"),
                new DataModel(R.mipmap.ot_order_placed_sky, R.mipmap.title_logo, "Order Status"),
                new DataModel(R.mipmap.ot_seat_sky, R.mipmap.title_logo, "Take Your Seat"),
                new DataModel(R.mipmap.ot_enjoy_coffee_sky, R.mipmap.title_logo, "Order Served"),
                new DataModel(R.mipmap.oh_rating, R.mipmap.title_logo, "Order History"),
                new DataModel(R.mipmap.username, R.mipmap.title_logo, "Settings"),
                new DataModel(R.mipmap.ot_seat, R.mipmap.title_logo, "Your Table"),
                new DataModel(R.mipmap.oh_back, R.mipmap.title_logo, "Sign Out")};
        ListView drawerList = (ListView) findViewById(R.id.left_drawer);
        // ArrayAdapter inflates drawer_list_item and fills drawer_name from toString. The override
        // then sets the icon and replaces the text with the DataModel's name.
        drawerList.setAdapter(new ArrayAdapter<DataModel>(this, R.layout.drawer_list_item, R.id.drawer_name, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((ImageView) row.findViewById(R.id.drawer_icon)).setImageResource(items[position].icon);
                ((TextView) row.findViewById(R.id.drawer_name)).setText(items[position].name);
                return row;
            }
        });
        drawerList.setOnItemClickListener((parent, view, position, id) -> selectItem(position));
        // On recreation the fragment manager restores the shown screen, so no new one is chosen.
        if (savedInstanceState == null) {
            // The constant is compared first so a missing (null) extra cannot throw. With neither
            // extra, row 0, the home screen, is shown.
            if ("orderHistoryFragment".equals(getIntent().getStringExtra("orderHistory"))) {
                selectItem(6);
            } else if ("coffeeselection".equals(getIntent().getStringExtra("takeYourSeat"))) {
                selectItem(1);
            } else {
                selectItem(0);
            }
        }
    }

    /**
     * Shows the screen of drawer row position; the last row asks to sign out.
     */
    public void selectItem(int position) {
        // Closed first so the drawer slides away even when the choice only opens the sign-out
        // dialog.
        mDrawerLayout.closeDrawer(GravityCompat.START);
        Fragment screen;
        // Position 0 and any unmapped position fall through to default, the product categories.
        switch (position) {
            case 1: screen = new CoffeeSlectionFragment(); break;
            case 2: screen = new YoghurtLandingFragment(); break;
            case 3: screen = new OrderStatusDrawerFragment(); break;
            case 4: screen = new TakeYourSeatFragment(); break;
            case 5: screen = new OrderServedFragment(); break;
            case 6: screen = new HistoryFragment(); break;
            case 7: screen = new SettingsFragment(); break;
            case 8: screen = new TakeYourSeatDrawerFragment(); break;
            case 9:
                // The current screen stays in place; the dialog is shown on top and no fragment is
                // replaced.
                SignOutDialogBox.newInstance().show(getSupportFragmentManager(), "SignOutDialogBox");
                return;
            default: screen = new ProductCategoryFragment();
        }
        // commitAllowingStateLoss lets this run after the state was saved. Such a change may be
        // lost if the activity is later restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, screen, CURRENT_TAG).commitAllowingStateLoss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The label is rebuilt from cart_count each time the menu is created, so
        // invalidateOptionsMenu is how the count refreshes; for example, 2 items show "Cart (2)".
        menu.add(Menu.NONE, R.id.cart_layout, Menu.NONE, "Cart (" + cart_count + ")").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            mDrawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        if (item.getItemId() == R.id.cart_layout) {
            // Started without a result request; the count refreshes through onResume when the cart
            // closes.
            startActivity(new Intent(this, CartActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the menu so a count changed by another screen, such as the cart, shows on
        // return.
        invalidateOptionsMenu();
    }

    @Override
    public void onAddProduct() {
        // Both callbacks only redraw the menu; the caller must already have changed cart_count.
        invalidateOptionsMenu();
    }

    @Override
    public void onRemoveProduct() {
        invalidateOptionsMenu();
    }
}
