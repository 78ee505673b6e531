/*
 * Renders each Product_items entry of the caller's list as a cart row with a name, option text, an
 * image picked by product name, an editable quantity and a remove button. Pressing Enter in the
 * quantity field sends the new quantity for that row's item id to the basket in Const.mBasketID.
 * The remove button opens a RemoveItemDialogBox that carries the current listener. orderUpdateAPI
 * sends "delivery" for an order to two services and, after a 200 reply, starts a timer that calls
 * the listener every 4 s. Call setmListener before removals or order updates so they reach a
 * listener.
 */
package com.capgemini.capcafe.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.capgemini.capcafe.R;
import com.capgemini.capcafe.activity.CartActivity;
import com.capgemini.capcafe.app.Const;
import com.capgemini.capcafe.app.MainApplication;
import com.capgemini.capcafe.dialog.RemoveItemDialogBox;
import com.capgemini.capcafe.model.AccessTocken;
import com.capgemini.capcafe.model.BasketResponce;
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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CartAdapter extends ArrayAdapter<Product_items> {
    /**
     * Static, so it is shared by every instance; each constructor call overwrites it with the
     * latest activity's inflater.
     */
    private static LayoutInflater inflater = null;
    private List<Product_items> mHits;
    private AppCompatActivity mContext;
    private ImageView imageView;
    /**
     * Reassigned on every getView call, so it points at the quantity field of the row bound most
     * recently; the row listeners read their own view instead.
     */
    private EditText mQuantity;
    /**
     * Handed to the remove dialog when it is opened and checked on each timer tick, so a later
     * setmListener only affects dialogs and ticks that come after it.
     */
    private ICartStatusListener mListener;
    /**
     * Holds the one polling timer; each successful order update cancels it and replaces it.
     */
    private Timer mStatusTimer;
    private View hrline;
    boolean isOnTextChanged = false;

    public void setmListener(ICartStatusListener mListener) {
        this.mListener = mListener;
    }

    /**
     * The list reference is kept as is, so later changes to hitsList show up after the adapter is
     * notified.
     */
    public CartAdapter(AppCompatActivity activity, List<Product_items> hitsList) {
        super(activity, R.layout.cart_list_layout, hitsList);
        try {
            mHits = hitsList;
            mContext = activity;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        // The count is read from the caller's list each time, so adds and removes there change the
        // row count.
        return mHits.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so ids shift when an earlier item is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        View vi = convertView;
        // A recycled row is reused, and every view in it is rebound below.
        if (convertView == null)
            vi = inflater.inflate(R.layout.cart_list_layout, null);

        // The font is loaded from assets again on every bind.
        Typeface custom_font = Typeface.createFromAsset(mContext.getAssets(), "fonts/Ubuntu-Medium.ttf");
        TextView txtCofeeName = (TextView) vi.findViewById(R.id.coffename);
        txtCofeeName.setTypeface(custom_font);
        TextView txtMilk = (TextView) vi.findViewById(R.id.milkname);
        txtMilk.setTypeface(MainApplication.regular);
        // The item id is stored in the row's view, and the Enter and remove handlers read it when
        // they fire, so a recycled row acts on the item it currently shows.
        final TextView mTxtItemId = (TextView) vi.findViewById(R.id.itemid);
        mTxtItemId.setText(mHits.get(position).getItem_id());

        mQuantity = (EditText) vi.findViewById(R.id.edtqty);
        mQuantity.setText("" + mHits.get(position).getQuantity());
        final TextView txtqtychange = (TextView) vi.findViewById(R.id.txtqtychange);
        // The numeric input type keeps the text as digits, which lets the Enter handler parse it
        // with Integer.parseInt.
        mQuantity.setInputType(InputType.TYPE_CLASS_NUMBER);
        mQuantity.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter key submits the edited quantity
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Parses the field's text; an empty field sends nothing.
                    String qtyText = ((EditText) v).getText().toString();
                    if (!TextUtils.isEmpty(qtyText))
                        updateQty(mTxtItemId.getText().toString(), Integer.parseInt(qtyText));
                    return true;
                }
                return false;
            }
        });
        mQuantity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Mirrors the typed text into txtqtychange.
                txtqtychange.setText(s.toString());
            }
        });
        imageView = (ImageView) vi.findViewById(R.id.prod_img);
        txtCofeeName.setText(mHits.get(position).getProduct_name());

        // The first match wins. The four coffees are matched case-insensitively against string
        // resources, the others by case-sensitive substrings; for example, any name containing
        // "Choco" gets the white_chocolate image, and an unmatched name gets title_logo.
        if (mHits.get(position).getProduct_name().equalsIgnoreCase(mContext.getResources().getString(R.string.cappuccino))) {
            txtMilk.setText("with " + mHits.get(position).getC_milk() + " Milk ,with " + mHits.get(position).getC_sugar() + " Sugar");
            imageView.setImageResource(R.mipmap.cappuccino);
        } else if (mHits.get(position).getProduct_name().equalsIgnoreCase(mContext.getResources().getString(R.string.espresso))) {
            txtMilk.setText("with " + mHits.get(position).getC_milk() + " Milk ,with " + mHits.get(position).getC_sugar() + " Sugar");
            imageView.setImageResource(R.mipmap.espresso);
        } else if (mHits.get(position).getProduct_name().equalsIgnoreCase(mContext.getResources().getString(R.string.latte_macchiato))) {
            txtMilk.setText("with " + mHits.get(position).getC_milk() + " Milk ,with " + mHits.get(position).getC_sugar() + " Sugar");
            imageView.setImageResource(R.mipmap.latte_macchiato);
        } else if (mHits.get(position).getProduct_name().equalsIgnoreCase(mContext.getResources().getString(R.string.caffe_latte))) {
            txtMilk.setText("with " + mHits.get(position).getC_milk() + " Milk ,with " + mHits.get(position).getC_sugar() + " Sugar");
            imageView.setImageResource(R.mipmap.caffe_latte);
        } else if (mHits.get(position).getProduct_name().contains("Choco")) {
            txtMilk.setText("with " + mHits.get(position).getC_sauceOpted() + " ,with " + mHits.get(position).getC_crumbleOpted());
            imageView.setImageResource(R.mipmap.white_chocolate);
        } else if (mHits.get(position).getProduct_name().contains("Smarties")) {
            txtMilk.setText("with " + mHits.get(position).getC_sauceOpted() + " ,with " + mHits.get(position).getC_crumbleOpted());
            imageView.setImageResource(R.mipmap.smarties);
        } else if (mHits.get(position).getProduct_name().contains("Strawberry")) {
            txtMilk.setText("with " + mHits.get(position).getC_sauceOpted() + " ,with " + mHits.get(position).getC_crumbleOpted());
            imageView.setImageResource(R.mipmap.strawberry);
        } else if (mHits.get(position).getProduct_name().contains("Granula")) {
            txtMilk.setText("with " + mHits.get(position).getC_sauceOpted() + " ,with " + mHits.get(position).getC_crumbleOpted());
            imageView.setImageResource(R.mipmap.granola);
        } else
            imageView.setImageResource(R.mipmap.title_logo);
        // When both option getters return values, this overwrites the text set above. Example:
        // sauce "no" and crumble "no" give "no Sauce, no Crumble", and sauce "Caramel" with
        // crumble "no" gives "Caramel, no Crumble". An exception, such as a null option, leaves
        // the earlier text in place.
        try {
            String varient;
            if (mHits.get(position).getC_sauceOpted().equalsIgnoreCase("no"))
                varient = mHits.get(position).getC_sauceOpted() + " Sauce";
            else
                varient = mHits.get(position).getC_sauceOpted();
            if (mHits.get(position).getC_crumbleOpted().equalsIgnoreCase("no"))
                varient = varient + ", " + mHits.get(position).getC_crumbleOpted() + " Crumble";
            else
                varient = varient + ", " + mHits.get(position).getC_crumbleOpted();
            txtMilk.setText(varient);
        } catch (Exception e) {

        }
        ImageView removeItem = (ImageView) vi.findViewById(R.id.itemremove);
        // Tapping the icon only opens a confirmation dialog for this row's item id.
        removeItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                removeItem(mTxtItemId.getText().toString());
            }
        });
        return vi;
    }

    /**
     * Lets the hosting screen refresh when the cart or order status changes.
     */
    public interface ICartStatusListener {
        void onCartStatusUpdated();
    }

    /**
     * Local time with milliseconds and no zone marker, in the same pattern DateConvert parses, so
     * both values compare on the same clock.
     */
    public String getSystemTime() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        String formattedDate = df.format(c.getTime());
        return formattedDate;
    }

    /**
     * Returns the whole minutes elapsed since boothTime, using integer division. For example,
     * boothTime 10:00:00.000 with the current time 10:02:30.000 gives 150000 ms, then 2, so "2
     * min". Anything under a minute, future times included, gives "Just entered" when isBooth is
     * true and "Just seated" otherwise. Empty or unparseable input gives "-".
     */
    public String DateConvert(String boothTime, boolean isBooth) {
        String Uptime = "";
        if (!TextUtils.isEmpty(boothTime)) {
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            SimpleDateFormat sdfAmerica = new SimpleDateFormat("EEEE, dd MMMM yyyy HH:mm:ss 'GMT'", Locale.US);
            try {
                Date konvertedDate = formatter.parse(boothTime);
                Date currentTime = formatter.parse(getSystemTime());
                long diff = currentTime.getTime() - konvertedDate.getTime();

                long diffMinutes = diff / 1000 / 60;
                if (diffMinutes < 1) {
                    Uptime = isBooth ? "Just entered" : "Just seated";
                } else
                    Uptime = diffMinutes + " min";
                return Uptime;

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return "-";
    }

    /**
     * Sends a body that holds only the quantity. The reply body is ignored and mHits is not
     * changed here, so the row keeps showing the typed value until the list is reloaded.
     */
    public void updateQty(String itemid, int qty) {
        // Uses the static progress bar from CartActivity, so that activity must have set it up
        // before this runs.
        CartActivity.mProgressBar.setVisibility(View.VISIBLE);
        Product_items product_items = new Product_items();
        product_items.setQuantity(qty);

        ApiInterface apiService =
                ApiClient.getClient().create(ApiInterface.class);
        Call<BasketResponce> call = apiService.updateQty(Const.mBasketID, itemid, product_items);
        call.enqueue(new Callback<BasketResponce>() {
            @Override
            public void onResponse(Call<BasketResponce> call, Response<BasketResponce> response) {
                response.code();
                // Hidden on any HTTP reply, error codes included; onFailure hides it too.
                CartActivity.mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<BasketResponce> call, Throwable t) {
                CartActivity.mProgressBar.setVisibility(View.GONE);
            }
        });
    }

    public void removeItem(String itemid) {

        // The dialog receives the listener at this moment, so the listener must already be set.
        RemoveItemDialogBox alertDialog = RemoveItemDialogBox.newInstance(itemid);
        alertDialog.setmListener(mListener);
        alertDialog.show(mContext.getSupportFragmentManager(), "ErrorDialogFragment");
    }

    /**
     * Both service calls are asynchronous and independent. The status update is sent first and is
     * not waited on, and only the order call's reply decides whether polling starts.
     */
    public void orderUpdateAPI(final String orderNumber, String tableNo) {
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
                // Any code other than 200, or a failure, leaves the current timer as it is.
                int code = response.code();
                // After a 200 reply, the listener is called at once and then every 4 s on the
                // Timer's own thread, not the UI thread. A new timer replaces the previous one.
                if (code == 200) {
                    try {
                        // Notify the listener every 4 seconds
                        if (mStatusTimer != null)
                            mStatusTimer.cancel();
                        mStatusTimer = new Timer();
                        mStatusTimer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                if (mListener != null)
                                    mListener.onCartStatusUpdated();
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
     * Builds a body with one item that holds two name/value pairs, OrderID and OrderStatus. The
     * reply code has no effect, and failures are only logged with an empty tag.
     */
    public void createUserMarketingCloud(String orderID, String tableNo, String c_order_status) {
        ApiInterface apiService = ApiClientForMarketingCloudStatus.getClient().create(ApiInterface.class);

        ContactValue OrderID = new ContactValue();
        OrderID.setName("OrderID");
        OrderID.setValue(orderID);

        ContactValue OrderStatus = new ContactValue();
        OrderStatus.setName("OrderStatus");
        OrderStatus.setValue(c_order_status);

        List<ContactValue> contactValues = new ArrayList<ContactValue>();
        contactValues.add(OrderID);
        contactValues.add(OrderStatus);

        ContactItemValue contactItemValue = new ContactItemValue();
        contactItemValue.setValues(contactValues);

        List<ContactItemValue> contactItemValues = new ArrayList<ContactItemValue>();
        contactItemValues.add(contactItemValue);

        ContactItem contactItem = new ContactItem();
        contactItem.setItems(contactItemValues);

        Call<AccessTocken> call = apiService.updateOrderMarketing(contactItem, "name:Order_Details");
        call.enqueue(new Callback<AccessTocken>() {
            @Override
            public void onResponse(Call<AccessTocken> call, Response<AccessTocken> response) {
                int code = response.code();
                if (code == 400) {
                }
            }

            @Override
            public void onFailure(Call<AccessTocken> call, Throwable t) {
                Log.e("", t.toString());
            }
        });
    }
}
