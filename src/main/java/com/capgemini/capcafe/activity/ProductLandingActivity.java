/*
 * Shows a two-tab product grid for coffee or frozen yogurt, with the first tab chosen by the
 * "prodLanding" intent extra, and keeps an order bar and cart badge in step with the shared
 * MainDrawerActivity.cart_count. onCreate wires the views, shows the current count, styles the
 * chosen tab and loads its products, and onClick repeats the styling and loading when a tab is
 * tapped. Each product list is fetched once through Retrofit and stored in static fields of
 * MainDrawerActivity. A name array built from it also acts as this activity's cache, so later tab
 * switches skip the network. Tapping a grid item stores the product in Const and opens
 * AddToCartActivity, and a RESULT_OK from it or from CartActivity makes getBasket refresh the
 * basket id, count and badge.
 */
package com.capgemini.capcafe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.capgemini.capcafe.MainActivity;
import com.capgemini.capcafe.R;
import com.capgemini.capcafe.adapter.CoffeeAdapter;
import com.capgemini.capcafe.app.Const;
import com.capgemini.capcafe.app.MainDrawerActivity;
import com.capgemini.capcafe.interfaces.AddorRemoveCallbacks;
import com.capgemini.capcafe.model.Basket;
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
import retrofit2.Response;

/**
 * Activity contains the Product List View
 */
@SuppressWarnings("CanBeFinal")
public class ProductLandingActivity extends AppCompatActivity implements View.OnClickListener {

  private String TAG = MainActivity.class.getSimpleName();

  /**
   * Coffee names shown in the grid, rebuilt by setDatavalue; once non-null, getProductDetail
   * reuses the stored hits instead of calling the API again.
   */
  private String[] web;

  /**
   * Tab to open first; any value other than "coffee", compared case-insensitively, selects the
   * yogurt tab.
   */
  private String prodLanding;

  /**
   * Bar shown only while the cart holds items; it displays the count and opens CartActivity.
   */
  private RelativeLayout mOrderPlaceBar;

  /**
   * Badge on the cart icon with the numeric item count, hidden when the count is zero.
   */
  private TextView txt_count;

  private TextView mTxtItems;

  private RelativeLayout mDataContainer;

  private ProgressBar progressBar;

  private ImageView mBackBtn;

  /**
   * Yogurt names built in getYogurtProduct's response handler; once non-null it serves as the
   * yogurt tab's cache, as web does for coffee.
   */
  private String[] frozenYogurt;

  /**
   * Image resources handed to CoffeeAdapter with the names for both grids.
   */
  int[] imageId = {
    R.mipmap.cappuccino,
    R.mipmap.espresso,
    R.mipmap.latte_macchiato, R.mipmap.caffe_latte
  };

  private GridView grid;

  private TextView btn_coffee;
  private TextView btn_yogurt;

  /**
   * Request code for AddToCartActivity; on RESULT_OK it triggers the same basket refresh as the
   * cart code.
   */
  private static final int SECOND_ACTIVITY_REQUEST_CODE = 0;

