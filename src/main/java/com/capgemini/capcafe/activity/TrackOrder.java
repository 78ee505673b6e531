/*
 * Shows how far one order has progressed through a row of stages: placed, in the coffee shop, at a
 * table or the takeaway zone, and served. Each stage is shown by recoloring its icon, dot and
 * text. onCreate binds the views into static fields, fills in the order number, date and item list
 * from the shared Const.orderDetailData, and picks which stage to highlight from the timestamps
 * that are present. Static Update and remove methods let other code move the open screen between
 * stages, so they depend on act and the views having been set by onCreate. Once the table stage is
 * shown, a Timer polls the order every 30 seconds and switches to the served stage when the server
 * reports it; onDestroy cancels that timer.
 */
package com.capgemini.capcafe.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.capgemini.capcafe.R;
import com.capgemini.capcafe.app.Const;
import com.capgemini.capcafe.app.MainApplication;
import com.capgemini.capcafe.app.MainDrawerActivity;
import com.capgemini.capcafe.dialog.RateYourOrderDialogBox;
import com.capgemini.capcafe.model.OrderDetailData;
import com.capgemini.capcafe.model.Product_items;
import com.capgemini.capcafe.rest.ApiClient;
import com.capgemini.capcafe.rest.ApiInterface;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Response;

public class TrackOrder extends AppCompatActivity {

