/*
 * Runs the last step of the drawer's coffee flow: a two-cell grid offers a snack or no snack, and
 * the send button starts three network calls in a row. First a variation search, keyed by
 * Const.productName and Const.milk_id, finds the variant id. Then a basket is created with that
 * variant, or the variant is added to the basket in Const.mBasketID. Finally
 * CartActivity.placeOrder sends the order. The choice lives in the shared static Const.snack_id,
 * so this screen clears it on entry. Every failed step ends in showError, and a successful order
 * replaces the frame with OrderStatusFragment.
 */
package com.capgemini.capcafe.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.capgemini.capcafe.R;
import com.capgemini.capcafe.activity.CartActivity;
import com.capgemini.capcafe.adapter.MilkAdapter;
import com.capgemini.capcafe.app.Const;
import com.capgemini.capcafe.app.MainDrawerActivity;
import com.capgemini.capcafe.interfaces.AddorRemoveCallbacks;
import com.capgemini.capcafe.model.Add_Items;
import com.capgemini.capcafe.model.BasketCreation;
import com.capgemini.capcafe.model.BasketResponce;
import com.capgemini.capcafe.model.Customer_info;
import com.capgemini.capcafe.model.OrderDetailData;
import com.capgemini.capcafe.model.ProductSearch;
import com.capgemini.capcafe.model.Product_items;
import com.capgemini.capcafe.rest.ApiClient;
import com.capgemini.capcafe.rest.ApiClientForGet;
import com.capgemini.capcafe.rest.ApiInterface;

import java.util.ArrayList;
import java.util.Collections;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Last step of the drawer order: a snack or none, then the order is sent. The chosen coffee
 * variant with its milk and snack goes into a new basket (or the existing one), that basket is
 * ordered, and OrderStatusFragment shows the order.
 */
