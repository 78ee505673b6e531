/*
 * Lets the user choose a milk or sauce option and a sugar or crumble option for the product named
 * in Const, set a quantity, and put that item into a shop basket. onCreate fills the two option
 * lists from the refinements cached in MainDrawerActivity, picking coffee or non-coffee mode from
 * the prodLanding extra, and loads a short product description. Choices are stored in Const's
 * static fields (milk_id, snack_id, previousMilk, previousSnack), so they outlast this screen.
 * Pressing add runs a chain of REST calls: a variation search turns the chosen options into a
 * product id, then a basket is created, or on HTTP 400 the item is added to the basket whose id
 * Const holds. A successful basket call clears both choices and finishes with RESULT_OK.
 */
package com.capgemini.capcafe.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.capgemini.capcafe.R;
import com.capgemini.capcafe.adapter.MilkAdapter;
import com.capgemini.capcafe.adapter.SnackAdapter;
import com.capgemini.capcafe.app.Const;
import com.capgemini.capcafe.app.MainDrawerActivity;
import com.capgemini.capcafe.app.ResizableCustomView;
import com.capgemini.capcafe.model.Add_Items;
import com.capgemini.capcafe.model.BasketCreation;
import com.capgemini.capcafe.model.BasketResponce;
import com.capgemini.capcafe.model.Billing_address;
import com.capgemini.capcafe.model.Customer_info;
import com.capgemini.capcafe.model.Payment_card;
import com.capgemini.capcafe.model.Payment_instruments;
import com.capgemini.capcafe.model.ProductDescription;
import com.capgemini.capcafe.model.ProductDetail;
import com.capgemini.capcafe.model.ProductRefinements;
import com.capgemini.capcafe.model.ProductRefinementsValue;
import com.capgemini.capcafe.model.ProductSearch;
import com.capgemini.capcafe.model.Product_items;
import com.capgemini.capcafe.model.Shipments;
import com.capgemini.capcafe.model.Shipping_address;
import com.capgemini.capcafe.model.Shipping_method;
import com.capgemini.capcafe.rest.ApiClient;
import com.capgemini.capcafe.rest.ApiClientForGet;
import com.capgemini.capcafe.rest.ApiInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements View.OnClickListener, but every view here is given its own anonymous listener
 * instead.
 */
