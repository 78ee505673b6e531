/*
 * Binds a list of order records to rows of an order-history list and lets the user cancel an order
 * from its row. The constructor stores the list and a layout inflater, and getView fills each
 * recycled row from the order at its position: item summary, number, status with colour and rating
 * star, customer name, order date, elapsed booth and table times, and a product picture. Tapping
 * the title opens the detail screen, and the cancel button goes through orderCancelAPI, which
 * reports the status to a marketing-cloud endpoint and to the order API. After a 200 reply a timer
 * fires mListener once, so the listener must be set beforehand.
 */
package com.capgemini.capcafe.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.capgemini.capcafe.R;
import com.capgemini.capcafe.activity.OrderHistoryDetail;
import com.capgemini.capcafe.app.Const;
import com.capgemini.capcafe.app.MainApplication;
import com.capgemini.capcafe.model.AccessTocken;
import com.capgemini.capcafe.model.ContactItem;
import com.capgemini.capcafe.model.ContactItemValue;
import com.capgemini.capcafe.model.ContactValue;
import com.capgemini.capcafe.model.OrderDetailData;
import com.capgemini.capcafe.model.OrderServe;
import com.capgemini.capcafe.model.ProductSearch;
import com.capgemini.capcafe.model.Product_items;
import com.capgemini.capcafe.rest.ApiClient;
import com.capgemini.capcafe.rest.ApiClientForMarketingCloudStatus;
import com.capgemini.capcafe.rest.ApiInterface;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HistoryAdapter extends ArrayAdapter<OrderDetailData> {

    /**
     * Static, so every adapter instance shares one inflater; each constructor call replaces it
     * with one from the newest activity.
     */
    private static LayoutInflater inflater = null;
    private IOrderStatusListener mListener;
    public void setmListener(IOrderStatusListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Same list given to the superclass; getCount and every getView lookup read from it, so it
     * must not be shorter than the count the list view last saw.
     */
    private List<OrderDetailData> mHits;
    private Activity act;

    /**
     * Any exception while storing the list, activity or inflater is printed and swallowed, which
     * would leave inflater null for getView.
     */
    public HistoryAdapter(Activity activity, List<OrderDetailData> hitsList) {
        super(activity, R.layout.overview_list_layout, hitsList);
        try {
            mHits = hitsList;
            act = activity;
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return mHits.size();
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so an id does not follow an order when the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        // Rows are recycled: a non-null convertView already holds the layout, so only a new row is
        // inflated, and every view below must be reset on each bind.
        View vi = convertView;
        if (convertView == null) {
            vi = inflater.inflate(R.layout.overview_list_layout, null);
        }

        ImageView mCoffee_snack = (ImageView) vi.findViewById(R.id.prodimg);
        final ImageView cust_icon = (ImageView) vi.findViewById(R.id.cust_name);
        final ProgressBar progressBar = (ProgressBar) vi.findViewById(R.id.progressbar);
        // Reset because a recycled row may still show the spinner started by a cancel tap on
        // another order.
        progressBar.setVisibility(View.GONE);
        final TextView txtname = (TextView) vi.findViewById(R.id.txtname);

        txtname.setTypeface(MainApplication.regular);
        TextView txtrating = (TextView) vi.findViewById(R.id.txtrating);

        ImageView ratingstar = (ImageView) vi.findViewById(R.id.ratingstar);

        // Joins every item as "name X quantity", adding a comma only while more items follow;
        // items Latte×2 and Muffin×1 give "Latte X 2, Muffin X 1", and an empty item list gives an
        // empty string.
        String prodDetail = "";
        for (int i = 0; i < mHits.get(position).getProduct_items().size(); i++) {
            prodDetail = prodDetail + mHits.get(position).getProduct_items().get(i).getProduct_name() +
                    " X " + mHits.get(position).getProduct_items().get(i).getQuantity();
            if (mHits.get(position).getProduct_items().size() > i + 1) {
                prodDetail = prodDetail + ", ";
            }
        }
        txtname.setText(prodDetail);
        LinearLayout linearLayout = (LinearLayout) vi.findViewById(R.id.ll_title);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The order goes into the shared Const field and also into the intent, so the
                    // detail screen can read it from either.
                    Const.orderDetailData = mHits.get(position);
                } catch (Exception e) {

                }
                Intent myIntent = new Intent(act, OrderHistoryDetail.class);
                myIntent.putExtra("ORDERDETAIL", (Parcelable) mHits.get(position));
                act.startActivity(myIntent);

            }
        });
        final TextView txtid = (TextView) vi.findViewById(R.id.txtid);
        txtid.setTypeface(MainApplication.regular);
        txtid.setText("#" + mHits.get(position).getOrder_no());

        final TextView txtOrderStatus = (TextView) vi.findViewById(R.id.txtorderstatus);
        txtOrderStatus.setTypeface(MainApplication.medium);
        String textLower = "";
        try {
            // Capitalises only the first letter for display, e.g. "served" becomes "Served"; a
            // null or empty status throws inside the try and leaves the text empty.
            StringBuilder sb = new StringBuilder(mHits.get(position).getC_served());
            sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
            textLower = sb.toString();
        } catch (Exception e) {

        }
        txtOrderStatus.setText(textLower);
        try {
            // A rating of zero or less shows nothing, so unrated orders have a blank rating field.
            if (mHits.get(position).getC_rating() > 0.0) {
                txtrating.setText(mHits.get(position).getC_rating() + "");
            } else {
                txtrating.setText("");
            }
        } catch (Exception e) {

        }
        try {
            // In-progress statuses (ordered, production, delivery) share one colour and hide the
            // star; served shows the star, filled when rated; cancelled hides the star. Matching
            // ignores case, so the capitalisation above does not affect it.
            if (textLower.equalsIgnoreCase(Const.ordered)
                    || textLower.equalsIgnoreCase(Const.production)
                    || textLower.equalsIgnoreCase(Const.delivery)) {

                txtOrderStatus.setTextColor(getContext().getResources().getColor(R.color.oh_ordered));
                ratingstar.setVisibility(View.GONE);
            } else if (textLower.equalsIgnoreCase(Const.served)) {
                ratingstar.setVisibility(View.VISIBLE);
                try {
                    if (mHits.get(position).getC_rating() > 0.0) {
                        ratingstar.setImageResource(R.mipmap.oh_rating);
                    } else {
                        ratingstar.setImageResource(R.mipmap.oh_no_rating);
                    }
                } catch (Exception e) {
                    ratingstar.setImageResource(R.mipmap.oh_no_rating);

                }
                txtOrderStatus.setTextColor(getContext().getResources().getColor(R.color.grey));

            } else if (textLower.equalsIgnoreCase(Const.cancelled)) {
                ratingstar.setVisibility(View.GONE);

                txtOrderStatus.setTextColor(getContext().getResources().getColor(R.color.oh_cancelled));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        TextView txtmilk = (TextView) vi.findViewById(R.id.txtmilk);
        // Only the first product item supplies the milk and snack text, so each order needs at
        // least one item here, because this get(0) lies outside any try.
        txtmilk.setText("Milk: " + mHits.get(position).getProduct_items().get(0).getC_milkOpted() + "");

        TextView txtsnack = (TextView) vi.findViewById(R.id.txtsnack);
        txtsnack.setText("Snack: " + mHits.get(position).getProduct_items().get(0).getC_snacksOpted() + "");

        final TextView txtBoothTime = (TextView) vi.findViewById(R.id.txtboothtime);
        txtBoothTime.setTypeface(MainApplication.regular);

        final TextView txtTableTime = (TextView) vi.findViewById(R.id.txttabletime);
        txtTableTime.setTypeface(MainApplication.regular);

        final TextView txtCustName = (TextView) vi.findViewById(R.id.txtcustomername);
        txtCustName.setTypeface(MainApplication.regular);

        // A null or empty nickname falls back to the first name in Const.createCustomerResponse,
        // which must already be loaded; both branches use the same icon.
        if (TextUtils.isEmpty(mHits.get(position).getC_nickName())) {
            cust_icon.setImageResource(R.mipmap.username);
            txtCustName.setText(Const.createCustomerResponse.getFirst_name());
        } else {
            cust_icon.setImageResource(R.mipmap.username);
            txtCustName.setText(mHits.get(position).getC_nickName());
        }

        final TextView txtOrderDate = (TextView) vi.findViewById(R.id.txtorderdate);
        txtOrderDate.setTypeface(MainApplication.medium);
        txtOrderDate.setText(DateConvertOrder(mHits.get(position).getC_orderDate()));

        // The same helper produces either wording: true gives the booth texts, false the table
        // texts.
        txtBoothTime.setText(DateConvert(mHits.get(position).getC_boothTime(), true));
        txtTableTime.setText(DateConvert(mHits.get(position).getC_tableTime(), false));

        try {
            // Combinations of coffee and snack are tested before the coffee alone, so a cappuccino
            // with a snack gets the muffin picture rather than the plain one. The coffee name is
            // trimmed but the snack is not. An unknown coffee shows the launcher icon, and a null
            // field throws, is swallowed and leaves the recycled row's previous image.
            if (mHits.get(position).getProduct_items().get(0).getC_coffeeOpted().trim().equalsIgnoreCase(act.getResources().getString(R.string.cappuccino)) &&
                    mHits.get(position).getProduct_items().get(0).getC_snacksOpted().equalsIgnoreCase(act.getResources().getString(R.string.snack))) {
                mCoffee_snack.setImageResource(R.mipmap.cappuccino_muffin);
            } else if (mHits.get(position).getProduct_items().get(0).getC_coffeeOpted().trim().equalsIgnoreCase(act.getResources().getString(R.string.cappuccino))) {
                mCoffee_snack.setImageResource(R.mipmap.cappuccino);
            } else if (mHits.get(position).getProduct_items().get(0).getC_coffeeOpted().trim().equalsIgnoreCase(act.getResources().getString(R.string.espresso)) &&
                    mHits.get(position).getProduct_items().get(0).getC_snacksOpted().equalsIgnoreCase(act.getResources().getString(R.string.snack))) {
                mCoffee_snack.setImageResource(R.mipmap.espresso_muffin);
            } else if (mHits.get(position).getProduct_items().get(0).getC_coffeeOpted().trim().equalsIgnoreCase(act.getResources().getString(R.string.espresso))) {
                mCoffee_snack.setImageResource(R.mipmap.espresso);
            } else if (mHits.get(position).getProduct_items().get(0).getC_coffeeOpted().trim().equalsIgnoreCase(act.getResources().getString(R.string.caffe_latte)) &&
                    mHits.get(position).getProduct_items().get(0).getC_snacksOpted().equalsIgnoreCase(act.getResources().getString(R.string.snack))) {
                mCoffee_snack.setImageResource(R.mipmap.coffee_muffin);
            } else if (mHits.get(position).getProduct_items().get(0).getC_coffeeOpted().trim().equalsIgnoreCase(act.getResources().getString(R.string.caffe_latte))) {
                mCoffee_snack.setImageResource(R.mipmap.caffe_latte);
            } else if (mHits.get(position).getProduct_items().get(0).getC_coffeeOpted().trim().equalsIgnoreCase(act.getResources().getString(R.string.latte_macchiato)) &&
                    mHits.get(position).getProduct_items().get(0).getC_snacksOpted().equalsIgnoreCase(act.getResources().getString(R.string.snack))) {
                mCoffee_snack.setImageResource(R.mipmap.latte_macchiato_muffin);
            } else if (mHits.get(position).getProduct_items().get(0).getC_coffeeOpted().trim().equalsIgnoreCase(act.getResources().getString(R.string.latte_macchiato))) {
                mCoffee_snack.setImageResource(R.mipmap.latte_macchiato);
            } else {
                mCoffee_snack.setImageResource(R.mipmap.ic_launcher);
            }
        } catch (Exception e) {
        }
        final View dottedline = (View) vi.findViewById(R.id.dottedline);
        final LinearLayout user_detail = (LinearLayout) vi.findViewById(R.id.user_detail);

        try {
            // Dotted line and customer block appear only for orders still in progress; served,
            // cancelled or any other status hides them.
            if (mHits.get(position).getC_served().equalsIgnoreCase(Const.ordered) ||
                    mHits.get(position).getC_served().equalsIgnoreCase(Const.production) ||
                    mHits.get(position).getC_served().equalsIgnoreCase(Const.delivery)) {
                dottedline.setVisibility(View.VISIBLE);
                user_detail.setVisibility(View.VISIBLE);
            } else {
                dottedline.setVisibility(View.GONE);
                user_detail.setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }

        Button btnCancel = (Button) vi.findViewById(R.id.cancel_btn);
        btnCancel.setEnabled(true);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The spinner shown here is hidden again only when this row is next bound.
                progressBar.setVisibility(View.VISIBLE);
                orderCancelAPI(mHits.get(position).getOrder_no());
                // Disabled until the row is bound again.
                btnCancel.setEnabled(false);
            }
        });

        return vi;
    }


    /**
     * Parses the server stamp pattern and reformats it as short month, day and 12-hour time with
     * AM/PM, e.g. a 14:05 stamp ends in "02:05 PM". Both formats use the device's default locale
     * and time zone. Null, empty or unparseable input gives "-".
     */
    public String DateConvertOrder(String boothTime) {
        if (!TextUtils.isEmpty(boothTime)) {
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            try {
                Date arg0Date = formatter.parse(boothTime);
                DateFormat formatterBooth = new SimpleDateFormat("MMM dd, hh:mm aa");

                return formatterBooth.format(arg0Date);

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return "-";
    }


    /**
     * The status is sent with an empty table id. The marketing-cloud update is queued first but
     * not waited on, so it is sent whatever the order API answers. Only a 200 reply reaches the
     * listener; other codes and failures do nothing.
     */
    public void orderCancelAPI(String orderNumber) {

        OrderServe orderServe = new OrderServe();
        orderServe.setC_served("Cancelled");
        orderServe.setC_table_id("");
        createUserMarketingCloud(orderNumber, "", "Cancelled");
        ApiInterface apiService =
                ApiClient.getClient().create(ApiInterface.class);
        Call<ProductSearch> call = apiService.updateOrder(orderNumber, orderServe);
        call.enqueue(new Callback<ProductSearch>() {
            @Override
            public void onResponse(Call<ProductSearch> call, Response<ProductSearch> response) {
                if (response.code() == 200) {
                    try {
                        // On a 200 reply this starts a new Timer that calls the listener once, on
                        // the timer's own thread, not the UI thread.
                        new Timer().scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                // Cancelling the task at its first run means the 4000 ms period
                                // never repeats, so the listener is called once, right after the
                                // reply.
                                cancel();
                                if (mListener != null)
                                    mListener.onOrderStatusUpdated();
                            }
                        }, 0, 4000);
                    } catch (Exception e) {

                    }
                }
            }

            @Override
            public void onFailure(Call<ProductSearch> call, Throwable t) {
            }
        });
    }

    /**
     * Formats the current time with the same pattern the server uses, so DateConvert can parse
     * both values with one formatter.
     */
    public String getSystemTime() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        String formattedDate = df.format(c.getTime());
        return formattedDate;
    }

    /**
     * Returns whole minutes between the given stamp and now. Stamp 10:00:00.000 with now
     * 10:02:59.000 gives 179 seconds, 2 minutes, "2 Min". Under a minute, or a stamp in the future
     * giving zero or negative minutes, returns the "Just" text; null, empty or unparseable input
     * returns the "Not" text.
     */
    public String DateConvert(String boothTime, boolean isBooth) {
        if (!TextUtils.isEmpty(boothTime)) {
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE, dd MMMM yyyy HH:mm:ss 'GMT'", Locale.US);
            try {
                Date arg0Date = formatter.parse(boothTime);
                Date arg1Date = formatter.parse(getSystemTime());

                // Integer division drops partial seconds and then partial minutes, so the value is
                // rounded down, never up.
                long second = (arg1Date.getTime() - arg0Date.getTime()) / 1000;
                long minutes = second / 60;
                if (minutes < 1) {
                    if (isBooth)
                        return "Just entered";
                    else
                        return "Just seated";
                } else {
                    return minutes + " Min";
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (isBooth)
            return "Not Entered";
        else
            return "Not Seated";
    }

    /**
     * Same request shape as orderCancelAPI, but it sets status "delivery" and sends the given
     * table number to both the order API and the marketing-cloud endpoint.
     */
    public void orderUpdateAPI(String orderNumber, String tableNo) {

        OrderServe orderServe = new OrderServe();
        orderServe.setC_served("delivery");
        orderServe.setC_table_id(tableNo);
        createUserMarketingCloud(orderNumber, tableNo, "delivery");
        ApiInterface apiService =
                ApiClient.getClient().create(ApiInterface.class);
        Call<ProductSearch> call = apiService.updateOrder(orderNumber, orderServe);
        call.enqueue(new Callback<ProductSearch>() {
            @Override
            public void onResponse(Call<ProductSearch> call, Response<ProductSearch> response) {
                if (response.code() == 200) {
                    try {
                        // Same scheme as the cancel path: a 200 reply starts a Timer that calls
                        // the listener once and then cancels itself. The call on
                        // the listener comes from the timer thread.
                        final Timer timer = new Timer();
                        timer.scheduleAtFixedRate(new TimerTask() {


                            @Override


                            public void run() {
                                // Cancelling the whole Timer after its first run stops the 4000 ms
                                // repeat and ends the timer thread.
                                timer.cancel();
                                if (mListener != null)
                                    mListener.onOrderStatusUpdated();
                            }
                        }, 0, 4000);
                    } catch (Exception e) {

                    }
                }
            }

            @Override
            public void onFailure(Call<ProductSearch> call, Throwable t) {
            }
        });
    }


    /**
     * Sends one contact item holding two name/value pairs, OrderID and OrderStatus, through the
     * separate marketing-cloud client, with the key "name:Order_Details". Callers pass the same
     * status strings they send to the order API.
     */
    public void createUserMarketingCloud(String orderNumber, String tableNo, String status) {

        ApiInterface apiService =
                ApiClientForMarketingCloudStatus.getClient().create(ApiInterface.class);

        //Access to sfmc
        ContactValue OrderID = new ContactValue();
        OrderID.setName("OrderID");
        OrderID.setValue(orderNumber);

        ContactValue OrderStatus = new ContactValue();
        OrderStatus.setName("OrderStatus");
        OrderStatus.setValue(status);

        List<ContactValue> contactValues = new ArrayList<>();
        contactValues.add(OrderID);
        contactValues.add(OrderStatus);

        ContactItemValue contactItemValue = new ContactItemValue();
        contactItemValue.setValues(contactValues);

        List<ContactItemValue> contactItemValues = new ArrayList<>();
        contactItemValues.add(contactItemValue);

        ContactItem contactItem = new ContactItem();
        contactItem.setItems(contactItemValues);

        // The reply body is not read; a network failure is only logged.
        Call<AccessTocken> call = apiService.updateOrderMarketing(contactItem, "name:Order_Details");
        call.enqueue(new Callback<AccessTocken>() {
            @Override
            public void onResponse(Call<AccessTocken> call, Response<AccessTocken> response) {
                if (response.code() == 400) {
                }
            }

            @Override
            public void onFailure(Call<AccessTocken> call, Throwable t) {
                Log.e("", t.toString());
            }
        });
    }

    /**
     * Called after a successful status update. Calls come from a timer thread, so an
     * implementation that changes views must post that work to the UI thread.
     */
    public interface IOrderStatusListener {
        void onOrderStatusUpdated();
    }
}