  private static final int CART_ACTIVITY_REQUEST_CODE = 1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_product_loading);

    prodLanding = getIntent().getStringExtra("prodLanding");
    btn_coffee = (TextView) findViewById(R.id.btn_coffee);
    btn_yogurt = (TextView) findViewById(R.id.btn_yogurt);

    
    mBackBtn = (ImageView) findViewById(R.id.backbtn);
    mBackBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    // Both tab buttons share this activity's onClick, which tells them apart by view id.
    btn_coffee.setOnClickListener(ProductLandingActivity.this);
    btn_yogurt.setOnClickListener(this);
    mTxtItems = (TextView) findViewById(R.id.txt_items);
    mOrderPlaceBar = (RelativeLayout) findViewById(R.id.addtocart);
    // The order bar and the cart icon both open CartActivity under the same request code, so
    // returning from either refreshes the basket.
    mOrderPlaceBar.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent myIntent = new Intent(getApplicationContext(), CartActivity.class);
        startActivityForResult(myIntent, CART_ACTIVITY_REQUEST_CODE);
      }
    });
    View mCartView = findViewById(R.id.cart_layout);
    txt_count = (TextView) mCartView.findViewById(R.id.cart_item_the);
    mCartView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent myIntent = new Intent(getApplicationContext(), CartActivity.class);
        startActivityForResult(myIntent, CART_ACTIVITY_REQUEST_CODE);
      }
    });

    // Starts from the count left by earlier screens, because getBasket has not run yet; a count of
    // 3 gives "Order Now (3 items)" and a badge of "3".
    if (MainDrawerActivity.cart_count > 0) {
      mOrderPlaceBar.setVisibility(View.VISIBLE);
      mTxtItems.setText("Order Now"+" ("+ MainDrawerActivity.cart_count + " items)");
      txt_count.setText(MainDrawerActivity.cart_count + "");
    } else {
      mOrderPlaceBar.setVisibility(View.GONE);
      txt_count.setVisibility(View.GONE);
    }

    grid = (GridView) findViewById(R.id.coffee_grid);
    progressBar = (ProgressBar) findViewById(R.id.progressbar);
    mDataContainer = (RelativeLayout) findViewById(R.id.data_container);
    // The grid stays hidden until setDatavalue or setFrozenDatavalue shows it and hides the
    // progress bar.
    mDataContainer.setVisibility(View.GONE);

    if (prodLanding.equalsIgnoreCase("coffee")) {
      btn_coffee.setBackgroundResource(R.drawable.rounded_corner_btn);
      btn_coffee.setTextColor(getResources().getColor(R.color.skythem));
      btn_yogurt.setBackgroundColor(getResources().getColor(R.color.skythem));
      btn_yogurt.setTextColor(getResources().getColor(R.color.white));
      getProductDetail();
    } else {
      btn_yogurt.setBackgroundResource(R.drawable.rounded_corner_btn);
      btn_yogurt.setTextColor(getResources().getColor(R.color.skythem));
      btn_coffee.setBackgroundColor(getResources().getColor(R.color.skythem));
      btn_coffee.setTextColor(getResources().getColor(R.color.white));
      getYogurtProduct();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Both request codes lead to the same refresh, and other result codes change nothing.
    if (requestCode == SECOND_ACTIVITY_REQUEST_CODE) {
      if (resultCode == RESULT_OK) {
        getBasket();
      }
    } else if (requestCode == CART_ACTIVITY_REQUEST_CODE) {
      if (resultCode == RESULT_OK) {
        getBasket();
      }
    }
  }

  /**
   * Get basket api to know if cart is empty or not
   */
  public void getBasket() {
    // Needs Const.createCustomerResponse to be set already, because its customer id selects the
    // basket.
    ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
    Call<Basket> call = apiService.getBasket(Const.createCustomerResponse.getCustomer_id());
    call.enqueue(new retrofit2.Callback<Basket>() {
      @Override
      public void onResponse(Call<Basket> call, Response<Basket> response) {

        int code = response.code();

        try {
          if (code == 200) {

            // Only the first basket is read; its id goes to Const.mBasketID for later cart calls,
            // and its product item count becomes the shared cart count.
            Const.mBasketID = response.body().getBaskets().get(0).getBasket_id();
            MainDrawerActivity.cart_count = (response.body().getBaskets().get(0))
                .getProduct_items().size();
            txt_count.setText(MainDrawerActivity.cart_count + "");

            if (MainDrawerActivity.cart_count > 0) {
              mOrderPlaceBar.setVisibility(View.VISIBLE);
              txt_count.setVisibility(View.VISIBLE);
              mTxtItems.setText("Order Now"+" ("+ MainDrawerActivity.cart_count + " items)");
              txt_count.setText(MainDrawerActivity.cart_count + "");
            } else {
              mOrderPlaceBar.setVisibility(View.GONE);
              txt_count.setVisibility(View.GONE);
            }
            ((AddorRemoveCallbacks) MainDrawerActivity.act).onAddProduct();
          }
        } catch (Exception e) {
          // Any exception while reading the body, such as a null body or an empty basket list
          // failing at get(0), resets the count to 0 and hides the bar and badge; non-200 codes
          // leave the UI as it was.
          MainDrawerActivity.cart_count = 0;
          txt_count.setText(MainDrawerActivity.cart_count + "");
          mOrderPlaceBar.setVisibility(View.GONE);
          txt_count.setVisibility(View.GONE);
          e.printStackTrace();
        }
      }

      // A transport failure is only logged, and the bar and badge keep their previous state.
      @Override
      public void onFailure(Call<Basket> call, Throwable t) {
        // Log error here since request failed
        Log.e(TAG, t.toString());
      }
    });
  }

  /**
   * Creation timestamp of the first order returned by getAllOrders; isPlacedOrderToday reads it.
   */
  private String orderDateTimeArr;

  /**
   * Get the list of orders placed by customer
   */
  public void getAllOrders() {
    // Builds a full request URL around the customer id, which Retrofit uses instead of a relative
    // path.
    String url = "https://shop.example/s/DemoShop/dw/shop/v18_3/customers/" +
        Const.createCustomerResponse.getCustomer_id() + "/orders?client_id=aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";
    ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
    Call<OrdersDetail> call = apiService.getAllOrders(url);
    call.enqueue(new retrofit2.Callback<OrdersDetail>() {
      @Override
      public void onResponse(Call<OrdersDetail> call, Response<OrdersDetail> response) {
        int code = response.code();

        try {
          // A missing body, a missing data list or an empty one throws here, so a customer with no
          // orders goes to the how-to-use hook.
          orderDateTimeArr = response.body().getData().get(0).getCreation_date();
          isPlacedOrderToday();
        } catch (Exception e) {
          e.printStackTrace();
          callOneHowtoUseDialog();
        }
      }

      @Override
      public void onFailure(Call<OrdersDetail> call, Throwable t) {
        Log.e(TAG, t.toString());
      }
    });
  }

  /**
   * Validation if customer can get one coffee per day or not
   */
  public void isPlacedOrderToday() {
    // A null or empty timestamp does nothing, and neither dialog hook is called.
    if (!TextUtils.isEmpty(orderDateTimeArr)) {
      // Parses with millisecond precision; DateFormat.parse reads from the start of the string and
      // may ignore trailing text such as a zone suffix.
      DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
      Date arg0Date = null;
      try {
        arg0Date = formatter.parse(orderDateTimeArr);
        Date arg1Date = formatter.parse(Const.createCustomerResponse.getLast_modified());
        String stringDate = null;
        // Reformats both dates to month/day/year and parses them back, which drops the time of
        // day; an order at 09:00 and a last-modified time of 17:30 on the same day become equal
        // and lead to the one-coffee-per-day hook.
        formatter = new SimpleDateFormat("MM/dd/yyyy");
        stringDate = formatter.format(arg0Date);


        String currentDate = formatter.format(arg1Date);


        Date orderDate = formatter.parse(stringDate);
        Date loginDate = formatter.parse(currentDate);

        if (orderDate.equals(loginDate)) {
          callOneCoffeOneDayDialog();
        } else callOneHowtoUseDialog();
      } catch (ParseException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onClick(View view) {
    // The selected tab gets the rounded drawable with theme-colored text, and the other tab gets a
    // solid theme background with white text, matching onCreate.
    switch (view.getId()) {
      case R.id.btn_coffee:
        btn_coffee.setBackgroundResource(R.drawable.rounded_corner_btn);
        btn_coffee.setTextColor(getResources().getColor(R.color.skythem));
        btn_yogurt.setBackgroundColor(getResources().getColor(R.color.skythem));
        btn_yogurt.setTextColor(getResources().getColor(R.color.white));
        getProductDetail();
        break;
      case R.id.btn_yogurt:
        btn_yogurt.setBackgroundResource(R.drawable.rounded_corner_btn);
        btn_yogurt.setTextColor(getResources().getColor(R.color.skythem));
        btn_coffee.setBackgroundColor(getResources().getColor(R.color.skythem));
        btn_coffee.setTextColor(getResources().getColor(R.color.white));
        getYogurtProduct();
        break;
    }
  }

  /**
   * Hook for the how-to-use dialog; currently does nothing
   */
  public void callOneHowtoUseDialog() {
  }

  /**
   * Hook for the one-coffee-per-day dialog; currently does nothing
   */
  public void callOneCoffeOneDayDialog() {
  }

  /**
   * Hook for the milk selection; currently does nothing
   */
  public void callMilkFragment() {
  }

  /**
   * Populate data into the view
   */
  public void setDatavalue() {
    // Needs MainDrawerActivity.productSearch to be filled; the names are rebuilt from its hits on
    // every call, so web always matches the current hits.
    web = new String[MainDrawerActivity.productSearch.getHits().size()];

    for( int i = 0 ; i < MainDrawerActivity.productSearch.getHits().size() ; i ++){
      web[i] = MainDrawerActivity.productSearch.getHits().get(i).getProduct_name();
    }
    CoffeeAdapter adapter = new CoffeeAdapter(getApplicationContext(), web, imageId);
    grid.setAdapter(adapter);
    // The grid position indexes the same hits list the names came from, so the tapped cell and the
    // stored product id refer to the same item.
    grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Const.product_id = MainDrawerActivity.productSearch.getHits().get(position).getProduct_id();
        Const.productName = MainDrawerActivity.productSearch.getHits().get(position).getProduct_name();
        Intent myIntent = new Intent(getApplicationContext(), AddToCartActivity.class);
        // Tells AddToCartActivity which category the product came from.
        myIntent.putExtra("prodLanding", "coffee");
        startActivityForResult(myIntent, SECOND_ACTIVITY_REQUEST_CODE);
      }
    });
    progressBar.setVisibility(View.GONE);
    mDataContainer.setVisibility(View.VISIBLE);
  }

  /**
   * Populate the yogurt list
   */
  public void setFrozenDatavalue() {
    // Unlike setDatavalue, this only reads the frozenYogurt array, which getYogurtProduct fills
    // before calling it.
    CoffeeAdapter adapter = new CoffeeAdapter(getApplicationContext(), frozenYogurt, imageId);
    grid.setAdapter(adapter);
    grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Const.product_id = MainDrawerActivity.frozenYogurt.getHits().get(position).getProduct_id();
        Const.productName = MainDrawerActivity.frozenYogurt.getHits().get(position).getProduct_name();
        Intent myIntent = new Intent(getApplicationContext(), AddToCartActivity.class);
        myIntent.putExtra("prodLanding", "yogurt");
        startActivityForResult(myIntent, SECOND_ACTIVITY_REQUEST_CODE);
      }
    });

    progressBar.setVisibility(View.GONE);
    mDataContainer.setVisibility(View.VISIBLE);
  }

  /**
   * Product Detail Api for Coffee item
   */
  public void getProductDetail() {
    // A non-null web means the coffee hits were loaded before, so the grid is rebuilt without a
    // request.
    if (web != null) {
      setDatavalue();
    } else {
      progressBar.setVisibility(View.VISIBLE);
      mDataContainer.setVisibility(View.GONE);
      ApiInterface apiService = ApiClientForGet.getClient().create(ApiInterface.class);
      Call<ProductSearch> call = apiService.getProductDetail();
      call.enqueue(new retrofit2.Callback<ProductSearch>() {
        @Override
        public void onResponse(Call<ProductSearch> call, Response<ProductSearch> response) {
          int statusCode = response.code();
          // An unsuccessful or empty response returns early, leaving the progress bar visible and
          // the grid hidden.
          if (!response.isSuccessful() || response.body() == null) {
            Log.e(TAG + " : " + statusCode, "the");
            return;
          }
          // Sets Const.isFlag after a successful coffee load.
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

  /**
   * Product Detail Api for Yogurt item
   */
  public void getYogurtProduct() {
    // A non-null array means the yogurt hits were loaded before, so only the adapter is rebuilt.
    if (frozenYogurt!=null){
      setFrozenDatavalue();
    }else {
        progressBar.setVisibility(View.VISIBLE);
        mDataContainer.setVisibility(View.GONE);
        ApiInterface apiService = ApiClientForGet.getClient().create(ApiInterface.class);
        Call<ProductSearch> call = apiService.getFrozenYogurt();
        call.enqueue(new retrofit2.Callback<ProductSearch>() {
          @Override
          public void onResponse(Call<ProductSearch> call, Response<ProductSearch> response) {
            int statusCode = response.code();
            // As in getProductDetail, a bad response leaves the spinner showing and the grid
            // hidden.
            if (!response.isSuccessful() || response.body() == null) {
              Log.e(TAG + " : " + statusCode, "the");
              return;
            }
            MainDrawerActivity.frozenYogurt = new ProductSearch();
            MainDrawerActivity.frozenYogurt = response.body();
            Log.e(TAG + " : " + statusCode, "the");
            // Names are copied in hit order, so grid positions match the indices that
            // setFrozenDatavalue's click handler looks up.
            frozenYogurt = new String[MainDrawerActivity.frozenYogurt.getHits().size()];

            for (int i = 0; i < MainDrawerActivity.frozenYogurt.getHits().size(); i++) {
              frozenYogurt[i] = MainDrawerActivity.frozenYogurt.getHits().get(i).getProduct_name();
            }
            setFrozenDatavalue();
          }

          // A transport failure is only logged, and the spinner stays visible.
          @Override
          public void onFailure(Call<ProductSearch> call, Throwable t) {
            // Log error here since request failed
            Log.e(TAG, t.toString());
          }
        });
      }
    }
  }
