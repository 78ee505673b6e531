/*
 * Renders the items of one order as list rows and also sends order status changes to the shop and
 * marketing services. For each row, getView shows the name with its quantity, a sauce and crumble
 * line, an image picked from the product name, and a divider that is hidden on the last row.
 * orderCancelAPI and orderUpdateAPI each post a status to the shop order API and, first, to the
 * marketing cloud through createUserMarketingCloud. After a 200 reply, a Timer notifies the
 * IOrderStatusListener. The two date helpers turn the shop's millisecond timestamp pattern into
 * display text.
 */
package com.capgemini.capcafe.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.capgemini.capcafe.R;
import com.capgemini.capcafe.app.MainApplication;
import com.capgemini.capcafe.model.AccessTocken;
import com.capgemini.capcafe.model.ContactItem;
import com.capgemini.capcafe.model.ContactItemValue;
import com.capgemini.capcafe.model.ContactValue;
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
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Adapter to show order details in the History tab.
 */

public class HistoryDetailAdapter extends ArrayAdapter<Product_items> {

    /**
     * Static, so each new adapter replaces the inflater that every existing instance uses in
     * getView.
     */
    private static LayoutInflater inflater = null;
    /**
     * Reassigned on every getView call, so it only refers to the row currently being bound.
     */
    private View hrline;
    private Activity mContext;
    private List<Product_items> mHits;
    /**
     * Stays null until setmListener is called; the success timers keep waiting for it to become
     * non-null.
     */
    private IOrderStatusListener mListener;

    public void setmListener(IOrderStatusListener listener) {
        mListener = listener;
    }

    /**
     * Called from a Timer thread, so an implementation that touches views must post back to the UI
     * thread itself.
     */
    public interface IOrderStatusListener {
        void onOrderStatusUpdated();
    }

