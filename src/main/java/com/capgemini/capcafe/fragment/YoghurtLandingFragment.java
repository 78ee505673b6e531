/*
 * Lists frozen yogurt products in a grid and shows an order bar with the current cart size. On
 * creation it loads the customer's basket and the product list. The basket call sets the shared
 * cart count and basket id and notifies the drawer activity, while the product call caches the
 * search result in MainDrawerActivity and the names in this fragment. Tapping a product stores its
 * id and name in Const and opens the add-to-cart screen; tapping the bar opens the cart. Once the
 * fragment has been stopped, each later resume fetches the basket again.
 */
package com.capgemini.capcafe.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.capgemini.capcafe.MainActivity;
import com.capgemini.capcafe.R;
import com.capgemini.capcafe.activity.AddToCartActivity;
import com.capgemini.capcafe.activity.CartActivity;
import com.capgemini.capcafe.adapter.CoffeeAdapter;
import com.capgemini.capcafe.app.Const;
import com.capgemini.capcafe.app.MainApplication;
import com.capgemini.capcafe.app.MainDrawerActivity;
import com.capgemini.capcafe.interfaces.AddorRemoveCallbacks;
import com.capgemini.capcafe.model.Basket;
import com.capgemini.capcafe.model.ProductSearch;
import com.capgemini.capcafe.rest.ApiClient;
import com.capgemini.capcafe.rest.ApiClientForGet;
import com.capgemini.capcafe.rest.ApiInterface;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class YoghurtLandingFragment extends Fragment {
    private TextView btn_yogurt, btn_coffee, mTxtItems;
    private GridView grid;
    private ProgressBar progressBar;
    private static final int SECOND_ACTIVITY_REQUEST_CODE = 0;
    private static final int CART_ACTIVITY_REQUEST_CODE = 1;
    private RelativeLayout mDataContainer, mOrderPlaceBar;
    private ImageView mBackBtn;
    private String TAG = MainActivity.class.getSimpleName();
    /**
     * Stays false for the first resume, since onCreateView already loads the basket. onStop sets
     * it and nothing resets it, so every resume after the first stop refetches.
     */
    private boolean shouldRefreshOnResume = false;
    private String[] frozenYogurt;
    private String[] web;
    private String orderDateTimeArr;
    private String prodLanding;
    int[] imageId = {
            R.mipmap.cappuccino,
            R.mipmap.espresso,
            R.mipmap.latte_macchiato,
            R.mipmap.caffe_latte
    };

    @Override
    public void onResume() {
        super.onResume();
        if (shouldRefreshOnResume) {
            getBasket();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        shouldRefreshOnResume = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_yoghurt_landing, container, false);
        grid = (GridView) rootView.findViewById(R.id.coffee_grid);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        mDataContainer = (RelativeLayout) rootView.findViewById(R.id.data_container);
        mDataContainer.setVisibility(View.GONE);
        mTxtItems = (TextView) rootView.findViewById(R.id.txt_items);
        mTxtItems.setTypeface(MainApplication.medium);
        mOrderPlaceBar = (RelativeLayout) rootView.findViewById(R.id.addtocart);
        mOrderPlaceBar.setVisibility(View.GONE);
        mOrderPlaceBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent myIntent = new Intent(getActivity(), CartActivity.class);
                startActivityForResult(myIntent, CART_ACTIVITY_REQUEST_CODE);

            }
        });
        // Both requests run at the same time; the grid stays hidden until the product list has
        // been bound.
        getBasket();
        getYogurtProduct();
        return rootView;
    }

    //get The Ordered Item Module
    public void getBasket() {
        ApiInterface apiService =
                ApiClient.getClient().create(ApiInterface.class);

        Call<Basket> call = apiService.getBasket(Const.createCustomerResponse.getCustomer_id());
        call.enqueue(new Callback<Basket>() {

            @Override
            public void onResponse(Call<Basket> call, Response<Basket> response) {
                int statusCode = response.code();
                try {
                    if (statusCode == 200) {

                        Const.mBasketID = response.body().getBaskets().get(0).getBasket_id();
                        MainDrawerActivity.cart_count = response.body().getBaskets().get(0).getProduct_items().size();
                        if (MainDrawerActivity.cart_count > 0) {
                            mOrderPlaceBar.setVisibility(View.VISIBLE);
                            mTxtItems.setText("Order Now (" + MainDrawerActivity.cart_count + " items)");
                        } else {
                            mOrderPlaceBar.setVisibility(View.GONE);
                        }
                        ((AddorRemoveCallbacks) MainDrawerActivity.act).onAddProduct();


                    }
                } catch (Exception ee) {
                    MainDrawerActivity.cart_count = 0;
                    mOrderPlaceBar.setVisibility(View.GONE);
                    ((AddorRemoveCallbacks) MainDrawerActivity.act).onAddProduct();
                    ee.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<Basket> call, Throwable t) {
                // Log error here since request failed
                Log.e(TAG, t.toString());
            }
        });
    }

    public void callOneHowtoUseDialog() {
    }

    public void callOneCoffeOneDayDialog() {
    }

    public void callMilkFragment() {
    }

    /**
     * Binds the cached names to the grid. A tapped position indexes
     * MainDrawerActivity.frozenYogurt hits directly, which lines up because the name array was
     * built from those hits in the same order. The prodLanding extra marks the add-to-cart screen
     * as opened from the yogurt list.
     */
    public void setFrozenDatavalue() {
        CoffeeAdapter adapter = new
                CoffeeAdapter(getActivity(), frozenYogurt, imageId);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Const.product_id = MainDrawerActivity.frozenYogurt.getHits().get(position).getProduct_id();
                Const.productName = MainDrawerActivity.frozenYogurt.getHits().get(position).getProduct_name();

                Intent myIntent = new Intent(getActivity(), AddToCartActivity.class);
                myIntent.putExtra("prodLanding", "yogurt");
                startActivityForResult(myIntent, SECOND_ACTIVITY_REQUEST_CODE);

            }
        });
        progressBar.setVisibility(View.GONE);
        mDataContainer.setVisibility(View.VISIBLE);
    }

    /**
     * A later call on the same fragment instance reuses the names cached in frozenYogurt;
     * otherwise it shows the progress bar and runs the search. The response body replaces
     * MainDrawerActivity.frozenYogurt, and the names are copied in hit order before
     * setFrozenDatavalue runs.
     */
    public void getYogurtProduct() {
        if (frozenYogurt != null) {
            setFrozenDatavalue();
        } else {
            progressBar.setVisibility(View.VISIBLE);
            mDataContainer.setVisibility(View.GONE);
            ApiInterface apiService =
                    ApiClientForGet.getClient().create(ApiInterface.class);

            Call<ProductSearch> call = apiService.getFrozenYogurt();
            call.enqueue(new Callback<ProductSearch>() {
                @Override
                public void onResponse(Call<ProductSearch> call, Response<ProductSearch> response) {
                    int statusCode = response.code();
                    // A failed search has no body; it is reported like a failed request.
                    if (!response.isSuccessful()) {
                        // Example: a 500 reply reaches onFailure as an IOException with the
                        // message "HTTP 500".
                        onFailure(call, new IOException("HTTP " + statusCode));
                        return;
                    }

                    MainDrawerActivity.frozenYogurt = new ProductSearch();
                    // The response body replaces the object created the line before.
                    MainDrawerActivity.frozenYogurt = response.body();
                    Log.e(TAG + " : " + statusCode, "the");
                    frozenYogurt = new String[MainDrawerActivity.frozenYogurt.getHits().size()];
                    for (int i = 0; i < MainDrawerActivity.frozenYogurt.getHits().size(); i++) {
                        frozenYogurt[i] = MainDrawerActivity.frozenYogurt.getHits().get(i).getProduct_name();

                    }
                    setFrozenDatavalue();

                }

                @Override
                public void onFailure(Call<ProductSearch> call, Throwable t) {
                    // Log error here since request failed
                    Log.e(TAG, t.toString());
                    // The view changes and the toast are skipped once the fragment is no longer
                    // attached.
                    if (isAdded()) {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(getContext(), "Server error", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }


}
