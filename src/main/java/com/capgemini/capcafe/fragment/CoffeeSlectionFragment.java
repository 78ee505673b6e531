/*
 * Lets the user pick a coffee from a grid of product names and then move on to milk selection. On
 * first display it fetches the customer's orders to choose between a one-coffee-per-day dialog and
 * a how-to-use dialog, and it also fetches the product list. Once the product list has loaded,
 * Const.isFlag makes later displays rebuild the grid from the cached
 * MainDrawerActivity.productSearch without network calls. The selected product id, name and grid
 * position are kept in Const, and the milk button moves on only after a position has been stored.
 */
package com.capgemini.capcafe.fragment;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.capgemini.capcafe.MainActivity;
import com.capgemini.capcafe.R;
import com.capgemini.capcafe.adapter.CoffeeAdapter;
import com.capgemini.capcafe.app.Const;
import com.capgemini.capcafe.app.MainDrawerActivity;
import com.capgemini.capcafe.dialog.HowToUseDialogFragment;
import com.capgemini.capcafe.dialog.OneCoffeeOneDayDialogFragment;
import com.capgemini.capcafe.interfaces.AddorRemoveCallbacks;
import com.capgemini.capcafe.model.OrdersDetail;
import com.capgemini.capcafe.model.ProductSearch;
import com.capgemini.capcafe.rest.ApiClient;
import com.capgemini.capcafe.rest.ApiClientForGet;
import com.capgemini.capcafe.rest.ApiInterface;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CoffeeSlectionFragment extends Fragment implements View.OnClickListener {
    private GridView grid;
    private ProgressBar progressBar;
    private Button mMilkBtn;
    private String [] web;
    private TextView mLoginTxt;
    private RelativeLayout mDataContainer, mButtonContainer;
    /**
     * Tile images by grid position; setDatavalue passes this array to CoffeeAdapter together with
     * the product names.
     */
    int [] imageId = {
            R.mipmap.cappuccino,
            R.mipmap.espresso,
            R.mipmap.latte_macchiato,
            R.mipmap.caffe_latte,
    };
    private String orderDateTimeArr;
    private String TAG = MainActivity.class.getSimpleName();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_coffee_selection, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.mipmap.oh_back);
        initView(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The up arrow is consumed here without navigating; returning true stops any further
            // handling of the item.
            case android.R.id.home:
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public void initView(View rootView) {

        mMilkBtn = (Button) rootView.findViewById(R.id.whts_with_milk);
        mMilkBtn.setOnClickListener(this);
        grid = (GridView) rootView.findViewById(R.id.grid);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        mButtonContainer = (RelativeLayout) rootView.findViewById(R.id.button_contaner);
        mDataContainer = (RelativeLayout) rootView.findViewById(R.id.data_container);
        // Both containers stay hidden until setDatavalue has filled the grid.
        mButtonContainer.setVisibility(View.GONE);
        mDataContainer.setVisibility(View.GONE);
        // The orders check and the product fetch run only while the product list is not cached;
        // after that the grid is rebuilt directly and no dialog is shown.
        if (!Const.isFlag) {
            getAllOrders();
            getProductDetail();
        } else {
            setDatavalue();
        }
    }

    public void getAllOrders() {
        // The customer id from the stored create-customer response goes into the path. The request
        // has no start or count, and only the first returned order is read.
        String buildPath = "https://commerce-instance.example/s/CebitCafeShop/dw/shop/v18_3/customers/" + Const.createCustomerResponse.getCustomer_id() + "/orders?client_id=aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";
        ApiInterface apiService =
                ApiClient.getClient().create(ApiInterface.class);

        Call<OrdersDetail> call = apiService.getAllOrders(buildPath);
        call.enqueue(new Callback<OrdersDetail>() {
            @Override
            public void onResponse(Call<OrdersDetail> call, Response<OrdersDetail> response) {
                // Callbacks that arrive after the fragment has left its activity are dropped,
                // since the dialogs need a fragment manager.
                if (!isAdded()) {
                    return;
                }
                int statusCode = response.code();
                try {
                    // A missing body, null data or an empty order list throws here, and the catch
                    // treats that like a customer with no orders by showing the how-to-use dialog.
                    orderDateTimeArr = response.body().getData().get(0).getCreation_date();
                    isPlacedOrderToday();
                } catch (Exception e) {
                    e.printStackTrace();
                    callOneHowtoUseDialog();
                }

            }

            @Override
            public void onFailure(Call<OrdersDetail> call, Throwable t) {
                // Log error here since request failed
                Log.e(TAG, t.toString());

            }
        });


    }


    /**
     * Decides by calendar day only. Both timestamps are parsed with the millisecond pattern,
     * formatted to MM/dd/yyyy and parsed again, which drops the time of day. Two timestamps on the
     * same day but hours apart therefore become equal Date values and bring up the one-coffee
     * dialog, while different days bring up the how-to-use dialog. An empty order date or a parse
     * failure shows neither dialog.
     */
    public void isPlacedOrderToday() {
        if (!TextUtils.isEmpty(orderDateTimeArr)) {
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            try {
                Date orderDateTime = formatter.parse(orderDateTimeArr);
                // The day to compare against comes from the customer's last-modified time in the
                // stored create-customer response, not from the device clock.
                Date lastModifiedDateTime = formatter.parse(Const.createCustomerResponse.getLast_modified());

                DateFormat formatterDate = new SimpleDateFormat("MM/dd/yyyy");

                String orderDateOnly=formatterDate.format(orderDateTime);
                String currentDate=formatterDate.format(lastModifiedDateTime);

                 Date orderDate = formatterDate.parse(orderDateOnly);
                Date loginDate = formatterDate.parse(currentDate);

                if(orderDate.equals(loginDate)){
                    callOneCoffeOneDayDialog();
                }else{
                    callOneHowtoUseDialog();
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.whts_with_milk:
                // A value of -1 means no tile has been chosen yet; the grid click handler stores
                // the position.
                if (Const.previousSelectedPosition != -1) {
                    callMilkFragment();
                } else {
                    Toast.makeText(getContext(), "Please make a selection!", Toast.LENGTH_LONG).show();

                }
                break;
        }
    }

    /**
     * The dialog is shown under the tag that callOneCoffeOneDayDialog looks up, so that method can
     * dismiss it first.
     */
    public void callOneHowtoUseDialog() {
        HowToUseDialogFragment howToUseDialogFragment = HowToUseDialogFragment.newInstance();

        HowToUseDialogFragment oneCoffeeDialogFragment = HowToUseDialogFragment.newInstance();
        oneCoffeeDialogFragment.show(getFragmentManager(),
                "callOneHowtoUseDialog");
    }

    public void callOneCoffeOneDayDialog() {


        // A how-to-use dialog that is still showing is dismissed by its tag so the two dialogs do
        // not stack.
        FragmentManager ft = getActivity().getSupportFragmentManager();
        Fragment previousDialog = ft.findFragmentByTag("callOneHowtoUseDialog");
        if (previousDialog != null) {
            DialogFragment df = (DialogFragment) previousDialog;

            df.dismiss();
        }

        OneCoffeeOneDayDialogFragment oneCoffeeOneDayDialogFragment = OneCoffeeOneDayDialogFragment.newInstance();

        oneCoffeeOneDayDialogFragment.show(getFragmentManager(),
                "oneCoffeeOneDayDialogFragment");

    }

    public void callMilkFragment() {
        // Replaces the content of R.id.frame with milk selection under the drawer's current tag.
        // commitAllowingStateLoss lets the switch go through even after state has been saved, at
        // the cost of the switch being lost on restore.
        Fragment milkFragment = new MilkSlectionFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up);
        fragmentTransaction.replace(R.id.frame, milkFragment, MainDrawerActivity.CURRENT_TAG);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Builds the name array from the cached product hits, one entry per hit in hit order, so a
     * clicked grid position maps to the same index in getHits().
     */
    public void setDatavalue() {
        web = new String[MainDrawerActivity.productSearch.getHits().size()];

        for (int i = 0; i < MainDrawerActivity.productSearch.getHits().size(); i++) {
            web[i] = MainDrawerActivity.productSearch.getHits().get(i).getProduct_name();
        }
        CoffeeAdapter adapter = new CoffeeAdapter(getActivity(), web, imageId);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                ((AddorRemoveCallbacks) MainDrawerActivity.act).onAddProduct();
                mMilkBtn.setTypeface(Typeface.DEFAULT);
                Const.product_id = MainDrawerActivity.productSearch.getHits().get(position).getProduct_id();
                Const.productName = MainDrawerActivity.productSearch.getHits().get(position).getProduct_name();
                // The chosen tile gets a maroon border and a visible check mark.
                RelativeLayout border = (RelativeLayout) grid.getChildAt(position).findViewById(R.id.border);
                border.setBackgroundColor(getContext().getColor(R.color.maroon));
                ImageView selection = (ImageView) grid.getChildAt(position).findViewById(R.id.selection);
                selection.setVisibility(View.VISIBLE);
                // A previously selected tile is reset to a white border with its check hidden only
                // if it differs from the new one, so tapping the same tile twice leaves it
                // selected. For example, choosing tile 2 after tile 0 clears tile 0 and stores 2.
                if (Const.previousSelectedPosition != -1) {
                    if (Const.previousSelectedPosition != position) {
                        RelativeLayout previousBorder = (RelativeLayout) grid.getChildAt(Const.previousSelectedPosition).findViewById(R.id.border);
                        ImageView previousSelection = (ImageView) grid.getChildAt(Const.previousSelectedPosition).findViewById(R.id.selection);
                        previousBorder.setBackgroundColor(Color.WHITE);
                        previousSelection.setVisibility(View.GONE);
                    }
                }
                // The position is stored in a static Const field, so the selection outlives this
                // fragment instance and controls the milk button.
                Const.previousSelectedPosition = position;
            }
        });
        // The grid and the milk button become visible only once the data is in place.
        progressBar.setVisibility(View.GONE);
        mButtonContainer.setVisibility(View.VISIBLE);
        mDataContainer.setVisibility(View.VISIBLE);

    }

    public void getProductDetail() {
        /**
         * Create Retrofit apiService
         */
        ApiInterface apiService =
                ApiClientForGet.getClient().create(ApiInterface.class);

        Call<ProductSearch> call = apiService.getProductDetail();
        call.enqueue(new Callback<ProductSearch>() {
            @Override
            public void onResponse(Call<ProductSearch> call, Response<ProductSearch> response) {
                int statusCode = response.code();
                // Only a successful response is kept, so later visits go straight to setDatavalue
                // with this body.
                if (!response.isSuccessful() || !isAdded()) {
                    return;
                }
                // Marks the product list as cached so that initView skips both network calls on
                // later visits.
                Const.isFlag = true;
                MainDrawerActivity.productSearch = new ProductSearch();

                MainDrawerActivity.productSearch = response.body();
                Log.e(TAG + " : " + statusCode, "the");
                setDatavalue();

            }

            @Override
            public void onFailure(Call<ProductSearch> call, Throwable t) {
                // Log error here since request failed
                Log.e(TAG, t.toString());

            }
        });
    }

}