    /**
     * The same list is handed to ArrayAdapter and kept in mHits, so both see any change made to
     * it; getCount and getView read only mHits.
     */
    public HistoryDetailAdapter(Activity a, List<Product_items> hits) {
        super(a, R.layout.order_detail_list_layout, hits);
        try {
            mHits = hits;
            mContext = a;
            // Any failure here is only printed, which leaves the inflater from an earlier adapter
            // or null in place.
            inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getCount() {
        return mHits.size();
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses convertView when the list offers one, and inflates a new row only for a null
     * convertView.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null)
            vi = inflater.inflate(R.layout.order_detail_list_layout, null);

        TextView txtCofeeName = (TextView) vi.findViewById(R.id.coffename);
        txtCofeeName.setTypeface(MainApplication.medium);
        TextView txtMilk = (TextView) vi.findViewById(R.id.milkname);
        txtMilk.setTypeface(MainApplication.regular);
        hrline = vi.findViewById(R.id.hrline);
        // For example, a product named Espresso with quantity 2 shows "Espresso X 2".
        String itemName = mHits.get(position).getProduct_name() + " X " + mHits.get(position).getQuantity();
        txtCofeeName.setText(itemName);

        // A null sauce or crumble value throws here and the row's variant text is cleared.
        try {
            String varient;
            // The value is kept in its own case, and " Sauce" is appended only for a "no" answer:
            // sauce "No" with crumble "Caramel" gives "No Sauce, Caramel".
            if (mHits.get(position).getC_sauceOpted().equalsIgnoreCase("no")) {
                varient = mHits.get(position).getC_sauceOpted() + " Sauce";
            } else {
                varient = mHits.get(position).getC_sauceOpted();
            }
            if (mHits.get(position).getC_crumbleOpted().equalsIgnoreCase("no")) {
                varient = varient + ", " + mHits.get(position).getC_crumbleOpted() + " Crumble";
            } else {
                varient = varient + ", " + mHits.get(position).getC_crumbleOpted();
            }
            txtMilk.setText(varient);
        } catch (Exception e) {
            txtMilk.setText("");
        }

        ImageView imageView = (ImageView) vi.findViewById(R.id.prodimg);

        // The first match wins: exact, case-ignoring matches against four string resources come
        // first, then case-sensitive substring checks in this order. A name holding both "Choco"
        // and "Strawberry" gets the chocolate image, and any other name gets title_logo.
        if (mHits.get(position).getProduct_name().equalsIgnoreCase(mContext.getResources().getString(R.string.cappuccino))) {
            imageView.setImageResource(R.mipmap.cappuccino);
        } else if (mHits.get(position).getProduct_name().equalsIgnoreCase(mContext.getResources().getString(R.string.espresso))) {
            imageView.setImageResource(R.mipmap.espresso);
        } else if (mHits.get(position).getProduct_name().equalsIgnoreCase(mContext.getResources().getString(R.string.latte_macchiato))) {
            imageView.setImageResource(R.mipmap.latte_macchiato);
        } else if (mHits.get(position).getProduct_name().equalsIgnoreCase(mContext.getResources().getString(R.string.caffe_latte))) {
            imageView.setImageResource(R.mipmap.caffe_latte);
        } else if (mHits.get(position).getProduct_name().contains("Choco")) {
            imageView.setImageResource(R.mipmap.white_chocolate);
        } else if (mHits.get(position).getProduct_name().contains("Smarties")) {
            imageView.setImageResource(R.mipmap.smarties);
        } else if (mHits.get(position).getProduct_name().contains("Strawberry")) {
            imageView.setImageResource(R.mipmap.strawberry);
        } else if (mHits.get(position).getProduct_name().contains("Granula")) {
            imageView.setImageResource(R.mipmap.granola);
        } else {
            imageView.setImageResource(R.mipmap.title_logo);
        }

        // Both branches are needed because rows are recycled, and a view hidden earlier must be
        // shown again. With 3 items, position 2 hides the divider and positions 0 and 1 show it.
        if (mHits.size() == position + 1) {
            hrline.setVisibility(View.GONE);
        } else {
            hrline.setVisibility(View.VISIBLE);
        }

        return vi;
    }

    /**
     * Parses a timestamp such as yyyy-MM-dd'T'HH:mm:ss.SSS and returns it as abbreviated month,
     * day and 24-hour time. Both formats use the device's default locale and time zone. Null,
     * empty or unparseable input returns "-".
     */
    public String DateConvertOrder(String orderTime) {
        if (!TextUtils.isEmpty(orderTime)) {
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            try {
                Date orderDate = formatter.parse(orderTime);
                SimpleDateFormat formatterBooth = new SimpleDateFormat("MMM dd, HH:mm");
                return formatterBooth.format(orderDate);

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return "-";
    }


    //Service call to update the order status as 'Cancelled'
    public void orderCancelAPI(String orderNumber) {
        // The order is marked "Cancelled" with an empty table id.
        OrderServe orderServe = new OrderServe();
        orderServe.setC_served("Cancelled");
        orderServe.setC_table_id("");

        // Pass all data which is required for marketing cloud
        createUserMarketingCloud(orderNumber, "", "Cancelled");
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<ProductSearch> call = apiService.updateOrder(orderNumber, orderServe);
        call.enqueue(new Callback<ProductSearch>() {
            @Override
            public void onResponse(Call<ProductSearch> call, Response<ProductSearch> response) {
                int statusCode = response.code();
                // Any other status code, and every onFailure, is dropped without notice, so the
                // listener is only told about success.
                if (statusCode == 200) {
                    try {
                        // On 200 a new Timer calls the listener once, on the Timer thread, not the
                        // UI thread.
                        Timer timer = new Timer();
                        // The task runs at once and then every 4000 ms while mListener is null.
                        // cancel() stops this task before the call, so one success notifies the
                        // listener at most once.
                        timer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                if (mListener != null) {
                                    cancel();
                                    mListener.onOrderStatusUpdated();
                                }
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
     * Uses the same pattern that DateConvert parses, so the current device time can go back
     * through that formatter without losing milliseconds.
     */
    public String getSystemTime() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        String formattedDate = df.format(c.getTime());
        return formattedDate;
    }

    /**
     * Returns the whole minutes elapsed from boothTime until now, rounded down by TimeUnit. For
     * example, 10:00:00.000 against a current time of 10:07:45.000 gives "7 min". Null or empty
     * input returns "-", and so does a parse failure.
     */
    public String DateConvert(String boothTime, boolean isBooth) {
        String timeDuration = "";
        if (!TextUtils.isEmpty(boothTime)) {
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            DateFormat formatterServer = new SimpleDateFormat("EEEE, dd MMMM yyyy HH:mm:ss 'GMT'", Locale.US);
            try {
                Date boothDate = formatter.parse(boothTime);
                Date serverDate = formatter.parse(getSystemTime());
                long duration = serverDate.getTime() - boothDate.getTime();
                long diffInMinutes = TimeUnit.MILLISECONDS.toMinutes(duration);
                // A difference under one minute, which includes a negative one from a timestamp in
                // the future, gives "Just entered" when isBooth is true and "Just seated" when it
                // is false.
                if (diffInMinutes < 1) {
                    if (isBooth) {
                        timeDuration = "Just entered";
                    } else {
                        timeDuration = "Just seated";
                    }
                } else {
                    timeDuration = diffInMinutes + " min";
                }
                return timeDuration;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return "-";
    }

    //Service call to update the order with the table number as 'delivery'
    public void orderUpdateAPI(String orderNumber, String tableNo) {
        // The order is marked "delivery" and the given table number is attached.
        OrderServe orderServe = new OrderServe();
        orderServe.setC_served("delivery");
        orderServe.setC_table_id(tableNo);
        // Pass all data which is required for marketing cloud
        createUserMarketingCloud(orderNumber, tableNo, "delivery");
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<ProductSearch> call = apiService.updateOrder(orderNumber, orderServe);
        call.enqueue(new Callback<ProductSearch>() {
            @Override
            public void onResponse(Call<ProductSearch> call, Response<ProductSearch> response) {
                int statusCode = response.code();
                if (statusCode == 200) {
                    try {
                        // Each successful call starts a 4 s Timer that stops once the listener
                        // has been called.
                        final Timer timer = new Timer();
                        // timer is final so the anonymous task can reach it. timer.cancel() ends
                        // the whole Timer, which also stops its background thread.
                        timer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                if (mListener != null) {
                                    timer.cancel();
                                    mListener.onOrderStatusUpdated();
                                }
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


    //Send order status to Marketing cloud
    public void createUserMarketingCloud(String orderNumber, String tableNo, String status) {
        // Builds a ContactItem that holds one item with two name/value pairs, OrderID and
        // OrderStatus, and sends it with the key "name:Order_Details" through the marketing-cloud
        // client.
        ApiInterface apiService = ApiClientForMarketingCloudStatus.getClient().create(ApiInterface.class);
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
        Call<AccessTocken> call = apiService.updateOrderMarketing(contactItem, "name:Order_Details");
        call.enqueue(new Callback<AccessTocken>() {
            @Override
            public void onResponse(Call<AccessTocken> call, retrofit2.Response<AccessTocken> response) {
                int code = response.code();
                // The response code is read, but no branch acts on it, so a 400 reply has no
                // effect.
                if (code == 400) {
                }
            }

            @Override
            public void onFailure(Call<AccessTocken> call, Throwable t) {
                // A transport failure is only logged, with an empty tag.
                Log.e("", t.toString());
            }
        });
    }

}