    /**
     * Views are static so the static stage methods can reach them without an instance. They always
     * refer to the views of the most recently created screen.
     */
    private static TextView shop_boothtime, mTableTime, shop_stt, shop_title, order_no, order_date, proddetail, order_ur_prod, order_ur_prod_detail, takeseat1, tabledesc, enjoytext, enjoytextdesc, rateyourorder;
    private static ImageView imgCoffeeShop, imgOrderPlace, imgTable, imgEnjoyOrder, imgEnjoy, dot, dot1, dot2, dot3;
    private TextView closebtn;
    private RelativeLayout moveorderhistory;
    /**
     * The most recently created instance. Static methods use it for getColor, and onDestroy uses
     * it to tell whether this instance owns the shared timer.
     */
    public static Activity act;
    /**
     * Shared by all instances. startStatusPolling cancels any previous timer before replacing it,
     * so only one timer is kept here.
     */
    private static Timer statusTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_order);

        shop_boothtime = (TextView) findViewById(R.id.shop_boothtime);
        shop_boothtime.setTypeface(MainApplication.regular);
        mTableTime = (TextView) findViewById(R.id.tabletime);
        mTableTime.setTypeface(MainApplication.regular);
        order_date = (TextView) findViewById(R.id.order_date);
        order_date.setTypeface(MainApplication.regular);
        proddetail = (TextView) findViewById(R.id.proddetail);
        proddetail.setTypeface(MainApplication.regular);
        order_no = (TextView) findViewById(R.id.order_no);
        order_no.setTypeface(MainApplication.regular);
        order_ur_prod = (TextView) findViewById(R.id.order_ur_prod);
        order_ur_prod.setTypeface(MainApplication.medium);
        order_ur_prod_detail = (TextView) findViewById(R.id.order_ur_prod_detail);
        order_ur_prod_detail.setTypeface(MainApplication.regular);
        takeseat1 = (TextView) findViewById(R.id.takeseat1);
        takeseat1.setTypeface(MainApplication.regular);
        closebtn = (TextView) findViewById(R.id.closebtn);
        closebtn.setTypeface(MainApplication.regular);

        imgOrderPlace = (ImageView) findViewById(R.id.orderplace);
        imgCoffeeShop = (ImageView) findViewById(R.id.coffeeshop);
        imgTable = (ImageView) findViewById(R.id.takeseat);
        imgEnjoy = (ImageView) findViewById(R.id.imgenjoy);

        dot = (ImageView) findViewById(R.id.dot);
        dot1 = (ImageView) findViewById(R.id.dot1);
        dot2 = (ImageView) findViewById(R.id.dot2);
        dot3 = (ImageView) findViewById(R.id.dot3);

        rateyourorder = (TextView) findViewById(R.id.rateyourorder);
        rateyourorder.setTypeface(MainApplication.medium);

        moveorderhistory = (RelativeLayout) findViewById(R.id.moveorderhistory);
        moveorderhistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With Const.isOrderHistory set, closing this screen returns to the caller.
                // Otherwise the drawer activity is opened with an extra that names the order
                // history fragment.
                if(Const.isOrderHistory ){
                    finish();
                }else {
                    Intent dialogIntent = new Intent(getApplicationContext(), MainDrawerActivity.class);
                    dialogIntent.putExtra("orderHistory","orderHistoryFragment");
                    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(dialogIntent);
                }
            }
        });

        closebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Also closes the cart screen if it is still referenced. Any exception, such as a
                // null reference, is swallowed so that this screen still finishes.
                try{
                    CartActivity.cartActivity.finish();
                }catch (Exception e){

                }
                finish();
            }
        });

        rateyourorder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rating dialog is keyed by the current order's number from the shared order
                // data.
                RateYourOrderDialogBox alertDialog = RateYourOrderDialogBox.newInstance(Const.orderDetailData.getOrder_no());
                alertDialog.show(getSupportFragmentManager(), "ErrorDialogFragment");
            }
        });

        enjoytext = (TextView) findViewById(R.id.enjoytext);
        enjoytext.setTypeface(MainApplication.medium);
        enjoytextdesc = (TextView) findViewById(R.id.enjoytextdetail);
        enjoytextdesc.setTypeface(MainApplication.regular);

        act = this;

        tabledesc = (TextView) findViewById(R.id.tabledesc);
        tabledesc.setTypeface(MainApplication.regular);
        shop_title = (TextView) findViewById(R.id.shop_title);
        shop_title.setTypeface(MainApplication.medium);
        shop_stt = (TextView) findViewById(R.id.shop_stt);
        shop_stt.setTypeface(MainApplication.regular);


        order_no.setText("#" + Const.orderDetailData.getOrder_no());
        order_no.setTypeface(MainApplication.medium);
        order_date.setText(DateConvertOrder(Const.orderDetailData.getC_orderDate()));
        String prodDetail = "";

        // Joins the items as "name X quantity", adding ", " only when another item follows. For
        // example, Latte with quantity 2 and Muffin with quantity 1 become "Latte X 2, Muffin X
        // 1". An empty list leaves the text empty.
        for (int i = 0; i < Const.orderDetailData.getProduct_items().size(); i++) {
            prodDetail = prodDetail + ((Product_items) Const.orderDetailData.getProduct_items().get(i)).getProduct_name() + " X " + ((Product_items) Const.orderDetailData.getProduct_items().get(i)).getQuantity();
            if (Const.orderDetailData.getProduct_items().size() > (i + 1)) {
                prodDetail = prodDetail + ", ";
            }
        }
        proddetail.setText(prodDetail);

        // A booth time means the customer has reached the shop, so the booth stage is highlighted
        // instead of the order-placed stage. Without one, OrderSelect also hides the booth time
        // view.
        if (Const.orderDetailData.getC_boothTime() != null) {
            shop_boothtime.setText(DateConvertOrder(Const.orderDetailData.getC_boothTime()));
            OrderUnSelect();
            BoothSelect();
        } else {
            BoothUnSelect();
            OrderSelect();
        }

        // A table time overrides the earlier choice: both earlier stages are unselected and the
        // table stage is selected, which also starts polling. Without a table time, the time view
        // is removed from the layout with GONE.
        if (Const.orderDetailData.getC_tableTime() != null) {
            mTableTime.setText(DateConvertOrder(Const.orderDetailData.getC_tableTime()));
            BoothUnSelect();
            OrderUnSelect();
            TableSelect();
        } else {
            mTableTime.setVisibility(View.GONE);
        }

    }

    /**
     * Highlights the seating stage. A table id of "00" is shown as the takeaway zone; any other id
     * is shown bold as the table number through Html.fromHtml. Each call restarts the polling
     * timer.
     */
    public static void TableSelect() {
        takeseat1.setTextColor(act.getColor(R.color.skythem));
        tabledesc.setTextColor(act.getColor(R.color.grey));
        mTableTime.setTextColor(act.getColor(R.color.black));
        mTableTime.setVisibility(View.VISIBLE);
        dot2.setImageResource(R.mipmap.ot_completed_sky);
        if(Const.orderDetailData.getC_table_id().equalsIgnoreCase("00")){
            takeseat1.setText("You are in the Takeaway zone");
            tabledesc.setText(Html.fromHtml("You are at Takeaway zone, we will personally bring your order there."));

        }else{
            takeseat1.setText("You have found a table");
            tabledesc.setText(Html.fromHtml("You are at table <b>" + Const.orderDetailData.getC_table_id() + "</b>, we will personally bring your order to your table. Please remain at your table"));
        }
        imgTable.setImageResource(R.mipmap.ot_seat_sky);

        // Poll the order status every 30 seconds
        startStatusPolling();

    }

    /**
     * Returns the seat icon and its dot to the plain images and the heading to black. The
     * description text is left unchanged.
     */
    public static void TableUnSelect() {
        takeseat1.setTextColor(act.getColor(R.color.black));
        imgTable.setImageResource(R.mipmap.ot_seat);
        dot2.setImageResource(R.mipmap.ot_completed);
    }

    /**
     * Highlights the order-placed stage and hides the booth time, because this stage is only
     * chosen when no booth time is known.
     */
    public void OrderSelect() {
        shop_title.setTextColor(act.getColor(R.color.grey));
        order_date.setTextColor(act.getColor(R.color.grey));
        order_date.setTextColor(act.getColor(R.color.black));
        proddetail.setTextColor(act.getColor(R.color.darkgrey));
        order_ur_prod.setTextColor(act.getColor(R.color.skythem));
        order_ur_prod_detail.setTextColor(act.getColor(R.color.darkgrey));
        imgOrderPlace.setImageResource(R.mipmap.ot_order_placed_sky);
        dot.setImageResource(R.mipmap.ot_completed_sky);
        shop_boothtime.setVisibility(View.GONE);
    }

    /**
     * Asynchronously fetches the current order by its number from the shared order data.
     */
    public static void getOrderStatus(){
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<OrderDetailData> call = apiService.orderDetail(Const.orderDetailData.getOrder_no());
        call.enqueue(new retrofit2.Callback<OrderDetailData>() {
            @Override
            public void onResponse(Call<OrderDetailData> call, Response<OrderDetailData> response) {
                response.code();
                try {
                    // Only a served status equal to Const.served advances the screen. Any
                    // exception, including a null body on an error response, is caught and
                    // printed, and the next timer tick tries again.
                    if (response.body().getC_served().equalsIgnoreCase(Const.served)) {
                        TrackOrder.UpdateUIEnjoyCoffee();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Failures are ignored; polling continues on the next tick.
            @Override
            public void onFailure(Call<OrderDetailData> call, Throwable t) {

            }
        });
    }

    /**
     * Greys out the order-placed stage and its dot.
     */
    public static void OrderUnSelect() {
        imgOrderPlace.setImageResource(R.mipmap.ot_order_gray);
        order_date.setTextColor(act.getColor(R.color.black));
        proddetail.setTextColor(act.getColor(R.color.grey));
        order_ur_prod.setTextColor(act.getColor(R.color.black));
        order_ur_prod_detail.setTextColor(act.getColor(R.color.darkgrey));
        dot.setImageResource(R.mipmap.ot_completed);
    }

    /**
     * Highlights the coffee shop stage and fills in its texts. It calls OrderUnSelect, which turns
     * the product detail grey, so the darkgrey color has to be applied again afterwards.
     */
    public static void BoothSelect() {
        shop_title.setTextColor(act.getColor(R.color.skythem));
        shop_boothtime.setTextColor(act.getColor(R.color.black));
        shop_stt.setTextColor(act.getColor(R.color.darkgrey));
        shop_boothtime.setVisibility(View.VISIBLE);
        shop_title.setText("You are in our Coffee Shop");
        shop_stt.setText("We have started preparing your order.");
        imgCoffeeShop.setImageResource(R.mipmap.ot_coffee_shop);
        order_date.setTextColor(act.getColor(R.color.black));
        dot1.setImageResource(R.mipmap.ot_completed_sky);
        OrderUnSelect();
        proddetail.setTextColor(act.getColor(R.color.darkgrey));
    }

    /**
     * Greys out the coffee shop stage and its dot, and dims the order date and product texts.
     */
    public static void BoothUnSelect() {
        imgCoffeeShop.setImageResource(R.mipmap.ot_coffee_shop_grey);
        shop_title.setTextColor(act.getColor(R.color.darkgrey));
        order_date.setTextColor(act.getColor(R.color.darkgrey));
        proddetail.setTextColor(act.getColor(R.color.darkgrey));
        order_ur_prod_detail.setTextColor(act.getColor(R.color.darkgrey));
        dot1.setImageResource(R.mipmap.ot_completed);
    }

    /**
     * The back key is ignored. The screen can only be left through the close or order history
     * controls.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        // Only the instance that is still the current act cancels the timer. This way an older
        // screen destroyed after a newer one has started does not stop the newer screen's polling.
        if (act == this && statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;
        }
        super.onDestroy();
    }

    /**
     * Restarting instead of adding keeps repeated calls from TableSelect and UpdateUITable from
     * running several pollers at once.
     */
    private static void startStatusPolling() {
        if (statusTimer != null) {
            statusTimer.cancel();
        }
        statusTimer = new Timer();
        // The first status request runs at once (delay 0) and then every 30000 ms, on the Timer's
        // own background thread.
        statusTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                getOrderStatus();
            }
        }, 0, 30000);
    }

    /**
     * Final stage: highlights the served row, shows the rating button, and un-highlights the table
     * and booth stages.
     */
    public static void UpdateUIEnjoyCoffee() {
        enjoytext.setTextColor(act.getColor(R.color.skythem));
        dot3.setImageResource(R.mipmap.ot_completed_sky);
        rateyourorder.setVisibility(View.VISIBLE);
        imgEnjoy.setImageResource(R.mipmap.ot_enjoy_coffee_sky);
        TableUnSelect();
        BoothUnSelect();

    }

    /**
     * Switches to the booth stage with the given time. Any exception, for example from views that
     * were never bound, is printed and otherwise ignored.
     */
    public static void UpdateUIBooth(String BoothTime) {
        try {
            BoothSelect();
            shop_boothtime.setVisibility(View.VISIBLE);
            shop_boothtime.setText(DateConvertOrder(BoothTime));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void removeUIBooth() {

    }

    /**
     * Reverts the seating row to the prompt to visit the shop and highlights the booth stage
     * again. INVISIBLE hides the table time but keeps its space in the layout, unlike GONE.
     */
    public static void removeUITable() {
        imgTable.setImageResource(R.mipmap.ot_seat);
        dot2.setImageResource(R.mipmap.ot_completed);
        takeseat1.setTextColor(act.getColor(R.color.grey));
        takeseat1.setText("Visit our Coffee shop");
        mTableTime.setVisibility(View.INVISIBLE);
        tabledesc.setText(Html.fromHtml("Once you enter the Brewhouse store, we will automatically receive your order and will prepare it freshly."));
        BoothSelect();
    }

    /**
     * Moves the screen to the seating stage. The same time is shown both as the booth time and as
     * the table time.
     */
    public static void UpdateUITable(String TableTime, String TableNo) {
        try {
            takeseat1.setTextColor(act.getColor(R.color.skythem));
            tabledesc.setTextColor(act.getColor(R.color.darkgrey));
            mTableTime.setTextColor(act.getColor(R.color.black));
            imgTable.setImageResource(R.mipmap.ot_seat_sky);

            OrderUnSelect();
            BoothUnSelect();

            shop_boothtime.setVisibility(View.VISIBLE);

            shop_title.setText("You are in our Coffee Shop");
            shop_stt.setText("We have started preparing your order.");

            shop_boothtime.setTextColor(act.getColor(R.color.black));
            shop_boothtime.setText(DateConvertOrder(TableTime));

            order_date.setTextColor(act.getColor(R.color.black));
            proddetail.setTextColor(act.getColor(R.color.darkgrey));
            shop_title.setTextColor(act.getColor(R.color.black));
            proddetail.setTextColor(act.getColor(R.color.darkgrey));
            mTableTime.setVisibility(View.VISIBLE);
            mTableTime.setText(DateConvertOrder(TableTime));
            dot2.setImageResource(R.mipmap.ot_completed_sky);
            // As in TableSelect, "00" means the takeaway zone. Here the table time is also hidden.
            if(TableNo.equalsIgnoreCase("00")){
                takeseat1.setText("You are in the Takeaway zone");
                mTableTime.setVisibility(View.INVISIBLE);
                tabledesc.setText(Html.fromHtml("You are in the takeaway zone. Please remain there. We will just bring your order personally to you."));
            }else {
                takeseat1.setText("You have found a table");
                tabledesc.setText(Html.fromHtml("You are at table <b>" + TableNo + "</b>, Please remain there. We will just bring your order personally to your table."));
            }

            // Poll the order status every 30 seconds
            startStatusPolling();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Parses a timestamp with milliseconds and no zone, so it is read in the device's default time
     * zone, and formats it as abbreviated month, day and 12-hour time. For example, hour 14
     * appears as "02" with the "PM" marker.
     */
    public static String DateConvertOrder(String boothTime) {
        // Null or empty input, and input that cannot be parsed, all fall through to the "-"
        // placeholder.
        if (!TextUtils.isEmpty(boothTime)) {

            DateFormat formatter ;
            Date arg0Date ;
            formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            try {
                arg0Date = formatter.parse(boothTime);
                DateFormat formatterBooth = new SimpleDateFormat("MMM dd, hh:mm aa");
                return formatterBooth.format(arg0Date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
            return "-";
    }

}