public class SnackSlectionFragment extends Fragment implements View.OnClickListener {
    private GridView grid;
    private ProgressBar progressBar;
    /**
     * Grid labels, in the same order as imageId; a tapped grid position indexes both lists.
     */
    private ArrayList<String> web = new ArrayList<String>();
    /**
     * Icons paired by index with web: index 0 goes with the snack label, index 1 with "No Muffin".
     */
    int[] imageId = {R.mipmap.snack, R.mipmap.no_snack};

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_snack_selection, container, false);
        initView(rootView);
        return rootView;
    }

    /**
     * Wires the back-to-milk and send buttons and keeps the spinner hidden until a send starts. It
     * then fills and hooks up the grid.
     */
    public void initView(View rootView) {
        rootView.findViewById(R.id.choose_milk).setOnClickListener(this);
        rootView.findViewById(R.id.send_order).setOnClickListener(this);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        progressBar.setVisibility(View.GONE);
        // Order matters: position 0 must be the snack label and position 1 "No Muffin", to match
        // the icons in imageId.
        web.add(getString(R.string.snack));
        web.add("No Muffin");
        // Clearing the shared value makes send_order refuse until a cell is tapped on this screen,
        // even if an earlier visit left a choice behind.
        Const.snack_id = null;
        grid = (GridView) rootView.findViewById(R.id.grid);
        grid.setAdapter(new MilkAdapter(getActivity(), web, imageId));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The label itself is stored, so tapping position 1 stores "No Muffin". That exact
                // string later becomes c_snacksOpted on the basket line.
                Const.snack_id = web.get(position);
                // Un-highlights every child view first, so only the tapped cell keeps the maroon
                // border and the tick.
                for (int i = 0; i < grid.getChildCount(); i++) {
                    grid.getChildAt(i).findViewById(R.id.border).setBackgroundColor(Color.WHITE);
                    grid.getChildAt(i).findViewById(R.id.selection).setVisibility(View.GONE);
                }
                view.findViewById(R.id.border).setBackgroundColor(getContext().getColor(R.color.maroon));
                view.findViewById(R.id.selection).setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // choose_milk goes back a step. send_order goes ahead only once a snack cell has been
        // tapped.
        switch (view.getId()) {
            case R.id.choose_milk:
                callMilkFragment();
                break;
            case R.id.send_order:
                // Without a choice nothing is sent, the spinner stays hidden, and a toast asks for
                // a selection.
                if (Const.snack_id != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    getProductIDAPI();
                } else {
                    Toast.makeText(getContext(), "Please make a selection!", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Replaces the frame with a fresh milk-selection fragment under the drawer's current tag. No
     * back-stack entry is added, so this is a forward replace, not a pop.
     */
    public void callMilkFragment() {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_out_down, R.anim.slide_in_down);
        fragmentTransaction.replace(R.id.frame, new MilkSlectionFragment(), MainDrawerActivity.CURRENT_TAG);
        fragmentTransaction.commit();
    }

    /**
     * Finds the variant of the chosen coffee with the chosen milk, then puts it in a basket.
     */
    public void getProductIDAPI() {
        // The search uses ApiClientForGet, a different client from the ApiClient used for the
        // basket and order calls.
        ApiInterface apiService = ApiClientForGet.getClient().create(ApiInterface.class);
        // The coffee name and milk id are concatenated into the query as they are, and refine_1
        // narrows the hits by the c_milk attribute.
        String SearchString = "product_search/variations?client_id=aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa&format=json&q=" + Const.productName + "&refine_1=c_milk=" + Const.milk_id;
        apiService.getProductID(SearchString).enqueue(new Callback<ProductSearch>() {
            @Override
            public void onResponse(Call<ProductSearch> call, Response<ProductSearch> response) {
                // The first hit's represented product is taken as the variant. An empty hit list,
                // a null body or a missing field throws here and is shown as a server error
                // instead of crashing the app.
                try {
                    basketCreation(response.body().getHits().get(0).getRepresented_product().getId());
                } catch (Exception e) {
                    showError();
                }
            }

            @Override
            public void onFailure(Call<ProductSearch> call, Throwable t) {
                showError();
            }
        });
    }

    /**
     * Creates the customer's basket with one coffee; 400 means a basket exists, so the coffee is
     * added to it (Const.mBasketID) instead. Either basket is then ordered.
     */
    public void basketCreation(final String productId) {
        final ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        // The customer fields come from Const.createCustomerResponse, so a logged-in customer must
        // already be stored there.
        Customer_info cust = new Customer_info();
        cust.setCustomer_name(Const.createCustomerResponse.getFirst_name());
        cust.setCustomer_no(Const.createCustomerResponse.getCustomer_no());
        cust.setEmail(Const.createCustomerResponse.getEmail());
        // A single line of quantity 1 carries the coffee, milk and snack choices as c_ fields
        // alongside the variant id.
        Product_items item = new Product_items();
        item.setProduct_id(productId);
        item.setQuantity(1);
        item.setC_milk(Const.milk_id);
        item.setC_coffeeOpted(Const.productName);
        item.setC_milkOpted(Const.milk_id);
        item.setC_snacksOpted(Const.snack_id);
        BasketCreation basketCreation = new BasketCreation();
        basketCreation.setCustomer_info(cust);
        basketCreation.setProduct_items(Collections.singletonList(item));

        apiService.basketCreation(basketCreation).enqueue(new Callback<BasketResponce>() {
            @Override
            public void onResponse(Call<BasketResponce> call, Response<BasketResponce> response) {
                // A 200 means a new basket holding this line was created, and its id from the
                // reply is ordered at once.
                if (response.code() == 200) {
                    placeOrder(response.body().getBasket_id());
                } else if (response.code() == 400) {
                    Add_Items add_item = new Add_Items();
                    add_item.setProduct_id(productId);
                    add_item.setQuantity(1);
                    add_item.setC_milk(Const.milk_id);
                    add_item.setC_coffeeOpted(Const.productName);
                    add_item.setC_milkOpted(Const.milk_id);
                    add_item.setC_snacksOpted(Const.snack_id);
                    apiService.addItem(Const.mBasketID, Collections.singletonList(add_item)).enqueue(new Callback<BasketResponce>() {
                        @Override
                        public void onResponse(Call<BasketResponce> call, Response<BasketResponce> response) {
                            // Only a 200 from the add leads to ordering, and the id ordered is
                            // Const.mBasketID, not one from this reply.
                            if (response.code() == 200)
                                placeOrder(Const.mBasketID);
                            else
                                showError();
                        }

                        @Override
                        public void onFailure(Call<BasketResponce> call, Throwable t) {
                            showError();
                        }
                    });
                } else
                    showError();
            }

            @Override
            public void onFailure(Call<BasketResponce> call, Throwable t) {
                showError();
            }
        });
    }

    /**
     * Orders the basket and shows OrderStatusFragment with the order number and nickname.
     */
    public void placeOrder(String basketId) {
        // The order request itself is made by CartActivity's static placeOrder, which reports back
        // through this callback.
        CartActivity.placeOrder(basketId, new Callback<OrderDetailData>() {
            @Override
            public void onResponse(Call<OrderDetailData> call, Response<OrderDetailData> response) {
                // A non-200 reply carries no usable order, so the flow stops with an error. Past
                // this check the drawer is notified through onAddProduct; MainDrawerActivity.act
                // must implement AddorRemoveCallbacks for that cast.
                if (response.code() != 200) {
                    showError();
                    return;
                }
                ((AddorRemoveCallbacks) MainDrawerActivity.act).onAddProduct();
                // The order number and nickname reach OrderStatusFragment as arguments under the
                // keys Const.paraorderid and Const.nickName.
                Bundle args = new Bundle();
                args.putString(Const.paraorderid, response.body().getOrder_no());
                args.putString(Const.nickName, response.body().getC_nickName());
                OrderStatusFragment orderStatusFragment = new OrderStatusFragment();
                orderStatusFragment.setArguments(args);
                // The reply can arrive after this fragment has been detached, when
                // getFragmentManager returns null. In that case the screen is left as it is.
                if (getFragmentManager() == null)
                    return;
                // commitAllowingStateLoss lets the replace run even if the activity has already
                // saved its state, which a late network callback can run into.
                getFragmentManager().beginTransaction().replace(R.id.frame, orderStatusFragment, MainDrawerActivity.CURRENT_TAG).commitAllowingStateLoss();
            }

            @Override
            public void onFailure(Call<OrderDetailData> call, Throwable t) {
                showError();
            }
        });
    }

    /**
     * Shared end of every failed step: it hides the spinner that send_order showed and shows a
     * long toast.
     */
    public void showError() {
        progressBar.setVisibility(View.GONE);
        Toast.makeText(getContext(), "Server error", Toast.LENGTH_LONG).show();
    }
}