public class AddToCartActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView mProdName, mProdDetail, mProdPlus, mProdMinus, mProdCount, mCancel, mTxtMilk, mTxtSugar;
    private ImageView imageView;
    private RelativeLayout mAddtocart, mProgressBar;
    private EditText mEdtQty;
    /**
     * Labels for the first option list (milk or sauce), in refinement order; a row's list position
     * indexes this list and is what Const.previousMilk stores.
     */
    ArrayList<String> web = new ArrayList<String>();
    /**
     * Four icons handed to MilkAdapter along with the labels in web.
     */
    int[] imageId = {R.mipmap.milk, R.mipmap.milk, R.mipmap.milk, R.mipmap.no_milk};
    ListView mMilkList, mSugarList;
    /**
     * Labels for the second option list (sugar or crumble); row positions index this list and are
     * stored in Const.previousSnack.
     */
    ArrayList<String> webSugar = new ArrayList<String>();
    int[] imageIdSugar = {R.mipmap.snack, R.mipmap.no_snack, R.mipmap.snack, R.mipmap.no_snack};
    /**
     * Built once, when the activity object is constructed, so it captures the Const values of that
     * moment and not any choices made later on this screen.
     */
    private String buildPath = "product_search?client_id=aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa&format=json&q=" + Const.product_id +
            "&dwvar_" + Const.productName + "_sugar=" + Const.snack_id + "&dwvar_" + Const.product_id + "_milk=" + Const.milk_id;


    /**
     * Quantity driven by the plus and minus buttons; the minus handler keeps it at 1 or more, and
     * the basket calls use it only when the quantity text cannot be parsed as an int.
     */
    private int count = 1;
    /**
     * mBasketID is set when basket creation succeeds and is read by placeOrder; mOrderNo receives
     * the order number that placeOrder gets back.
     */
    private String mBasketID, mOrderNo;
    /**
     * Product id of the variation resolved by getProductIDAPI and sent in the basket item.
     */
    private String mProductId;
    /**
     * Intent extra that picks the mode: "coffee" in any case gives milk and sugar lists, and any
     * other value gives sauce and crumble lists.
     */
    private String prodLanding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_to_card);


        // Read before anything else, because the add handler, the list setup and the basket calls
        // all branch on it.
        prodLanding = getIntent().getStringExtra("prodLanding");

        mProdDetail = (TextView) findViewById(R.id.prod_detail);
        mCancel = (TextView) findViewById(R.id.txtcancel);
        mTxtMilk = (TextView) findViewById(R.id.txtmilk);
        mTxtSugar = (TextView) findViewById(R.id.txtsugar);
        mProdName = (TextView) findViewById(R.id.prod_name);
        mProdName.setText(Const.productName);
        imageView = (ImageView) findViewById(R.id.prod_img);
        mAddtocart = (RelativeLayout) findViewById(R.id.addtocart);
        mProdPlus = (TextView) findViewById(R.id.prodplus);
        mProdMinus = (TextView) findViewById(R.id.prodminus);
        mProdCount = (TextView) findViewById(R.id.txt_cnt);
        mProgressBar = (RelativeLayout) findViewById(R.id.progreebar_rel);
        mEdtQty = (EditText) findViewById(R.id.edtqty);

        mTxtMilk.setTextColor(Color.parseColor("#2b0b3d"));
        mTxtSugar.setTextColor(Color.parseColor("#2b0b3d"));

        // The asset font is loaded once here for the headings; the non-coffee row handlers load it
        // again on each click.
        Typeface custom_font = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Ubuntu-Medium.ttf");
        mTxtMilk.setTypeface(custom_font);
        mTxtSugar.setTypeface(custom_font);
        mProdName.setTypeface(custom_font);

        // The progress overlay starts hidden and is shown only once the add request passes
        // validation.
        mProgressBar.setVisibility(View.GONE);

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Decrements and then clamps: from 2 it falls to 1, and from 1 it falls to 0, which is
        // reset to 1, so the count never drops below 1.
        mProdMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                count--;
                if (count == 1 || count == 0) {
                    count = 1;
                    mProdCount.setText("" + count);
                } else
                    mProdCount.setText("" + count);
            }
        });

        mProdPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                count++;
                mProdCount.setText("" + count);
            }
        });
        // Checks run in order: quantity text, then the first option, then the second, and the
        // toast wording follows the mode, e.g. "Please select Sauce" outside coffee mode. Only
        // when all three pass does the network chain start.
        mAddtocart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(mEdtQty.getText().toString()))
                    Toast.makeText(getApplicationContext(), "Please enter Qty", Toast.LENGTH_LONG).show();
                else if (Const.milk_id == null)
                    Toast.makeText(getApplicationContext(), "Please select " + (prodLanding.equalsIgnoreCase("coffee") ? "Milk" : "Sauce"), Toast.LENGTH_LONG).show();
                else if (Const.snack_id == null)
                    Toast.makeText(getApplicationContext(), "Please select " + (prodLanding.equalsIgnoreCase("coffee") ? "Sugar" : "Crumble"), Toast.LENGTH_LONG).show();
                else {
                    // The progress overlay is shown here and is hidden again only when the
                    // variation search fails; otherwise it stays up until the activity finishes.
                    mProgressBar.setVisibility(View.VISIBLE);
                    getProductIDAPI();
                }
            }
        });

        // Exact names from string resources are tried first, then substrings of the product name,
        // with the title logo as the fallback for any name that matches none.
        if(Const.productName.equalsIgnoreCase(getResources().getString(R.string.cappuccino))){
            imageView.setImageResource(R.mipmap.cappuccino);
        }else if(Const.productName.equalsIgnoreCase(getResources().getString(R.string.espresso))){
            imageView.setImageResource(R.mipmap.espresso);
        }else if(Const.productName.equalsIgnoreCase(getResources().getString(R.string.latte_macchiato))){
            imageView.setImageResource(R.mipmap.latte_macchiato);
        }else if(Const.productName.equalsIgnoreCase(getResources().getString(R.string.caffe_latte))){
            imageView.setImageResource(R.mipmap.caffe_latte);
        }else if(Const.productName.contains("Choco"))
            imageView.setImageResource(R.mipmap.white_chocolate);
        else if (Const.productName.contains("Smarties"))
            imageView.setImageResource(R.mipmap.smarties);
        else if (Const.productName.contains("Strawberry"))
            imageView.setImageResource(R.mipmap.strawberry);
        else if(Const.productName.contains("Granula"))
            imageView.setImageResource(R.mipmap.granola);
        else
            imageView.setImageResource(R.mipmap.title_logo);

        // Coffee mode reads the cached productSearch result; the else branch reads the cached
        // frozenYogurt result instead.
        if (prodLanding.equalsIgnoreCase("coffee")) {
            // Every refinement labelled "milk" (any case) adds its value labels, each inserted at
            // its value index j.
            for (int i = 0; i < MainDrawerActivity.productSearch.getRefinements().size(); i++) {
                if (MainDrawerActivity.productSearch.getRefinements().get(i).getLabel().equalsIgnoreCase("milk")) {
                    for (int j = 0; j < MainDrawerActivity.productSearch.getRefinements().get(i).getValues().size(); j++) {
                        web.add(j, MainDrawerActivity.productSearch.getRefinements().get(i).getValues().get(j).getLabel());
                    }
                }
            }
            // The adapter receives the label list built above, so the rows follow the refinement's
            // value order.
            MilkAdapter adapter = new MilkAdapter(this, web, imageId);
            mMilkList = (ListView) findViewById(R.id.milk_grid);
            mMilkList.setAdapter(adapter);
            mMilkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // "No Milk" is refused for the two product ids below. The toast is shown and
                    // any earlier choice stays selected (blue style, milk_id and previousMilk).
                    if (web.get(position).equalsIgnoreCase("No Milk")) {
                        // For the two product ids listed here, picking "No Milk" leaves milk_id
                        // unchanged.
                        if (Const.product_id.equalsIgnoreCase("CCappuccino") ||
                                Const.product_id.equalsIgnoreCase("CLatte")) {
                            Toast.makeText(getApplication(), "Please select other milk product", Toast.LENGTH_LONG).show();

                            // Repaints the earlier choice's row in the selected style, in case
                            // touching this row changed how it is drawn.
                            if (Const.previousMilk != -1 && Const.previousMilk != position) {
                                // Turns an adapter position into a child index among the rows on
                                // screen: with previousMilk 5 and the first visible row 3, child 2
                                // is used. A row scrolled off screen gives null and is skipped.
                                View previous = mMilkList.getChildAt(Const.previousMilk - mMilkList.getFirstVisiblePosition());
                                if (previous != null) {
                                    RelativeLayout bordera1 = (RelativeLayout) previous.findViewById(R.id.inner_border);
                                    bordera1.setBackgroundResource(R.drawable.rounded_corner_border_blue);
                                }
                            }
                        } else {
                            // The "No Milk" label itself is stored as milk_id, and the variation
                            // search later sends it as the milk refinement.
                            Const.milk_id = web.get(position);
                            RelativeLayout bordera = (RelativeLayout) view.findViewById(R.id.inner_border);
                            bordera.setBackgroundResource(R.drawable.rounded_corner_border_blue);

                            // Only one row shows as chosen: the earlier row goes back to grey
                            // unless it is the row just tapped.
                            if (Const.previousMilk != -1 && Const.previousMilk != position) {
                                View previous = mMilkList.getChildAt(Const.previousMilk - mMilkList.getFirstVisiblePosition());
                                if (previous != null) {
                                    RelativeLayout bordera1 = (RelativeLayout) previous.findViewById(R.id.inner_border);
                                    bordera1.setBackgroundResource(R.drawable.rounded_corner_border_fill_grey);
                                }
                            }
                            // previousMilk is kept in Const, so it persists across screens. A
                            // value left over from another product can point at a row that is not
                            // shown here, and then no row is reset.
                            Const.previousMilk = position;
                        }
                    } else {
                        // Any label other than "No Milk" is accepted for every product.
                        Const.milk_id = web.get(position);
                        RelativeLayout bordera = (RelativeLayout) view.findViewById(R.id.inner_border);
                        bordera.setBackgroundResource(R.drawable.rounded_corner_border_blue);

                        if (Const.previousMilk != -1 && Const.previousMilk != position) {
                            View previous = mMilkList.getChildAt(Const.previousMilk - mMilkList.getFirstVisiblePosition());
                            if (previous != null) {
                                RelativeLayout bordera1 = (RelativeLayout) previous.findViewById(R.id.inner_border);
                                bordera1.setBackgroundResource(R.drawable.rounded_corner_border_fill_grey);
                            }
                        }
                        Const.previousMilk = position;
                    }
                }
            });

            // Same collection as for milk, but taken from refinements labelled "sugar".
            for (int i = 0; i < MainDrawerActivity.productSearch.getRefinements().size(); i++) {
                if (MainDrawerActivity.productSearch.getRefinements().get(i).getLabel().equalsIgnoreCase("sugar")) {
                    for (int j = 0; j < MainDrawerActivity.productSearch.getRefinements().get(i).getValues().size(); j++) {
                        webSugar.add(j, MainDrawerActivity.productSearch.getRefinements().get(i).getValues().get(j).getLabel());
                    }
                }
            }
            SnackAdapter adapterSugar = new SnackAdapter(getApplication(), webSugar, imageIdSugar);
            mSugarList = (ListView) findViewById(R.id.sugar_grid);
            mSugarList.setAdapter(adapterSugar);
            // In coffee mode a sugar tap records the label and the position only; no row is
            // restyled.
            mSugarList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Const.snack_id = webSugar.get(position);

                    if (Const.previousSnack != -1 && Const.previousSnack != position) {
                    }
                    Const.previousSnack = position;
                }
            });
        } else {
            // Outside coffee mode the first list is relabelled and filled from the "sauce"
            // refinement of frozenYogurt.
            mTxtMilk.setText("Select Sauce");
            for (int i = 0; i < MainDrawerActivity.frozenYogurt.getRefinements().size(); i++) {
                if (MainDrawerActivity.frozenYogurt.getRefinements().get(i).getLabel().equalsIgnoreCase("sauce")) {
                    for (int j = 0; j < MainDrawerActivity.frozenYogurt.getRefinements().get(i).getValues().size(); j++) {
                        web.add(j, MainDrawerActivity.frozenYogurt.getRefinements().get(i).getValues().get(j).getLabel());
                    }
                }
            }
            MilkAdapter adapter = new MilkAdapter(this, web, imageId);
            mMilkList = (ListView) findViewById(R.id.milk_grid);
            mMilkList.setAdapter(adapter);
            // Here the selection is shown with radio icons and text colour, not with border
            // backgrounds.
            mMilkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Const.milk_id = web.get(position);
                    ImageView mImageView = (ImageView) view.findViewById(R.id.grid_image);
                    mImageView.setImageResource(R.mipmap.radio_checkednew);
                    TextView txtName = (TextView) view.findViewById(R.id.grid_text);
                    Typeface custom_font = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Ubuntu-Medium.ttf");
                    txtName.setTypeface(custom_font);
                    txtName.setTextColor(Color.parseColor("#2b0b3d"));

                    // The earlier row is reset to the unchecked icon and grey text, using the same
                    // position-to-child mapping as the milk list, and is skipped when it is off
                    // screen.
                    if (Const.previousMilk != -1 && Const.previousMilk != position) {
                        View previous = mMilkList.getChildAt(Const.previousMilk - mMilkList.getFirstVisiblePosition());
                        if (previous != null) {
                            ImageView mImageView1 = (ImageView) previous.findViewById(R.id.grid_image);
                            mImageView1.setImageResource(R.mipmap.radio_uncheckednew);

                            TextView txtName1 = (TextView) previous.findViewById(R.id.grid_text);
                            txtName1.setTextColor(Color.GRAY);
                        }
                    }
                    Const.previousMilk = position;
                }
            });

            // The second list is relabelled and filled from the "crumble" refinement.
            mTxtSugar.setText("Select Crumble");
            for (int i = 0; i < MainDrawerActivity.frozenYogurt.getRefinements().size(); i++) {
                if (MainDrawerActivity.frozenYogurt.getRefinements().get(i).getLabel().equalsIgnoreCase("crumble")) {
                    for (int j = 0; j < MainDrawerActivity.frozenYogurt.getRefinements().get(i).getValues().size(); j++) {
                        webSugar.add(j, MainDrawerActivity.frozenYogurt.getRefinements().get(i).getValues().get(j).getLabel());
                    }
                }
            }
            SnackAdapter adapterSugar = new SnackAdapter(getApplication(), webSugar, imageIdSugar);
            mSugarList = (ListView) findViewById(R.id.sugar_grid);
            mSugarList.setAdapter(adapterSugar);
            // Mirrors the sauce handler, but uses previousSnack and the second list.
            mSugarList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Const.snack_id = webSugar.get(position);
                    ImageView mImageView = (ImageView) view.findViewById(R.id.grid_image);
                    mImageView.setImageResource(R.mipmap.radio_checkednew);
                    TextView txtName = (TextView) view.findViewById(R.id.grid_text);
                    Typeface custom_font = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Ubuntu-Medium.ttf");
                    txtName.setTypeface(custom_font);
                    txtName.setTextColor(Color.parseColor("#2b0b3d"));

                    if (Const.previousSnack != -1 && Const.previousSnack != position) {
                        View previous = mSugarList.getChildAt(Const.previousSnack - mSugarList.getFirstVisiblePosition());
                        if (previous != null) {
                            ImageView mImageView1 = (ImageView) previous.findViewById(R.id.grid_image);
                            mImageView1.setImageResource(R.mipmap.radio_uncheckednew);
                            TextView txtName1 = (TextView) previous.findViewById(R.id.grid_text);
                            txtName1.setTextColor(Color.GRAY);
                        }
                    }
                    Const.previousSnack = position;
                }
            });

        }

        // Runs after the lists are built; the request is asynchronous, so the description text
        // arrives later.
        getProductDescription();


    }

    /**
     * Fetches the product by Const.product_id with a full URL and shows its short description, or
     * a fallback text when the status is not 200 or the call fails.
     */
    public void getProductDescription() {
        ApiInterface apiService = ApiClientForGet.getClient().create(ApiInterface.class);
        String SearchString = "https://shop-sandbox.example/s/CebitCafeShop/dw/shop/v18_3/products/" + Const.product_id + "?client_id=aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa ";

        Call<ProductDescription> call = apiService.getProductDescription(SearchString);
        call.enqueue(new Callback<ProductDescription>() {
            @Override
            public void onResponse(Call<ProductDescription> call, Response<ProductDescription> response) {
                // Only status 200 is read as success; any other code shows the fallback text.
                if (response.code() == 200) {
                    mProdDetail.setText(response.body().getShort_description());
                    // The text is set before the resize helper is called, so the helper works on
                    // the loaded description.
                    ResizableCustomView.doResizeTextView(mProdDetail, 3, "More", true);

                } else {
                    mProdDetail.setText("Description Not Available");
                }
            }

            @Override
            public void onFailure(Call<ProductDescription> call, Throwable t) {
                mProdDetail.setText("Description Not Available");
            }
        });
    }


    /**
     * Resolves the chosen product name and option labels to one variation's product id, then
     * starts basketCreation.
     */
    public void getProductIDAPI() {
        ApiInterface apiService = ApiClientForGet.getClient().create(ApiInterface.class);
        String SearchString = null;

        // Coffee mode refines on c_milk and c_sugar and other modes on c_sauce and c_crumble, with
        // both values taken from milk_id and snack_id. For example, product Espresso with milk
        // Whole and sugar None gives q=Espresso&refine_1=c_milk=Whole&refine_2=c_sugar=None.
        if (prodLanding.equalsIgnoreCase("coffee")) {
            SearchString = "product_search/variations?client_id=aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa&format=json&q=" + Const.productName + "&refine_1=c_milk=" + Const.milk_id + "&refine_2=c_sugar=" + Const.snack_id;
        } else {
            SearchString = "product_search/variations?client_id=aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa&format=json&q=" + Const.productName + "&refine_1=c_sauce=" + Const.milk_id + "&refine_2=c_crumble=" + Const.snack_id;
        }

        // When Const.isYoghurt is set, the sauce and crumble form is used whatever prodLanding
        // says.
        if(Const.isYoghurt)
            SearchString = "product_search/variations?client_id=aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa&format=json&q=" + Const.productName + "&refine_1=c_sauce=" + Const.milk_id + "&refine_2=c_crumble=" + Const.snack_id;


        // The string is a path relative to the base URL of the GET client.
        Call<ProductSearch> call = apiService.getProductID(SearchString);
        call.enqueue(new Callback<ProductSearch>() {
            @Override
            public void onResponse(Call<ProductSearch> call, Response<ProductSearch> response) {
                if (response.code() == 200) {
                    try {
                        // Only the first hit is used. An empty hit list or missing body throws and
                        // is reported as "Server error", and no basket call is made. A non-200
                        // response or network failure is reported the same way, and the progress
                        // overlay is hidden so the user can try again.
                        mProductId = response.body().getHits().get(0).getRepresented_product().getId();
                        // The basket call is started from inside the success callback, so it
                        // always runs with mProductId already set.
                        basketCreation();
                    }catch(Exception e){
                        onFailure(call, e);
                    }
                } else {
                    // A non-200 status goes to the same handler as a network failure, through a
                    // synthetic IOException that carries the code.
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }

            @Override
            public void onFailure(Call<ProductSearch> call, Throwable t) {
                mProgressBar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "Server error", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Builds a basket request from fixed billing, card and shipping data, the current customer and
     * one product item, then posts it. On 200 the activity finishes; on 400 the item is added to
     * the existing basket instead.
     */
    public void basketCreation() {
        // Uses ApiClient, not the ApiClientForGet client used by the two search calls.
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        final BasketCreation basketCreation = new BasketCreation();

        // The billing address is a fixed test value; no user input goes into it.
        Billing_address billing_address = new Billing_address();
        billing_address.setFirst_name("QA");
        billing_address.setLast_name("Test");
        billing_address.setAddress1("1 Sample Road");
        billing_address.setAddress2("Sampletown");
        billing_address.setCity("Bengaluru");
        billing_address.setCountry_code("US");
        billing_address.setPhone("5550100100");
        billing_address.setPostal_code("78644");
        billing_address.setState_code("TX");

        // Reads Const.createCustomerResponse, so a customer must already have been created before
        // this runs.
        Customer_info cust = new Customer_info();
        cust.setCustomer_name(Const.createCustomerResponse.getFirst_name());
        cust.setCustomer_no(Const.createCustomerResponse.getCustomer_no());
        cust.setEmail(Const.createCustomerResponse.getEmail());


        // Fixed test card data; the user enters no payment details on this screen.
        Payment_card payment_card = new Payment_card();
        payment_card.setIssue_number("411111111111111");
        payment_card.setCard_type("Visa");
        payment_card.setExpiration_month(1);
        payment_card.setExpiration_year(2021);
        payment_card.setHolder("Test Card");

        // A single payment instrument of amount 0.0, which matches the order total of 0.0 set
        // below.
        Payment_instruments paymentInstrument = new Payment_instruments();
        paymentInstrument.setAmount(0.0);
        paymentInstrument.setPayment_method_id("CREDIT_CARD");
        paymentInstrument.setPayment_card(payment_card);
        List<Payment_instruments> payment_instruments = new ArrayList<>();
        payment_instruments.add(paymentInstrument);

        // One item per basket: the resolved variation id with the chosen options.
        Product_items product_items1 = new Product_items();
        product_items1.setProduct_id(mProductId);
        // The quantity text is known to be non-empty from the add check; text such as "2a" fails
        // to parse and the count from the plus and minus buttons is sent instead.
        try {
            count = Integer.parseInt(mEdtQty.getText().toString());
        }catch (Exception e){}
        product_items1.setQuantity(count);
        // The option labels go into milk and sugar fields in coffee mode, or into sauce and
        // crumble fields in any other mode.
        if (prodLanding.equalsIgnoreCase("coffee")) {
            product_items1.setC_sugar(Const.snack_id);
            product_items1.setC_milk(Const.milk_id);
        }else {
            product_items1.setC_sauceOpted(Const.milk_id);
            product_items1.setC_crumbleOpted(Const.snack_id);
        }
        List<Product_items> product_items = new ArrayList<>();
        product_items.add(product_items1);


        // The shipping address is also fixed test data.
        Shipping_address shipping_address = new Shipping_address();
        shipping_address.setFirst_name("Sam");
        shipping_address.setLast_name("Doe");
        shipping_address.setFull_name("Sam Doe");
        shipping_address.setAddress1("10 Sample Street");
        shipping_address.setSalutation("Sampletown");
        shipping_address.setCity("Delaware");
        shipping_address.setCountry_code("US");
        shipping_address.setPostal_code("78644");
        shipping_address.setState_code("TX");


        // One shipment holding the address above and a fixed shipping method id.
        Shipping_method shipping_method = new Shipping_method();
        shipping_method.setId("005");

        Shipments shipments1 = new Shipments();
        shipments1.setShipping_address(shipping_address);
        shipments1.setShipping_method(shipping_method);

        List<Shipments> shipmennts = new ArrayList<>();
        shipmennts.add(shipments1);


        basketCreation.setBilling_address(billing_address);
        basketCreation.setCustomer_info(cust);
        basketCreation.setOrder_total(0.0);
        basketCreation.setPayment_instruments(payment_instruments);
        basketCreation.setProduct_items(product_items);
        basketCreation.setShipments(shipmennts);


        // Posted asynchronously; the progress overlay stays visible until a callback finishes the
        // activity.
        Call<BasketResponce> call = apiService.basketCreation(basketCreation);
        call.enqueue(new Callback<BasketResponce>() {
            @Override
            public void onResponse(Call<BasketResponce> call, Response<BasketResponce> response) {
                int statusCode = response.code();
                if (statusCode == 200) {
                    // The basket id is kept in this activity's field, the one placeOrder reads;
                    // AddCartItem uses Const.mBasketID instead.
                    mBasketID = response.body().getBasket_id();
                    // Clearing both choices means the next visit to this screen starts with
                    // nothing chosen, and the add check will ask again.
                    Const.milk_id = null;
                    Const.snack_id = null;
                    // RESULT_OK with the keyName extra tells the launching activity that the item
                    // was added.
                    Intent intent = new Intent();
                    intent.putExtra("keyName", "Sample");
                    setResult(RESULT_OK, intent);
                    finish();
                }
                // A basket already exists: add the item to it instead
                if (statusCode == 400){
                    AddCartItem();
                }
                else Log.e("statusCode", ": " + statusCode);
            }

            // A network failure is ignored: no toast is shown and the overlay stays visible.
            @Override
            public void onFailure(Call<BasketResponce> call, Throwable t) {
            }
        });
    }

    /**
     * Adds the selected variation to the basket whose id is in Const.mBasketID, and finishes with
     * RESULT_OK when the server answers 200.
     */
    public void AddCartItem() {
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Add_Items add_item = new Add_Items();
        add_item.setProduct_id(mProductId);
        // Same parsing rule as in basketCreation: unparsable text keeps the button count.
        try {
            count = Integer.parseInt(mEdtQty.getText().toString());
        }catch (Exception e){}
        add_item.setQuantity(count);
        // Maps the two stored labels onto item fields the same way basketCreation does.
        if (prodLanding.equalsIgnoreCase("coffee")) {
            add_item.setC_milk(Const.milk_id);
            add_item.setC_sugar(Const.snack_id);
        }else {
            add_item.setC_sauceOpted(Const.milk_id);
            add_item.setC_crumbleOpted(Const.snack_id);
        }

        // The add call takes a list, here holding a single item.
        List<Add_Items> add_itemses = new ArrayList<>();
        add_itemses.add(add_item);

        Call<BasketResponce> call = apiService.addItem(Const.mBasketID, add_itemses);
        call.enqueue(new Callback<BasketResponce>() {
            @Override
            public void onResponse(Call<BasketResponce> call, Response<BasketResponce> response) {
                int statusCode = response.code();
                // The choices are cleared on any response, so after a failed add the user must
                // choose both options again.
                Const.milk_id = null;
                Const.snack_id = null;
                // Only status 200 finishes the screen; any other code leaves it open with the
                // overlay showing.
                if (statusCode == 200) {
                    Intent intent = new Intent();
                    intent.putExtra("keyName", "Sample");
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }

            @Override
            public void onFailure(Call<BasketResponce> call, Throwable t) {
            }
        });
    }

    /**
     * Posts a request holding mBasketID to place the order; on 200 it clears Const.beaconBooth and
     * stores the returned order number.
     */
    public void placeOrder() {
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        BasketResponce basketResponce = new BasketResponce();

        // mBasketID is set only when basketCreation gets a 200, so an order placed before that
        // carries a null basket id.
        basketResponce.setBasket_id(mBasketID);

        Call<BasketCreation> call = apiService.placeOrder(basketResponce);
        call.enqueue(new Callback<BasketCreation>() {
            @Override
            public void onResponse(Call<BasketCreation> call, Response<BasketCreation> response) {
                if (response.code() == 200) {
                    // beaconBooth is cleared only once an order has gone through.
                    Const.beaconBooth = null;
                    mOrderNo = response.body().getOrder_no();
                }
            }

            @Override
            public void onFailure(Call<BasketCreation> call, Throwable t) {
            }
        });
    }

    /**
     * Required by the interface; no view uses this activity as its listener, so the body stays
     * empty.
     */
    @Override
    public void onClick(View v) {

    }
}
