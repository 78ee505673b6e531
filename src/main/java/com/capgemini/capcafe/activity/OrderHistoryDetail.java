/*
 * Shows one past order in full, including its number, date, booth and table waiting time, customer
 * name and status, along with the list of products ordered. The order number, times, name and
 * status come from the "ORDERDETAIL" parcelable in the launching Intent, while the date, rating,
 * status used for the star icon and product list come from the static Const.orderDetailData, so
 * both must describe the same order. The status decides its colour and whether the rating area and
 * footer show. Submitting a rating sends it through Retrofit and closes the screen on HTTP 200.
 */
package com.capgemini.capcafe.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.capgemini.capcafe.R;
import com.capgemini.capcafe.adapter.HistoryDetailAdapter;
import com.capgemini.capcafe.app.Const;
import com.capgemini.capcafe.app.ListViewUtility;
import com.capgemini.capcafe.app.MainApplication;
import com.capgemini.capcafe.dialog.CancelDialogBox;
import com.capgemini.capcafe.model.OrderDetailData;
import com.capgemini.capcafe.model.OrderServe;
import com.capgemini.capcafe.model.ProductSearch;
import com.capgemini.capcafe.rest.ApiClient;
import com.capgemini.capcafe.rest.ApiInterface;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OrderHistoryDetail extends AppCompatActivity {
    /**
     * Parcelable read from the "ORDERDETAIL" extra; supplies the order number, booth and table
     * times, nickname and status text.
     */
    OrderDetailData mHits;
    /**
     * Public static and assigned in onCreate, so code outside this class can reach the running
     * instance.
     */
    public static Activity orderHistoryDetail;
    private RatingBar ratingbarDefault;
    /**
     * Holds the last value reported by the rating bar listener; it stays 0.0 if the bar never
     * changes, and that is what submit then sends.
     */
    private double ratingValue;
    private TextView submit;
    private RelativeLayout footerLayout;
    private TextView rating;
    private TextView txtrating;
    private LinearLayout mTrackOrder;
    private TextView txt_booth;
    private TextView txt_table;
    private TextView txt_nickname;
    private TextView txt_orderstatus;
    private TextView txt_orderid, txt_orderdate;
    private TextView ratingdetail;
    private ListView mOrderAcceptRecycler;
    private ImageView btnBack;
    private Activity mActivity;
    private RelativeLayout mRatingLayout;
    private TextView order_cancel;
    private IOrderHistoryListener mListener;

    public void setmListener(IOrderHistoryListener mListener) {
        this.mListener =mListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_history_detail);
        orderHistoryDetail = this;
        // The launching Intent must carry extras with "ORDERDETAIL"; without extras the bundle is
        // null and the next line throws.
        Bundle bundle = getIntent().getExtras();
        mHits=bundle.getParcelable("ORDERDETAIL");
        ratingbarDefault = (RatingBar) findViewById(R.id.ratingbar_default);
        submit = (TextView) findViewById(R.id.submit);
        submit.setTypeface(MainApplication.medium);
        order_cancel = (TextView) findViewById(R.id.order_cancel);
        mRatingLayout = (RelativeLayout) findViewById(R.id.rating_rl);
        txtrating = (TextView) findViewById(R.id.txtrating);
        txtrating.setTypeface(MainApplication.regular);
        order_cancel.setTypeface(MainApplication.medium);
        order_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CancelDialogBox alertDialog = CancelDialogBox.newInstance();
                alertDialog.show(getSupportFragmentManager(), "ErrorDialogFragment");
            }
        });
        footerLayout = (RelativeLayout) findViewById(R.id.footer);
        // Registered before the bar is prefilled further down, so the programmatic setRating also
        // fires this listener and copies the stored rating into ratingValue.
        ratingbarDefault.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                ratingValue = ratingBar.getRating();
            }

        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRating(mHits.getOrder_no(),ratingValue);

            }
        });

        txt_orderid = (TextView) findViewById(R.id.orderid);
        txt_orderdate = (TextView) findViewById(R.id.txtorderdate);
        txt_orderdate.setTypeface(MainApplication.medium);
        ratingdetail = (TextView) findViewById(R.id.ratingdetail);
        rating = (TextView) findViewById(R.id.rating);
        rating.setTypeface(MainApplication.medium);
        ratingdetail.setTypeface(MainApplication.regular);

        txt_booth = (TextView) findViewById(R.id.txtboothtime);
        txt_booth.setTypeface(MainApplication.regular);
        txt_table = (TextView) findViewById(R.id.txttabletime);
        txt_nickname = (TextView) findViewById(R.id.txtcustomername);
        txt_nickname.setTypeface(MainApplication.regular);
        txt_orderstatus = (TextView) findViewById(R.id.txtorderstatus);
        txt_orderstatus.setTypeface(MainApplication.medium);

        //order product list
        mOrderAcceptRecycler = (ListView) findViewById(R.id.lst_acceptorder);
        btnBack = (ImageView) findViewById(R.id.backbtn);
        mActivity = this;
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
        mTrackOrder = (LinearLayout) findViewById(R.id.trackorder);
        mTrackOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Const.isOrderHistory = true;
                Intent myIntent = new Intent(mActivity, TrackOrder.class);
                mActivity.startActivity(myIntent);
            }
        });
        // The later setText calls need the static order data and customer response set as well as
        // the parcelable, or they throw.
        txt_orderid.setText("#"+mHits.getOrder_no());
        txt_orderid.setTypeface(MainApplication.medium);
        txt_orderdate.setText(DateConvertOrder(Const.orderDetailData.getC_orderDate()));
        // Booth and table times are shown as minutes elapsed up to now, not as clock times.
        txt_booth.setText(DateConvert(mHits.getC_boothTime(), true));
        txt_table.setText(DateConvert(mHits.getC_tableTime(), false));

        if(mHits.getC_nickName()!=null){
            txt_nickname.setText(mHits.getC_nickName());
        }
        else{txt_nickname.setText(Const.createCustomerResponse.getFirst_name());}
        // Capitalises the first letter, turning "served" into "Served". A null status makes the
        // StringBuilder throw and an empty one makes charAt(0) throw, and both are caught, leaving
        // textLower as "" or the raw text.
        String textLower =mHits.getC_served() != null ? mHits.getC_served() : "";
        try {
            StringBuilder b = new StringBuilder(mHits.getC_served());
            b.setCharAt(0, Character.toUpperCase(b.charAt(0)));
            textLower = b.toString();
        }
        catch (Exception e){}
        txt_orderstatus.setText(textLower);
        // Matching ignores case, so the capitalisation above does not change the branch.
        // In-progress states hide the rating area, served shows it and hides the footer, cancelled
        // hides both, and any other text leaves the layout defaults.
        if (textLower.equalsIgnoreCase(Const.ordered) ||
                textLower.equalsIgnoreCase(Const.production) ||
                textLower.equalsIgnoreCase(Const.delivery)) {
            txt_orderstatus.setTextColor(getResources().getColor(R.color.oh_ordered));
            mRatingLayout.setVisibility(View.GONE);
        } else{
            if(textLower.equalsIgnoreCase(Const.served)){
                txt_orderstatus.setTextColor(getResources().getColor(R.color.darkgrey));
                mRatingLayout.setVisibility(View.VISIBLE);
                footerLayout.setVisibility(View.GONE);

            }else if(textLower.equalsIgnoreCase(Const.cancelled)){
                txt_orderstatus.setTextColor(getResources().getColor(R.color.oh_cancelled));
                mRatingLayout.setVisibility(View.GONE);
                footerLayout.setVisibility(View.GONE);
            }
        }
        // Only a positive rating is shown as a number; zero, negative, or an exception such as
        // null order data show "-".
        try {
            if (Const.orderDetailData.getC_rating() > 0) {
                txtrating.setText(Const.orderDetailData.getC_rating() + "");
            } else {
                txtrating.setText("-");
            }
        }
        catch (Exception e){txtrating.setText("-");}

        ImageView ratingstar=(ImageView)findViewById(R.id.ratingstar);
        try{

        // Served with a rating gives the coloured star and prefills the bar, and served without
        // one gives the grey star. Cancelled or in-progress orders hide the star and rating text,
        // and a null status throws and ends in the grey star.
        if (Const.orderDetailData.getC_served().equalsIgnoreCase(Const.served)) {
            if (Const.orderDetailData.getC_rating() > 0) {
                ratingstar.setImageResource(R.mipmap.oh_rating);
                // The double is turned into a float through its string form; a rating of 4.0
                // becomes "4.0" and then 4.0f.
                ratingbarDefault.setRating(Float.parseFloat(""+Const.orderDetailData.getC_rating()));
            } else {
                ratingstar.setImageResource(R.mipmap.greystar);
            }

        } else if (Const.orderDetailData.getC_served().equalsIgnoreCase(Const.cancelled)) {
           ratingstar.setVisibility(View.GONE);
            txtrating.setVisibility(View.GONE);

        } else if (Const.orderDetailData.getC_served().equalsIgnoreCase(Const.ordered) ||
                Const.orderDetailData.getC_served().equalsIgnoreCase(Const.production) ||
                Const.orderDetailData.getC_served().equalsIgnoreCase(Const.delivery)) {
            ratingstar.setVisibility(View.GONE);
            txtrating.setVisibility(View.GONE);
        }
        } catch (Exception e) {
            ratingstar.setImageResource(R.mipmap.greystar);
        }
        // Products come from the static order data, not from the parcelable.
        HistoryDetailAdapter mProductionListAdapter = new HistoryDetailAdapter(this, Const.orderDetailData.getProduct_items());
        mOrderAcceptRecycler.setAdapter(mProductionListAdapter);
        mProductionListAdapter.notifyDataSetChanged();
        // Called after the adapter is attached so there are child rows for the sizing to use.
        ListViewUtility.setListViewHeightBasedOnChildren(mOrderAcceptRecycler);
    }
    //Call api for rating
    public void setRating(String mOrderNo,double rating) {
        // Builds an OrderServe carrying only the rating and sends it asynchronously for the given
        // order number. The screen finishes only on status 200; other codes, network failures and
        // thrown exceptions leave it open with no message.
        try {
            OrderServe order = new OrderServe();
            order.setC_rating(rating);
            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
            Call<ProductSearch> call = apiService.updateOrder(mOrderNo,order);
            call.enqueue(new Callback<ProductSearch>() {
                @Override
                public void onResponse(Call<ProductSearch> call, Response<ProductSearch> response) {
                 if(response.code()==200){
                   finish();
                   }

                }

                @Override
                public void onFailure(Call<ProductSearch> call, Throwable t) {
                }
            });
        }
        catch (Exception e){}
    }
    //to find the system time
    public String getSystemTime() {
        Calendar c = Calendar.getInstance();
        // Uses the same pattern DateConvert parses, in the device's default time zone and locale.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        String formattedDate = df.format(c.getTime());
        return formattedDate;

    }
    //convert booth and table time in date
    public String DateConvert(String boothTime, boolean isBooth) {
        // A null or empty time, or one that fails to parse, falls through to "Not Entered" for the
        // booth or "Not Seated" for the table.
        if (!TextUtils.isEmpty(boothTime)) {
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            new SimpleDateFormat("EEEE, dd MMMM yyyy HH:mm:ss 'GMT'", Locale.US);
            Date arg0Date = null;
            try {
                arg0Date = formatter.parse(boothTime);
                // The current time is formatted and parsed back with the same formatter, so both
                // dates use one pattern and zone before they are subtracted.
                Date arg1Date = formatter.parse(getSystemTime());

                long diff = arg1Date.getTime() - arg0Date.getTime();

                // Milliseconds become whole minutes by truncation: 150000 ms gives 150 s and then
                // 2, shown as "2 Min". Anything under 60000 ms gives 0, and a time in the future
                // gives a negative value, and both count as "just" entered or seated.
                diff = (diff / 1000) / 60;

                if (diff < 1) {
                    return isBooth ? "Just entered" : "Just seated";

                }
                return (diff + " Min");

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return isBooth ? "Not Entered" : "Not Seated";

    }
    //to convert the order date
    public String DateConvertOrder(String boothTime) {

        // Reformats the stored timestamp as month abbreviation, day and 12-hour time with AM/PM in
        // the default locale. Null, empty or unparseable input gives "-".
        if (!TextUtils.isEmpty(boothTime)) {
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            Date arg0Date = null;
            try {
                arg0Date = formatter.parse(boothTime);
                SimpleDateFormat formatterBooth = new SimpleDateFormat("MMM dd, hh:mm aa");
                return formatterBooth.format(arg0Date);

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return "-";
    }

    /**
     * Type of the listener stored through setmListener.
     */
    public interface IOrderHistoryListener{
        void  onCartStatusUpdated();
    }

}
