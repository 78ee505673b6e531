/*
 * Shows the basket fetched from the server and keeps the shared state in step with it:
 * Const.mBasketID and MainDrawerActivity.cart_count are rewritten on every load. onCreate wires
 * the back, empty-cart and place-order buttons, then loads the basket. The adapter's item changes
 * and the empty-cart dialog both call back into getBasket, so every change ends in a full reload.
 * placeOrder is static so the drawer order flow can reuse it. It chains the order call and the
 * order-detail call and reports both outcomes through one Callback.
 */
package com.capgemini.capcafe.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.capgemini.capcafe.R;
import com.capgemini.capcafe.adapter.CartAdapter;
import com.capgemini.capcafe.app.Const;
import com.capgemini.capcafe.app.MainDrawerActivity;
import com.capgemini.capcafe.dialog.OrderPlaceDialogBox;
import com.capgemini.capcafe.dialog.RemoveTrashDialogBox;
import com.capgemini.capcafe.model.Basket;
import com.capgemini.capcafe.model.BasketCreation;
import com.capgemini.capcafe.model.BasketResponce;
import com.capgemini.capcafe.model.Cart_Items;
import com.capgemini.capcafe.model.OrderDetailData;
import com.capgemini.capcafe.rest.ApiClient;
import com.capgemini.capcafe.rest.ApiInterface;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The customer's basket: change a quantity or remove an item (CartAdapter), empty the cart, place
 * the order. The caller gets RESULT_OK and reloads the basket count.
 */
public class CartActivity extends AppCompatActivity implements CartAdapter.ICartStatusListener, RemoveTrashDialogBox.IRemoveTrashListener {
    /**
     * Static handle to the latest created instance, set in onCreate and not cleared in this class.
     */
    public static Activity cartActivity;
    /**
     * Static so it can be reached without an instance; shown when an order is sent and hidden by
     * each response and failure handler here.
     */
    public static ProgressBar mProgressBar;
    private ListView mCartList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);
        cartActivity = this;
        // Set before anything else so the caller gets RESULT_OK however the screen closes: back
        // button, system back, or finish after an empty basket.
        setResult(RESULT_OK);
        mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
        mCartList = (ListView) findViewById(R.id.cart_list);
        findViewById(R.id.backbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.emptycart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RemoveTrashDialogBox alertDialog = RemoveTrashDialogBox.newInstance();
                alertDialog.setmListener(CartActivity.this);
                alertDialog.show(getSupportFragmentManager(), "RemoveTrashDialogBox");
            }
        });
        findViewById(R.id.placeorder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mProgressBar.setVisibility(View.VISIBLE);
                // Const.mBasketID is the id stored by the latest getBasket response.
                placeOrder(Const.mBasketID, new Callback<OrderDetailData>() {
                    @Override
                    public void onResponse(Call<OrderDetailData> call, Response<OrderDetailData> response) {
                        mProgressBar.setVisibility(View.GONE);
                        // Only 200 counts as success; any other code and a network failure end in
                        // the same toast.
                        if (response.code() == 200) {
                            // TrackOrder shows this order
                            Const.orderDetailData = response.body();
                            OrderPlaceDialogBox.newInstance(response.body().getOrder_no(), response.body().getC_nickName())
                                    .show(getSupportFragmentManager(), "OrderPlaceDialogBox");
                        } else
                            Toast.makeText(getApplicationContext(), "Server error", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(Call<OrderDetailData> call, Throwable t) {
                        mProgressBar.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(), "Server error", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        // First load; the list stays empty until the response arrives.
        getBasket();
    }

    /**
     * Lists the customer's basket and keeps its id and item count; with no basket or no items
     * left the screen closes.
     */
    public void getBasket() {
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        // Needs Const.createCustomerResponse to be set by login, because the basket is looked up
        // by customer id.
        Call<Basket> call = apiService.getBasket(Const.createCustomerResponse.getCustomer_id());
        call.enqueue(new Callback<Basket>() {
            @Override
            public void onResponse(Call<Basket> call, Response<Basket> response) {
                mProgressBar.setVisibility(View.GONE);
                // A null body, a null basket list or an empty list throws inside this try and is
                // treated as an empty cart.
                try {
                    Cart_Items basket = response.body().getBaskets().get(0);
                    Const.mBasketID = basket.getBasket_id();
                    // The drawer's cart label reads this shared count the next time its menu is
                    // rebuilt.
                    MainDrawerActivity.cart_count = basket.getProduct_items().size();
                    CartAdapter adapter = new CartAdapter(CartActivity.this, basket.getProduct_items());
                    adapter.setmListener(CartActivity.this);
                    mCartList.setAdapter(adapter);
                } catch (Exception e) {
                    MainDrawerActivity.cart_count = 0;
                }
                // Closing on zero covers both an emptied basket and a failed parse. For example,
                // removing the last item triggers onCartStatusUpdated, the reload finds no items
                // and the screen finishes.
                if (MainDrawerActivity.cart_count == 0)
                    finish();
            }

            @Override
            public void onFailure(Call<Basket> call, Throwable t) {
                // A network failure leaves the current list and count unchanged.
                mProgressBar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "Server error", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Places the order of basket basketId (the basket becomes the order), then hands the placed
     * order, read back by its number, to done. A refused order goes to done.onFailure.
     */
    public static void placeOrder(String basketId, final Callback<OrderDetailData> done) {
        final ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        // The order request body carries only the basket id.
        BasketResponce basketResponce = new BasketResponce();
        basketResponce.setBasket_id(basketId);
        apiService.placeOrder(basketResponce).enqueue(new Callback<BasketCreation>() {
            @Override
            public void onResponse(Call<BasketCreation> call, Response<BasketCreation> response) {
                // The table booth and the cart count are cleared as soon as the server accepts the
                // order, before the detail is fetched. A failed detail read therefore still leaves
                // the cart shown as empty.
                if (response.code() == 200) {
                    Const.beaconBooth = null;
                    MainDrawerActivity.cart_count = 0;
                    // done receives the detail call's own Call, response and failure, so its
                    // onResponse must check the status code itself.
                    apiService.orderDetail(response.body().getOrder_no()).enqueue(done);
                } else
                    done.onFailure(null, new IOException("Order not placed: " + response.code()));
            }

            @Override
            public void onFailure(Call<BasketCreation> call, Throwable t) {
                // On both failure paths done gets a null Call, so done must not use its call
                // argument.
                done.onFailure(null, t);
            }
        });
    }

    @Override
    public void onCartStatusUpdated() {
        // Refetching instead of editing the list keeps the basket id and count consistent with the
        // server after the adapter's change.
        getBasket();
    }

    @Override
    public void onRemoveTrashUpdated() {
        // Reloads after the empty-cart dialog reports; if the basket now has no items, the screen
        // closes.
        getBasket();
    }
}
